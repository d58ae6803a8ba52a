/*
 * Serves custom organisation roles (entity haos_customorole) and role templates (haos_addhasrole).
 * Roles are saved, modified and removed through named platform operations, and roles and templates
 * are read by id, team or structure type. Every read joins its key filter with QFilterHelper's
 * valid current historical data filter and hands iscurrentversion and datastatus to
 * CommonRepository as ignore keys. Write calls log the OperationResult and turn it into an
 * HrApiResponse through ApiResultUtil. Empty or invalid input returns code "500".
 */
package kd.hr.haos.mservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.mservice.api.IHAOSCustomeRoleService;
import kd.hr.haos.mservice.util.ApiResultUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRObjectUtils;

public class HAOSCustomeRoleService implements IHAOSCustomeRoleService {

    private static Log LOGGER = LogFactory.getLog(HAOSCustomeRoleService.class);
    /**
     * Helper bound to haos_customorole; only removeCustomeRole uses it, to load full role objects
     * before removal.
     */
    private static final HRBaseServiceHelper ROLE_HELPER = new HRBaseServiceHelper("haos_customorole");


    /**
     * 保存自定义组织角色信息（新增、编辑）
     * @param customeRole 自定义组织角色数据信息
     * @return 返回保存结果信息
     */
    @Override
    public HrApiResponse<String> saveCustomeRole(DynamicObject customeRole) {

        // No input check here: the single object goes straight to the save operation, which serves
        // both new and edited roles.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "haos_customorole",
            new DynamicObject[] { customeRole }, OperateOption.create());
        LOGGER.info("saveCustomeRole#call_save_result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /**
     * 根据自定义组织角色id信息。获取组织角色数据
     * @param ids 自定义组织信息ids
     * @return 返回自定义组织角色数据
     */
    @Override
    public HrApiResponse<List<DynamicObject>> getCustomeRoles(List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return HrApiResponse.fail("500", "ids is required。");
        }
        // Two conditions must hold: the id is within ids, and the record passes the valid current
        // historical data filter, so ids of records that fail that filter return nothing.
        QFilter qFilter = new QFilter("id", "in", ids).and(
            QFilterHelper.createValidHisCurrentDataFilter());
        Set<String> ignoreKeys = new HashSet<String>();
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("datastatus");
        // Selects orgteam and number, with the ignore keys iscurrentversion and datastatus handed
        // to the query together with the selection.
        DynamicObject[] dys =
            CommonRepository.queryDynamicObjects("haos_customorole", ignoreKeys, "orgteam,number",
                new QFilter[] { qFilter });
        // A null array from the repository still gives a success response, with null data rather
        // than an empty list.
        return HrApiResponse.success(dys == null ? null : Arrays.asList(dys));
    }

    /**
     * 根据自定义组织id信息。获取所有角色数据
     * @param orgteamIds 自定义组织信息ids
     * @return 返回自定义组织角色数据
     */
    @Override
    public HrApiResponse<List<DynamicObject>> getCustomeRolesByTeamId(List<Long> orgteamIds) {
        if (orgteamIds == null || orgteamIds.size() == 0) {
            return HrApiResponse.fail("500", "orgteamids is required。");
        }
        // Same query shape as getCustomeRoles but keyed on orgteam, so one call returns the roles
        // of several teams together in one list.
        QFilter qFilter = new QFilter("orgteam", "in", orgteamIds).and(
            QFilterHelper.createValidHisCurrentDataFilter());
        Set<String> ignoreKeys = new HashSet<String>();
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("datastatus");
        DynamicObject[] dys =
            CommonRepository.queryDynamicObjects("haos_customorole", ignoreKeys, "orgteam,number",
                new QFilter[] { qFilter });
        return HrApiResponse.success(dys == null ? null : Arrays.asList(dys));
    }

    /**
     * 变更自定义组织角色信息
     * @param customeRole 自定义组织角色数据信息
     * @return 返回变更结果信息
     */
    @Override
    public HrApiResponse<String> modifyCustomeRole(DynamicObject customeRole) {
        if (HRObjectUtils.isEmpty(customeRole)) {
            return HrApiResponse.fail("500", "customeRole is empty");
        }
        // The one role object runs through the his_rolemodify operation instead of save.
        OperationResult operationResult = OperationServiceHelper.executeOperate("his_rolemodify", "haos_customorole",
            new DynamicObject[] { customeRole }, OperateOption.create());
        LOGGER.info("updateCustomeRoles#call_his_rolemodify_result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /**
     * 移除自定义组织角色
     * @param ids 自定义组织角色ids
     * @return 返回移除结果信息
     */
    @Override
    public HrApiResponse<String> removeCustomeRole(List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return HrApiResponse.fail("500", "ids is empty");
        }
        QFilter qFilter = new QFilter("id", "in", ids).and(
            QFilterHelper.createValidHisCurrentDataFilter());
        // Full objects are loaded because tblremove receives the loaded array, not the ids.
        DynamicObject[] roles = ROLE_HELPER.loadDynamicObjectArray(new QFilter[] { qFilter });
        // Ids that match no record passing the filter are not an error: with nothing to remove,
        // the call returns success without running any operation.
        if (roles == null || roles.length == 0) {
            LOGGER.info("removeCustomeRoles:not match data");
            return HrApiResponse.success();
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("tblremove",
            "haos_customorole", roles, OperateOption.create());
        LOGGER.info("removeCustomeRoles#call_tblremove_result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /**
     * 根据自定义组织种类id。获取预制角色标准模板
     * @param structtypeId 自定义组织种类id
     * @return 返回角色模板数据
     */
    @Override
    public HrApiResponse<List<DynamicObject>> getCustomeRoleTpls(Long structtypeId) {
        // Rejects only null and negative ids; zero passes on to the query.
        if (structtypeId == null || structtypeId < 0) {
            return HrApiResponse.fail("500", "structtype is invalided。");
        }
        QFilter qFilter = new QFilter("structtype", "=", structtypeId).and(
            QFilterHelper.createValidHisCurrentDataFilter());
        Set<String> ignoreKeys = new HashSet<String>();
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("datastatus");
        // Templates come from haos_addhasrole with only number selected, using the same ignore
        // keys as the role queries.
        DynamicObject[] dys =
            CommonRepository.queryDynamicObjects("haos_addhasrole", ignoreKeys, "number",
                new QFilter[] { qFilter });
        return HrApiResponse.success(dys == null ? null : Arrays.asList(dys));
    }


    /**
     * 批量选择角色
     * @param customeRoleTpls 角色模板数据
     * @return 返回保存结果信息
     */
    @Override
    public HrApiResponse<String> selectCustomeRoleTpls(List<DynamicObject> customeRoleTpls) {
        if (customeRoleTpls == null || customeRoleTpls.size() == 0) {
            return HrApiResponse.fail("500", "customeRoleTpls is empty");
        }
        // The whole list is saved in a single tblsave operation on haos_addhasrole, so the outcome
        // for all templates comes back in one OperationResult.
        OperationResult operationResult = OperationServiceHelper.executeOperate("tblsave",
                "haos_addhasrole", customeRoleTpls.toArray(new DynamicObject[0]), OperateOption.create());
        LOGGER.info("removeCustomeRoles#call_tblremove_result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }
}
