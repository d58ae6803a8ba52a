/*
 * Answers read queries on administrative organisations, either as of one date or over a period.
 * Each org history version is paired with the org-structure version in force on the same day, and
 * buildOrgInfo flattens the pair into one map. Org versions for a single date come from
 * AdOrgRepository, while period queries read effective non-current history rows. Structure
 * versions are loaded per org in bsed order, and versionAt picks the one whose inclusive
 * bsed-to-bsled span covers the day. Sub-org queries walk a parent-to-children map built from that
 * day's structure versions.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织查询：某日的组织信息、下级组织、历史版本。
 * 组织信息都是 buildOrgInfo 给出的同一形状的 Map。
 */
public class AdminOrgQueryServiceHelper {

    private static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";

    private static final String ADMIN_ORG_STRUCT_ENTITY = "haos_adminorgstruct";

    /**
     * 生效的数据状态
     */
    private static final String DATA_STATUS_EFFECTIVE = "1";

    /**
     * 按组织 boid 查询日期当天的组织信息
     *
     * @return key 为 boid 字符串
     */
    public static Map<String, Map<String, Object>> batchQueryAdminOrgInfo(List<Long> orgIdList, Date date) {
        return queryOrgInfoAt("boid", orgIdList, date);
    }

    /**
     * 日期当天的全部下级组织（不含给定组织本身，除非它是另一给定组织的下级）
     */
    public static List<Map<String, Object>> batchQueryAllSubOrg(List<Long> orgIdList, Date date) {
        return batchQuerySubOrg(orgIdList, date, null);
    }

    /**
     * 日期当天的下级组织，直到给定的架构层级（含，根为1）；层级为空时取全部下级
     */
    public static List<Map<String, Object>> batchQuerySubOrg(List<Long> orgIdList, Date date, Integer level) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (orgIdList == null || orgIdList.isEmpty()) {
            return result;
        }
        // Loads the day's structure versions for all orgs under the structure-project filter and
        // groups child org ids by parent id.
        Map<Long, DynamicObject> structs = queryStructAt(null, date, StructProjectConstants.ORG_STRUCT_FILTER.get());
        Map<Long, List<Long>> parentVsChildren = structs.values().stream().collect(Collectors.groupingBy(
            struct -> struct.getLong("parentorg.id"), Collectors.mapping(struct -> struct.getLong("adminorg.id"), Collectors.toList())));
        // 逐层向下，超过层级的组织及其下级都不取
        Set<Long> subOrgIds = new LinkedHashSet<>();
        // Breadth-first from the given orgs. The set records each reached org once, so an org
        // reachable by two routes or through a loop is expanded only once. A given org appears in
        // the result only if it is reached as another org's child.
        Deque<Long> parents = new ArrayDeque<>(orgIdList);
        while (!parents.isEmpty()) {
            for (Long child : parentVsChildren.getOrDefault(parents.poll(), Collections.emptyList())) {
                // A child beyond the level limit is neither kept nor expanded, so its whole
                // subtree is cut. With level 2, a root's child at level 2 is kept, and its child
                // at level 3 and everything below are dropped.
                if ((level == null || structs.get(child).getInt("level") <= level) && subOrgIds.add(child)) {
                    parents.add(child);
                }
            }
        }
        // Sub-orgs with no org version on the date are left out; the rest keep the breadth-first
        // order of subOrgIds.
        Map<Long, DynamicObject> orgs = byBoId(queryAdminOrgAt(new QFilter("boid", "in", subOrgIds), date));
        for (Long subOrgId : subOrgIds) {
            if (orgs.containsKey(subOrgId)) {
                result.add(buildOrgInfo(orgs.get(subOrgId), structs.get(subOrgId)));
            }
        }
        return result;
    }

    /**
     * 与时间段 [startDate, endDate] 有交集的组织历史版本，按生效日期排序
     *
     * @return key 为 boid
     */
    public static Map<Long, List<Map<String, Object>>> batchQueryOrgInfo(Date startDate, Date endDate, List<Long> boIdList) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        if (boIdList == null || boIdList.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("boid", "in", boIdList);
        if (startDate != null) {
            // A version matches when it ends on or after the start day and starts on or before
            // endDate; a null bound leaves that side open.
            filter.and("bsled", ">=", HRDateTimeUtils.truncateDate(startDate));
        }
        if (endDate != null) {
            filter.and("bsed", "<=", endDate);
        }
        // Structure versions for all requested orgs are loaded once and matched to each org
        // version below.
        Map<Long, List<DynamicObject>> structVersions = queryStructVersions(new QFilter("adminorg", "in", boIdList),
            StructProjectConstants.ORG_STRUCT_FILTER.get());
        for (DynamicObject org : queryAdminOrgVersions(filter)) {
            long boId = org.getLong("boid");
            // Pairs each org version with the structure version in force on that version's bsed,
            // so level and structlongnumber reflect the structure when that org version starts.
            DynamicObject struct = versionAt(structVersions.get(boId), org.getDate("bsed"));
            // Rows arrive sorted by bsed, so each boid's list is in bsed order, and boids appear
            // in the order of their earliest matching version.
            result.computeIfAbsent(boId, key -> new ArrayList<>()).add(buildOrgInfo(org, struct));
        }
        return result;
    }

    /**
     * 组织的全部历史版本（不含当前版本行），按 boid 和生效日期排序
     */
    public static DynamicObject[] batchQueryAdminOrgHis(List<Long> orgIdList) {
        // Selects only rows with iscurrentversion 0, sorted by boid then bsed; unlike
        // queryAdminOrgVersions, it does not filter on datastatus.
        return new HRBaseServiceHelper(ADMIN_ORG_ENTITY).query("", new QFilter[]{new QFilter("boid", "in", orgIdList),
            new QFilter("iscurrentversion", "=", "0")}, "boid, bsed");
    }

    /**
     * 按日期当天的组织编码查询组织信息
     *
     * @return key 为编码
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<String> orgNumberList, Date date) {
        return queryOrgInfoAt("number", orgNumberList, date);
    }

    /**
     * 编码列表的批量查询，与 getAdminOrgInfoByNumber 相同
     */
    public static Map<String, Map<String, Object>> batchQueryOrgInfoByOrgNumberList(List<String> orgNumberList, Date date) {
        return getAdminOrgInfoByNumber(orgNumberList, date);
    }

    /**
     * 日期当天 keyField 在 values 中的组织信息，key 为该字段的值
     */
    private static Map<String, Map<String, Object>> queryOrgInfoAt(String keyField, Collection<?> values, Date date) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (values == null || values.isEmpty()) {
            return result;
        }
        // Looks up the orgs first, then loads structure versions only for the boids found.
        List<DynamicObject> orgs = queryAdminOrgAt(new QFilter(keyField, "in", values), date);
        List<Long> boIds = orgs.stream().map(org -> org.getLong("boid")).collect(Collectors.toList());
        Map<Long, DynamicObject> structs = queryStructAt(new QFilter("adminorg", "in", boIds), date,
            StructProjectConstants.ORG_STRUCT_FILTER.get());
        for (DynamicObject org : orgs) {
            // Keys by the org's own keyField value; if two versions share that value, the later
            // one overwrites the earlier.
            result.put(org.getString(keyField), buildOrgInfo(org, structs.get(org.getLong("boid"))));
        }
        return result;
    }

    /**
     * 组织信息：id 为历史版本 id，parentorg 为上级组织 boid，level 与 structlongnumber 取自同日的架构版本（没有时为空）
     */
    public static Map<String, Object> buildOrgInfo(DynamicObject org, DynamicObject struct) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", org.getLong("id"));
        info.put("boid", org.getLong("boid"));
        info.put("number", org.getString("number"));
        info.put("name", org.getString("name"));
        info.put("parentorg", org.getLong("parentorg.id"));
        info.put("adminorgtype", org.getLong("adminorgtype.id"));
        info.put("establishmentdate", org.getDate("establishmentdate"));
        info.put("bsed", org.getDate("bsed"));
        info.put("bsled", org.getDate("bsled"));
        info.put("enable", org.getString("enable"));
        info.put("isvirtualorg", org.getString("isvirtualorg"));
        info.put("level", struct == null ? null : struct.getInt("level"));
        info.put("structlongnumber", struct == null ? null : struct.getString("structlongnumber"));
        return info;
    }

    /**
     * 日期当天生效的组织历史版本（日期为空时取今天）
     */
    public static List<DynamicObject> queryAdminOrgAt(QFilter filter, Date date) {
        // A null date means now, with the time of day kept; queryStructAt truncates its date to
        // the day instead.
        return Arrays.asList(AdOrgRepository.queryAdminHisInfo("", filter, date == null ? new Date() : date));
    }

    private static List<DynamicObject> queryAdminOrgVersions(QFilter filter) {
        // Returns history rows only (iscurrentversion 0) with effective datastatus, ordered by
        // bsed.
        return Arrays.asList(new HRBaseServiceHelper(ADMIN_ORG_ENTITY).query("", new QFilter[]{filter,
            new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", DATA_STATUS_EFFECTIVE)}, "bsed"));
    }

    /**
     * 日期当天生效的架构版本，key 为行政组织 boid
     *
     * @param filter              架构条件，可为空
     * @param structProjectFilter 架构方案条件
     */
    public static Map<Long, DynamicObject> queryStructAt(QFilter filter, Date date, QFilter structProjectFilter) {
        // Truncation keeps a time of day from excluding a version. With day at 15:00, a bsled at
        // midnight of that day would count as before day and fail versionAt.
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        // Orgs with no version covering the day are left out of the map, so a lookup for them
        // gives null.
        queryStructVersions(filter, structProjectFilter).forEach((boId, versions) -> {
            DynamicObject struct = versionAt(versions, day);
            if (struct != null) {
                result.put(boId, struct);
            }
        });
        return result;
    }

    private static Map<Long, List<DynamicObject>> queryStructVersions(QFilter filter, QFilter structProjectFilter) {
        DynamicObject[] structs = new HRBaseServiceHelper(ADMIN_ORG_STRUCT_ENTITY).query("", new QFilter[]{filter, structProjectFilter,
            new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", DATA_STATUS_EFFECTIVE)}, "bsed");
        // Rows sorted by bsed keep that order within each org's list, and the linked map keeps
        // orgs in order of first appearance.
        return Arrays.stream(structs).collect(Collectors.groupingBy(struct -> struct.getLong("adminorg.id"), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 版本列表中在日期当天生效的版本，没有时为 null
     */
    private static DynamicObject versionAt(List<DynamicObject> versions, Date day) {
        for (DynamicObject version : versions == null ? Collections.<DynamicObject>emptyList() : versions) {
            // Both ends are inclusive, so a version whose bsed and bsled both equal the day
            // matches; the first match in bsed order wins.
            if (!version.getDate("bsed").after(day) && !version.getDate("bsled").before(day)) {
                return version;
            }
        }
        return null;
    }

    private static Map<Long, DynamicObject> byBoId(List<DynamicObject> orgs) {
        // On duplicate boids the later row is kept instead of throwing.
        return orgs.stream().collect(Collectors.toMap(org -> org.getLong("boid"), org -> org, (a, b) -> b));
    }
}
