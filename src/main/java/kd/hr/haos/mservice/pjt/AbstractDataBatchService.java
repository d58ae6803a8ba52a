/*
 * Template for batch services that take a parameter map whose "data" entry is a list of row maps.
 * execute() runs a fixed order: init, required-field check, boid duplicate and existence checks,
 * conversion to T, beforeCheck, check, beforeSave, then save and afterSave. Each failing check
 * stage returns a failure map with its own code (202, 203, 201), and any exception becomes an
 * exception result instead of propagating. The boid existence checks are switched on through the
 * two setters before execute() is called.
 */
package kd.hr.haos.mservice.pjt;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.mservice.util.ParamCheckUtils;

/**
 * T is the converted batch; beforeSave casts it to a list of DynamicObject for the four subclasses
 * it names.
 */
public abstract class AbstractDataBatchService<T> {

    private static final Log LOGGER = LogFactory.getLog(AbstractDataBatchService.class);

    private Map<String, Object> param;

    /**
     * 是否分批处理
     */
    private boolean multiBatch;

    /**
     * 是否检查boid已存在
     */
    private boolean checkBoIdExist;

    /**
     * 是否检查boid不存在
     */
    private boolean checkBoIdNotExist;

    /**
     * Returns a map built by ApiResult.toMap in every path: success, a check failure, or an
     * exception result.
     */
    public final Map<String, Object> execute(Map<String, Object> param) {
        ApiResult apiResult = ApiResult.success(null);
        try {
            this.init(param);
            // 参数必录校验
            CheckResult<String> mustInputCheckResult = this.mustInputCheck(param);
            if (!mustInputCheckResult.isSuccess()) {
                // 参数校验失败，需要对外返回
                ApiResult fail = ApiResult.fail("check fail", "202");
                fail.setData(mustInputCheckResult.getKeyVsMsg());
                return ApiResult.toMap(fail);
            }
            CheckResult<String> boIdCheckResult = this.boIdCheck(param);
            if (!boIdCheckResult.isSuccess()) {
                // 参数校验失败，需要对外返回
                ApiResult fail = ApiResult.fail("check fail", "203");
                fail.setData(boIdCheckResult.getKeyVsMsg());
                return ApiResult.toMap(fail);
            }
            // 转换为DO
            T pjtList = this.map2T(param);
            // beforeSave runs before the check result is tested, so its changes are applied even
            // when validation fails.
            this.beforeCheck(pjtList);
            // 校验
            CheckResult<String> check = this.check(pjtList);
            // 可能需要转换下数据
            this.beforeSave(pjtList);
            if (!check.isSuccess()) {
                // 校验失败，需要对外返回
                ApiResult fail = ApiResult.fail("check fail", "201");
                fail.setData(check.getKeyVsMsg());
                return ApiResult.toMap(fail);
            }
            // On the multiBatch path the save runs without a wrapping transaction here, and
            // afterSave is not called.
            if (multiBatch) {
                // 如果是分批提交，则不在一个事务中执行
                this.save(pjtList);
            } else {
                // 保存
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        this.save(pjtList);
                    } catch (Exception ex) {
                        // Marks rollback and then returns from inside try-with-resources, so the
                        // handle closes and afterSave is skipped.
                        txHandle.markRollback();
                        LOGGER.error(ex);
                        return ApiResult.toMap(ApiResult.ex(ex, true));
                    }
                }
                // 后置业务
                this.afterSave(pjtList);
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
            apiResult = ApiResult.ex(ex, true);
        }
        return ApiResult.toMap(apiResult);
    }

    private CheckResult<String> boIdCheck(Map<String, Object> param) {
        // Existence is checked only when no duplicate boid was found, so a batch reports at most
        // one of the two failures.
        CheckResult<String> checkResult = this.boIdDuplicatedCheck(param);
        if (checkResult.isSuccess()) {
            // 检查已存在
            checkResult = this.boIdExistCheck(param);
        }
        return checkResult;
    }

    /**
     * boid存在性检查
     */
    private CheckResult<String> boIdExistCheck(Map<String, Object> param) {
        CheckResult<String> checkResult = new CheckResult<>();
        checkResult.setSuccess(true);
        List<Map<String, Object>> data = (List<Map<String, Object>>)param.get("data");
        // Each boid is parsed through toString then Long.valueOf; a non-numeric value throws, and
        // execute turns that into an exception result.
        Set<Long> boidSet =
            data.stream().map(dataMap -> Long.valueOf(dataMap.get("boid").toString())).collect(Collectors.toSet());
        DynamicObject[] pjts = PRJOrgRepository.getInstance().queryByPks("id", boidSet);
        List<Long> idList = Arrays.stream(pjts).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // With checkBoIdExist on, any stored match fails the batch and lists the ids found.
        if (isCheckBoIdExist() && idList.size() > 0) {
            // 传入的boid已存在
            checkResult.setSuccess(false);
            checkResult.setKeyVsMsg(new HashMap<>());
            String message = ResManager.loadKDString("在本批次中有已存在boid：%s", "AbstractDataBatchService_2", "hrmp-haos-mservice");
            checkResult.getKeyVsMsg().put("0", Collections.singletonList(String.format(message, idList)));
        }
        if (isCheckBoIdNotExist()) {
            // Example: boids {1,2,3} with only 1 and 3 stored gives sizes 2 and 3, so the set is
            // reduced to {2} and reported. This branch creates a new message map, replacing the
            // exist-check message when both flags are on.
            if (idList.size() != boidSet.size()) {
                boidSet.removeAll(idList);
                // 存在有的boid不存在
                checkResult.setSuccess(false);
                checkResult.setKeyVsMsg(new HashMap<>());
                String message =
                    ResManager.loadKDString("在本批次中有不存在boid：%s", "AbstractDataBatchService_3", "hrmp-haos-mservice");
                checkResult.getKeyVsMsg().put("0", Collections.singletonList(String.format(message, boidSet)));
            }
        }
        return checkResult;
    }

    private CheckResult<String> boIdDuplicatedCheck(Map<String, Object> param) {
        return ParamCheckUtils.keyDuplicatedCheck((List<Map<String, Object>>)param.get("data"), "boid");
    }

    protected void init(Map<String, Object> param) {
        this.param = param;
        // Keeps param for getParam and resets multiBatch to false on every execute call.
        this.multiBatch = false;
    }

    /**
     * 参数必录项检查，默认boid必填
     */
    protected CheckResult<String> mustInputCheck(Map<String, Object> param) {
        // The default requires only boid on each data row; subclasses override this to add fields.
        return ParamCheckUtils.mustInputCheck((List<Map<String, Object>>)param.get("data"),
            Collections.singleton("boid"));
    }

    protected abstract Set<String> getMustInputFieldSet();

    /**
     * map转换为DO
     */
    protected abstract T map2T(Map<String, Object> param);

    /**
     * 在校验前执行的业务动作
     */
    protected abstract void beforeCheck(T pjtList);

    /**
     * 校验
     */
    protected abstract CheckResult<String> check(T pjtList);

    /**
     * 保存前业务
     */
    protected void beforeSave(T pjtList) {
        if (this instanceof AddBatchService || this instanceof ChangeInfoBatchService
            || this instanceof ChangeParentBatchService || this instanceof DisableBatchService) {
            List<DynamicObject> dyList = (List<DynamicObject>)pjtList;
            dyList.forEach(dy -> {
                Object changeReason = dy.get("changereason");
                // A changereason that is set but is not a DynamicObject is cleared to null before
                // saving.
                if (changeReason != null && !(changeReason instanceof DynamicObject)) {
                    dy.set("changereason", null);
                }
            });
        }
    }

    /**
     * 保存
     */
    protected abstract void save(T pjtList);

    /**
     * 后置业务
     */
    protected abstract void afterSave(T pjtList);

    /**
     * The method's own type parameter shadows the class T; the supplier is called only when val is
     * null.
     */
    protected final <T> T getOrIfNullVal(T val, Supplier<T> defaultVal) {
        return val != null ? val : defaultVal.get();
    }

    protected Map<String, Object> getParam() {
        return param;
    }

    protected boolean isMultiBatch() {
        return multiBatch;
    }

    protected <T> CheckResult<T> createCheckResult(Map<T, List<String>> result) {
        CheckResult<T> checkResult = new CheckResult<>();
        // An empty result map means success; the same map is stored as the messages either way.
        if (result.size() == 0) {
            checkResult.setSuccess(true);
        } else {
            checkResult.setSuccess(false);
        }
        checkResult.setKeyVsMsg(result);
        return checkResult;
    }

    public void setCheckBoIdExist(boolean checkBoIdExist) {
        this.checkBoIdExist = checkBoIdExist;
    }

    public void setCheckBoIdNotExist(boolean checkBoIdNotExist) {
        this.checkBoIdNotExist = checkBoIdNotExist;
    }

    private boolean isCheckBoIdExist() {
        return checkBoIdExist;
    }

    private boolean isCheckBoIdNotExist() {
        return checkBoIdNotExist;
    }
}
