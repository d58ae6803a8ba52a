/*
 * Adds new project teams from a list that must be set before save is called. For each team it
 * stamps the project classification and creates the first history version from the team's bsed. It
 * also collects one affiliation relation to the parent plus the cooperation relations from the
 * entry rows. After the loop, one generated event id is shared by the affiliation change, the
 * cooperation change and the change-event records, which ties all three to the same add.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.service.impl.teamcoop.TeamCoopRelServiceImpl;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * 录入项目团队：首个版本、隶属关系（结构）、协作关系与变动事件
 */
public class ProjectGroupAddService {

    private Map<Long, Long> boIdVsId;

    private List<DynamicObject> pjtOrgList;

    public void setBoIdVsId(Map<Long, Long> boIdVsId) {
        this.boIdVsId = boIdVsId;
    }

    public void setPjtOrgList(List<DynamicObject> pjtOrgList) {
        this.pjtOrgList = pjtOrgList;
    }

    public void save() {
        List<VersionChangeRespData> versions = new ArrayList<>(pjtOrgList.size());
        Map<Long, List<TeamCoopRelBO>> adRels = new HashMap<>();
        Map<Long, List<TeamCoopRelBO>> coopRels = new HashMap<>();
        for (DynamicObject pjt : pjtOrgList) {
            long boId = pjt.getLong("boid");
            // Set before addNew, so the first version carries the project team classification.
            pjt.set("otclassify", PRJOrgRepository.PROJECT_TEAM_CLASSIFY);
            DynamicObject version = HisVersionService.addNew(pjt, pjt.getDate("bsed"));
            versions.add(new VersionChangeRespData(new DynamicObject[]{version}));
            // Each team gets exactly one affiliation relation, with sequence 0, pointing at its
            // parentorg.
            adRels.put(boId, Collections.singletonList(relBo(boId, ProjectGroupValidHelper.AFFILIATION_REL_TYPE,
                pjt.getLong("parentorg.id"), 0, pjt)));
            // A team with no entry rows maps to an empty list.
            coopRels.put(boId, pjt.getDynamicObjectCollection("entryentity").stream()
                .map(row -> relBo(boId, row.getLong("coopreltype.id"), row.getLong("cooporgteam.id"), row.getInt("seq"), pjt))
                .collect(Collectors.toList()));
        }
        // The id is drawn from the project group base entity's id sequence.
        long eventId = ORM.create().genLongId(ProjectGroupChangeService.ENTITY);
        // Affiliation and cooperation relations go to separate calls, batchChangeOnlyAd and
        // batchChangeAll, under the same event id.
        TeamCoopRelServiceImpl.getInstance().batchChangeOnlyAd(adRels, null, eventId);
        TeamCoopRelServiceImpl.getInstance().batchChangeAll(coopRels, null, eventId);
        ProjChangeEventService.handleChangeEventHis(new HisResponse<>(new BatchVersionChangeRespData(eventId, versions)),
            "haos_projteambaseinfo", true);
    }

    /**
     * Every relation takes the team's bsed as its effective date, so relations start together with
     * the first version.
     */
    private static TeamCoopRelBO relBo(long boId, long relTypeId, long coopOrgTeamId, int seq, DynamicObject pjt) {
        TeamCoopRelBO bo = new TeamCoopRelBO(boId, relTypeId, coopOrgTeamId, seq);
        bo.setEffDate(pjt.getDate("bsed"));
        return bo;
    }
}
