/*
 * Disables a batch of project teams together with their enabled sub-teams. map2T maps the input
 * rows and stores the ids and the effective date in disableModel, which beforeSave and afterSave
 * read later. beforeSave adds sub-teams that are not already in the batch and marks every team
 * disabled. save hands the enlarged list to the disable service, and afterSave disables the
 * project roles and strategies of every team in that list.
 */
package kd.hr.haos.mservice.pjt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupDisableService;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.pjt.model.DisableModel;
import kd.hr.haos.mservice.pjt.valid.DisableCheckHelper;

/**
 * 停用项目团队
 */
public class DisableBatchService extends AbstractDataBatchService<List<DynamicObject>> {

    /**
     * Holds the batch ids and the effective date taken from the first row; it stays null when
     * map2T maps no rows.
     */
    DisableModel disableModel;

    public DisableBatchService() {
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
        dyMapModel.setMetadata("haos_projectgroupbase");
        // Besides the structure fields, the ignore set drops parentorg, enable, status and the
        // audit fields, so the input cannot set them; enable and disabledate are set in beforeSave
        // instead.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList("number",
                "establishmentdate", "parentorg",
                "bsled", "projectteam",
                "parentprojectteam",
                "belongadminorg", "rootprojectteam",
                "projectidentify",
                "structnumber", "org",
                "entryentity",
                "opreatetype", "changetype",
                "modifier", "creator",
                "modifytime", "createtime",
                "enable", "status",
                "initbatch", "initdatasource",
                "initstatus")));
        dyMapModel.setOriginalKey("boid");
        Map2Dy map2Dy = new Map2Dy();
        List<DynamicObject> dynamicObjects = map2Dy.map2DynamicObject(dyMapModel);
        // Only the first row's bsed is used as the effective date for the whole batch, and
        // cascaded sub-teams take it too.
        if (dynamicObjects.size() != 0) {
            disableModel = new DisableModel();
            disableModel.setIdList(dynamicObjects.stream()
                    .map(dy -> dy.getLong("boid")).collect(Collectors.toList()));
            disableModel.setEffectDate(dynamicObjects.get(0).getDate("bsed"));
        }
        return dynamicObjects;
    }

    @Override
    protected void beforeCheck(List<DynamicObject> pjtList) {
        setDefaultValue(pjtList);
    }

    @Override
    protected CheckResult<String> check(List<DynamicObject> pjtList) {
        DisableCheckHelper disableCheckHelper = new DisableCheckHelper();
        disableCheckHelper.init(pjtList);
        Map<String, List<String>> result = disableCheckHelper.check();
        return createCheckResult(result);
    }

    @Override
    protected void beforeSave(List<DynamicObject> pjtList) {
        // 停用项目团队时，级联停用其下属项目团队。
        Set<Long> boList = pjtList.stream()
                .map(pjt -> pjt.getLong("boid"))
                .collect(Collectors.toSet());
        // Finds the structure rows below the batch teams and keeps only team ids not already in
        // the batch, so no team is added twice. For batch {A} whose sub-teams are B and C, the set
        // becomes {B, C}, and A is filtered out if the query also returns it.
        DynamicObject[] structDys =
                OTStructRepository.getInstance()
                        .queryOriginal4Sub(
                                "orgteam.id",
                                boList,
                                false
                        );
        Set<Long> subOtBoSetWithoutCurBatch = Arrays.stream(structDys)
                .map(struct -> struct.getLong("orgteam.id"))
                .filter(otBoId -> !boList.contains(otBoId))
                .collect(Collectors.toSet());
        // 查出的下属中可能包含已停用的项目团队，只保留启用的。
        DynamicObject[] subPjtWithoutCurBatch = PRJOrgRepository.getInstance()
                .loadByIds(subOtBoSetWithoutCurBatch);
        // Continuing the example, if C has enable "0", only B is kept.
        List<DynamicObject> enabledSubPjtListWithoutCurBatch = Arrays.stream(subPjtWithoutCurBatch)
                .filter(pjt -> "1".equals(pjt.getString("enable")))
                .collect(Collectors.toList());
        // 停用级联隐含下级
        enabledSubPjtListWithoutCurBatch.forEach(dy -> dy.set("bsed", disableModel.getEffectDate()));
        setDefaultValue(enabledSubPjtListWithoutCurBatch);
        pjtList.addAll(enabledSubPjtListWithoutCurBatch);
        // The base beforeSave runs after the cascade, so it sees the sub-teams, but before enable
        // is set to "0".
        super.beforeSave(pjtList);
        Date now = new Date();
        // All rows, cascaded ones included, share one disable timestamp.
        pjtList.forEach(pjt -> {
            pjt.set("disabledate", now);
            pjt.set("enable", "0");
        });
    }

    @Override
    protected void save(List<DynamicObject> pjtList) {
        ProjectGroupDisableService projectGroupDisableService = new ProjectGroupDisableService();
        projectGroupDisableService.setPjtList(pjtList);
        projectGroupDisableService.disable();
    }

    @Override
    protected void afterSave(List<DynamicObject> pjtList) {
        // The ids come from the enlarged list, so roles and strategies of cascaded sub-teams are
        // disabled too; roles use the batch effective date.
        List<Long> disableId = pjtList.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        DynamicObject[] projectRoles = ProjectGroupServiceHelper.queryProjectRoleByProjectTeam(disableId);
        ProjectGroupServiceHelper.disableProjectRole(projectRoles, disableModel.getEffectDate());

        // 停用项目策略
        ProjStrategyService.INSTANCE.disableStrategy(disableId);

    }

    /**
     * 设置有默认值的字段
     */
    private void setDefaultValue(List<DynamicObject> pjtList) {
        // changeOperate
        DynamicObject disableChangeOperateDy = BusinessDataServiceHelper.loadSingle(
                ProjectGroupMDConstants.CHANGE_OPERATE_DISABLE,
                "haos_projchangeoperate");
        // changeType
        DynamicObject disableChangeTypeDy = BusinessDataServiceHelper.loadSingle(
                ProjectGroupMDConstants.CHANGETYPE_DISABLE_ID,
                "haos_projchangetype");
        // The operation and type records are loaded on each call: once for the input rows in
        // beforeCheck and again for the cascaded sub-teams in beforeSave.
        pjtList.forEach(pjt -> {
            pjt.set("changeoperate", disableChangeOperateDy);
            pjt.set("changetype", disableChangeTypeDy);
        });
    }


}
