/*
 * Runs a fixed pipeline for administrative-organisation writes and turns its outcome into an
 * HrApiResponse: pre-processing of the raw map, parameter checks, conversion to DynamicObjects,
 * pre-processing of those, business checks, a last data fix-up, then the save. Subclasses supply
 * each step; execute calls them in that order and stops early with a failure code when a check
 * fails. The save runs in a new transaction that is rolled back when process throws. The helpers
 * fill in missing ids, derive the structure project from the organisation classification when none
 * is given, and resolve a number prefix for preset data. The structProjectId field is shared
 * state: a subclass sets it during convert and uses it later in process.
 */
package kd.hr.haos.mservice.ot;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.common.exception.mservice.PreDataException;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.mservice.util.ParamCheckUtils;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Subclasses must keep the step contracts of execute: checks report through CheckResult, and any
 * exception from a step becomes a failure response rather than escaping.
 */
public abstract class AbstractDataService {
    private static final Log LOGGER = LogFactory.getLog(AbstractDataService.class);

    /**
     * 结构项目id
     */
    long structProjectId;

    /**
     * Final, so the step order cannot be changed by subclasses. Codes returned: "301" parameter
     * check failed, "302" business check failed, "502" PreDataException, "501" any other
     * exception, otherwise the success response built at the start.
     */
    public final HrApiResponse<Map<String,Object>> execute(Map<String, Object> param) {
        try {
            HrApiResponse<Map<String, Object>> response = HrApiResponse.success();

            // 1. 参数校验前预处理
            beforeParamCheck(param);

            // 2. 参数校验
            CheckResult<String> paramCheckResult = paramCheck(param);
            // A failed parameter check returns before convert, so later steps can rely on the
            // checked fields being present and well formed.
            if (!paramCheckResult.isSuccess()) {
                return HrApiResponse.fail("301", paramCheckResult.getKeyVsMsg().toString());
            }

            // 3. 数据类型转换
            List<DynamicObject> otList = convert(param);

            // 4. 业务校验前预处理
            beforeCheck(otList);

            // 5. 业务校验
            CheckResult<String> bizCheckResult = bizCheck(otList);
            if (!bizCheckResult.isSuccess()) {
                return HrApiResponse.fail("302", bizCheckResult.getKeyVsMsg().toString());
            }

            // Runs outside the transaction, so an exception here fails the call with "501" before
            // anything is saved.
            beforeSave(otList);

            // 6. 保存数据
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    process(otList);
                } catch (Exception e) {
                    // Marking rollback before rethrowing makes closing the handle undo the partial
                    // save; the rethrow lets the outer catches choose the error code.
                    txHandle.markRollback();
                    LOGGER.error(e);
                    throw e;
                }
            }
            return response;
        } catch (PreDataException e) {
            // 预置数据异常
            LOGGER.error(e);
            // Caught before the generic handler so missing preset data, such as an absent number
            // prefix, is reported with its own code.
            return HrApiResponse.fail("502", e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e);
            // 系统异常
            return HrApiResponse.fail("501", e.getMessage());
        }
    }

    /**
     * 在参数有效性检查之前进行预处理
     *
     * @param param 参数MAP
     */
    protected abstract void beforeParamCheck(Map<String, Object> param);

    protected abstract Collection<String> getEnabledKeySet();

    /**
     * 参数有效性检查
     *
     * @param param 参数MAP
     * @return 检查结果
     */
    protected abstract CheckResult<String> paramCheck(Map<String, Object> param);

    /**
     * 移除已处理成功的数据，默认不做处理
     */
    protected void removeSucceeded(List<DynamicObject> otList) {
    }

    /**
     * 数据类型转换
     *
     * @param param 参数MAP
     * @return 行政组织DY
     */
    protected abstract List<DynamicObject> convert(Map<String, Object> param);

    /**
     * 在执行业务合法性校验前预处理
     *
     * @param otList 行政组织DY
     */
    protected abstract void beforeCheck(List<DynamicObject> otList);

    /**
     * 行政组织逻辑性校验
     *
     * @param otList 行政组织DY
     * @return 校验结果
     */
    protected abstract CheckResult<String> bizCheck(List<DynamicObject> otList);

    /**
     * 在业务校验通过，执行正式保存前进行数据预处理
     */
    protected abstract void beforeSave(List<DynamicObject> otList);

    /**
     * 行政组织新增或修改
     */
    protected abstract void process(List<DynamicObject> otList);

    /**
     * An empty map means success; its keys and messages become the failure text that execute
     * returns via toString.
     */
    protected <T> CheckResult<T> createCheckResult(Map<T, List<String>> result) {
        CheckResult<T> checkResult = new CheckResult<>();
        checkResult.setSuccess(result.size() == 0);
        checkResult.setKeyVsMsg(result);
        return checkResult;
    }

    /**
     * 是否启用预置，若启用则返回编码前缀，默认为空
     *
     * @return 返回编码前缀
     * @Param otList 行政组织DY集合
     */
    String getNumberPrefix(List<DynamicObject> otList) {
        // An empty prefix means no prefix is applied. Only one row's classification is used:
        // findAny takes a row whose otclassify is a DynamicObject, and rows without one are
        // skipped.
        String numberPrefix = "";
        Optional<DynamicObject> otClassifyDyOpt =
                otList.stream().map(ot -> ot.get("otclassify")).filter(Objects::nonNull)
                        .filter(ot -> ot instanceof DynamicObject).map(obj -> (DynamicObject) obj).findAny();
        if (otClassifyDyOpt.isPresent()) {
            numberPrefix = getNumberPrefix(otClassifyDyOpt.get());
        }
        return numberPrefix;
    }

    String getNumberPrefix(DynamicObject otClassifyDy) {
        // A classification that has no preset prefix throws PreDataException, which execute
        // reports as "502" instead of saving unprefixed numbers.
        String numberByNumberPrefix = OrgTeamSynService.getNumberByPrefixId(otClassifyDy.getLong("id"));
        if (HRStringUtils.isEmpty(numberByNumberPrefix)) {
            throw new PreDataException(
                    ResManager.loadKDString("未预置编码前缀数据", "AbstractDataService_0", "hrmp-haos-mservice", new Object[0]));
        }
        return numberByNumberPrefix;
    }

    /**
     * boid数据在行政组织中是否不存在
     */
    CheckResult<String> boidNotExistCheck(List<Map<String, Object>> data) {
        // Passes a lookup that loads the current original versions for the given boids, so the
        // utility can decide which boids are not yet stored.
        return ParamCheckUtils.boidNotExistCheck(data, boidSet -> OTQueryRepository.getInstance()
                .queryOriginalCurrentVersionById("boid", boidSet));
    }

    void setBoIdIfNull(List<Map<String, Object>> paramMap) {
        setIdIfNull(paramMap, "boid");
    }

    void setIdIfNull(List<Map<String, Object>> paramMap) {
        setIdIfNull(paramMap, "id");
    }

    private void setIdIfNull(List<Map<String, Object>> paramMap, String field) {
        // One id is generated per row even when only some rows lack the field, and the queue hands
        // them out in row order. Example: three rows where only the second has no value, so the
        // second row gets the first generated id and the other two are not used. Both id and boid
        // are drawn from the haos_adminorgteam sequence.
        long[] ids = ORM.create().genLongIds("haos_adminorgteam", paramMap.size());
        ArrayDeque<Long> idQueue = Arrays.stream(ids).boxed().collect(Collectors.toCollection(ArrayDeque::new));
        paramMap.forEach(map -> {
            Object idVal = map.get(field);
            if (idVal == null) {
                map.put(field, idQueue.poll());
            }
        });
    }

    /**
     * 从参数中读取结构项目id。
     * 参数校验的逻辑中校验了该属性。
     */
    long initStructProject(Map<String, Object> param) {
        // Parses the value's string form, so a Long or a numeric String both work. A missing value
        // throws here, and execute reports that as "501".
        return Long.parseLong(param.get("structproject").toString());
    }

    /**
     * @Description 非必填参数structproject不传入时，须要赋值以下逻辑设定值
     *              使用行政组织分类，在组织架构中反查所属组织架构
     *              若存在单一结构项目，则赋值
     * @Param [paramMap]
     * @return void
     **/
    void setStructProjectId4Add(Map<String, Object> paramMap) {
        // Only the first data row is consulted. If its otclassify maps to exactly one structure
        // project, that id is used; none or several give null. The data list must hold at least
        // one row.
        if (paramMap.get("structproject") == null) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) paramMap.get("data");
            Supplier<Long> structProjectIdSupplier = () -> {
                Object otclassfy = data.get(0).get("otclassify");
                if (otclassfy != null) {
                    DynamicObject[] structProjectByOtClassify =
                            StructProjectRepository.getInstance().queryStructProjectByOtClassify("id",
                                    Collections.singletonList(Long.parseLong(otclassfy.toString())));
                    if (structProjectByOtClassify.length == 1) {
                        return structProjectByOtClassify[0].getLong("id");
                    }
                }
                return null;
            };
            // The key is always written, possibly with null, so the later parameter check sees an
            // explicit value.
            paramMap.put("structproject", structProjectIdSupplier.get());
        }
    }

    /**
     * @Description 同上 参数structproject不传入，逻辑设定值，且从OT已存在数据中用boid反推
     * @Param [paramMap]
     * @return void
     **/
    void setStructProjectId4OtExist(Map<String, Object> paramMap) {
        if (paramMap.get("structproject") == null) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) paramMap.get("data");
            Supplier<Long> structProjectIdSupplier = () -> {
                // Like the add case, but the classification is read from the stored organisation
                // that the first row's boid points to. An unknown boid or a missing boid leaves
                // the project null.
                Object boid = data.get(0).get("boid");
                if (boid != null) {
                    DynamicObject otDy = OTQueryRepository.getInstance().queryByPk("id, otclassify", boid);
                    if (otDy != null) {
                        Object otclassfy = otDy.getLong("otclassify.id");
                        DynamicObject[] structProjectByOtClassify =
                                StructProjectRepository.getInstance().queryStructProjectByOtClassify("id",
                                        Collections.singletonList(Long.parseLong(otclassfy.toString())));
                        if (structProjectByOtClassify.length == 1) {
                            return structProjectByOtClassify[0].getLong("id");
                        }
                    }
                }
                return null;
            };
            paramMap.put("structproject", structProjectIdSupplier.get());
        }
    }
}
