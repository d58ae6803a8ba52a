/*
 * Gathers static lookups shared by the staffing code: a record's detail rows, a SQL statement for
 * the admin-org subtree under a staffing organization, and the enabled positions and their jobs
 * per organization. It also holds a thread-local staff id for the external interface, and the
 * private constructor keeps it from being instantiated.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制的公共查询：编制明细、编制组织下的行政组织树、组织下的岗位与职位
 */
public class StaffCommonService {

    /**
     * 编制对外接口正在处理的编制 id
     */
    public static final ThreadLocal<Long> STAFF_INTERFACE_STAFF_ID = new ThreadLocal<>();

    private StaffCommonService() {
    }

    /**
     * 编制的明细行（haos_dutyorgdetail、haos_useorgdetail、haos_muldimendetail），引用字段可逐级取值。
     * 编制的保存直接写生效的明细，本模块没有暂存的明细，因此返回的是生效数据
     */
    public static DynamicObject[] queryStaffTempAndEffectData(String entityNumber, long staffId, String selectFields) {
        // Rows are filtered only by staff and ordered by id; the entity name picks which detail
        // table is read.
        return new HRBaseServiceHelper(entityNumber).query(selectFields, new QFilter[]{new QFilter("staff", "=", staffId)}, "id");
    }

    /**
     * 编制组织及其全部下级行政组织在日期生效的行：id、boid（组织的引用即 boid）、parentorg（上级组织 boid）。
     * 参数依次为 6 个日期（组织、其结构、编制组织结构的生效区间），编制组织 boid 2 次，有权限组织时再接这些组织的 boid
     *
     * @param permOrgBoIds    有权限的组织 boid，null 为不限
     * @param containDisabled 是否包含已禁用的组织
     */
    public static StringBuilder buildSqlWithPerm(List<Long> permOrgBoIds, boolean containDisabled) {
        // The structure table is joined twice: s is the structure row of each returned
        // organization and r that of the staffing organization; a row is kept when it is that
        // organization or its long number starts with r's long number followed by '!', which
        // selects descendants.
        StringBuilder sql = new StringBuilder("select o.fboid as id, o.fboid as boid, s.fparentorgid as parentorg from t_haos_adminorg o")
            .append(" inner join t_haos_adminorgstruct s on s.fadminorgid = o.fboid")
            .append(" inner join t_haos_adminorgstruct r on r.fstructprojectid = s.fstructprojectid")
            .append(" where o.fiscurrentversion = '0' and o.fdatastatus = '1' and o.fbsed <= ? and o.fbsled >= ?")
            .append(" and s.fiscurrentversion = '0' and s.fdatastatus = '1' and s.fbsed <= ? and s.fbsled >= ?")
            .append(" and r.fiscurrentversion = '0' and r.fdatastatus = '1' and r.fbsed <= ? and r.fbsled >= ?")
            .append(" and s.fstructprojectid = ").append(StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID)
            .append(" and r.fadminorgid = ? and (s.fadminorgid = ? or s.fstructlongnumber like concat(r.fstructlongnumber, '!%'))");
        // Disabled organizations are removed row by row after the subtree match, so enabled
        // children of a disabled parent still appear.
        if (!containDisabled) {
            sql.append(" and o.fenable = '1'");
        }
        if (permOrgBoIds != null) {
            // One placeholder per permitted boid is appended, so the caller binds that many values
            // after the eight fixed ones.
            sql.append(" and o.fboid in (").append(String.join(", ", Collections.nCopies(permOrgBoIds.size(), "?"))).append(')');
        }
        // Ordering by long number lists each parent before its descendants, since a parent's long
        // number is a prefix of theirs.
        return sql.append(" order by s.fstructlongnumber");
    }

    /**
     * 组织下启用的岗位 id 及其职位 id：组织 boid -> [岗位 id 集合, 职位 id 集合]；没有岗位的组织不在结果中
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, HashSet<Long>[]> getPositionAndJobIds(List<Long> adminOrgBoIds) {
        Map<Long, HashSet<Long>[]> result = new HashMap<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(StaffEntryHelperEnum.positionEntry.getKeyFieldEntityName());
        for (DynamicObject position : helper.queryOriginalArray("id, adminorg.id, job.id",
            new QFilter[]{new QFilter("adminorg", "in", adminOrgBoIds), new QFilter("enable", "=", "1")})) {
            // Each organization gets a pair of sets on first sight: index 0 collects position ids,
            // index 1 their job ids.
            HashSet<Long>[] ids = result.computeIfAbsent(position.getLong("adminorg.id"), k -> new HashSet[]{new HashSet<>(), new HashSet<>()});
            ids[0].add(position.getLong("id"));
            // Positions without a job read job id 0 and add nothing, so the job set can be empty
            // while positions exist.
            if (position.getLong("job.id") != 0L) {
                ids[1].add(position.getLong("job.id"));
            }
        }
        return result;
    }
}
