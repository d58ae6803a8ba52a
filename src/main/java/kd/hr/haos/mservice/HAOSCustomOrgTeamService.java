/*
 * Exposes create, change, enable, disable and lookup of custom organisation teams as a service.
 * Each call checks its input, runs a named platform operation or a repository query, and wraps the
 * outcome in an HrApiResponse. Add and change take full objects and run the operation under the
 * entity type of the first object. Enable and disable take ids, load the records, and derive the
 * entity name from the first record's classification through its number prefix. Operation results
 * go through ApiResultUtil.handleOperationResult, and each rejected input returns code "500" with
 * a message.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.customstruct.NumberPrefixRepository;
import kd.hr.haos.mservice.api.IHAOSCustomOrgTeamService;
import kd.hr.haos.mservice.util.ApiResultUtil;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 自定义组织团队
 */
public class HAOSCustomOrgTeamService implements IHAOSCustomOrgTeamService {
    /**
     * Shared logger for the entity names, ids and operation results of every call.
     */
    private static final Log LOGGER = LogFactory.getLog(HAOSCustomOrgTeamService.class);

    /**
     * 新增组织团队
     */
    @Override
    public HrApiResponse<String> add(List<DynamicObject> orgTeams) {
        if (CollectionUtils.isEmpty(orgTeams)) {
            return HrApiResponse.fail("500", "orgTeams is required");
        }

        // The first element's entity type names the entity for the whole batch, so every object in
        // orgTeams runs under that one entity's ot_his_newsave operation.
        String entityNumber = orgTeams.get(0).getDataEntityType().getName();
        LOGGER.info("add entityNumber：{}", entityNumber);

        OperationResult operationResult = OperationServiceHelper.executeOperate("ot_his_newsave", entityNumber, orgTeams.toArray(new DynamicObject[0]), OperateOption.create());
        LOGGER.info("add result:{}", operationResult);

        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /**
     * 组织团队变更
     */
    @Override
    public HrApiResponse<String> change(List<DynamicObject> orgTeams) {
        if (CollectionUtils.isEmpty(orgTeams)) {
            return HrApiResponse.fail("500", "orgTeams is required");
        }

        // Same first-element rule as add: all objects go through donothing_ot_confirm_change under
        // the first object's entity type.
        String entityNumber = orgTeams.get(0).getDataEntityType().getName();
        LOGGER.info("change entityNumber：{}", entityNumber);

        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_ot_confirm_change", entityNumber, orgTeams.toArray(new DynamicObject[0]), OperateOption.create());

        LOGGER.info("change result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /*
     * 组织团队启用
     * */
    @Override
    public HrApiResponse<String> enable(List<Long> orgTeamBoIds) {
        if (CollectionUtils.isEmpty(orgTeamBoIds)) {
            return HrApiResponse.fail("500", "orgTeamBoIds is required");
        }

        LOGGER.info("enable orgTeamBoIds:{}", orgTeamBoIds);

        CustomOrgTeamRepository repository = CustomOrgTeamRepository.getRepository();
        // Only these fields are loaded, so the objects handed to the enable operation carry just
        // parent, boid, level and the classification id; ids with no record are left out of the
        // map rather than reported.
        Map<Long, DynamicObject> orgTeamMap = repository.queryByIds(orgTeamBoIds, String.join(",", "parent", "boid", "level", "otclassify.id"));
        // Fails only when none of the ids match; a partial match enables the records that were
        // found.
        if (orgTeamMap.isEmpty()) {
            return HrApiResponse.fail("500", "data does not exist");
        }
        // The first loaded record's classification decides the entity name for all records: its id
        // gives a number prefix, and CustomStructHelper turns that prefix into the custom team
        // entity name.
        long otClassifyId = orgTeamMap.values().iterator().next().getLong("otclassify.id");
        String numberPrefix = NumberPrefixRepository.getRepository().getNumberPrefixById(otClassifyId);
        String entityNumber = CustomStructHelper.getCustomOrgTeamEntityName(numberPrefix);
        LOGGER.info("enable entityNumber：{}", entityNumber);

        OperationResult operationResult = OperationServiceHelper.executeOperate("enable", entityNumber, orgTeamMap.values().toArray(new DynamicObject[0]), OperateOption.create());

        LOGGER.info("enable result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /*
     * 组织团队停用
     * */
    @Override
    public HrApiResponse<String> disable(List<Long> orgTeamBoIds) {
        if (CollectionUtils.isEmpty(orgTeamBoIds)) {
            return HrApiResponse.fail("500", "orgTeamBoIds is required");
        }

        LOGGER.info("disable orgTeamBoIds:{}", orgTeamBoIds);

        CustomOrgTeamRepository repository = CustomOrgTeamRepository.getRepository();
        // Same lookup as enable, but status, enable, bsed and datastatus are also loaded onto the
        // objects passed to his_disable.
        Map<Long, DynamicObject> orgTeamMap = repository.queryByIds(orgTeamBoIds, String.join(",", "parent", "status", "enable", "boid", "bsed", "datastatus", "level", "otclassify.id"));
        if (orgTeamMap.isEmpty()) {
            return HrApiResponse.fail("500", "data does not exist");
        }
        long otClassifyId = orgTeamMap.values().iterator().next().getLong("otclassify.id");
        String numberPrefix = NumberPrefixRepository.getRepository().getNumberPrefixById(otClassifyId);
        String entityNumber = CustomStructHelper.getCustomOrgTeamEntityName(numberPrefix);
        LOGGER.info("disable entityNumber：{}", entityNumber);

        OperationResult operationResult = OperationServiceHelper.executeOperate("his_disable", entityNumber, orgTeamMap.values().toArray(new DynamicObject[0]), OperateOption.create());

        LOGGER.info("disable result:{}", operationResult);
        return ApiResultUtil.handleOperationResult(operationResult);
    }

    /*
     * 查询单个组织团队
     * */
    @Override
    public HrApiResponse<DynamicObject> queryById(long id) {
        // Only zero is rejected here; any other id, negative included, goes to the repository, and
        // a missing record yields "data does not exist".
        if (id == 0L) {
            return HrApiResponse.fail("500", "id is required");
        }

        LOGGER.info("queryById id:{}", id);

        CustomOrgTeamRepository repository = CustomOrgTeamRepository.getRepository();
        DynamicObject orgTeam = repository.queryOne(id);
        if (HRObjectUtils.isEmpty(orgTeam)) {
            return HrApiResponse.fail("500", "data does not exist");
        }

        return HrApiResponse.success(orgTeam);
    }

    /*
     * 批量查询多个组织团队
     * */
    @Override
    public HrApiResponse<List<DynamicObject>> queryByIds(List<Long> ids, String selectProperties) {
        if (CollectionUtils.isEmpty(ids)) {
            return HrApiResponse.fail("500", "ids is required");
        }
        LOGGER.info("queryByIds ids:{}", ids);

        CustomOrgTeamRepository repository = CustomOrgTeamRepository.getRepository();
        // selectProperties is passed straight to the repository, so the returned objects hold only
        // those fields.
        Map<Long, DynamicObject> orgTeamMap = repository.queryByIds(ids, selectProperties);
        if (orgTeamMap.isEmpty()) {
            return HrApiResponse.fail("500", "data does not exist");
        }
        // The list is copied from the map's values, so its order is the map's iteration order and
        // not necessarily that of ids; ids that match nothing are simply absent.
        return HrApiResponse.success(new ArrayList<>(orgTeamMap.values()));
    }
}
