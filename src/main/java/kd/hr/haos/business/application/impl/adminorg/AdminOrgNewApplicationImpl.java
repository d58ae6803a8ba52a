/*
 * Finds, for each given organization boid or number, the organization at a requested level of a
 * structure project on a date, and returns its info keyed by the caller's boid or number. All
 * inputs are first folded into one key-to-boid map. The date's structure rows are loaded once and
 * walked upward for each key. The matched level organizations are then loaded as versions on the
 * same date, so AdminOrgQueryServiceHelper.buildOrgInfo can merge each version with its structure
 * row.
 */
package kd.hr.haos.business.application.impl.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.adminorg.IAdminOrgApplication;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织应用服务
 */
public class AdminOrgNewApplicationImpl implements IAdminOrgApplication {

    @Override
    public Map<String, Map<String, Object>> queryAssignLevelOrgInfoById(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date) {
        // Uses the administrative organization structure project as the default project.
        return queryAssignLevelOrgInfoByIdAndStrProId(orgIds, orgNumbers, level, date, StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID);
    }

    @Override
    public Map<String, Map<String, Object>> queryAssignLevelOrgInfoByIdAndStrProId(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date, Long structProjectId) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // A null level returns an empty map before any query runs.
        if (level == null) {
            return result;
        }
        // 给定的 boid 或编码 -> 组织 boid；编码取日期当天的编码
        Map<String, Long> keyVsBoId = new LinkedHashMap<>();
        if (orgIds != null) {
            // Each boid is its own key, as its decimal string; a number equal to such a string
            // would replace the boid under the same key while keeping the key's position.
            orgIds.forEach(orgId -> keyVsBoId.put(String.valueOf(orgId), orgId));
        }
        if (orgNumbers != null && !orgNumbers.isEmpty()) {
            // Numbers with no version on the date add no key, so they are absent from the result.
            AdminOrgQueryServiceHelper.queryAdminOrgAt(new QFilter("number", "in", orgNumbers), date)
                .forEach(org -> keyVsBoId.put(org.getString("number"), org.getLong("boid")));
        }
        // 沿架构向上找到该层级的组织；组织本身层级更高（数字更小）时没有结果
        Map<Long, DynamicObject> structs = AdminOrgQueryServiceHelper.queryStructAt(null, date, new QFilter("structproject", "=", structProjectId));
        Map<String, DynamicObject> keyVsLevelStruct = new LinkedHashMap<>();
        keyVsBoId.forEach((key, boId) -> {
            DynamicObject struct = structs.get(boId);
            // Example: an organization at level 4 with level 2 requested moves to its level 3
            // parent, then to the level 2 one, and stops; a parent without a structure row ends
            // the walk with null and the key is dropped.
            while (struct != null && struct.getInt("level") > level) {
                struct = structs.get(struct.getLong("parentorg.id"));
            }
            if (struct != null && struct.getInt("level") == level) {
                keyVsLevelStruct.put(key, struct);
            }
        });
        List<Long> levelOrgIds = keyVsLevelStruct.values().stream().map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> orgs = AdminOrgQueryServiceHelper.queryAdminOrgAt(new QFilter("boid", "in", levelOrgIds), date).stream()
            .collect(Collectors.toMap(org -> org.getLong("boid"), org -> org, (a, b) -> b));
        keyVsLevelStruct.forEach((key, struct) -> {
            DynamicObject org = orgs.get(struct.getLong("adminorg.id"));
            // A level organization with no version on the date leaves its key out of the result.
            if (org != null) {
                result.put(key, AdminOrgQueryServiceHelper.buildOrgInfo(org, struct));
            }
        });
        return result;
    }

    @Override
    public List<Long> queryAdminBoIdByIds(List<Long> idList) {
        // Null or empty input returns an empty list without querying.
        if (idList == null || idList.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorgdetail").query("id, boid", new QFilter[]{new QFilter("id", "in", idList)});
        // distinct keeps the first occurrence, so boids follow the order of their first matching
        // rows.
        return Arrays.stream(orgs).map(org -> org.getLong("boid")).distinct().collect(Collectors.toList());
    }
}
