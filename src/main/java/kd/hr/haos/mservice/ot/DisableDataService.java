/*
 * Disables organization teams named by boid in the request's data list. Rows pass the change
 * service's parameter checks plus a unionValueCheck on bsed. They are converted to
 * haos_adminorgteam objects without name, number or parent, and any team the database already
 * records as disabled is dropped. The remaining rows get a date-only bsed and enable "0", pass
 * DisableBizValidator, and go in one call to the org team disable service with the structProjectId
 * stored by convert.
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
import kd.hr.haos.mservice.ot.valid.DisableBizValidator;
import kd.hr.haos.mservice.util.ParamCheckUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DisableDataService extends AbstractDataService {
    /**
     * Only id, boid and bsed are reported by getEnabledKeySet; disabling takes no name, number or
     * parent.
     */
    private static final Set<String> enabledKeySet = new HashSet<>(Arrays.asList(
            "id", "boid", "bsed"));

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
        // Besides the change service's checks, bsed gets a unionValueCheck.
        Supplier<CheckResult<String>> unionBsedCheck = () -> ParamCheckUtils.unionValueCheck(data, "bsed");
        Supplier<CheckResult<String>> structProjectExistCheck = () -> ParamCheckUtils.getStructProjectExistCheck(param);
        Supplier<CheckResult<String>> structProjectNonSysTypeCheck = () -> ParamCheckUtils.getStructProjectNonSysTypeCheck(param);

        List<Supplier<CheckResult<String>>> checkList = Arrays.asList(boidMustInputCheck, boidKeyDuplicatedCheck, boidExistCheck,
                idMustInputCheck, idKeyDuplicatedCheck, unionBsedCheck,
                structProjectExistCheck, structProjectNonSysTypeCheck
        );

        return CheckChainUtils.check(checkList, CheckResult::isSuccess, ParamCheckUtils.getFastFailCheckContext());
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
        // name, number and parent join structnumber and otclassify in the ignore key set.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList("structnumber", "otclassify", "name", "number", "parent")));
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    /**
     * 过滤掉业务数据已处于失效状态的，后续均无需处理
     */
    @Override
    protected void removeSucceeded(List<DynamicObject> otList) {
        // Loads id, boid and enable of the stored teams for all input boids in one query.
        Set<Long> boidList = otList.stream().map(ot -> ot.getLong("boid")).collect(Collectors.toSet());
        DynamicObject[] dbOts =
                OTQueryRepository.getInstance().queryOriginalArrById("id, boid, enable", boidList);
        // Collectors.toMap needs each stored boid only once. The lookup below needs every input
        // boid to be present, because unboxing a missing entry throws. Example: stored 100 with
        // "0" and 200 with "1" map to 100→true and 200→false, so only 200 stays.
        Map<Long, Boolean> boidVsIsDisabled = Arrays.stream(dbOts).collect(Collectors.toMap(
                ot -> ot.getLong("boid"),
                ot -> ot.getString("enable").equals("0")
        ));

        otList.removeIf(ot -> boidVsIsDisabled.get(ot.getLong("boid")));

    }

    @Override
    protected void beforeCheck(List<DynamicObject> otList) {
        otList.forEach(ot -> {
            // Setting enable to "0" before bizCheck lets DisableBizValidator see each team in its
            // target state, with bsed reduced to its date part.
            ot.set("bsed", HRDateTimeUtils.truncateDate(ot.getDate("bsed")));
            ot.set("enable", "0");
        });
    }

    /**
     * 校验失效数据能否失效
     */
    @Override
    protected CheckResult<String> bizCheck(List<DynamicObject> otList) {
        AbstractBizValidator validator = new DisableBizValidator(otList);
        validator.valid();
        return createCheckResult(validator.getResult());
    }

    @Override
    protected void beforeSave(List<DynamicObject> otList) {

    }

    @Override
    protected void process(List<DynamicObject> otList) {
        // Unlike change and enable, there is no grouping by enable and no empty-list guard; the
        // whole remaining list goes to disable, even when removeSucceeded has emptied it.
        OrgTeamServiceImpl.getInstance().disable(otList, structProjectId);
    }
}
