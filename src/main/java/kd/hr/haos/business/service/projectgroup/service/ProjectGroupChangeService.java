/*
 * Creates new history versions of project teams, each starting at the team's bsed. Callers
 * construct it with the operation parameters, call init to choose the copied fields, set the teams
 * and the event id, and then call change. init must come before change, because change reads the
 * field list that init builds. The static newVersions is shared with the disable service and
 * throws if a team has no version at the date.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * 项目团队变更：自 bsed 起的新版本（前一版本截止到前一天）
 */
public class ProjectGroupChangeService {

    public static final String ENTITY = "haos_projectgroupbase";

    /**
     * Fields copied on every change.
     */
    private static final List<String> INFO_FIELDS = Arrays.asList("name", "projectname", "projectnumber", "description",
        "changescene", "changereason", "changeoperate", "changetype", "modifytime");

    /**
     * Copied only for the confirm-change-parent operation.
     */
    private static final List<String> PARENT_FIELDS = Arrays.asList("parentorg", "projectidentify", "rootprojectteam");

    private final OpParam opParam;

    private Long eventId;

    private DynamicObject[] prjOrgs;

    private List<String> changeFields;

    public ProjectGroupChangeService(OpParam opParam) {
        this.opParam = opParam;
    }

    /**
     * 按操作确定新版本从入参取值的字段：调整上级时另取上级、项目标识与根团队
     */
    public void init() {
        changeFields = new ArrayList<>(INFO_FIELDS);
        // Any other operation type, including null, keeps only the info fields.
        if ("donothing_confirmchangeparent".equals(opParam.getOpType())) {
            changeFields.addAll(PARENT_FIELDS);
        }
    }

    public HisResponse<BatchVersionChangeRespData> change() {
        return newVersions(Arrays.asList(prjOrgs), changeFields, eventId);
    }

    /**
     * 各项目团队自其 bsed 起的新版本，取其 fields 的值
     */
    static HisResponse<BatchVersionChangeRespData> newVersions(List<DynamicObject> prjOrgs, List<String> fields, Long eventId) {
        List<VersionChangeRespData> versions = new ArrayList<>(prjOrgs.size());
        for (DynamicObject prjOrg : prjOrgs) {
            // The callback copies each listed field from the incoming team object onto the new
            // version row. Fields not in the list are not touched by the callback.
            DynamicObject version = HisVersionService.newVersion(ENTITY, prjOrg.getLong("boid"), prjOrg.getDate("bsed"),
                row -> fields.forEach(field -> row.set(field, prjOrg.get(field))));
            // A null version stops the whole batch with an exception naming the entity, boid and
            // date. Versions already built for earlier teams are not returned.
            if (version == null) {
                throw new KDBizException(String.format("%s %d has no version at %tF", ENTITY, prjOrg.getLong("boid"), prjOrg.getDate("bsed")));
            }
            versions.add(new VersionChangeRespData(new DynamicObject[]{version}));
        }
        // All versions in the response share the one event id passed in.
        return new HisResponse<>(new BatchVersionChangeRespData(eventId, versions));
    }

    public Long getEventId() {
        return eventId;
    }

    /**
     * Takes a primitive, so this setter never stores null; getEventId returns null only before it
     * is called.
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setPrjOrgs(DynamicObject[] prjOrgs) {
        this.prjOrgs = prjOrgs;
    }
}
