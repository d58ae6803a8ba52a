/*
 * Answers occupation questions by comparing, for a date, the count a detail row allows in its
 * cycle with the occupation counted on that date. The two date queries return per-organization or
 * per-position figure maps keyed as the class comment lists. The person check, driven by the list
 * given at construction, calls queryControlFigures, which reads the person's use-org row and at
 * most one matching dimension row; buildFigures turns each row into a map and maxStaffCount adds
 * any elastic allowance. That list is the only instance state.
 */
package kd.hr.haos.business.service.staff.occupy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制占用查询：编制数取日期所在周期的编制数（年、半年、季度、月），占用数为日期当天的占用明细行数。
 * 编制数据（Map）的 key：staffId 编制，staffCount 编制数，useStaffCount 占用数，controlStrategy 控编方式，
 * elasticControl 弹性控制方式，elasticCount 弹性数；岗位的数据另有 useOrgId 使用组织 boid。
 * 明细未填控编方式时取编制的控编方式与弹性设置。
 */
public class StaffOccupyServiceImpl implements IStaffOccupyService, OrgStaffConstants {

    /**
     * 编制维度与人员的对应：维度 id、多维度明细字段
     */
    private static final Object[][] DIMENSION_FIELDS = {{DIMENSION_POSITION, "dutyworkrole"}, {DIMENSION_JOB, "job"},
        {DIMENSION_LABOR_REL_TYPE, "laborreltype"}};

    /**
     * Read only by queryStaffOccupyInfo; the two date queries never touch it, so the no-argument
     * constructor simply passes an empty list.
     */
    private final List<StaffQueryInParam> paramList;

    public StaffOccupyServiceImpl() {
        this(Collections.emptyList());
    }

    public StaffOccupyServiceImpl(List<StaffQueryInParam> paramList) {
        // Null becomes an empty list, so queryStaffOccupyInfo then just returns an empty map.
        this.paramList = paramList == null ? Collections.emptyList() : paramList;
    }

    /**
     * 受控（刚性或弹性）的使用组织明细和人员命中的多维度明细都要有空位；key 为 候选人|任职|组织
     */
    @Override
    public StaffQueryOutParamMap queryStaffOccupyInfo() {
        StaffQueryOutParamMap result = new StaffQueryOutParamMap();
        for (StaffQueryInParam param : paramList) {
            // Without an effective date the check uses today, so both the cycle count and the
            // occupation are taken for the current day.
            Date date = param.getEffDate() == null ? HRDateTimeUtils.getNowDate() : param.getEffDate();
            StaffQueryOutParam outParam = new StaffQueryOutParam();
            outParam.setCandidateId(param.getCandidateId());
            outParam.setDepEmpId(param.getDepEmpId());
            outParam.setOrgTeamId(param.getOrgTeamId());
            outParam.setSpecialRule(StaffRepository.getInstance().isSpecialLaborRelType(param.getLaborRelTypeId()));
            // Starts allowed; only a full controlled figure turns this off, so a person whose
            // organization has no use-org detail stays allowed and uncontrolled.
            outParam.setAllow(true);
            // 更新时本人当前的占用不重复计算
            Long selfDepEmpId = param.isUpdate() ? param.getDepEmpId() : null;
            for (Map<String, Object> figures : queryControlFigures(param, date, selfDepEmpId)) {
                String strategy = (String) figures.get("controlStrategy");
                // Only strict and elastic strategies take part; any other strategy, including
                // null, neither marks the person controlled nor blocks them.
                if (!CONTROL_STRICT.equals(strategy) && !CONTROL_ELASTIC.equals(strategy)) {
                    continue;
                }
                outParam.setControl(true);
                // The special labor-relation rule still marks the person controlled but skips the
                // capacity test. Example: strict, staffCount 10, useStaffCount 10 gives 11 > 10
                // and allow becomes false; with 9 occupants 10 is not above 10 and the person
                // fits. Once false, later figures cannot set it back.
                if (!outParam.isSpecialRule() && (int) figures.get("useStaffCount") + 1 > maxStaffCount(figures)) {
                    outParam.setAllow(false);
                }
            }
            // The key joins the three ids with a vertical bar; a null id appears as the text null.
            result.put(param.getCandidateId() + "|" + param.getDepEmpId() + "|" + param.getOrgTeamId(), outParam);
        }
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject row : StaffRepository.getInstance().queryUseOrgDetailAt(useOrgIds, queryDate)) {
            long useOrgId = row.getLong("useorgbo");
            // putIfAbsent keeps the first row returned for an organization, dropping any later row
            // with the same boid; occupation here counts every holder, with nobody excluded.
            result.putIfAbsent(String.valueOf(useOrgId), buildFigures(row, queryDate, new QFilter("useorg", "=", useOrgId), null));
        }
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject row : StaffRepository.getInstance().queryMulDimenDetailAt(new QFilter("dutyworkrole", "in", positionIds), queryDate)) {
            long positionId = row.getLong("dutyworkrole.id");
            Map<String, Object> figures = buildFigures(row, queryDate, new QFilter("dutyworkrole", "=", positionId), null);
            figures.put("useOrgId", row.getLong("useorg.boid"));
            result.putIfAbsent(String.valueOf(positionId), figures);
        }
        return result;
    }

    /**
     * 人员所在使用组织的编制数据，及其按使用组织的编制维度（岗位、职位、用工关系类型的顺序）第一个命中的多维度明细的编制数据
     */
    private List<Map<String, Object>> queryControlFigures(StaffQueryInParam param, Date date, Long excludeDepEmpId) {
        List<Map<String, Object>> result = new ArrayList<>();
        Long orgId = param.getOrgTeamId();
        // Only the person's org team is looked up and only the first row returned is used; with no
        // row the list stays empty and the person counts as uncontrolled.
        DynamicObject[] useOrgRows = StaffRepository.getInstance().queryUseOrgDetailAt(Collections.singletonList(orgId), date);
        if (useOrgRows.length == 0) {
            return result;
        }
        DynamicObject useOrgRow = useOrgRows[0];
        result.add(buildFigures(useOrgRow, date, new QFilter("useorg", "=", orgId), excludeDepEmpId));
        Set<Long> dimensionIds = useOrgRow.getDynamicObjectCollection("staffdimension").stream()
            .map(dimension -> dimension.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // Must stay index-aligned with DIMENSION_FIELDS: 0 position, 1 job, 2 labor relation type.
        Long[] values = {param.getDutyWorkRoleId(), param.getJobId(), param.getLaborRelTypeId()};
        for (int i = 0; i < DIMENSION_FIELDS.length; i++) {
            String field = (String) DIMENSION_FIELDS[i][1];
            // A dimension is tried only when the use-org row enables it and the person has a
            // non-zero value for it.
            if (!dimensionIds.contains(DIMENSION_FIELDS[i][0]) || values[i] == null || values[i] == 0L) {
                continue;
            }
            QFilter filter = new QFilter("staff", "=", useOrgRow.getLong("staff.id")).and("useorg.boid", "=", orgId).and(field, "=", values[i]);
            DynamicObject[] rows = StaffRepository.getInstance().queryMulDimenDetailAt(filter, date);
            if (rows.length > 0) {
                result.add(buildFigures(rows[0], date, new QFilter("useorg", "=", orgId).and(field, "=", values[i]), excludeDepEmpId));
                // The first dimension with a matching row wins, in position, job, labor order, so
                // the list holds at most two figure maps.
                break;
            }
        }
        return result;
    }

    private static Map<String, Object> buildFigures(DynamicObject row, Date date, QFilter occupyFilter, Long excludeDepEmpId) {
        // A row with its own control strategy supplies its own strategy, elastic mode and elastic
        // count; otherwise all three come from the parent staff record's staff-prefixed fields,
        // never a mix of both.
        boolean own = HRStringUtils.isNotEmpty(row.getString("controlstrategy"));
        DynamicObject control = own ? row : row.getDynamicObject("staff");
        String prefix = own ? "" : "staff";
        Map<String, Object> figures = new LinkedHashMap<>();
        figures.put("staffId", row.getLong("staff.id"));
        figures.put("staffCount", getStaffCount(row, date));
        figures.put("useStaffCount", OrgUseStaffDetailRepository.getInstance().countUseStaffAt(occupyFilter, date, excludeDepEmpId));
        figures.put("controlStrategy", control.getString(prefix + "controlstrategy"));
        figures.put("elasticControl", control.getString(prefix + "elasticcontrol"));
        figures.put("elasticCount", control.getInt(prefix + "elasticcount"));
        return figures;
    }

    /**
     * 可占用的最大数：编制数，弹性控制时加上弹性数（按比例时为编制数的百分比）
     */
    private static int maxStaffCount(Map<String, Object> figures) {
        int staffCount = (int) figures.get("staffCount");
        if (!CONTROL_ELASTIC.equals(figures.get("controlStrategy"))) {
            return staffCount;
        }
        int elasticCount = (int) figures.get("elasticCount");
        // Percent mode adds staffCount * elasticCount / 100 with integer division, so 10 staff at
        // 15 percent allows 10 + 1 = 11; count mode adds the number itself, so 10 staff with 3
        // elastic allows 13.
        return staffCount + (ELASTIC_BY_PERCENT.equals(figures.get("elasticControl")) ? staffCount * elasticCount / 100 : elasticCount);
    }

    /**
     * 明细在日期所在周期的编制数，周期取自所属编制
     */
    public static int getStaffCount(DynamicObject row, Date date) {
        // The cycle is read from the parent staff record, so every detail row of one record uses
        // the same period.
        long cycle = row.getLong("staff.staffcycle.id");
        int month = HRDateTimeUtils.getMonth(date);
        if (STAFF_CYCLE_MONTH.equals(cycle)) {
            return row.getInt("monthstaff" + month);
        }
        if (STAFF_CYCLE_QUARTER.equals(cycle)) {
            // Month 5 gives (5 - 1) / 3 + 1 = 2 and reads quarterstaff2; month 12 gives 4.
            return row.getInt("quarterstaff" + ((month - 1) / 3 + 1));
        }
        if (STAFF_CYCLE_HALF_YEAR.equals(cycle)) {
            // Month 7 gives (7 - 1) / 6 + 1 = 2 and reads halfyearstaff2; months 1 to 6 read
            // halfyearstaff1.
            return row.getInt("halfyearstaff" + ((month - 1) / 6 + 1));
        }
        // Any other cycle id, including 0 for an unset cycle, falls back to the yearly figure.
        return row.getInt("yearstaff");
    }
}
