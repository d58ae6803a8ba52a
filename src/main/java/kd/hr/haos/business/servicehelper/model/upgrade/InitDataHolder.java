/*
 * Carries two initialization maps as one value: organizations keyed by initialization key, and
 * child-code to parent-code links within one batch. Both maps are stored and returned as given, so
 * holders share them.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始化数据：按初始化主键的组织，以及本批次内的上下级关系（下级编码 -> 上级编码）
 */
public class InitDataHolder {

    private final Map<Long, DynamicObject> initKeyAdminOrgMap;

    /**
     * Key is the child code and value is its parent code.
     */
    private final Map<String, String> initHisData;

    public InitDataHolder(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<String, String> initHisData) {
        this.initKeyAdminOrgMap = initKeyAdminOrgMap;
        this.initHisData = initHisData;
    }

    public Map<Long, DynamicObject> getInitKeyAdminOrgMap() {
        return initKeyAdminOrgMap;
    }

    public Map<String, String> getInitHisData() {
        return initHisData;
    }
}
