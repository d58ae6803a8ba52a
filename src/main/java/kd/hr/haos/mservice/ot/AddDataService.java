/*
 * Creates new administrative organisations from a request map by filling the steps of the base
 * pipeline. Missing ids, boids and the structure project are filled in first. The rows are then
 * checked for boid and id presence and uniqueness, boids that already exist, and the structure
 * project. Each row becomes a haos_adminorgteam DynamicObject, with parents resolved against
 * stored organisations or rows of the same batch. Before the business check the rows receive an
 * inherited org, a prefixed number, a generated structure number, dates and initial status values.
 * Type fields are copied from the classification just before OrgTeamServiceImpl saves the batch
 * under the structure project read during convert.
 */
package kd.hr.haos.mservice.ot;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.service.impl.orgteam.OrgTeamServiceImpl;
import kd.hr.haos.common.model.DyMapModel;
import kd.hr.haos.common.model.prj.CheckResult;
import kd.hr.haos.common.util.CheckChainUtils;
import kd.hr.haos.common.util.HRDyObjectUtils;
import kd.hr.haos.common.util.dyconverter.Map2Dy;
import kd.hr.haos.mservice.ot.valid.AbstractBizValidator;
import kd.hr.haos.mservice.ot.valid.AddBizValidator;
import kd.hr.haos.mservice.util.ParamCheckUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AddDataService extends AbstractDataService {

    /**
     * Keys accepted for a new organisation row; returned to callers of getEnabledKeySet.
     */
    private static final Set<String> enabledKeySet =
            new HashSet<>(Arrays.asList("id", "boid", "org", "number", "name", "parent", "bsed", "otclassify", "enable"));

    @Override
    protected Collection<String> getEnabledKeySet() {
        return enabledKeySet;
    }

    @Override
    protected void beforeParamCheck(Map<String, Object> param) {
        // Ids and boids are filled before paramCheck runs, so the presence checks there see
        // generated values for rows that came without them.
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        setIdIfNull(data);
        setBoIdIfNull(data);
        super.setStructProjectId4Add(param);
    }

    @Override
    protected CheckResult<String> paramCheck(Map<String, Object> param) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");

        // 参数非空校验
        Supplier<CheckResult<String>> boidMustInputCheck =
                () -> ParamCheckUtils.mustInputCheck(data, Collections.singleton("boid"));
        // 参数重复性校验
        Supplier<CheckResult<String>> boidKeyDuplicatedCheck =
                () -> ParamCheckUtils.keyDuplicatedCheck(data, "boid");
        // 参数boId存在性校验
        Supplier<CheckResult<String>> boidExistCheck = () -> boidExistCheck(data);
        // 参数非空校验
        Supplier<CheckResult<String>> idMustInputCheck =
                () -> ParamCheckUtils.mustInputCheck(data, Collections.singleton("id"));
        // 参数重复性校验
        Supplier<CheckResult<String>> idKeyDuplicatedCheck =
                () -> ParamCheckUtils.keyDuplicatedCheck(data, "id");
        //参数结构项目校验
        Supplier<CheckResult<String>> structProjectExistCheck =
                () -> ParamCheckUtils.getStructProjectExistCheck(param);
        Supplier<CheckResult<String>> structProjectNonSysTypeCheck =
                () -> ParamCheckUtils.getStructProjectNonSysTypeCheck(param);
        // The checks are wrapped in suppliers and passed in this order with the fast-fail context,
        // so CheckChainUtils decides how many of them run before a result is returned.
        List<Supplier<CheckResult<String>>> checkList = Arrays.asList(boidMustInputCheck, boidKeyDuplicatedCheck,
                boidExistCheck, idMustInputCheck, idKeyDuplicatedCheck, structProjectExistCheck,
                structProjectNonSysTypeCheck);
        return CheckChainUtils.check(checkList, CheckResult::isSuccess,
                ParamCheckUtils.getFastFailCheckContext());
    }

    /**
     * Counterpart of the base class's not-exist check: it uses the same current-version lookup to
     * flag boids already stored, since an add must not reuse an existing boid.
     */
    private CheckResult<String> boidExistCheck(List<Map<String, Object>> data) {
        return ParamCheckUtils.boidExistCheck(data, boidSet -> OTQueryRepository.getInstance()
                .queryOriginalCurrentVersionById("boid", boidSet));
    }

    @Override
    protected List<DynamicObject> convert(Map<String, Object> param) {
        // Stores the project id in the shared field here because process needs it after the list
        // leaves this method.
        structProjectId = initStructProject(param);
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        DyMapModel dyMapModel = new DyMapModel();
        dyMapModel.setData(data);
        dyMapModel.setMetadata("haos_adminorgteam");
        // Custom setters override plain map-to-field copying for these three keys; the other keys
        // are handled by Map2Dy's default mapping.
        Map<String, BiConsumer<DynamicObject, Object>> keyVsValueSetter = new HashMap<>();
        keyVsValueSetter.put("parent", getParentSetter(data));
        keyVsValueSetter.put("id", getLongValueSetter("id"));
        keyVsValueSetter.put("boid", getLongValueSetter("boid"));
        dyMapModel.setKeyVsValueSetter(keyVsValueSetter);
        Map2Dy map2Dy = new Map2Dy();
        return map2Dy.map2DynamicObject(dyMapModel);
    }

    private BiConsumer<DynamicObject, Object> getParentSetter(List<Map<String, Object>> data) {
        // 本次待新增的行政组织，key：boid ，value：parent
        Map<Long, Object> curBatchNewIdVsParentVal =
                data.stream().filter(map -> map.get("parent") != null)
                        .collect(Collectors.toMap(map -> Long.parseLong(map.get("boid").toString()), map -> map.get("parent")));
        // 从现有表中检索现有行政组织
        MainEntityType otMainType = MetadataServiceHelper.getDataEntityType("haos_adminorgteam");
        DynamicObjectType parentOrgDyType = HRDyObjectUtils.createDyTypeFromTargetType(otMainType, "parent");
        // Loads by the parent values themselves; values that match no stored organisation are
        // simply absent from the result.
        DynamicObject[] parentOrgDys = BusinessDataServiceHelper.load(curBatchNewIdVsParentVal.values().toArray(), parentOrgDyType);
        Map<String, DynamicObject> existIdVsDy =
                Arrays.stream(parentOrgDys).collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));
        // Parent lookup order: a stored organisation with that id; otherwise a batch row whose
        // boid equals the value, using a stub holding only the id, since that row is not saved
        // yet; otherwise the raw value. Only batch rows that have a parent of their own are keys.
        // Example: row A with boid 10 and parent 5 (stored) and row B with boid 11 and parent 10:
        // A gets the loaded 5, B gets a stub with id 10.
        return (dy, value) -> {
            if (value == null) {
                dy.set("parent", null);
            } else {
                // 优先使用已存在的上级行政组织，否则从本次新增的行政组织中寻找
                DynamicObject parentOt = null;
                String valString = value.toString();
                if (existIdVsDy.containsKey(value.toString())) {
                    parentOt = existIdVsDy.get(valString);
                } else if (curBatchNewIdVsParentVal.containsKey(Long.parseLong(value.toString()))) {
                    parentOt = new DynamicObject(parentOrgDyType);
                    parentOt.set("id", value);
                }
                if (parentOt != null) {
                    dy.set("parent", parentOt);
                } else {
                    // Unresolved values are kept as both the reference and its id column, so later
                    // checks still see the requested parent.
                    dy.set("parent", value);
                    dy.set("parent_id", value);
                }
            }
        };
    }

    /**
     * 获取将值转为Long后设置到指定字段的回调
     */
    private BiConsumer<DynamicObject, Object> getLongValueSetter(String field) {
        // Converts through toString, so string and numeric ids both become Long; null stays null.
        return (ot, parentValue) -> ot.set(field, parentValue == null ? null : Long.parseLong(parentValue.toString()));
    }

    @Override
    protected void beforeCheck(List<DynamicObject> otList) {
        //默认填入org
        setOrg(otList);
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        // One structure number is generated per row, but one is taken from the queue only for rows
        // whose structnumber is empty.
        String[] structNumbersOrProjectIdentify =
                ORM.create().genStringIds("haos_projteambaseinfo", otList.size());
        Deque<String> structNumbersOrProjectIdentifyQueue = new ArrayDeque<>(Arrays.asList(structNumbersOrProjectIdentify));
        // Called after setOrg, once for the whole batch; a classification without a prefix aborts
        // with PreDataException.
        String numberPrefix = getNumberPrefix(otList);
        otList.forEach(ot -> {
            String number = ot.getString("number");
            // The prefix is added only when both the prefix and the number are present. Example:
            // prefix "P" and number "001" give "P_001". A number already starting with "P" is kept
            // as it is.
            if (!HRStringUtils.isEmpty(numberPrefix)
                    && !HRStringUtils.isEmpty(number)
                    && !number.startsWith(numberPrefix)) {
                ot.set("number", String.format("%s_%s", numberPrefix, number));
            }
            if (HRStringUtils.isEmpty(ot.getString("structnumber"))) {
                ot.set("structnumber", structNumbersOrProjectIdentifyQueue.poll());
            }
            // 失效时间为2999-12-31
            ot.set("bsled", date2999);
            // 清除生效日期时分秒
            ot.set("bsed", HRDateTimeUtils.truncateDate(ot.getDate("bsed")));
            // Set after truncation so the first effective date equals the stored effective date
            // without a time part.
            ot.set("firstbsed", ot.getDate("bsed"));
            // Fixed initial values for every new row; they are written over anything the request
            // sent.
            ot.set("initstatus", "2");
            ot.set("initbatch", 0L);
            ot.set("initdatasource", "0");
            ot.set("status", "C");
            if (ot.get("enable") == null) {
                //未指定时默认启用
                ot.set("enable", "1");
            }
        });
    }

    private void setOrg(List<DynamicObject> otList) {
        // Keyed by boid so a parent stub that carries a batch row's boid can be swapped for that
        // row, which holds the org.
        Map<Long, DynamicObject> boidVsOt = otList.stream()
                .collect(Collectors.toMap(ot -> ot.getLong("boid"), ot -> ot));
        otList.stream().filter(ot -> ot.get("parent") instanceof DynamicObject)
                .filter(ot -> ot.get("org") == null)
                .forEach(ot -> {
                    DynamicObject parent = ot.getDynamicObject("parent");
                    // Only rows with a resolved parent object and no org of their own inherit. The
                    // org is read from the parent as it is at that moment, so a batch parent that
                    // also inherits must come earlier in the list for its child to get a value.
                    long parentId = parent.getLong("id");
                    //结构项目等内部新增的，parent.id可能是boId，而不是org.id
                    DynamicObject hasOrgValueParent = boidVsOt.getOrDefault(parentId, parent);
                    Object orgValue = hasOrgValueParent.get("org");
                    if (orgValue instanceof DynamicObject) {
                        ot.set("org", orgValue);
                    } else {
                        ot.set("org", orgValue);
                        ot.set("org_id", orgValue);
                    }
                });
    }

    @Override
    protected CheckResult<String> bizCheck(List<DynamicObject> otList) {
        AbstractBizValidator validator = new AddBizValidator(otList);
        // The validator gathers messages per key; an empty result means the check passes.
        validator.valid();
        return this.createCheckResult(validator.getResult());
    }

    @Override
    protected void beforeSave(List<DynamicObject> otList) {
        // Expects every row to have a loaded otclassify; organisation type and team type are
        // copied from it so they match the classification.
        otList.forEach(ot -> {
            DynamicObject otClassifyDy = ot.getDynamicObject("otclassify");
            ot.set("orgtype", otClassifyDy.get("orgtype"));
            ot.set("teamtype", otClassifyDy.get("teamtype"));
        });
    }

    @Override
    protected void process(List<DynamicObject> otList) {
        // Runs inside the new transaction opened by execute, using the project id captured in
        // convert.
        new OrgTeamServiceImpl().add(otList, structProjectId);
    }
}
