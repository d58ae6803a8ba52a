package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * 停用项目团队：自 bsed 起停用的新版本及其变动事件
 */
public class ProjectGroupDisableService {

    private static final List<String> DISABLE_FIELDS = Arrays.asList("enable", "disabledate", "changescene", "changereason",
        "changeoperate", "changetype");

    private List<DynamicObject> pjtList;

    public void setPjtList(List<DynamicObject> pjtList) {
        this.pjtList = pjtList;
    }

    public void disable() {
        List<VersionChangeRespData> versions = new ArrayList<>(pjtList.size());
        for (DynamicObject pjt : pjtList) {
            DynamicObject version = HisVersionService.newVersion(ProjectGroupChangeService.ENTITY, pjt.getLong("boid"), pjt.getDate("bsed"),
                row -> DISABLE_FIELDS.forEach(field -> row.set(field, pjt.get(field))));
            if (version == null) {
                throw new KDBizException(String.format("project team %d has no version at %tF", pjt.getLong("boid"), pjt.getDate("bsed")));
            }
            versions.add(new VersionChangeRespData(new DynamicObject[]{version}));
        }
        ProjChangeEventService.handleChangeEventHis(new HisResponse<>(new BatchVersionChangeRespData(
            ORM.create().genLongId(ProjectGroupChangeService.ENTITY), versions)), "haos_projteambaseinfo", true);
    }
}
