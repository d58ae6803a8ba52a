/*
 * Shared helpers for the quick-change admin org operations. They cap the batch size, load the
 * admin org versions that bills reference, validate bill fields by operation type, fill in the
 * parent org and business org before a save, and find pending bills that could clash with a new
 * one. Org lookups go through AdOrgRepository at the current time. Bill lookups use
 * HRBaseServiceHelper over the quick-change entities, where "pending" means any billstatus other
 * than "C". Error texts come from ResManager and are joined with ";", and dates travel as
 * yyyy-MM-dd strings.
 */
package kd.hr.haos.mservice.webapi.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织快速操作（开放接口）工具类
 */
public class AdminOrgOperateUtils {

    /**
     * 单次处理的最大数据量
     */
    private static final int MAX_DATA_SIZE = 1000;

    /**
     * The pattern shared by isValidDate and dateToString, so a date that one accepts round-trips
     * through the other.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 已审核的单据状态
     */
    private static final String BILL_STATUS_AUDITED = "C";

    /**
     * Passed to every ResManager.loadKDString call here as the resource project of the message.
     */
    private static final String SYSTEM_TYPE = "hrmp-haos-mservice";

    /**
     * 数据量校验
     *
     * @param size 数据量
     * @return 未超过最大数量时为空 Map，否则含 errorCode、message
     */
    public static Map<String, Object> dataSizeCheck(int size) {
        // An empty map means the size is within the limit, and callers test for that emptiness.
        // For example, 1000 passes, while 1001 gets errorCode false and the message with {0}
        // filled by "1000".
        Map<String, Object> resultMap = new HashMap<>();
        if (size > MAX_DATA_SIZE) {
            resultMap.put("errorCode", false);
            resultMap.put("message", ResManager.loadKDString("单次处理的数据不能超过{0}条。", "AdminOrgOperateUtils_0",
                SYSTEM_TYPE, String.valueOf(MAX_DATA_SIZE)));
        }
        return resultMap;
    }

    /**
     * 按单据上引用字段的 boid，批量查询当前生效的行政组织
     *
     * @param dynObjList 单据list
     * @param propName   引用行政组织的字段
     * @return boid -> 行政组织
     */
    public static HashMap<Long, DynamicObject> getParentDynObj(List<DynamicObject> dynObjList, String propName) {
        // Only distinct, non-null boids are collected, so a bill whose reference is empty adds
        // nothing, and a later lookup for it yields null.
        Set<Object> boIds = dynObjList.stream().map(dyn -> dyn.get(propName + ".boid")).filter(boId -> boId != null)
            .collect(Collectors.toSet());
        HashMap<Long, DynamicObject> adminOrgMap = new HashMap<>(boIds.size());
        // An empty set skips the repository query and returns the empty map.
        if (boIds.isEmpty()) {
            return adminOrgMap;
        }
        // The version is taken at the current time, not at a bill's effdt, so the map holds what
        // each org looks like today.
        DynamicObject[] adminOrgs = AdOrgRepository.queryAdminHisInfo(new QFilter("boid", "in", boIds), new Date());
        for (DynamicObject adminOrg : adminOrgs) {
            // Keys are boids; if two rows share a boid, the later row replaces the earlier one.
            adminOrgMap.put(adminOrg.getLong("boid"), adminOrg);
        }
        return adminOrgMap;
    }

    /**
     * 按单据上引用字段的 boid，查询当前生效的行政组织
     *
     * @param dynObj   单据
     * @param propName 引用行政组织的字段
     * @return 行政组织，未找到时为 null
     */
    public static DynamicObject getParentDynObj(DynamicObject dynObj, String propName) {
        List<DynamicObject> dynObjList = new ArrayList<>(1);
        dynObjList.add(dynObj);
        // A null boid, or an org with no version effective now, gives null here.
        return getParentDynObj(dynObjList, propName).get(dynObj.get(propName + ".boid"));
    }

    /**
     * 单据数据校验
     *
     * @param dynObj 单据
     * @param type   1-新增，2-组织转上级，3-组织变更
     * @return 校验信息，通过时为空串
     */
    public static String dataCheck(DynamicObject dynObj, int type) {
        // Every failed check is collected instead of stopping at the first one, so a bill with no
        // number and no date yields "编码不能为空。;生效日期不能为空。".
        List<String> errors = new ArrayList<>();
        if (HRStringUtils.isEmpty(dynObj.getString("number"))) {
            errors.add(ResManager.loadKDString("编码不能为空。", "AdminOrgOperateUtils_1", SYSTEM_TYPE));
        }
        if (dynObj.get("effdt") == null) {
            errors.add(ResManager.loadKDString("生效日期不能为空。", "AdminOrgOperateUtils_2", SYSTEM_TYPE));
        }
        // The number, date and parent checks apply to every type; only the checks below depend on
        // type.
        if (dynObj.get("parentorg") == null) {
            errors.add(ResManager.loadKDString("上级行政组织不存在。", "AdminOrgOperateUtils_3", SYSTEM_TYPE));
        }
        // Type 1 checks name, adminorgtype and org. Any other value checks instead that the
        // referenced adminorg exists now.
        if (type == 1) {
            if (HRObjectUtils.isEmpty(dynObj.getString("name"))) {
                errors.add(ResManager.loadKDString("名称不能为空。", "AdminOrgOperateUtils_4", SYSTEM_TYPE));
            }
            if (dynObj.get("adminorgtype") == null) {
                errors.add(ResManager.loadKDString("行政组织类型不能为空。", "AdminOrgOperateUtils_5", SYSTEM_TYPE));
            }
            if (dynObj.get("org") == null) {
                errors.add(ResManager.loadKDString("业务组织不能为空。", "AdminOrgOperateUtils_6", SYSTEM_TYPE));
            }
        } else if (dynObj.get("adminorg.boid") == null || getParentDynObj(dynObj, "adminorg") == null) {
            // Reached for a type other than 1 when adminorg has no boid or has no current version.
            // The boid check comes first, so a missing reference skips the query.
            errors.add(ResManager.loadKDString("行政组织不存在。", "AdminOrgOperateUtils_7", SYSTEM_TYPE));
        }
        // With no errors the list joins to "", which callers take as a pass.
        return String.join(";", errors);
    }

    /**
     * 保存前的数据处理：上级组织取已查询的行政组织，未传业务组织时取上级的业务组织，单据为已审核
     *
     * @param dynObj    单据
     * @param parentMap boid -> 行政组织
     * @return 单据
     */
    public static DynamicObject setDynamicObject(DynamicObject dynObj, HashMap parentMap) {
        // parentMap is expected to be the boid map built by getParentDynObj. If the bill's parent
        // boid is missing from it, the bill keeps the parent it already had.
        DynamicObject parentOrg = (DynamicObject) parentMap.get(dynObj.get("parentorg.boid"));
        if (parentOrg != null) {
            // The parent reference is replaced by the loaded current version of that org.
            dynObj.set("parentorg", parentOrg);
            // The parent's business org is used only when the bill left org empty, so a value the
            // caller gives wins.
            if (dynObj.get("org") == null) {
                dynObj.set("org", parentOrg.get("org"));
            }
        }
        // The bill is marked audited whatever status it had before.
        dynObj.set("billstatus", BILL_STATUS_AUDITED);
        return dynObj;
    }

    /**
     * 按 id 查询基础资料
     *
     * @param entityName       实体编码
     * @param id               id
     * @param selectProperties 查询字段，为空时查询全部
     * @return 基础资料，不存在时为 null
     */
    public static DynamicObject getBaseInfoDynObj(String entityName, Long id, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    /**
     * 操作结果的错误信息
     *
     * @param operationResult 操作结果
     * @return 以 ; 连接的错误信息
     */
    public static String getErrorInfoToString(OperationResult operationResult) {
        // Both error and validation messages are gathered; a result with neither gives "".
        return operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.joining(";"));
    }

    /**
     * 未审核的启停单据分录上，指定变动类型的行政组织
     *
     * @param changeTypeId 变动类型
     * @return 行政组织 boid
     */
    public static Set<Long> getOrgByBillEntry(Long changeTypeId) {
        // The query matches bills that have at least one entry of this change type. A bill can
        // also hold entries of other types, so the entries are filtered again in memory below.
        QFilter filter = new QFilter("entryentity.changetype", "=", changeTypeId);
        filter.and("billstatus", "!=", BILL_STATUS_AUDITED);
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : new HRBaseServiceHelper("homs_orgfastchgdisable").query("entryentity.adminorg", new QFilter[]{filter})) {
            bill.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> changeTypeId.equals(entry.getLong("changetype.id")))
                .forEach(entry -> orgIds.add(entry.getLong("adminorg.boid")));
        }
        return orgIds;
    }

    /**
     * 是否为 yyyy-MM-dd 格式的合法日期
     */
    public static boolean isValidDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            // Strict parsing rejects values such as "2024-13-01", and a null date fails before
            // parsing. Parsing alone would accept "2024-1-2" or "2024-01-02x", so the parsed date
            // is formatted back and compared with the input, and both of those fail.
            return date != null && format.format(format.parse(date)).equals(date);
        } catch (ParseException e) {
            return false;
        }
    }

    public static String dateToString(Date date) {
        // The date is formatted in the JVM's default time zone.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * 未审核的新增、变更单据上，同一上级组织下是否已有其他组织使用该名称
     *
     * @param boId       行政组织 boid
     * @param parentBoId 上级行政组织 boid
     * @param name       名称
     * @return 存在时为 true
     */
    public static boolean checkSameNameInTheBill(Long boId, Long parentBoId, String name) {
        // This filter is shared by both checks below.
        QFilter filter = new QFilter("parentorg.boid", "=", parentBoId);
        filter.and("name", "=", name);
        filter.and("billstatus", "!=", BILL_STATUS_AUDITED);
        // A pending add bill with the same name under the same parent counts whatever boId is.
        if (new HRBaseServiceHelper("homs_orgfastchgadd").isExists(new QFilter[]{filter})) {
            return true;
        }
        // For change bills, the org's own pending change is left out, so keeping or renaming its
        // own name is not reported as a clash.
        QFilter otherOrgFilter = new QFilter("adminorg.boid", "!=", boId);
        return new HRBaseServiceHelper("homs_orgfastchginfo").isExists(new QFilter[]{filter, otherOrgFilter});
    }
}
