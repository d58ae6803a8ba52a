/*
 * Lets callers run the three batch operations of HAOSBatchAdminOrgOperateService by sending plain
 * maps. Each call converts its map list into DynamicObjects of one entity (add, info change or
 * parent change) and replaces missing or id-only parent orgs with objects that carry a boid. It
 * then hands a new ArrayList copy to a fresh HAOSBatchAdminOrgOperateService and returns that
 * service's result map unchanged.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.api.IHAOSBatchAdminOrgOperateServiceTest;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HAOSBatchAdminOrgOperateServiceTest implements IHAOSBatchAdminOrgOperateServiceTest {

    @Override
    public Map<String, Object> addNewWithEnableStatus(List<Map<String, Object>> data) {
        List<DynamicObject> list = convertToDynList("homs_orgfastchgadd", data);
        HAOSBatchAdminOrgOperateService s = new HAOSBatchAdminOrgOperateService();
        return s.addNewWithEnableStatus(new ArrayList<>(list));
    }

    @Override
    public Map<String, Object> changeWithEnableStatus(List<Map<String, Object>> data) {
        List<DynamicObject> list = convertToDynList("homs_orgfastchginfo", data);
        HAOSBatchAdminOrgOperateService s = new HAOSBatchAdminOrgOperateService();
        return s.changeWithEnableStatus(new ArrayList<>(list));
    }

    @Override
    public Map<String, Object> changeParentWithEnableStatus(List<Map<String, Object>> data) {
        List<DynamicObject> list = convertToDynList("homs_orgfastchgparent", data);
        HAOSBatchAdminOrgOperateService s = new HAOSBatchAdminOrgOperateService();
        return s.changeParentWithEnableStatus(new ArrayList<>(list));
    }

    /**
     * The conversion must run first, because setParentOrgBoid edits the converted objects while
     * reading parentorg values from the original maps by number.
     */
    private List<DynamicObject> convertToDynList(String entityName, List<Map<String, Object>> data) {
        Map2Dy map2Dy = new Map2Dy();
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata(entityName);
        List<DynamicObject> list = map2Dy.map2DynamicObject(dyMapModel);
        setParentOrgBoid(list, data);
        return list;
    }

    private void setParentOrgBoid(List<DynamicObject> list, List<Map<String, Object>> data) {
        // Keyed by number. Two input maps with the same number and a non-null parentorg make toMap
        // throw IllegalStateException.
        Map<Object, Object> numberToParentOrgIdMap = data.stream().filter(map -> map.get("parentorg") != null)
                .collect(Collectors.toMap(map -> map.get("number"), map -> map.get("parentorg")));
        HRBaseServiceHelper h = new HRBaseServiceHelper("haos_adminorghr");
        for (DynamicObject dyn : list) {
            // 上级组织为空或仅为 id 时，替换为带 boid 的上级组织对象
            if (dyn.get("parentorg") == null || dyn.get("parentorg") instanceof Long || dyn.get("parentorg") instanceof Integer) {
                DynamicObject parent = h.generateEmptyDynamicObject();
                // The new haos_adminorghr object carries only boid. When no input map with that
                // number had a parentorg, boid is set to null.
                parent.set("boid", numberToParentOrgIdMap.get(dyn.getString("number")));
                dyn.set("parentorg", parent);
            }
        }


    }
}
