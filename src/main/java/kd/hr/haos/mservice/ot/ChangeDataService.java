/*
 * Changes existing organization teams named by boid in the request's data list, through hooks
 * inherited from AbstractDataService. The request gets ids and the structure project filled in and
 * passes a chain of parameter checks. The rows are then converted to haos_adminorgteam objects,
 * normalized (number prefix, date-only bsed), validated by ChangeBizValidator and dispatched by
 * their enable value. convert stores structProjectId, and process reads it, so process relies on
 * convert having run on the same instance.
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
import kd.hr.haos.business.domain.service.impl.orgteam.OrgTeamServiceImpl;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.CheckChainUtils;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.ot.valid.AbstractBizValidator;
import kd.hr.haos.mservice.ot.valid.ChangeBizValidator;
import kd.hr.haos.mservice.util.ParamCheckUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChangeDataService extends AbstractDataService {

    /**
     * Input keys reported by getEnabledKeySet; change accepts name, number and parent on top of
     * the id, boid and bsed that the disable and enable services allow.
     */
    private static final Set<String> enabledKeySet = new HashSet<>(Arrays.asList(
            "id", "boid", "org", "number", "name", "parent", "bsed"));

    @Override
    protected Collection<String> getEnabledKeySet() {
        return enabledKeySet;
    }

    @Override
    protected void beforeParamCheck(Map<String, Object> param) {
        // setIdIfNull and setStructProjectId4OtExist work on the raw request before paramCheck, so
        // any keys they add are in place when the checks read data and param.
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        setIdIfNull(data);
        setStructProjectId4OtExist(param);
    }

    @Override
    protected CheckResult<String> paramCheck(Map<String, Object> param) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");

        // Each check is wrapped in a Supplier so the chain runs them lazily in list order; boid is
        // checked for presence and uniqueness before boidNotExistCheck looks it up. Unlike the
        // disable and enable services, there is no unionValueCheck on bsed.
        Supplier<CheckResult<String>> boidMustInputCheck = () -> ParamCheckUtils.mustInputCheck(data, Collections.singleton("boid"));
        Supplier<CheckResult<String>> boidKeyDuplicatedCheck = () -> ParamCheckUtils.keyDuplicatedCheck(data, "boid");
        Supplier<CheckResult<String>> boidExistCheck = () -> boidNotExistCheck(data);
        Supplier<CheckResult<String>> idMustInputCheck = () -> ParamCheckUtils.mustInputCheck(data, Collections.singleton("id"));
        Supplier<CheckResult<String>> idKeyDuplicatedCheck = () -> ParamCheckUtils.keyDuplicatedCheck(data, "id");
        Supplier<CheckResult<String>> structProjectExistCheck = () -> ParamCheckUtils.getStructProjectExistCheck(param);
        Supplier<CheckResult<String>> structProjectNonSysTypeCheck = () -> ParamCheckUtils.getStructProjectNonSysTypeCheck(param);


        List<Supplier<CheckResult<String>>> checkList = Arrays.asList(boidMustInputCheck, boidKeyDuplicatedCheck, boidExistCheck,
                idMustInputCheck, idKeyDuplicatedCheck,
                structProjectExistCheck, structProjectNonSysTypeCheck
        );

        return CheckChainUtils.check(checkList, CheckResult::isSuccess, ParamCheckUtils.getFastFailCheckContext());
    }

    @Override
    protected List<DynamicObject> convert(Map<String, Object> param) {
        // The structProjectId set here is the field that process later passes to the org team
        // service.
        structProjectId = initStructProject(param);
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata("haos_adminorgteam");
        dyMapModel.setOriginalKey("boid");

        Map2Dy map2Dy = new Map2Dy();
        // Rows are keyed to stored teams by boid, and enable, structnumber and otclassify go into
        // the conversion's ignore key set.
        dyMapModel.setIgnoreKeySet(new HashSet<>(Arrays.asList("enable", "structnumber", "otclassify")));
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    /**
     * 编码未以编码前缀开头时补上前缀，并截断生效日期
     */
    @Override
    protected void beforeCheck(List<DynamicObject> otList) {
        // The prefix is fetched once for the whole list. Example with prefix "OT": number "001"
        // becomes "OT_001", while "OT001" already starts with "OT" and is kept; an empty prefix or
        // number leaves the number as it is.
        String numberPrefix = getNumberPrefix(otList);
        otList.forEach(ot -> {
            String number = ot.getString("number");
            if (!HRStringUtils.isEmpty(numberPrefix) && !HRStringUtils.isEmpty(number) && !number.startsWith(numberPrefix)) {
                ot.set("number", String.format("%s_%s", numberPrefix, number));
            }
            // bsed keeps only its date part before bizCheck sees it.
            ot.set("bsed", HRDateTimeUtils.truncateDate(ot.getDate("bsed")));
        });
    }

    @Override
    protected CheckResult<String> bizCheck(List<DynamicObject> otList) {
        AbstractBizValidator validator = new ChangeBizValidator(otList);
        validator.valid();
        return createCheckResult(validator.getResult());
    }

    @Override
    protected void beforeSave(List<DynamicObject> otList) {

    }

    @Override
    protected void process(List<DynamicObject> otList) {
        // Collectors.groupingBy throws on a null key, so each object needs an enable value.
        // Example: rows with "10", "1" and "0" give three groups; "10" goes to modify, "1" goes to
        // change, and the "0" rows are passed to neither call.
        Map<String, List<DynamicObject>> enableTypeVsOtList = otList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("enable")));

        // 待生效
        List<DynamicObject> enablingOtList = enableTypeVsOtList.getOrDefault("10", Collections.emptyList());
        if (enablingOtList.size() != 0) {
            OrgTeamServiceImpl.getInstance().modify(enablingOtList, structProjectId);
        }

        // 已生效
        List<DynamicObject> enabledOtList = enableTypeVsOtList.getOrDefault("1", Collections.emptyList());
        if (enabledOtList.size() != 0) {
            OrgTeamServiceImpl.getInstance().change(enabledOtList, structProjectId);
        }
    }
}
