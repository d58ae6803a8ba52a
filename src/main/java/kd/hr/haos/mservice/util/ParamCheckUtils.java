/*
 * Static checks on API parameters. Each takes a batch of field maps, or a single parameter map,
 * and returns a CheckResult<String>. keyVsMsg is set only on failure: it is keyed by the
 * zero-based row index in mustInputCheck and by "0" in the batch-wide checks.
 * getFastFailCheckContext provides a CheckChainUtils context that keeps the most recent result
 * handed to it.
 */
package kd.hr.haos.mservice.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.CheckChainUtils;

public class ParamCheckUtils {

    /**
     * True only for a boxed Long or Integer, so a Short, a BigDecimal or a numeric String fails.
     */
    public static boolean checkLongOrIntegerType(Object value) {
        return value instanceof Long || value instanceof Integer;
    }

    /**
     * A field counts as missing when its key is absent or maps to null; empty strings pass.
     * Example: if row 2 lacks "bsed", the result maps "2" to a list holding "bsed" followed by the
     * message. An empty batch succeeds.
     */
    public static CheckResult<String> mustInputCheck(List<Map<String, Object>> data, Set<String> mustInputFieldSet) {
        Map<String, List<String>> result = new HashMap<>();
        String msg = ResManager.loadKDString("未填写", "ParamCheckUtils_0", "hrmp-haos-mservice");
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> dataMap = data.get(i);
            List<String> msgList = mustInputFieldSet.stream().filter(fieldKey -> dataMap.get(fieldKey) == null)
                    .map(fieldKey -> fieldKey + msg)
                    .collect(Collectors.toList());
            if (msgList.size() != 0) {
                result.put(String.valueOf(i), msgList);
            }
        }
        CheckResult<String> mustInputCheckResult = new CheckResult<>();
        if (result.size() == 0) {
            mustInputCheckResult.setSuccess(true);
        } else {
            mustInputCheckResult.setSuccess(false);
            mustInputCheckResult.setKeyVsMsg(result);
        }
        return mustInputCheckResult;
    }

    /**
     * Every value is read through toString into a Long, so 5 and "5" count as the same key. A null
     * value throws NullPointerException and non-numeric text throws NumberFormatException.
     * Example: the values 7, 8, 7 count as {7=2, 8=1}, so the message lists 7.
     */
    public static CheckResult<String> keyDuplicatedCheck(List<Map<String, Object>> data, String fieldKey) {
        Map<Long, Integer> boidVsCount = data.stream().map(dataMap -> Long.valueOf(dataMap.get(fieldKey).toString()))
                .collect(Collectors.toMap(boId -> boId, boId -> 1, Integer::sum));
        List<Long> duplicatedBoId = boidVsCount.entrySet().stream().filter(entry -> entry.getValue()>1).map(Map.Entry::getKey)
                .collect(Collectors.toList());
        CheckResult<String> mustInputCheckResult = new CheckResult<>();
        if (duplicatedBoId.size() > 0) {
            mustInputCheckResult.setSuccess(false);
            String message = ResManager.loadKDString("在本批次中存在重复%1$s：%2$s", "ParamCheckUtils_1", "hrmp-haos-mservice");
            // Duplicated ids appear in HashMap iteration order, not in input order.
            String msg = String.format(message, fieldKey, duplicatedBoId.stream().map(String::valueOf).collect(Collectors.joining(",")));
            mustInputCheckResult.setKeyVsMsg(new HashMap<>());
            mustInputCheckResult.getKeyVsMsg().put("0", Collections.singletonList(msg));
        } else {
            mustInputCheckResult.setSuccess(true);
        }
        return mustInputCheckResult;
    }

    /**
     * Null values are ignored, and distinct compares with equals, so values of different types
     * count as different. Any two distinct non-null values fail the check, and the message always
     * speaks of the effective date whatever fieldKey is.
     */
    public static CheckResult<String> unionValueCheck(List<Map<String, Object>> data, String fieldKey) {
        long count = data.stream().map(dataMap -> dataMap.get(fieldKey)).filter(Objects::nonNull).distinct().count();
        CheckResult<String> mustInputCheckResult = new CheckResult<>();
        if (count > 1) {
            mustInputCheckResult.setSuccess(false);
            String message = ResManager.loadKDString("生效日期必须相同", "ParamCheckUtils_4", "hrmp-haos-mservice");
            mustInputCheckResult.setKeyVsMsg(new HashMap<>());
            mustInputCheckResult.getKeyVsMsg().put("0", Collections.singletonList(message));
        } else {
            mustInputCheckResult.setSuccess(true);
        }
        return mustInputCheckResult;
    }

    /**
     * Fails as soon as the query returns any row for the batch's boids, and the message lists the
     * boids found. Every map needs a non-null, numeric "boid".
     */
    public static CheckResult<String> boidExistCheck(List<Map<String, Object>> data, Function<Set<Long>, DynamicObject[]> queryFunction) {
        Set<Long> boidSet = data.stream().map(dataMap -> Long.valueOf(dataMap.get("boid").toString())).collect(Collectors.toSet());
        DynamicObject[] dys = queryFunction.apply(boidSet);
        List<Long> boList = Arrays.stream(dys).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        CheckResult<String> checkResult = new CheckResult<>();
        checkResult.setSuccess(true);
        if (boList.size() > 0) {
            checkResult.setSuccess(false);
            checkResult.setKeyVsMsg(new HashMap<>());
            String message = ResManager.loadKDString("在本批次中有已存在boid：%s", "ParamCheckUtils_2", "hrmp-haos-mservice");
            checkResult.getKeyVsMsg().put("0", Collections.singletonList(String.format(message, boList)));
        }
        return checkResult;
    }

    /**
     * Fails when the number of returned rows differs from the number of distinct boids, and the
     * message lists the boids that no row returned. Example: the batch holds {1, 2, 3} and rows
     * come back for 1 and 3, so the message lists 2.
     */
    public static CheckResult<String> boidNotExistCheck(List<Map<String, Object>> data, Function<Set<Long>, DynamicObject[]> queryFunction) {
        Set<Long> boidSet = data.stream().map(dataMap -> Long.valueOf(dataMap.get("boid").toString())).collect(Collectors.toSet());
        DynamicObject[] dys = queryFunction.apply(boidSet);
        List<Long> boList = Arrays.stream(dys).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        CheckResult<String> checkResult = new CheckResult<>();
        checkResult.setSuccess(true);
        if (boList.size() != boidSet.size()) {
            boidSet.removeAll(boList);
            checkResult.setSuccess(false);
            checkResult.setKeyVsMsg(new HashMap<>());
            String message = ResManager.loadKDString("在本批次中有不存在boid：%s", "ParamCheckUtils_3", "hrmp-haos-mservice");
            checkResult.getKeyVsMsg().put("0", Collections.singletonList(String.format(message, boidSet)));
        }
        return checkResult;
    }

    /**
     * A missing structproject gives the empty-value message. Otherwise the id is looked up by
     * primary key, and a lookup that returns nothing gives the not-exists message with the given
     * value.
     */
    public static CheckResult<String> getStructProjectExistCheck(Map<String, Object> param){
        Map<String, List<String>> errorMap = new HashMap<>();
        Object structProject = param.get("structproject");
        if (structProject == null) {
            List<String> msgList = new ArrayList<>();
            String msg = ResManager.loadKDString("组织架构不能为空", "ParamCheckUtils_5", "hrmp-haos-mservice");
            msgList.add(msg);
            errorMap.put("0", msgList);
        }
        else{
            DynamicObject structProjectDy = StructProjectRepository.getInstance().queryByPk("id", structProject);
            if (structProjectDy == null) {
                List<String> msgList = new ArrayList<>();
                String msg = ResManager.loadKDString("组织架构%s不存在", "ParamCheckUtils_6", "hrmp-haos-mservice");
                msgList.add(String.format(msg, structProject.toString()));
                errorMap.put("0", msgList);
            }
        }
        CheckResult<String> checkResult = new CheckResult<>();
        if (errorMap.size() == 0) {
            checkResult.setSuccess(true);
        } else {
            checkResult.setSuccess(false);
            checkResult.setKeyVsMsg(errorMap);
        }
        return checkResult;
    }

    /**
     * A null structproject passes here. Values are compared through toString, so a Long and a
     * String holding one of the three listed ids both fail.
     */
    public static CheckResult<String> getStructProjectNonSysTypeCheck(Map<String, Object> param){
        Map<String, List<String>> errorMap = new HashMap<>();
        Object structProject = param.get("structproject");
        if (structProject != null) {
            String structProjectId = structProject.toString();
            if("1010".equals(structProjectId)||"1020".equals(structProjectId)||"1030".equals(structProjectId)) {
                List<String> msgList = new ArrayList<>();
                String msg = ResManager.loadKDString("组织架构不能选择预置的团队分类", "ParamCheckUtils_7", "hrmp-haos-mservice");
                msgList.add(msg);
                errorMap.put("0", msgList);
            }
        }
        CheckResult<String> checkResult = new CheckResult<>();
        if (errorMap.size() == 0) {
            checkResult.setSuccess(true);
        } else {
            checkResult.setSuccess(false);
            checkResult.setKeyVsMsg(errorMap);
        }
        return checkResult;
    }

    /**
     * init starts the context with a successful result. compute replaces the held result with each
     * result it receives, so get returns the last one computed, or null if neither init nor
     * compute has run.
     */
    public static CheckChainUtils.Context<CheckResult<String>> getFastFailCheckContext() {
        return new CheckChainUtils.Context<CheckResult<String>>() {

            CheckResult<String> checkResult;

            public void init() {
                checkResult = new CheckResult<>();
                checkResult.setSuccess(true);
            }

            @Override
            public void compute(CheckResult<String> result) {
                this.checkResult = result;
            }

            @Override
            public CheckResult<String> get() {
                return checkResult;
            }
        };
    }

}
