/*
 * Collects validation messages for a batch of org-team rows and keys them by each row's boid as a
 * string, so a subclass's valid() can call the protected checks and callers can read the messages
 * back through getResult. Checks that need other rows or stored data build their lookups on first
 * use and keep them for the validator's lifetime. These are number duplicates, stored current
 * versions by boid, batch rows by boid and the number prefix. Parent lookups prefer a row in the
 * batch over the stored one. The batch-level cycle check runs only when no row has a message yet,
 * and it relies on a subclass overriding doBatchCheckCoopRelIsRinged.
 */
package kd.hr.haos.mservice.ot.valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.masterdata.EnableEnum;
import kd.hr.haos.common.model.cascade.CycleCheckResult;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class AbstractBizValidator {
    /**
     * Messages per boid string; each key's list keeps its messages in the order the checks added
     * them.
     */
    private final Map<String, List<String>> result;
    protected List<DynamicObject> otList;

    private final LocaleStringComparator localeStringComparator = new LocaleStringComparator();

    /**
     * Built once by checkNumberRepeat: stored rows and batch rows grouped by number.
     */
    private Map<String, List<DynamicObject>> numberVsBoList;
    /**
     * Stored rows for every boid and parent id in the batch, filled on the first call to
     * getCurrentOtMap.
     */
    private Map<Long, DynamicObject> currentOtMap;
    /**
     * Fields that checkTextLength measures; a field whose property is not a TextProp is skipped.
     */
    private final List<String> lengthFields = Arrays.asList("number",
        "name");
    //编码前缀
    private String numberPrefix;
    //当前保存的数据
    private Map<Long, DynamicObject> otMap;

    public AbstractBizValidator(List<DynamicObject> otList) {
        this.otList = otList;
        result = new HashMap<>(otList.size());
    }

    public abstract void valid();

    protected void checkNumber(DynamicObject otDy) {
        String number = otDy.getString("number");
        if (HRStringUtils.isEmpty(number)) {
            return;
        }

        // Both the ASCII and the full-width exclamation mark are rejected, and the row still goes
        // on to the duplicate check.
        if (number.contains("!") || number.contains("！")) {
            addMsg(otDy, String.format(ResManager.loadKDString("编码[%s]不能包含！字符", "AbstractBizValidator_1", "hrmp-haos-mservice", new Object[0]), number));
        }

        if (checkNumberRepeat(otDy)) {
            addMsg(otDy, String.format(ResManager.loadKDString("编码[%s]已存在", "AbstractBizValidator_3", "hrmp-haos-mservice", new Object[0]), number));
        }
    }

    protected void checkName(DynamicObject otDy) {
        ILocaleString localeString = otDy.getLocaleString("name");
        if (localeString == null) {
            return;
        }

        List<EnabledLang> enabledLangList = localeStringComparator.getEnabledLangList();
        // Each enabled language is tested, and the loop stops at the first failing name, so a row
        // gets at most one name message.
        for (EnabledLang enabledLang : enabledLangList) {
            String name = localeString.get(enabledLang.getNumber());
            if (HRStringUtils.isNotEmpty(name) && PatternUtil.valideName(name)) {
                String message = ResManager.loadKDString("名称[%s]不能包含！_\\字符", "AbstractBizValidator_0", "hrmp-haos-mservice", new Object[0]);
                addMsg(otDy, String.format(message, name));
                break;
            }
        }
    }


    protected void checkFutureDate(DynamicObject otDy) {
        Date date = otDy.getDate("bsed");
        if (date == null) {
            return;
        }

        // Only a date strictly after the current date from HRDateTimeUtils fails; today passes.
        if (date.compareTo(HRDateTimeUtils.getNowDate()) > 0) {
            String msg = ResManager.loadKDString("生效日期必须是今天或今天以前的日期", "AbstractCheckHelper_12", "hrmp-haos-mservice", new Object[0]);
            addMsg(otDy, msg);
        }
    }

    protected void checkEnableValid(DynamicObject otDy) {
        String value = otDy.getString("enable");
        if (HRStringUtils.isEmpty(value)) {
            return;
        }

        // A value with no matching EnableEnum is reported with the literal key enable rather than
        // a display name.
        EnableEnum enableEnum = EnableEnum.getEnableEnumByValue(value);
        if (enableEnum == null) {
            String message = ResManager.loadKDString("%1$s:%2$s不存在", "AbstractBizValidator_8", "hrmp-haos-mservice", new Object[0]);
            addMsg(otDy, String.format(message, "enable", value));
        }

    }

    protected void checkBdValid(DynamicObject otDy, List<String> fieldList) {
        fieldList.forEach(field -> {
            checkValid(otDy, field);
        });
    }

    protected void checkTextLength(DynamicObject otDy) {
        DynamicObjectType objectType = otDy.getDynamicObjectType();
        lengthFields.forEach(field -> {
            DynamicProperty property = objectType.getProperty(field);
            if (!(property instanceof TextProp)) {
                return;
            }
            // The same limit applies to each language of a multilingual field.
            int maxLength = ((TextProp) property).getMaxLenth();

            if (property instanceof MuliLangTextProp) {
                List<EnabledLang> enabledLangList = localeStringComparator.getEnabledLangList();
                ILocaleString localeString = otDy.getLocaleString(field);
                // If any one enabled language is over the limit, the field gets a single message.
                for (EnabledLang enabledLang : enabledLangList) {
                    String value = localeString.get(enabledLang.getNumber());
                    if (HRStringUtils.isNotEmpty(value) && value.length() > maxLength) {
                        addMsg(otDy, String.format(getLengthMessage(), property.getDisplayName(), maxLength));
                        break;
                    }
                }
            } else {
                String value = otDy.getString(field);
                if (HRStringUtils.isEmpty(value)) {
                    return;
                }
                // The number is measured without its classification prefix: with prefix AB_ and
                // number AB_123, the length tested is 3. replace removes every occurrence of the
                // prefix, not only a leading one.
                if ("number".equals(field)) {
                    String prefix = getNumberPrefix();
                    if (!HRStringUtils.isEmpty(prefix)) {
                        value = value.replace(prefix, "");
                    }
                }
                if (value.length() > maxLength) {
                    addMsg(otDy, String.format(getLengthMessage(), property.getDisplayName(), maxLength));
                }
            }

        });
    }

    private String getLengthMessage() {
        return ResManager.loadKDString("%1$s长度不能超过%2$s", "AbstractBizValidator_5", "hrmp-haos-mservice", new Object[0]);
    }

    protected void checkMustInput(DynamicObject otDy, List<String> filedList) {
        DynamicObjectType objectType = otDy.getDynamicObjectType();
        filedList.forEach(field -> {
            DynamicProperty property = objectType.getProperty(field);
            Object value = otDy.get(field);
            // A null value counts as missing whatever the property type; the return only ends this
            // field's lambda, so the next field is still checked.
            if (value == null) {
                addMsg(otDy, String.format(getMustInputMessage(), property.getDisplayName()));
                return;
            }
            // Non-text fields that are not null count as filled.
            if (!(property instanceof TextProp)) {
                return;
            }
            // Multilingual values are judged by the comparator's isBizEmpty, while plain text must
            // be a non-empty string.
            if (value instanceof ILocaleString) {
                if (localeStringComparator.isBizEmpty((ILocaleString) value)) {
                    addMsg(otDy, String.format(getMustInputMessage(), property.getDisplayName()));
                }
            } else if (HRStringUtils.isEmpty(otDy.getString(field))) {
                addMsg(otDy, String.format(getMustInputMessage(), property.getDisplayName()));
            }
        });
    }

    protected void batchCheckCoopAff() {
        // Skipped if any row already has a message, so cycle errors appear only for a batch that
        // passed every earlier check.
        if (!result.isEmpty()) {
            return;
        }

        List<CycleCheckResultWithType> cycleCheckResults = doBatchCheckCoopRelIsRinged();
        // Each cycled result is filed under the boid where its cycle check started.
        cycleCheckResults.stream().filter(CycleCheckResult::isCycled).forEach(cycleCheckResult -> {
            String msg = ResManager.loadKDString("不能选择自己或自己的下级行政组织为上级行政组织", "AbstractBizValidator_4", "hrmp-haos-mservice", new Object[0]);
            addMsg(String.valueOf(cycleCheckResult.getStartBo()), msg);
        });
    }

    protected void checkEffDate(DynamicObject otDy) {
        Date curEffDt = otDy.getDate("bsed");
        if (curEffDt == null) {
            return;
        }

        // Expects a stored row for this boid; a boid absent from getCurrentOtMap gives null here.
        DynamicObject curDBDy = getCurrentOtMap().get(otDy.getLong("boid"));
        Date curHisEffDt = curDBDy.getDate("bsed");
        if (curEffDt.compareTo(curHisEffDt) < 0) {
            addMsg(otDy, String.format(ResManager.loadKDString("生效日期不能早于组织当前生效日期%s", "AbstractBizValidator_6", "hrmp-haos-mservice", new Object[0]), HRDateTimeUtils.formatDate(curHisEffDt)));
        }
    }

    protected Map<Long, DynamicObject> getCurrentOtMap() {
        if (currentOtMap == null) {
            // Parent ids are queried together with the rows' own boids, so getParentDy can fall
            // back to stored parents; a row with no parent adds 0.
            Set<Long> boIdSet = new HashSet<>(otList.size() * 2);
            otList.forEach(otDy -> {
                boIdSet.add(otDy.getLong("boid"));
                boIdSet.add(getParentId(otDy));
            });

            DynamicObject[] otDys = OTQueryRepository.getInstance().queryOriginalArrById("firstbsed,boid,bsed,parent.id,enable", boIdSet);
            // Collectors.toMap without a merge function throws IllegalStateException if the query
            // returns two rows with the same boid.
            currentOtMap = Arrays.stream(otDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        }
        return currentOtMap;
    }

    /**
     * Returns 0 when parent is null or is not a DynamicObject.
     */
    protected long getParentId(DynamicObject otDy) {
        Object parent = otDy.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return 0L;
    }

    /**
     * The base version throws, so a subclass that calls batchCheckCoopAff must override it with a
     * real cycle check.
     */
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        throw new RuntimeException("doBatchCheckCoopRelIsRinged is not defined");
    }

    protected final void addMsg(String boIdStr, String msg) {
        result.computeIfAbsent(boIdStr, key -> new ArrayList<>()).add(msg);
    }

    protected final void addMsg(DynamicObject otDy, String msg) {
        // Messages are keyed by the row's boid read as a string, which matches the String.valueOf
        // key used in batchCheckCoopAff.
        addMsg(otDy.getString("boid"), msg);
    }

    protected final Map<Long, DynamicObject> getOtMap() {
        if (otMap == null) {
            // If two batch rows share a boid, the later one in otList is kept.
            otMap = otList.stream().collect(Collectors.toMap(otDy -> otDy.getLong("boid"), otDy -> otDy, (key1, key2) -> key2));
        }
        return otMap;
    }

    protected void checkParentEnable(DynamicObject otDy) {
        String enableValue = otDy.getString("enable");
        // Only rows whose enable value is 1 need an enabled parent.
        if (!"1".equals(enableValue)) {
            return;
        }
        DynamicObject parent = getParentDy(otDy);
        if (parent == null) {
            return;
        }
        // A parent whose enable is 10 is reported, with its boid in the message.
        if ("10".equals(parent.getString("enable"))) {
            addMsg(otDy, String.format(ResManager.loadKDString("上级组织[%s]未启用", "AbstractBizValidator_9", "hrmp-haos-mservice", new Object[0]), parent.getLong("boid")));
        }
    }

    protected DynamicObject getParentDy(DynamicObject otDy) {
        long parentBoId = getParentId(otDy);
        // A parent in the current batch wins over its stored version, so a parent changed in the
        // same batch is judged by its new values.
        DynamicObject parentDy = getOtMap().get(parentBoId);
        if (parentDy == null) {
            parentDy = getCurrentOtMap().get(parentBoId);
        }
        return parentDy;
    }

    /**
     * Returns the live map, not a copy; an empty map means no check added a message.
     */
    public Map<String, List<String>> getResult() {
        return result;
    }

    private String getMustInputMessage() {
        return ResManager.loadKDString("有内容未按要求填写：%s", "AbstractBizValidator_2", "hrmp-haos-mservice", new Object[0]);
    }

    private void checkValid(DynamicObject otDy, String propertyName) {
        DynamicProperty property = otDy.getDynamicObjectType().getProperty(propertyName);
        Object value = otDy.get(propertyName);
        if (value == null) {
            return;
        }

        // A non-null value that is not a DynamicObject is treated as a reference that did not
        // resolve, and the raw value is shown in the message.
        if (!(value instanceof DynamicObject)) {
            String message = ResManager.loadKDString("%1$s:%2$s不存在", "AbstractBizValidator_8", "hrmp-haos-mservice", new Object[0]);
            addMsg(otDy, String.format(message, property.getDisplayName(), value));
        }
    }

    private boolean checkNumberRepeat(DynamicObject otDy) {
        String number = otDy.getString("number");
        Date effDate = otDy.getDate("bsed");
        // Without an effective date there is nothing to compare, so no duplicate is reported.
        if (effDate == null) {
            return false;
        }
        // The lookup is built once from all batch numbers and boids and then reused for every row.
        if (numberVsBoList == null) {
            Set<String> numberSet = new HashSet<>(otList.size());
            Set<Long> boIdSet = new HashSet<>(otList.size());
            otList.forEach(dy -> {
                numberSet.add(dy.getString("number"));
                boIdSet.add(dy.getLong("boid"));
            });

            DynamicObjectCollection dbOtCol = OTQueryRepository.getInstance().queryColByNumber("boid,number,bsed,bsled", numberSet, boIdSet);
            // Stored rows and batch rows share one list per number, so a clash between two batch
            // rows is caught as well as a clash with stored data.
            numberVsBoList = Stream.concat(dbOtCol.stream(), otList.stream()).collect(Collectors.groupingBy(dy -> dy.getString("number")));
        }

        if (CollectionUtils.isEmpty(numberVsBoList)) {
            return false;
        }
        List<DynamicObject> list = numberVsBoList.get(number);
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }

        for (DynamicObject dy : list) {
            // Rows with the same boid are versions of this org, not duplicates.
            if (dy.getLong("boid") != otDy.getLong("boid")) {
                // A row of another org clashes when its end date bsled is on or after this row's
                // effective date, meaning its validity has not ended before this one starts.
                if (effDate.compareTo(dy.getDate("bsled")) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getNumberPrefix() {
        if (numberPrefix != null) {
            return numberPrefix;
        }
        // The prefix comes from whichever row has an otclassify object; findAny picks no
        // particular row, so a batch with mixed classifications uses one of them.
        Optional<DynamicObject> op = otList.stream().filter(ot -> ot.get("otclassify") instanceof DynamicObject).map(ot -> ot.getDynamicObject("otclassify")).findAny();
        op.ifPresent(dynamicObject -> numberPrefix = OrgTeamSynService.getNumberByPrefixId(dynamicObject.getLong("id")));
        // The result is cached even when empty, so the lookup runs at most once; a found value XY
        // becomes XY_.
        if (numberPrefix == null) {
            numberPrefix = "";
        } else {
            numberPrefix += "_";
        }
        return numberPrefix;
    }
}
