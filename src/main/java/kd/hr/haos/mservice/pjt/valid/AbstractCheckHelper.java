/*
 * Validates a batch of project-team records and collects localized error messages in a shared map
 * keyed by each record's boid as a string. `init` must run first: it stores the batch, creates the
 * project info service and starts a new result map. `initChangeTypeDy` must run before the
 * change-scene check. Per-record checks and batch-wide checks all report through `addMsg`, and
 * `isCoopEntryCheck` turns the collected messages into a pass/fail answer. Lookup maps are built
 * lazily from the whole batch on first use and then reused. The protected hooks for the
 * required-field list, cycle detection and messages either return an empty list or throw in this
 * base class.
 */
package kd.hr.haos.mservice.pjt.valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.service.IProjectInfoService;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.service.projectgroup.service.ProjectInfoService;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.haos.common.model.cascade.CycleCheckResult;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @desc: 项目团队-校验字段
 **/
public class AbstractCheckHelper {

    //项目团队历史数据查询优化
    Map<Long, List<DynamicObject>> boVsRootPjtUnderSameAdOrgHisDataList;
    /**
     * Cache from cooperating org-team boid to its first effective date. It stays null until
     * `getBoVsOtFirstEffDate` first runs, and `init` does not clear it.
     */
    Map<Long, Date> boVsOtFirstEffDate;

    /**
     * Error messages per record, keyed by the boid string. `init` creates it, so calling `addMsg`
     * before `init` hits a null map.
     */
    Map<String, List<String>> result;
    /**
     * The whole batch being validated. The batch check and every lazy loader read from it.
     */
    List<DynamicObject> pjtList;
    IProjectInfoService projectInfoService;
    /**
     * Change-type record loaded by `initChangeTypeDy`. Its id and name are used in
     * `checkChangeSceneAndChangeReason`.
     */
    DynamicObject newChangeOperateDy;

    /**
     * Lazily built map from cooperation relation type id to display name, taken from the entry
     * rows of the batch.
     */
    Map<Long, String> coopRelTypeIdVsName;

    /**
     * 通用初始化
     *
     * @param pjtList 单据列表不可为空
     */
    protected void init(List<DynamicObject> pjtList) {
        this.pjtList = pjtList;
        projectInfoService = new ProjectInfoService();
        // A fresh map drops messages from any earlier run. The lazy caches are not reset here.
        result = new HashMap<>();
    }

    void initChangeTypeDy(long id) {
        // Loads the `haos_projchangetype` record with the given id, which the change-scene check
        // compares against.
        newChangeOperateDy = BusinessDataServiceHelper.loadSingle(id, "haos_projchangetype");
    }

    /**
     * 获取必填字段
     *
     * @return 必填字段
     */
    protected List<String> getMustInputCheckList() {
        // With this empty default, `checkMustInput` reports nothing, and the base-data check
        // reports a null value only for fields in this list.
        return Collections.emptyList();
    }

    /**
     * 校验必填字段
     *
     * @param pjt
     */
    public void checkMustInput(DynamicObject pjt) {
        // Every field in the required list is looked up on the record's type, and its display name
        // is formatted into the localized "cannot be empty" template.
        getMustInputCheckList().forEach(field -> {

            // 获取字段
            DynamicProperty property = pjt.getDynamicObjectType().getProperty(field);

            // 完全忽略掉复杂属性
            if (property instanceof DynamicComplexProperty) {
                // Complex (base-data) properties are skipped here and left to `checkBdValid`.
                return;
            }

            // 除复杂属性外,得到的是简单属性
            Object value = pjt.get(field);

            // 值为空,提示该字段必填
            if (value == null) {
                addMsg(pjt, String.format(getMustInputMessage(), property.getDisplayName()));
                return;
            }

            // 到这里必定不为空,所以只对文本字段进行一次字符串判断(1.文本框, 2.多语言文本框)
            // 基础资料类型不用继续判断
            if (!(property instanceof TextProp)) {
                // A non-null value of any non-text simple property, such as a date or number,
                // counts as filled.
                return;
            }

            // 多语言文本框
            if (property instanceof MuliLangTextProp) {
                // A multi-language value counts as empty when `LocaleStringComparator.isBizEmpty`
                // says so. A value that is not an `ILocaleString` is not reported.
                if (value instanceof ILocaleString) {
                    LocaleStringComparator localeStringComparator = new LocaleStringComparator();
                    if (localeStringComparator.isBizEmpty((ILocaleString) value)) {
                        addMsg(pjt, String.format(getMustInputMessage(), property.getDisplayName()));
                    }
                }
                return;
            }

            // 到这里必定是文本框
            if (StringUtils.isEmpty((String) value)) {
                // Reached only for plain text properties: a null or empty string yields the
                // required message.
                addMsg(pjt, String.format(getMustInputMessage(), property.getDisplayName()));
            }
        });
    }

    private String getMustInputMessage() {
        return ResManager.loadKDString("%s不能为空", "AbstractCheckHelper_15", "hrmp-haos-mservice");
    }

    /**
     * 校验基础资料
     *
     * @param pjt
     */
    public void checkBdValid(DynamicObject pjt) {

        // 基础资料需要判断,必填字段和值是否为DynamicObject(空和非空时不存在的基础资料)
        List<IComplexProperty> complexProperties = pjt.getDynamicObjectType().getProperties().getComplexProperties(true);
        // The name of each complex property is fed to the consumer from `doCheckBdValid`, which
        // checks that the value is present and has the right type.
        complexProperties.stream().map(IMetadata::getName)
            // 获取到复杂属性的名称(property的get使用名称), 然后执行.doCheckBdValid(pjt)
            .forEach(doCheckBdValid(pjt));

    }

    /**
     * 批量校验基础字段
     *
     * @param pjt 项目
     * @param fieldList 基础字段名称
     */
    public void checkBdValid(DynamicObject pjt, List<String> fieldList) {

        // 获取到复杂属性的名称(property的get使用名称), 然后执行.doCheckBdValid(pjt)
        fieldList.forEach(doCheckBdValid(pjt));
    }

    /**
     * The returned consumer is bound to one record. A null value is reported only when the key is
     * in `getMustInputCheckList`. A non-null value that is not a `DynamicObject` is reported as
     * non-existent base data.
     */
    private Consumer<String> doCheckBdValid(DynamicObject pjt) {
        return bdKey -> {

            // 根据名称获取到字段
            DynamicProperty property = pjt.getDynamicObjectType().getProperty(bdKey);

            // 获取字段值
            Object value = pjt.get(bdKey);

            // 字段值为空,判断是否属于必填字段
            if (value == null) {
                // 如果是必填字段,则需要提示不能为空
                if (getMustInputCheckList().contains(bdKey)) {
                    addMsg(pjt, String.format(getMustInputMessage(), property.getDisplayName()));
                }
                return;
            }
            // 到这里必定不为空,基础资料属性值必定是DynamicObject, 不正确时判断该基础资料不存在
            if (!(value instanceof DynamicObject)) {
                // Localized "%s does not exist" template, filled with the property's display name.
                String message = ResManager.loadKDString("%s不存在", "AbstractCheckHelper_16", "hrmp-haos-mservice");
                addMsg(pjt, String.format(message, property.getDisplayName()));
            }
        };
    }

    /**
     * 1.校验是否出现循环关系
     */
    public void batchCheckCoopRelIsRinged() {
        // Subclasses supply the cycle results. In this base class the call throws, so the whole
        // check fails unless it is overridden.
        List<CycleCheckResultWithType> cycleCheckResults = doBatchCheckCoopRelIsRinged();
        cycleCheckResults.stream()
            .filter(CycleCheckResult::isCycled)
            .forEach(cycleCheckResult -> {
                // A cycle of the affiliation relation type gets a fixed message without a type
                // name. Every other type is named from the relation-type map.
                if (cycleCheckResult.getRelTypeId() == ProjectGroupValidHelper.AFFILIATION_REL_TYPE) {
                    //直接提示异常，不显示具体循环类型
                    String msg =
                        ResManager.loadKDString("不能选择自己的下级作为上级组织", "AbstractCheckHelper_17",
                            "hrmp-haos-mservice");
                    // The message is keyed by the cycle's start bo through the `long` overload of
                    // `addMsg`, so it lands under the same key as that record's other messages.
                    addMsg(cycleCheckResult.getStartBo(), msg);
                } else {
                    long relTypeId = cycleCheckResult.getRelTypeId();
                    // The name is empty when no entry row in the batch carries this relation type
                    // id.
                    String relTypeName = getCoopRelTypeIdVsName().getOrDefault(relTypeId, "");

                    String multiLangMsg = ResManager.loadKDString("%s协作关系出现循环", "AbstractCheckHelper_13",
                        "hrmp-haos-mservice");
                    String msg = String.format(multiLangMsg, relTypeName);
                    addMsg(cycleCheckResult.getStartBo(), msg);
                }
            });
    }

    /**
     * 复写此方法，执行具体循环检测
     *
     * @return 循环检测结果
     */
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        // Throws `RuntimeException` unless a subclass overrides it.
        throw new RuntimeException("doBatchCheckCoopRelIsRinged is not defined");
    }

    /**
     * 2.当前生效日期不能大于当前日期
     *
     * @param pjt
     */
    public void checkFutureBsed(DynamicObject pjt) {
        // A null `bsed` is left to the required-field check.
        Date curEffDtOrSayEstDate = pjt.getDate("bsed");
        if (curEffDtOrSayEstDate == null) {
            //非空性校验，此处不做处理
            return;
        }
        // 校验生效日期必须为当前日期或当前日期之前的日期
        if (ProjectGroupValidHelper.checkDateLater(curEffDtOrSayEstDate, TimeConvertUtil.getNowDate())) {
            // Added when `ProjectGroupValidHelper.checkDateLater(bsed, today)` returns true, with
            // today taken from `TimeConvertUtil.getNowDate`.
            String msg =
                ResManager.loadKDString("生效日期必须是今天或今天以前的日期", "AbstractCheckHelper_12",
                    "hrmp-haos-mservice");
            addMsg(pjt, msg);
        }
    }

    /**
     * 2.成立日期不能大于当前日期
     *
     * @param pjt
     */
    public void checkFutureEstablishmentDate(DynamicObject pjt) {
        // Same rule as `checkFutureBsed`, applied to the `establishmentdate` field.
        Date curEffDtOrSayEstDate = pjt.getDate("establishmentdate");
        if (curEffDtOrSayEstDate == null) {
            //非空性校验，此处不做处理
            return;
        }
        // 校验成立日期必须为当前日期或当前日期之前的日期
        if (ProjectGroupValidHelper.checkDateLater(curEffDtOrSayEstDate, TimeConvertUtil.getNowDate())) {
            String msg =
                ResManager.loadKDString("成立日期必须是今天或今天以前的日期", "AbstractCheckHelper_14",
                    "hrmp-haos-mservice");
            addMsg(pjt, msg);
        }
    }

    /**
     * 3.校验协作组织生效日期
     *
     * @param pjt
     */
    public void checkCoopOrg(DynamicObject pjt) {
        // A null `bsed` is skipped. Without it there is no date to compare the cooperating orgs
        // against.
        Date effectDate = pjt.getDate("bsed");
        if (effectDate == null) {
            // 非空性校验，此处不做处理
            return;
        }
        // 获取协作关系分录
        DynamicObjectCollection coopRelEntry = pjt.getDynamicObjectCollection("entryentity");

        // 校验协作组织有效期范围
        Map<Long, Date> boVsOtFirstEffDate = getBoVsOtFirstEffDate();
        // Each entry row's cooperating org id is looked up in the cached map, and the first
        // effective date found there is compared with `bsed`.
        for (int i = 0; i < coopRelEntry.size(); i++) {
            DynamicObject coopRelRow = coopRelEntry.get(i);
            long coopOtId = coopRelRow.getLong("cooporgteam.id");
            // Rows without a cooperating org are skipped here. `checkEntryMustInput` reports them.
            if (coopOtId == 0) {
                continue;
            }

            // 获取最早一条生效日期记录
            Date otFirstEffDate = boVsOtFirstEffDate.get(coopOtId);

            // 校验
            if (ProjectGroupValidHelper.checkDateEarlier(effectDate, otFirstEffDate)) {
                String message =
                    String.format(getCheckCoopOrgMessage(), i + 1, HRDateTimeUtils.formatDate(otFirstEffDate));
                addMsg(pjt, message);
            }
        }
    }

    protected String getCheckCoopOrgMessage() {
        // This base class has no message and throws `KDBizException`, so `checkCoopOrg` needs a
        // subclass override whenever a date conflict is found.
        throw new KDBizException("undefined message: getCheckCoopOrgMessage");
    }

    /**
     * 4.同一人力项目不能有相同协作关系
     *
     * @param pjt
     */
    public void checkCoopRelType(DynamicObject pjt) {

        // 获取协作关系分录
        DynamicObjectCollection coopRelEntry = pjt.getDynamicObjectCollection("entryentity");

        // Rows with relation type 0 are ignored, and the remaining rows are counted per type. For
        // example, types [5, 5, 7] give {5:2, 7:1}, and type 5 is reported. `findAny` means at
        // most one duplicated type is reported per record.
        Optional<Map.Entry<Long, Long>> repeatRelTypeCountOpt =
            coopRelEntry.stream().filter(coopRelRow -> coopRelRow.getLong("coopreltype.id") != 0)
                // 以协作关系类别进行分组统计个数
                .collect(Collectors.groupingBy(coopRelRow -> coopRelRow.getLong("coopreltype.id"), Collectors.counting())).entrySet().stream()
                // 个数大于1即为重复
                .filter(relTypeIdVsCount -> relTypeIdVsCount.getValue() > 1).findAny();
        if (repeatRelTypeCountOpt.isPresent()) {

            long relTypeId = repeatRelTypeCountOpt.get().getKey();
            // The relation type name comes from the batch-wide map and falls back to an empty
            // string.
            String relTypeName = getCoopRelTypeIdVsName().getOrDefault(relTypeId, "");

            String msg = ResManager.loadKDString("%s协作关系重复", "AbstractCheckHelper_10", "hrmp-haos-mservice");
            addMsg(pjt, String.format(msg, relTypeName));
        }
    }

    /**
     * 校验协作组织、协作类型必录
     *
     * @param pjt
     */
    public void checkEntryMustInput(DynamicObject pjt) {

        // 获取协作关系分录
        DynamicObjectCollection coopRelEntry = pjt.getDynamicObjectCollection("entryentity");

        // 协作类别和协作组织必录校验
        for (int i = 0; i < coopRelEntry.size(); i++) {
            // The two checks on a row are independent, so a row missing both the type and the org
            // produces two messages, each with its 1-based row number.
            DynamicObject coopRelRow = coopRelEntry.get(i);
            long relTypeId = coopRelRow.getLong("coopreltype.id");
            long coopOtId = coopRelRow.getLong("cooporgteam.id");
            if (relTypeId == 0) {
                String msg = ResManager.loadKDString("协作关系分录第%s行：协作类型不能为空", "AbstractCheckHelper_8",
                    "hrmp-haos-mservice");
                addMsg(pjt, String.format(msg, i + 1));
            }
            if (coopOtId == 0) {
                String msg = ResManager.loadKDString("协作关系分录第%s行：协作组织不能为空", "AbstractCheckHelper_9",
                    "hrmp-haos-mservice");
                addMsg(pjt, String.format(msg, i + 1));
            }
        }

    }

    /**
     * 校验变动场景以及变动原因
     */
    protected void checkChangeSceneAndChangeReason(DynamicObject pjt) {
        // 当变动场景为空,不执行
        if (pjt.getLong("changescene.id") == 0) {
            // A change scene id of 0 means no scene was chosen, so neither the scene nor the
            // reason is checked.
            return;
        }
        // 变动场景对应的变动类型需要是初始化时指定的变动类型
        if (pjt.getLong("changescene.changetype.id") != newChangeOperateDy.getLong("id")) {
            // Requires `initChangeTypeDy` to have run. The message names the expected change type
            // from the loaded record.
            String message = ResManager.loadKDString("变动场景对应的变动类型必须是%s", "AbstractCheckHelper_1", "hrmp-haos-mservice");
            addMsg(pjt, String.format(message, newChangeOperateDy.getString("name")));
            // Once the scene itself is wrong, the reason check is skipped, so only one message is
            // produced.
            return;
        }
        // 从所录入的单据中判断变动原因是否属于当前的变动场景
        DynamicObjectCollection changeReasonFromChangeScene = pjt.getDynamicObjectCollection("changescene.changereason");

        // A reason id of 0 means no reason was entered, which is accepted.
        long changeReasonId = pjt.getLong("changereason.id");
        // 不为空,且不属于当前变动场景,则提示不属于当前变动场景
        if (changeReasonId != 0) {
            // noneMatch: 没有任何一个
            boolean nonMatch = changeReasonFromChangeScene.stream().map(dy -> dy.getLong("fbasedataid_id"))
                    .noneMatch(id -> id == changeReasonId);
            // True when no row of the scene's change-reason collection has an `fbasedataid_id`
            // equal to the chosen reason. An empty collection therefore rejects any chosen reason.
            if (nonMatch) {
                String message =
                    ResManager.loadKDString("变动原因不属于当前变动场景", "AbstractCheckHelper_2", "hrmp-haos-mservice");
                addMsg(pjt, message);
            }
        }
    }

    /**
     * 单头项目批量操作,校验生效日期
     */
    public void batchCheckSameBsed() {
        // Null dates are dropped after `distinct`. For example, [d1, d1, null] leaves [d1] and
        // passes, while [d1, d2] fails.
        List<Date> bsedList =
            pjtList.stream().map(dy -> dy.getDate("bsed")).distinct().filter(Objects::nonNull).collect(Collectors.toList());
        if (bsedList.size() > 1) {
            String msg =
                ResManager.loadKDString("生效日期必须一致", "AbstractCheckHelper_7", "hrmp-haos-mservice");
            // Every record in the batch gets the message, not only the ones whose dates differ.
            pjtList.forEach(pjt -> addMsg(pjt, msg));
        }
    }

    /**
     * 校验状态
     */
    public void checkEnable(DynamicObject pjt) {
        String enable = pjt.getString("enable");
        // Only the string "1" passes. Any other value, including null, is reported with the
        // subclass-supplied message.
        if (!"1".equals(enable)) {
            String msg = getCheckEnableMessage();
            addMsg(pjt, msg);
        }
    }

    protected String getCheckEnableMessage() {
        // Throws unless a subclass overrides it, so `checkEnable` fails on any record whose enable
        // value is not "1".
        throw new RuntimeException("getCheckEnableMessage is not defined");
    }

    /**
     * 校验名称
     */
    protected void checkName(DynamicObject pjt) {
        LocaleStringComparator localeStringComparator = new LocaleStringComparator();
        ILocaleString name = pjt.getLocaleString("name");
        // An empty name is skipped here, because emptiness is the required-field check's job.
        if (localeStringComparator.isBizEmpty(name)) {
            return;
        }
        // Each enabled language's value of the name is tested. Blank values are skipped, and the
        // loop stops at the first match so a record gets at most one name message.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLangList = service.getEnabledLang();// 启用多语言
        for (EnabledLang enabledLang : enabledLangList) {
            String number = enabledLang.getNumber();
            String projectGroupNameVal = name.get(number);
            if (StringUtils.isEmpty(projectGroupNameVal)) {
                continue;
            }
            // A true result from `PatternUtil.valideName` is what triggers the separator message.
            if (PatternUtil.valideName(projectGroupNameVal)) {
                String message = ResManager.loadKDString("项目团队名称不允许有特殊的分隔符（!_/\\）", "AbstractCheckHelper_4",
                    "hrmp-haos-mservice");
                addMsg(pjt, message);
                break;
            }
        }
    }

    protected void checkProjectName(DynamicObject pjt) {
        // Only root project teams must carry a non-empty multi-language project name.
        if (projectInfoService.isRootProjectTeam(pjt)) {
            ILocaleString curProjectName = pjt.getLocaleString("projectname");
            LocaleStringComparator localeStringComparator = new LocaleStringComparator();
            if (localeStringComparator.isBizEmpty(curProjectName)) {
                String msg = ResManager.loadKDString("项目名称不能为空", "AbstractCheckHelper_5", "hrmp-haos-mservice");
                addMsg(pjt, msg);
            }
        }
    }

    /**
     * The first call gathers every non-zero cooperating org id from all entry rows of the batch
     * and runs one query. It then maps boid to `firstbsed`. `Collectors.toMap` here has no merge
     * function, so two rows with the same boid throw `IllegalStateException`.
     */
    private Map<Long, Date> getBoVsOtFirstEffDate() {
        if (boVsOtFirstEffDate == null) {
            Set<Long> otIdSet = pjtList.stream()
                .map(pjt -> pjt.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(coopRelRow -> coopRelRow.getLong("cooporgteam.id"))
                .filter(coopOtId -> coopOtId != 0)
                .collect(Collectors.toSet());
            DynamicObject[] otDys =
                OTQueryRepository.getInstance().queryOriginalByPks("firstbsed, boid, id", otIdSet);
            boVsOtFirstEffDate =
                Arrays.stream(otDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("firstbsed")));
        }
        return boVsOtFirstEffDate;
    }

    /**
     * The first call takes the earliest `bsed` in the batch and the parent org ids of the root
     * teams. It queries stored root teams under those orgs from that date on, adds every batch
     * record, and groups the result by `parentorg.id`. Later calls reuse the grouping, and an
     * unknown org id yields an empty list.
     */
    private List<DynamicObject> getRootPjtUnderSameAdOrgHisDataList(long adOrgId) {
        if (boVsRootPjtUnderSameAdOrgHisDataList == null) {
            // 获取单据列表中生效日期最早的日期
            Date minDate = LocalDateRangeUtils
                .getMinDate(pjtList.stream().map(dy -> dy.getDate("bsed")).collect(Collectors.toList()));
            // 获取组织，后续用于该组织下的项目团队名称与项目名称校验
            Set<Long> adOrgBoList = pjtList.stream().filter(dy -> projectInfoService.isRootProjectTeam(dy))
                .map(dy -> dy.getLong("parentorg.id")).collect(Collectors.toSet());

            DynamicObject[] dynamicObjects = PRJOrgRepository.getInstance()
                .queryRootProjectTeamWithSameAdOrg("boid, parentorg, projectname, projectnumber, bsed, bsled", adOrgBoList, minDate);
            boVsRootPjtUnderSameAdOrgHisDataList =
                Stream.concat(Arrays.stream(dynamicObjects), pjtList.stream()).collect(Collectors.groupingBy(dy -> dy.getLong("parentorg.id")));
        }
        return boVsRootPjtUnderSameAdOrgHisDataList.getOrDefault(adOrgId, Collections.emptyList());
    }

    public Map<Long, String> getCoopRelTypeIdVsName() {
        if (coopRelTypeIdVsName == null) {
            // Only rows whose relation type is a loaded `DynamicObject` are used. When a type id
            // repeats, the merge function keeps the first name seen.
            coopRelTypeIdVsName = pjtList.stream()
                .map(dy -> dy.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .filter(row -> row.get("coopreltype") instanceof DynamicObject)
                .collect(Collectors.toMap(row -> row.getLong("coopreltype.id"),
                    row -> row.getString("coopreltype.name"),
                    (oldValue, newValue) -> oldValue));
        }
        return coopRelTypeIdVsName;
    }

    /**
     * 以单据id为key,构造错误信息
     *
     * @param pjt
     * @param msg
     */
    protected final void addMsg(DynamicObject pjt, String msg) {
        // The key is the boid read as a string, so this overload and the `long` one share keys.
        // For example, boid 100 becomes "100".
        result.computeIfAbsent(pjt.getString("boid"), key -> new ArrayList<>()).add(msg);
    }

    /**
     * 以单据id为key,构造错误信息
     *
     * @param bo
     * @param msg
     */
    protected final void addMsg(long bo, String msg) {
        // `String.valueOf` builds the same key text as the record-based overload, so messages for
        // one bo are merged.
        result.computeIfAbsent(String.valueOf(bo), key -> new ArrayList<>()).add(msg);
    }

    public boolean isCoopEntryCheck() {
        // True only when no message has been recorded for any record since `init`.
        return result.isEmpty();
    }

}
