/*
 * Enables organization teams named by boid. It shares the disable service's checks and conversion
 * but uses the opposite filter and target state. Teams already stored as enabled ("1") are
 * dropped. beforeCheck records which remaining teams are stored as pending ("10") and then marks
 * every object enabled for EnableBizValidator. process uses that record to send pending teams to
 * enableEnabling and the rest to enable, both with the structProjectId stored by convert; the
 * shared enablingBoIdSet is what lets the pending distinction survive the overwrite.
 */
package kd.hr.haos.mservice.ot;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.service.impl.orgteam.OrgTeamServiceImpl;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.CheckChainUtils;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.ot.valid.AbstractBizValidator;
import kd.hr.haos.mservice.ot.valid.EnableBizValidator;
import kd.hr.haos.mservice.util.ParamCheckUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class EnableDataService extends AbstractDataService {
    /**
     * Same three input keys as the disable service: id, boid and bsed.
     */
    private static final Set<String> enabledKeySet = new HashSet<>(Arrays.asList(
            "id", "boid", "bsed"));

    /**
     * boids stored as pending ("10"); beforeCheck sets their enable to "1" for the checks
     */
    private final Set<Long> enablingBoIdSet = new HashSet<>();

    @Override
    protected Collection<String> getEnabledKeySet() {
        return enabledKeySet;
    }

    @Override
    protected void beforeParamCheck(Map<String, Object> param) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        setIdIfNull(data);
        setStructProjectId4OtExist(param);
    }

    @Override
    protected CheckResult<String> paramCheck(Map<String, Object> param) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        Supplier<CheckResult<String>> boidMustInputCheck = () -> ParamCheckUtils.mustInputCheck(data, Collections.singleton("boid"));
        Supplier<CheckResult<String>> boidKeyDuplicatedCheck = () -> ParamCheckUtils.keyDuplicatedCheck(data, "boid");
        Supplier<CheckResult<String>> boidExistCheck = () -> boidNotExistCheck(data);
        Supplier<CheckResult<String>> idMustInputCheck = () -> ParamCheckUtils.mustInputCheck(data, Collections.singleton("id"));
        Supplier<CheckResult<String>> idKeyDuplicatedCheck = () -> ParamCheckUtils.keyDuplicatedCheck(data, "id");
        Supplier<CheckResult<String>> unionBsedCheck = () -> ParamCheckUtils.unionValueCheck(data, "bsed");
        Supplier<CheckResult<String>> structProjectExistCheck = () -> ParamCheckUtils.getStructProjectExistCheck(param);
        Supplier<CheckResult<String>> structProjectNonSysTypeCheck = () -> ParamCheckUtils.getStructProjectNonSysTypeCheck(param);

        List<Supplier<CheckResult<String>>> checkList = Arrays.asList(boidMustInputCheck, boidKeyDuplicatedCheck, boidExistCheck,
                idMustInputCheck, idKeyDuplicatedCheck, unionBsedCheck,
                structProjectExistCheck, structProjectNonSysTypeCheck
        );

        return CheckChainUtils.check(checkList, CheckResult::isSuccess, ParamCheckUtils.getFastFailCheckContext());
    }

    /**
     * 过滤掉业务数据已处于启用状态的，后续均无需处理
     */
    @Override
    protected void removeSucceeded(List<DynamicObject> otList) {
        Set<Long> boidList = otList.stream().map(ot -> ot.getLong("boid")).collect(Collectors.toSet());
        DynamicObject[] dbOts =
                OTQueryRepository.getInstance().queryOriginalArrById("id, boid, enable", boidList);
        // Maps each stored boid to whether its enable is "1". Example: stored 5 with "1" and 7
        // with "10" leave only 7, so pending and disabled teams both stay for later stages. toMap
        // needs each stored boid only once, and every input boid must be found, because unboxing a
        // missing entry throws.
        Map<Long, Boolean> boidVsIsDisabled = Arrays.stream(dbOts).collect(Collectors.toMap(
                ot -> ot.getLong("boid"),
                ot -> ot.getString("enable").equals("1") // 已生效
        ));

        otList.removeIf(ot -> boidVsIsDisabled.get(ot.getLong("boid")));
    }

    @Override
    protected List<DynamicObject> convert(Map<String, Object> param) {
        structProjectId = initStructProject(param);

        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata("haos_adminorgteam");
        dyMapModel.setOriginalKey("boid");

        Map2Dy map2Dy = new Map2Dy();
        // The ignore key set matches the disable service's.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList("structnumber", "otclassify", "name", "number", "parent")));
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    @Override
    protected void beforeCheck(List<DynamicObject> otList) {
        otList.forEach(ot -> {
            ot.set("bsed", HRDateTimeUtils.truncateDate(ot.getDate("bsed")));
            // The stored pending state must be read before enable is overwritten below, or process
            // could no longer tell pending teams apart. Nothing here clears the set, so it gathers
            // boids from every beforeCheck run on this instance.
            if ("10".equals(ot.getString("enable"))) {
                enablingBoIdSet.add(ot.getLong("boid"));
            }
            // Example: boid 7 stored as "10" is recorded and becomes "1"; boid 8 stored as "0" is
            // not recorded and also becomes "1".
            ot.set("enable", "1");
        });
    }

    /**
     * 校验待启用数据能否启用
     */
    @Override
    protected CheckResult<String> bizCheck(List<DynamicObject> otList) {
        // EnableBizValidator sees every object with enable "1" and a date-only bsed.
        AbstractBizValidator validator = new EnableBizValidator(otList);
        validator.valid();
        return createCheckResult(validator.getResult());
    }

    @Override
    protected void beforeSave(List<DynamicObject> otList) {

    }

    @Override
    protected void process(List<DynamicObject> otList) {
        // Every object needs a non-null enable, because groupingBy rejects null keys. A stored
        // pending object is grouped as "10".
        Map<String, List<DynamicObject>> enableTypeVsOtList = otList.stream()
                .collect(Collectors.groupingBy(dy -> enablingBoIdSet.contains(dy.getLong("boid")) ? "10" : dy.getString("enable")));

        // 待生效
        List<DynamicObject> enablingOtList = enableTypeVsOtList.getOrDefault("10", Collections.emptyList());
        // Example: with 7 recorded and 8 not, 7 is grouped as "10" and goes to enableEnabling,
        // while 8 keeps its "1" and goes to enable; each call is skipped when its group is empty.
        if (enablingOtList.size() != 0) {
            OrgTeamServiceImpl.getInstance().enableEnabling(enablingOtList, structProjectId);
        }

        // 已生效
        List<DynamicObject> enabledOtList = enableTypeVsOtList.getOrDefault("1", Collections.emptyList());
        if (enabledOtList.size() != 0) {
            OrgTeamServiceImpl.getInstance().enable(enabledOtList, structProjectId);
        }
    }
}
