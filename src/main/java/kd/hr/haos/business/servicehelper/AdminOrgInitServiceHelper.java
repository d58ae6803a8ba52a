/*
 * Turns imported rows into new admin-org detail objects for an initialization batch, and reads
 * platform business organizations. toAdminOrgDynamicObject works in two passes: the first builds
 * one organization per row with a fresh id and the init defaults, indexing them by number; the
 * second resolves each row's parent number against that index or the current stored version.
 * toAdminOrgDynamicObjectWithParent adds the in-batch parent links, and the base-org lookups share
 * queryBaseOrg, which attaches a self reference under org.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.projectgroup.service.ProjectInfoService;
import kd.hr.haos.business.servicehelper.model.upgrade.InitDataHolder;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织初始化：导入行转为组织，平台业务组织的查询
 */
public class AdminOrgInitServiceHelper {

    private static final String ADMIN_ORG = "haos_adminorgdetail";

    /**
     * 导入行中按原值写入组织的字段；上级组织（parentorg）按编码给出
     */
    private static final List<String> FIELDS = Arrays.asList("number", "name", "establishmentdate", "bsed", "enable",
        "adminorgtype", "description", "org");

    /**
     * 每行一个组织（临时id），key 为行的初始化主键（initkey）。上级在本批次内时指向它的临时id，
     * 否则指向编码相同的已有组织，都没有时只带上级编码（id 为 0）
     */
    public static Map<Long, DynamicObject> toAdminOrgDynamicObject(List<DynamicObject> dynamicObjects, List<Map<String, Object>> mapResult,
                                                                   Long batchNumber) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        Map<String, DynamicObject> numberOrgMap = new HashMap<>();
        List<DynamicObject> orgs = new ArrayList<>();
        // dynamicObjects and mapResult are read by the same index, so they must have the same
        // length and order.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject row = dynamicObjects.get(i);
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject(ADMIN_ORG);
            // Ids are generated up front so that in-batch children can point at a parent before
            // anything is saved.
            org.set("id", ORM.create().genLongId(ADMIN_ORG));
            for (String field : FIELDS) {
                // Blank source values are skipped, leaving the new object's own value for that
                // field.
                if (HRStringUtils.isNotEmpty(row.getString(field))) {
                    org.set(field, row.get(field));
                }
            }
            // A missing effective date takes the establishment date, which may itself be null.
            if (org.get("bsed") == null) {
                org.set("bsed", org.get("establishmentdate"));
            }
            if (org.get("enable") == null) {
                org.set("enable", "1");
            }
            org.set("isvirtualorg", false);
            org.set("otclassify", ProjectInfoService.ADMIN_ORG_CLASSIFY);
            org.set("initbatch", batchNumber);
            org.set("initstatus", "0");
            org.set("initdatasource", "1");
            // Keyed by the row's initkey; a repeated key replaces the earlier organization in the
            // map while both stay in orgs.
            result.put(DynamicObject.toLong(mapResult.get(i).get("initkey")), org);
            orgs.add(org);
            // When numbers repeat, the first row with that number becomes the parent target.
            numberOrgMap.putIfAbsent(org.getString("number"), org);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG);
        // Parents are resolved only after every row exists, so a child may come before its parent
        // in the input.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            String parentNumber = dynamicObjects.get(i).getString("parentorg");
            if (HRStringUtils.isEmpty(parentNumber)) {
                continue;
            }
            DynamicObject parent = numberOrgMap.get(parentNumber);
            // The stored organizations are queried only when the number is not in the batch, once
            // per such row.
            DynamicObject existing = parent != null ? null : helper.queryOne("boid", new QFilter[]{new QFilter("number", "=", parentNumber),
                new QFilter("iscurrentversion", "=", "1")});
            DynamicObject parentRef = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
            // A parent in the batch gives its temporary id, a stored one its boid, and an unknown
            // number id 0 while the number is kept.
            parentRef.set("id", parent != null ? parent.getLong("id") : (existing == null ? 0L : existing.getLong("boid")));
            parentRef.set("number", parentNumber);
            // orgs.get(i) belongs to row i because both lists were filled in the same loop order.
            orgs.get(i).set("parentorg", parentRef);
        }
        return result;
    }

    /**
     * 同 toAdminOrgDynamicObject，另带本批次内的上下级关系（下级编码 -> 上级编码）
     */
    public static InitDataHolder toAdminOrgDynamicObjectWithParent(List<DynamicObject> dynamicObjects, List<Map<String, Object>> mapResult,
                                                                   Long batchNumber) {
        Map<Long, DynamicObject> initKeyAdminOrgMap = toAdminOrgDynamicObject(dynamicObjects, mapResult, batchNumber);
        // Only parent numbers that occur in this batch are recorded, so links to stored or unknown
        // parents are left out.
        Set<String> numbers = initKeyAdminOrgMap.values().stream().map(org -> org.getString("number")).collect(Collectors.toSet());
        Map<String, String> parentNumbers = new HashMap<>();
        initKeyAdminOrgMap.values().stream().filter(org -> numbers.contains(org.getString("parentorg.number")))
            .forEach(org -> parentNumbers.put(org.getString("number"), org.getString("parentorg.number")));
        return new InitDataHolder(initKeyAdminOrgMap, parentNumbers);
    }

    /**
     * 保存后的组织带上初始化批次和待生效状态
     */
    public static void setInitDefaultValue(DynamicObject[] dynamicObjects, Long batchNumber) {
        for (DynamicObject org : dynamicObjects) {
            org.set("initbatch", batchNumber);
            org.set("initstatus", "0");
        }
    }

    /**
     * 编码对应的平台业务组织，org 为它自身的引用
     *
     * @param includeDisabled 是否包括停用的
     */
    public static Map<String, DynamicObject> getBaseOrgInfoMap(Set<String> numbers, boolean includeDisabled) {
        QFilter filter = new QFilter("number", "in", numbers);
        if (!includeDisabled) {
            filter.and("enable", "=", "1");
        }
        // With repeated numbers the first organization is kept, so building the map never fails on
        // duplicates.
        return Arrays.stream(queryBaseOrg(filter)).collect(Collectors.toMap(org -> org.getString("number"), org -> org, (a, b) -> a));
    }

    /**
     * 名称对应的平台业务组织（可能有多个），org 为它自身的引用
     */
    public static Map<String, List<DynamicObject>> getBaseOrgInfoMapByName(Set<String> names) {
        // Names are not unique, so each name maps to every matching organization.
        return Arrays.stream(queryBaseOrg(new QFilter("name", "in", names))).collect(Collectors.groupingBy(org -> org.getString("name")));
    }

    /**
     * 这些id中已是平台业务组织的
     */
    public static Set<Long> getBaseOrgInfoMapById(Set<Long> orgIds) {
        return Arrays.stream(queryBaseOrg(new QFilter("id", "in", orgIds))).map(org -> org.getLong("id")).collect(Collectors.toSet());
    }

    private static DynamicObject[] queryBaseOrg(QFilter filter) {
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org").query("id,number,name,parent", new QFilter[]{filter});
        for (DynamicObject org : orgs) {
            // A reference built from the organization's own type and primary key is stored in its
            // org field, so callers read the reference from the same row.
            org.set("org", DynamicObject.reference(org.getDataEntityType(), org.getPkValue()));
        }
        return orgs;
    }

    /**
     * 每个组织一个业务组织参数：id、名称、编码、上级（parentorg）和描述
     */
    public static List<OrgParam> assembleOrgParamByAdminOrg(DynamicObject[] dynamicObjects) {
        List<OrgParam> params = new ArrayList<>();
        for (DynamicObject org : dynamicObjects) {
            OrgParam param = new OrgParam();
            param.setId(org.getLong("id"));
            param.setName(org.getString("name"));
            param.setNumber(org.getString("number"));
            // Read from parentorg.id, so an imported organization whose parent was not found
            // passes 0.
            param.setParentId(org.getLong("parentorg.id"));
            param.setDescription(org.getString("description"));
            params.add(param);
        }
        return params;
    }
}
