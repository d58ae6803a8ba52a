/*
 * Validates a batch of administrative organisations being initialised and appends error messages
 * to validateResult under each failing init key. Most checks walk orgMap, a map from init key to
 * org object; validateIsEmpty and validateDatabaseEnable read the raw import rows instead. A key
 * appears in validateResult only once an error has been added, so key presence means failure.
 * Several checks query the current-version org, org-type or business-org entities once per org.
 * validateParentOrgInfo passes parent failures down to in-batch children, but it sees only errors
 * added before it runs.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织初始化校验：每个校验把错误消息追加到未通过的初始化主键下
 */
public class AdminOrgInitValidateServiceHelper {

    private static final String ADMIN_ORG = "haos_adminorgdetail";

    /**
     * Maps each required field to the label used in its message; the linked map keeps error order
     * fixed, with number first.
     */
    private static final Map<String, String> REQUIRED = new LinkedHashMap<>();

    /**
     * Maximum length per field; the message shows the field key, not a label.
     */
    private static final Map<String, Integer> MAX_LENGTH = new LinkedHashMap<>();

    static {
        REQUIRED.put("number", "编码");
        REQUIRED.put("name", "名称");
        REQUIRED.put("establishmentdate", "成立日期");
        REQUIRED.put("adminorgtype", "行政组织类型");
        MAX_LENGTH.put("number", 50);
        MAX_LENGTH.put("name", 100);
        MAX_LENGTH.put("description", 255);
    }

    /**
     * The list is created on the first error, so a key in validateResult means at least one
     * failure for that init key.
     */
    private static void addError(Map<Long, List<String>> validateResult, Long initKey, String message) {
        validateResult.computeIfAbsent(initKey, key -> new ArrayList<>()).add(message);
    }

    /**
     * 必填字段在导入行中有值
     */
    public static void validateIsEmpty(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            // Reads the raw import rows, not orgMap, which this method never uses.
            Long initKey = DynamicObject.toLong(row.get("initkey"));
            REQUIRED.forEach((field, label) -> {
                // A whitespace-only value counts as empty, so a number of "  " adds "编码不能为空"; each
                // missing required field adds its own message.
                if (row.get(field) == null || row.get(field).toString().trim().isEmpty()) {
                    addError(validateResult, initKey, label + "不能为空");
                }
            });
        }
    }

    /**
     * 编码在本批次内不重复；onlyInBatch 为 false 时也不能与已有组织重复
     */
    public static void validateUniqueNumber(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult, boolean onlyInBatch) {
        Map<String, Integer> counts = new HashMap<>();
        // String.valueOf turns a null number into "null", so merge never gets a null key.
        orgMap.values().forEach(org -> counts.merge(String.valueOf(org.getString("number")), 1, Integer::sum));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG);
        orgMap.forEach((initKey, org) -> {
            String number = org.getString("number");
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            // A number seen twice in the batch fails for every row that carries it and skips the
            // database lookup. A number unique in the batch is checked against current versions
            // only when onlyInBatch is false, with one query per org.
            if (counts.get(number) > 1) {
                addError(validateResult, initKey, "编码在本批次中重复：" + number);
            } else if (!onlyInBatch && helper.isExists(new QFilter[]{new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", "1")})) {
                addError(validateResult, initKey, "编码已存在：" + number);
            }
        });
    }

    /**
     * 上级组织在本批次或已有组织中存在
     */
    public static void validateName(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        orgMap.forEach((initKey, org) -> {
            // Fails when a parent number was given but the parent id stayed 0; an empty parent
            // number passes.
            if (HRStringUtils.isNotEmpty(org.getString("parentorg.number")) && org.getLong("parentorg.id") == 0L) {
                addError(validateResult, initKey, "上级组织不存在：" + org.getString("parentorg.number"));
            }
        });
    }

    public static void validateLength(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        orgMap.forEach((initKey, org) -> MAX_LENGTH.forEach((field, max) -> {
            String value = org.getString(field);
            // Length is the Java string length; null fields pass.
            if (value != null && value.length() > max) {
                addError(validateResult, initKey, field + "长度不能超过" + max);
            }
        }));
    }

    public static void validateParentOrg(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        orgMap.forEach((initKey, org) -> {
            // Catches only an org that names its own number as parent; longer loops are found by
            // validateLevel4Model.
            if (HRStringUtils.isNotEmpty(org.getString("number")) && org.getString("number").equals(org.getString("parentorg.number"))) {
                addError(validateResult, initKey, "上级组织不能是自己");
            }
        });
    }

    /**
     * 生效日期在历史模型的有效期内
     */
    public static void validateDate(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        orgMap.forEach((initKey, org) -> {
            Date bsed = org.getDate("bsed");
            // A bsed after HisVersionService.OPEN_END fails; a null bsed passes.
            if (bsed != null && bsed.after(HisVersionService.OPEN_END)) {
                addError(validateResult, initKey, "生效日期不能晚于2999-12-31");
            }
        });
    }

    /**
     * 本批次内的上下级不能成环
     */
    public static void validateLevel4Model(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        Map<String, String> parentNumbers = new HashMap<>();
        // Maps each child number to its parent number for this batch only; a parent outside the
        // batch maps to nothing and ends the walk.
        orgMap.values().forEach(org -> parentNumbers.put(org.getString("number"), org.getString("parentorg.number")));
        orgMap.forEach((initKey, org) -> {
            Set<String> seen = new HashSet<>();
            String number = org.getString("number");
            // Climbs the parent chain until it leaves the batch (null) or meets a number already
            // seen.
            while (number != null && seen.add(number)) {
                number = parentNumbers.get(number);
            }
            // Only orgs on the loop itself fail. With A under B and B under A, the walk from A
            // goes A, B, back to A and fails. For C under A, the walk goes C, A, B, A and stops on
            // A, which is not C, so C passes.
            if (number != null && number.equals(org.getString("number"))) {
                addError(validateResult, initKey, "上下级关系形成循环");
            }
        });
    }

    /**
     * 行政组织类型存在且启用
     */
    public static void validateAdminorgType(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult, boolean allowDisabled) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
        orgMap.forEach((initKey, org) -> {
            // An org without a type, id 0, is skipped here.
            long typeId = org.getLong("adminorgtype.id");
            QFilter filter = new QFilter("id", "=", typeId);
            // With allowDisabled the type only has to exist; otherwise it must also have enable =
            // 1.
            if (!allowDisabled) {
                filter.and("enable", "=", "1");
            }
            if (typeId != 0L && !helper.isExists(new QFilter[]{filter})) {
                addError(validateResult, initKey, "行政组织类型不存在或未启用");
            }
        });
    }

    /**
     * 成立日期不能晚于生效日期
     */
    public static void validateDataEffective(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        orgMap.forEach((initKey, org) -> {
            Date established = org.getDate("establishmentdate");
            // Passes when either date is null; same-day dates pass because after is strict.
            if (established != null && org.getDate("bsed") != null && established.after(org.getDate("bsed"))) {
                addError(validateResult, initKey, "成立日期不能晚于生效日期");
            }
        });
    }

    /**
     * 导入的启用状态只能是 1（启用）或 0（停用）
     */
    public static void validateDatabaseEnable(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult,
                                              List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            Object enable = row.get("enable");
            // Values are compared through toString, so a numeric 1 or 0 passes as well as the
            // strings; a null enable passes.
            if (enable != null && !"1".equals(enable.toString()) && !"0".equals(enable.toString())) {
                addError(validateResult, DynamicObject.toLong(row.get("initkey")), "启用状态只能是1或0");
            }
        }
    }

    /**
     * 用途：导入行不带用途字段，没有可校验的
     */
    public static void validateDatabaseUseRange(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
    }

    /**
     * 所属业务组织存在
     */
    public static void validateOrg(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        orgMap.forEach((initKey, org) -> {
            // An org id of 0 is not checked; any other id costs one existence query.
            long orgId = org.getLong("org.id");
            if (orgId != 0L && !helper.isExists(new QFilter[]{new QFilter("id", "=", orgId)})) {
                addError(validateResult, initKey, "业务组织不存在：" + orgId);
            }
        });
    }

    /**
     * 同一上级下名称不重复（本批次内和已有组织）；本批次内的上级未通过校验时，它不会存在，下级也不通过
     */
    public static void validateParentOrgInfo(Map<Long, DynamicObject> orgMap, Map<Long, List<String>> validateResult) {
        Map<String, Integer> counts = new HashMap<>();
        // The key is parent number plus name, so two rows with the same name under the same
        // in-batch parent clash even before either has a parent id.
        orgMap.values().forEach(org -> counts.merge(org.getString("parentorg.number") + "/" + org.getString("name"), 1, Integer::sum));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG);
        orgMap.forEach((initKey, org) -> {
            long parentId = org.getLong("parentorg.id");
            // && binds tighter than ||. A batch duplicate fails at once, and only an org with a
            // resolved parent id is checked for a current-version sibling with the same name.
            if (counts.get(org.getString("parentorg.number") + "/" + org.getString("name")) > 1 || parentId != 0L
                && helper.isExists(new QFilter[]{new QFilter("parentorg", "=", parentId), new QFilter("name", "=", org.getString("name")),
                new QFilter("iscurrentversion", "=", "1")})) {
                addError(validateResult, initKey, "同一上级下名称重复：" + org.getString("name"));
            }
        });
        Map<Long, Long> idInitKeyMap = new HashMap<>();
        // Maps each org's id to its init key, so a child's parentorg.id can find its parent's
        // entry in the batch.
        orgMap.forEach((initKey, org) -> idInitKeyMap.put(org.getLong("id"), initKey));
        boolean refused = true;
        // Repeats passes until one adds nothing, so failures flow down chains of any depth
        // whatever the map order. Each pass either adds a new key or ends the loop, so there are
        // at most one pass per org plus one.
        while (refused) {
            refused = false;
            for (Map.Entry<Long, DynamicObject> entry : orgMap.entrySet()) {
                Long parentInitKey = idInitKeyMap.get(entry.getValue().getLong("parentorg.id"));
                // A child that already has errors keeps its own messages and gets no parent
                // message.
                if (parentInitKey != null && validateResult.containsKey(parentInitKey) && !validateResult.containsKey(entry.getKey())) {
                    addError(validateResult, entry.getKey(), "上级组织不存在：" + entry.getValue().getString("parentorg.number"));
                    refused = true;
                }
            }
        }
    }

    /**
     * 编码相同的平台业务组织名称也相同时，可作为该组织使用
     */
    public static boolean checkNumber(DynamicObject org, DynamicObject baseOrg) {
        // Only names are compared here.
        return HRStringUtils.equals(org.getString("name"), baseOrg.getString("name"));
    }
}
