/*
 * Serves read queries on structure projects: configuration rows filtered by entity type, property
 * key and base data type, project headers by id, and per-organization structure info, level
 * lookups and the root on a query date. The structure queries share one pattern. loadStructs maps
 * the date's structure rows by organization id, and loadOrgs loads those organizations' versions
 * on the same date. path walks parentorg links from an organization up to the root, and
 * toStructInfo merges a structure row with its version's number and name.
 */
package kd.hr.haos.business.application.impl.structproject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.structproject.IStructProjectApplication;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织架构视图 应用服务实现
 * 组织的结构信息取自组织架构下查询日生效的结构行，名称和编码取自组织同日生效的版本。
 */
public class StructProjectApplicationImpl implements IStructProjectApplication {

    /** 结构长编码、长名称的分隔符，与结构行的 structlongnumber 相同 */
    private static final String LONG_SEPARATOR = "!";

    /**
     * Shared repository instance, held per service object.
     */
    private final StructProjectRepository repository = StructProjectRepository.getInstance();

    @Override
    public List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassify) {
        // A null baseDataType means the base data type is not filtered.
        return queryStructProConfig(entityType, propKey, otClassify, null);
    }

    /**
     * 为空的条件不参与过滤
     */
    @Override
    public List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassify, String baseDataType) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Only otClassify goes to the repository query; the other three conditions are checked in
        // memory on each returned row.
        for (DynamicObject row : repository.queryStructProConfig(otClassify)) {
            if (matches(entityType, row.getString("entitytype")) && matches(propKey, row.getString("propkey"))
                && matches(baseDataType, row.getString("basedatatype"))) {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("id", row.getLong("id"));
                config.put("number", row.getString("number"));
                config.put("name", row.getLocaleString("name"));
                config.put("otclassify", row.getLong("otclassify"));
                config.put("entitytype", row.getString("entitytype"));
                config.put("propkey", row.getString("propkey"));
                config.put("basedatatype", row.getString("basedatatype"));
                result.add(config);
            }
        }
        return result;
    }

    /**
     * 每个请求的值为 {entityType, propKey, otClassify, baseDataType}，结果按请求顺序拼接
     */
    @Override
    public List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, Object>> structConfigParam) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (structConfigParam == null) {
            return result;
        }
        // Request keys are ignored; results are concatenated in the map's iteration order, and a
        // row matching several requests appears once per request.
        for (Map<String, Object> param : structConfigParam.values()) {
            Object otClassify = param.get("otClassify");
            result.addAll(queryStructProConfig((String) param.get("entityType"), (String) param.get("propKey"),
                otClassify == null ? null : Long.valueOf(otClassify.toString()), (String) param.get("baseDataType")));
        }
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> orgIds, Date queryDate, Long structProjectId, boolean needStructLongNameAndNumber) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> structs = loadStructs(structProjectId, queryDate);
        Map<Long, DynamicObject> orgs = loadOrgs(structs, queryDate);
        for (Long orgId : orgIds) {
            DynamicObject struct = structs.get(orgId);
            // Organizations without a structure row on the date are left out of the result.
            if (struct == null) {
                continue;
            }
            Map<String, Object> info = toStructInfo(struct, orgs);
            if (needStructLongNameAndNumber) {
                info.put("structlongnumber", struct.getString("structlongnumber"));
                List<String> names = new ArrayList<>();
                // Names are joined root first with "!", so a path of three nodes gives three
                // segments; a node without a version on the date contributes an empty segment.
                for (DynamicObject row : path(structs, orgId)) {
                    DynamicObject org = orgs.get(row.getLong("adminorg"));
                    names.add(Objects.toString(org == null ? null : org.get("name"), ""));
                }
                info.put("structlongname", String.join(LONG_SEPARATOR, names));
            }
            result.put(String.valueOf(orgId), info);
        }
        return result;
    }

    /**
     * 每个组织返回其所在路径上（含自身）层级为 level 的组织；组织自身的层级数小于 level（更靠近根）时不返回
     */
    @Override
    public Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> orgIds, Date queryDate, Long structProjectId, Integer level) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // A null level, like empty ids, returns an empty map without queries.
        if (orgIds == null || orgIds.isEmpty() || level == null) {
            return result;
        }
        Map<Long, DynamicObject> structs = loadStructs(structProjectId, queryDate);
        Map<Long, DynamicObject> orgs = loadOrgs(structs, queryDate);
        for (Long orgId : orgIds) {
            for (DynamicObject struct : path(structs, orgId)) {
                // The path runs root first, so if several rows on it shared the level, the one
                // nearest the organization would overwrite the others; an organization whose path
                // has no row at that level gets no entry.
                if (struct.getInt("level") == level) {
                    result.put(String.valueOf(orgId), toStructInfo(struct, orgs));
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> queryStructProjectById(List<Long> structProjectIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (structProjectIds == null || structProjectIds.isEmpty()) {
            return result;
        }
        // Projects not found are absent; each result key is the project id as a string.
        for (DynamicObject row : repository.queryStructProjectById("id, number, name, otclassify, rootorg, enable", structProjectIds)) {
            Map<String, Object> structProject = new LinkedHashMap<>();
            structProject.put("id", row.getLong("id"));
            structProject.put("number", row.getString("number"));
            structProject.put("name", row.getLocaleString("name"));
            structProject.put("otclassify", row.getLong("otclassify"));
            structProject.put("rootorg", row.getLong("rootorg"));
            structProject.put("enable", row.getString("enable"));
            result.put(String.valueOf(row.getLong("id")), structProject);
        }
        return result;
    }

    /**
     * 根组织为查询日结构中没有上级的组织；没有时返回空
     */
    @Override
    public Map<String, Object> queryRootByStructId(Long structProjectId, Date queryDate) {
        Map<Long, DynamicObject> structs = loadStructs(structProjectId, queryDate);
        Map<Long, DynamicObject> orgs = loadOrgs(structs, queryDate);
        for (DynamicObject struct : structs.values()) {
            // Takes the first row without a parent, in the order the repository returned the rows,
            // since the LinkedHashMap keeps that order.
            if (struct.getLong("parentorg") == 0L) {
                return toStructInfo(struct, orgs);
            }
        }
        // Returns a mutable empty map rather than null when the date has no root.
        return new LinkedHashMap<>();
    }

    private static boolean matches(String condition, String value) {
        // An empty condition matches any value; otherwise the match is exact and case-sensitive.
        return HRStringUtils.isEmpty(condition) || condition.equals(value);
    }

    /** 组织架构在查询日的结构行，按组织id */
    private Map<Long, DynamicObject> loadStructs(Long structProjectId, Date queryDate) {
        Map<Long, DynamicObject> structs = new LinkedHashMap<>();
        for (DynamicObject struct : repository.queryStructAtDate(structProjectId, queryDate)) {
            // A second row for the same organization replaces the first.
            structs.put(struct.getLong("adminorg"), struct);
        }
        return structs;
    }

    /** 结构中各组织在查询日的版本，按组织id */
    private Map<Long, DynamicObject> loadOrgs(Map<Long, DynamicObject> structs, Date queryDate) {
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        if (!structs.isEmpty()) {
            // A null query date reads the versions effective today, while the structure rows were
            // read with the null date as passed.
            Date date = queryDate == null ? new Date() : queryDate;
            // Skipped when there are no structure rows, so the boid filter never gets an empty
            // set.
            for (DynamicObject org : AdOrgRepository.queryAdminHisInfo("boid, number, name", new QFilter("boid", "in", structs.keySet()), date)) {
                orgs.put(org.getLong("boid"), org);
            }
        }
        return orgs;
    }

    /** 从根到组织自身的结构行；组织不在结构中时为空，路径成环时止于重复处 */
    private static List<DynamicObject> path(Map<Long, DynamicObject> structs, long orgId) {
        List<DynamicObject> path = new ArrayList<>();
        DynamicObject struct = structs.get(orgId);
        // Example: if C's parent is B and B's parent is A, the rows are collected as C, B, A and
        // then reversed to A, B, C; the walk stops when a parent is not in the map, such as
        // parentorg 0, or when a row would repeat.
        while (struct != null && !path.contains(struct)) {
            path.add(struct);
            struct = structs.get(struct.getLong("parentorg"));
        }
        Collections.reverse(path);
        return path;
    }

    private static Map<String, Object> toStructInfo(DynamicObject struct, Map<Long, DynamicObject> orgs) {
        long orgId = struct.getLong("adminorg");
        DynamicObject org = orgs.get(orgId);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", orgId);
        // Number and name are null when the organization has no version on the date; id, parent,
        // level and leaf flag always come from the structure row.
        info.put("number", org == null ? null : org.getString("number"));
        info.put("name", org == null ? null : org.getLocaleString("name"));
        info.put("parentorg", struct.getLong("parentorg"));
        info.put("level", struct.getInt("level"));
        info.put("isleaf", struct.getBoolean("isleaf"));
        return info;
    }
}
