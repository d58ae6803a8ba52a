/*
 * Disables project teams by creating, for each team set beforehand, a new version from its bsed.
 * The version copies the enable flag, the disable date and the change fields. The change events
 * are then recorded under a freshly generated event id.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 停用项目团队：自 bsed 起停用的新版本及其变动事件
 */
public class ProjectGroupDisableService {

    /**
     * Only these fields are copied from the given team objects onto the new version.
     */
    private static final List<String> DISABLE_FIELDS = Arrays.asList("enable", "disabledate", "changescene", "changereason",
        "changeoperate", "changetype");

    private List<DynamicObject> pjtList;

    public void setPjtList(List<DynamicObject> pjtList) {
        this.pjtList = pjtList;
    }

    public void disable() {
        ProjChangeEventService.handleChangeEventHis(ProjectGroupChangeService.newVersions(pjtList, DISABLE_FIELDS,
            ORM.create().genLongId(ProjectGroupChangeService.ENTITY)), "haos_projteambaseinfo", true);
    }
}
