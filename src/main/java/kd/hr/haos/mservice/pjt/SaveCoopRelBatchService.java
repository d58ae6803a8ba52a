/*
 * Replaces the cooperation relations of a batch of project teams. Each input row carries a team
 * boid and an entryentity list of relations. save converts these into relation objects grouped per
 * team and applies them through batchChangeAll. It then copies the batch's change scene, reason,
 * operation and type onto each team's effecting history row and records the event. The effectDate
 * field is written by map2T and read by save, so mapping has to happen first.
 */
package kd.hr.haos.mservice.pjt;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.service.impl.teamcoop.TeamCoopRelServiceImpl;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.pjt.valid.SaveCoopRelCheckHelper;

/**
 * 调整项目合作关系批量
 */
public class SaveCoopRelBatchService extends AbstractDataBatchService<List<DynamicObject>> {

    /**
     * Effective date of the whole batch, taken from the first mapped row's bsed; it stays null if
     * no rows were mapped.
     */
    private Date effectDate;

    public SaveCoopRelBatchService() {
        super.setCheckBoIdNotExist(true);
    }

    @Override
    protected Set<String> getMustInputFieldSet() {
        return new HashSet<>(Collections.singletonList("boid"));
    }

    @Override
    protected List<DynamicObject> map2T(Map<String, Object> param) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata("haos_projteamcooprelalter");
        // The ignore set is empty, so every key in the input maps, including the entry rows, is
        // mapped onto the haos_projteamcooprelalter object.
        dyMapModel.setIgnoreKeySet(new HashSet<>());
        dyMapModel.setOriginalKey("boid");
        Map2Dy map2Dy = new Map2Dy();
        List<DynamicObject> dynamicObjects = map2Dy.map2DynamicObject(dyMapModel);
        if (dynamicObjects.size() > 0) {
            this.effectDate = dynamicObjects.get(0).getDate("bsed");
        }
        return dynamicObjects;
    }

    @Override
    protected CheckResult<String> check(List<DynamicObject> pjtList) {
        SaveCoopRelCheckHelper saveCoopRelCheckHelper = new SaveCoopRelCheckHelper();
        saveCoopRelCheckHelper.init(pjtList);
        Map<String, List<String>> result = saveCoopRelCheckHelper.check();
        return createCheckResult(result);
    }

    @Override
    protected void beforeCheck(List<DynamicObject> pjtList) {
        setDefaultValue(pjtList);
    }


    @Override
    protected void save(List<DynamicObject> pjtList) {
        // Each entry row becomes one relation holding the owning team boid, relation type id,
        // cooperating team id and seq. Its own boid comes from cooprelboid, and every relation
        // takes the batch date rather than a per-row date. For example, a team with two entry rows
        // gives two relations under one getOrgTeamId key.
        Map<Long, List<TeamCoopRelBO>> orgTeamIdVsRelBoList = pjtList.stream()
                .map(pjt -> {
                    long pjtBoId = pjt.getLong("boid");
                    DynamicObjectCollection coopRelEntry =
                            pjt.getDynamicObjectCollection("entryentity");
                    return coopRelEntry.stream().map(coopRelRow -> {
                        TeamCoopRelBO teamCoopRelBO = new TeamCoopRelBO(
                                pjtBoId,
                                coopRelRow.getLong("coopreltype.id"),
                                coopRelRow.getLong("cooporgteam.id"),
                                coopRelRow.getInt("seq"));
                        teamCoopRelBO.setBoId(coopRelRow.getLong("cooprelboid"));
                        teamCoopRelBO.setEffDate(this.effectDate);
                        return teamCoopRelBO;
                    }).collect(Collectors.toList());
                }).flatMap(Collection::stream)
                .collect(Collectors.groupingBy(TeamCoopRelBO::getOrgTeamId));
        // 合作关系分录为空的项目团队也需传入，以清除其已有合作关系
        pjtList.forEach(pjt ->
                orgTeamIdVsRelBoList.computeIfAbsent(
                        pjt.getLong("boid"),
                        id -> Collections.emptyList()
                ));
        // batchChangeAll receives the batch effective date as the change date and null as its last
        // argument.
        TeamCoopRelServiceImpl.getInstance().batchChangeAll(orgTeamIdVsRelBoList, this.effectDate, null);
        // 生成合作关系事件历史
        Map<Long, DynamicObject> boIdVsCurBatchPjt = pjtList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        dy -> dy
                ));
        // Loads only the currently effecting history rows of the batch teams, with just the fields
        // needed to record the event.
        DynamicObject[] hisPjts = PRJOrgRepository.getInstance().queryEffectingHisData(
                "id, boid, bsed, changescene, changereason, changeoperate, changetype",
                boIdVsCurBatchPjt.keySet()
        );
        Arrays.stream(hisPjts)
                .forEach(dbPjt -> {
                    // The change operation and type copied here are the ones setDefaultValue set
                    // during beforeCheck, while scene and reason come straight from the input row.
                    DynamicObject curBatchPjt = boIdVsCurBatchPjt.get(dbPjt.getLong("boid"));
                    dbPjt.set("changescene", curBatchPjt.get("changescene"));
                    dbPjt.set("changereason", curBatchPjt.get("changereason"));
                    dbPjt.set("changeoperate", curBatchPjt.get("changeoperate"));
                    dbPjt.set("changetype", curBatchPjt.get("changetype"));
                });
        ProjChangeEventService.handleCoopRelChangeEvent(hisPjts);
    }

    @Override
    protected void afterSave(List<DynamicObject> pjtList) {

    }

    /**
     * 设置有默认值的字段
     */
    private void setDefaultValue(List<DynamicObject> pjtList) {
        // changeOperate
        DynamicObject relSaveChangeOperateDy = BusinessDataServiceHelper.loadSingle(
                ProjectGroupMDConstants.CHANGE_OPERATE_COOPERATE,
                "haos_projchangeoperate");
        // changeType
        DynamicObject relSaveChangeTypeDy = BusinessDataServiceHelper.loadSingle(
                ProjectGroupMDConstants.CHANGETYPE_SAVE_COOP_REL,
                "haos_projchangetype");
        // Every row gets the same cooperation change operation and change type records, loaded
        // once per call.
        pjtList.forEach(pjt -> {
            pjt.set("changeoperate", relSaveChangeOperateDy);
            pjt.set("changetype", relSaveChangeTypeDy);
        });
    }
}
