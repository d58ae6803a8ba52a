/*
 * Re-parents a batch of existing project teams. map2T turns the input maps into team objects, and
 * setDefaultValue fills the derived fields from the stored rows before the check helper validates
 * them. save then runs the group change service, rewrites each team's parent cooperation relation
 * under the same event id and records the event history. afterSave passes the new parent on to
 * project strategies and project roles and sends the change message. The hisResponse field is
 * written by save and read by afterSave, so save has to run first.
 */
package kd.hr.haos.mservice.pjt;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.service.impl.teamcoop.TeamCoopRelServiceImpl;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.projectgroup.service.IProjectInfoService;
import kd.hr.haos.business.service.projectgroup.service.ProTeamMsgService;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupChangeService;
import kd.hr.haos.business.service.projectgroup.service.ProjectInfoService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.haos.common.util.HRDyObjectUtils;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.pjt.valid.ChangeCheckHelper;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 调整项目团队上级批量服务
 */
public class ChangeParentBatchService extends AbstractDataBatchService<List<DynamicObject>> {

    /**
     * Result of the version change made in save; afterSave reads it to build the change message,
     * and it stays null until save has run.
     */
    HisResponse<BatchVersionChangeRespData> hisResponse;

    public ChangeParentBatchService() {
        super.setCheckBoIdNotExist(true);
    }

    @Override
    protected Set<String> getMustInputFieldSet() {
        // Only boid is required, since every row names an existing team by its business id; the
        // new parent comes in as parentorg, which map2T does not ignore.
        return new HashSet<>(Collections.singletonList("boid"));
    }

    @Override
    protected List<DynamicObject> map2T(Map<String, Object> param) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata("haos_projectgroupbase");
        // Keys in this set are not copied from the input maps. projectidentify, rootprojectteam
        // and bsled are filled later by setDefaultValue, so values sent for them have no effect.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList("number",
                "establishmentdate", "bsled",
                "projectteam",
                "parentprojectteam",
                "belongadminorg", "rootprojectteam",
                "projectidentify",
                "structnumber", "org",
                "entryentity")));
        dyMapModel.setOriginalKey("boid");
        Map2Dy map2Dy = new Map2Dy();
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    @Override
    protected CheckResult<String> check(List<DynamicObject> pjtList) {
        // Runs the check helper over the whole batch and turns its map of messages into a
        // CheckResult through createCheckResult.
        ChangeCheckHelper changeCheckHelper = new ChangeCheckHelper(true);
        changeCheckHelper.init(pjtList);
        Map<String, List<String>> result = changeCheckHelper.check();
        return createCheckResult(result);
    }

    @Override
    protected void beforeCheck(List<DynamicObject> pjtList) {
        setDefaultValue(pjtList);
    }

    @Override
    protected void save(List<DynamicObject> pjtList) {
        OpParam opParam = new OpParam();
        opParam.setOpType("donothing_confirmchangeparent");
        ProjectGroupChangeService changeService = new ProjectGroupChangeService(opParam);
        // One event id is generated up front and read back through getEventId for changeAdCoopRel,
        // so the version change and the cooperation relation change share one event.
        changeService.setEventId(ORM.create().genLongId("haos_projectgroupbase"));
        changeService.setPrjOrgs(pjtList.toArray(new DynamicObject[0]));
        changeService.init();
        // The response is kept in the field because the event history call below and afterSave's
        // message both read it.
        this.hisResponse = changeService.change();
        changeAdCoopRel(pjtList, changeService.getEventId());
        ProjChangeEventService.handleChangeEventHis(hisResponse, "haos_projteambaseinfo", true);
    }

    private void changeAdCoopRel(List<DynamicObject> pjtList, Long eventId) {
        // Builds one relation per team, from its boid to its new parentorg.id, with relation type
        // 1010, seq 0 and the row's bsed as effective date. For a team with boid 5 moved under 9
        // this gives one relation (5, 1010, 9, 0). The relations are grouped by getOrgTeamId and
        // passed with the event id to batchChangeOnlyAd.
        Map<Long, List<TeamCoopRelBO>> orgIdVsBo = pjtList.stream().map(dy -> {
            long boId = dy.getLong("boid");
            long parentId = dy.getLong("parentorg.id");
            TeamCoopRelBO teamCoopRelBO = new TeamCoopRelBO(boId, 1010L, parentId, 0);
            teamCoopRelBO.setEffDate(dy.getDate("bsed"));
            return teamCoopRelBO;
        }).collect(Collectors.groupingBy(TeamCoopRelBO::getOrgTeamId));
        TeamCoopRelServiceImpl.getInstance().batchChangeOnlyAd(orgIdVsBo, null, eventId);
    }

    @Override
    protected void afterSave(List<DynamicObject> pjtList) {
        // 变更项目策略隐含父组织
        List<Map<String, Object>> strategyInParam = pjtList.stream().map(dy -> {
            // The strategy service takes the keys projId and projParentId, while the role service
            // below takes projectId and newParentId; both carry the team boid and its new
            // parentorg.id.
            Map<String, Object> map = new HashMap<>();
            map.put("projId", dy.getLong("boid"));
            map.put("projParentId", dy.getLong("parentorg.id"));
            return map;
        }).collect(Collectors.toList());
        ProjStrategyService.INSTANCE.updateStrategy(strategyInParam);

        // 变更项目角色隐含父组织
        List<Map<String, Object>> pjrInParam = pjtList.stream().map(dy -> {
            Map<String, Object> map = new HashMap<>();
            map.put("projectId", dy.getLong("boid"));
            map.put("newParentId", dy.getLong("parentorg.id"));
            return map;
        }).collect(Collectors.toList());

        // The role change goes through a remote service call, with the whole parameter list
        // wrapped as its single argument.
        HRMServiceHelper.invokeHRMPService(
            "hbpm",
            "IProjectRoleService",
            "changeParentRole",
            new Object[]{pjrInParam});

        // 拼装项目团队变更通知消息并发送
        ProTeamMsgService.getInstance().sendProTeamChgMsg(this.hisResponse);
    }

    /**
     * 设置有默认值的字段
     */
    private void setDefaultValue(List<DynamicObject> dynamicObjectList) {
        // changeOperate
        DynamicObject changeParentChangeOperateDy = BusinessDataServiceHelper.loadSingle(
                ProjectGroupMDConstants.CHANGE_OPERATE_CHANGE_PARENT,
                "haos_projchangeoperate");
        // changeType
        DynamicObject changeParentChangeTypeDy = BusinessDataServiceHelper.loadSingle(
                ProjectGroupMDConstants.CHANGETYPE_CHANGEPARENT,
                "haos_projchangetype");
        // Loads the stored state of each team by boid so the loop can tell whether the team was a
        // sub-team before this change; toMap throws IllegalStateException if two stored rows share
        // a boid.
        Set<Long> pjtBoSet = dynamicObjectList.stream()
                .map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        DynamicObject[] pjtDys = PRJOrgRepository.getInstance().queryByPks(
                "parentorg, boid, projectname, projectnumber, description",
                pjtBoSet);
        Map<Long, DynamicObject> boVsCurrentData = Arrays.stream(pjtDys)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // One new identifier is generated per row, but only rows changing from sub-team to root
        // team take one. For 3 rows where one becomes a root, 3 ids are generated, 1 is polled and
        // the other 2 go unused.
        String[] projectIdentify = ORM.create()
                .genStringIds("haos_projteambaseinfo", dynamicObjectList.size());
        Deque<String> projectIdentifyQueue = new ArrayDeque<>(Arrays.asList(projectIdentify));
        // The end date from getDate2999 and the single timestamp taken on the next line are shared
        // by every row in the loop.
        Date date2999 = new HisEffDateCommonService().getDate2999(null);
        Date now = new Date();
        IProjectInfoService projectInfoService = new ProjectInfoService();
        dynamicObjectList.forEach(pjt -> {
            long curBoId = pjt.getLong("boid");
            DynamicObject dbCurrentData = boVsCurrentData.get(curBoId);

            // 由下级团队调整为根团队时，生成新的项目标识并以自身作为根团队
            boolean beforeSub = !projectInfoService.isRootProjectTeam(dbCurrentData);
            boolean afterRoot = projectInfoService.isRootProjectTeam(pjt);
            if (beforeSub && afterRoot) {
                pjt.set("projectidentify", projectIdentifyQueue.poll());
                // The root team reference is built as a copy of the incoming team with its id set
                // to the team's own boid, so the team points to itself as root.
                DynamicObjectType rootProjectTeamDyType =
                        HRDyObjectUtils.createDyTypeFromTargetType(pjt.getDynamicObjectType(), "rootprojectteam");
                DynamicObject rootProjectTeamDy = new DynamicObject(rootProjectTeamDyType);
                HRDynamicObjectUtils.copy(pjt, rootProjectTeamDy);
                rootProjectTeamDy.set("id", curBoId);
                pjt.set("rootprojectteam", rootProjectTeamDy);
            } else {
                // A team that stays a sub-team, or was already a root, keeps its stored number,
                // name and description, and the input values for these fields are dropped; only a
                // team that becomes a root keeps the input values.
                pjt.set("projectnumber", dbCurrentData.get("projectnumber"));
                pjt.set("projectname", dbCurrentData.get("projectname"));
                pjt.set("description", dbCurrentData.get("description"));
            }

            // bsed is passed through truncateDate, and bsled is always overwritten with date2999,
            // which is why map2T ignores bsled.
            pjt.set("bsed", HRDateTimeUtils.truncateDate(pjt.getDate("bsed")));
            pjt.set("bsled", date2999);
            // Input timestamps are kept when present; a null one falls back to the single now
            // taken before the loop.
            pjt.set("createtime", getOrIfNullVal(pjt.getDate("createtime"), () -> now));
            pjt.set("modifytime", getOrIfNullVal(pjt.getDate("modifytime"), () -> now));

            // Every row gets the same change operation and change type records, loaded once at the
            // top of this method.
            pjt.set("changeoperate", changeParentChangeOperateDy);
            pjt.set("changetype", changeParentChangeTypeDy);
        });
    }

}
