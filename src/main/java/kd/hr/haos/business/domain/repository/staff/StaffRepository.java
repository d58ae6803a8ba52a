/*
 * Singleton reads over headcount plans (haos_staff) and their detail entities, with one helper per
 * entity. The detail reads share staffAt, which joins each detail to its plan. It keeps plans that
 * are enabled and whose year falls in the year of the given date.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制 仓储：编制及其责任组织、使用组织、多维度明细，编制特殊规则
 */
public class StaffRepository {

    private static final StaffRepository INSTANCE = new StaffRepository();

    private final HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staff");

    private final HRBaseServiceHelper dutyOrgDetailHelper = new HRBaseServiceHelper("haos_dutyorgdetail");

    private final HRBaseServiceHelper useOrgDetailHelper = new HRBaseServiceHelper("haos_useorgdetail");

    private final HRBaseServiceHelper mulDimenDetailHelper = new HRBaseServiceHelper("haos_muldimendetail");

    private final HRBaseServiceHelper specialRuleHelper = new HRBaseServiceHelper("haos_staffspecialrule");

    private StaffRepository() {
    }

    public static StaffRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 可保存的编制，不存在时为 null。责任组织、使用组织分录为空：调用方按明细重建分录，保存操作再把分录写成明细
     */
    public DynamicObject loadDynamicObject(Long id) {
        DynamicObject staff = staffHelper.loadSingle(id);
        if (staff != null) {
            // The two entry collections are emptied on the loaded object itself before it is
            // returned.
            staff.getDynamicObjectCollection("aentryentity").clear();
            staff.getDynamicObjectCollection("bentryentity").clear();
        }
        return staff;
    }

    /**
     * 日期所在年度已启用编制中的使用组织明细
     *
     * @param useOrgBoIds 使用组织 boid
     */
    public DynamicObject[] queryUseOrgDetailAt(Collection<Long> useOrgBoIds, Date date) {
        // Sorted by sequence, the same order queryMulDimenDetailAt uses.
        return useOrgDetailHelper.query("", new QFilter[]{new QFilter("useorgbo", "in", useOrgBoIds), staffAt(date)}, "sequence");
    }

    /**
     * 日期所在年度已启用编制中的多维度明细
     *
     * @param filter 明细条件
     */
    public DynamicObject[] queryMulDimenDetailAt(QFilter filter, Date date) {
        return mulDimenDetailHelper.query("", new QFilter[]{filter, staffAt(date)}, "sequence");
    }

    /**
     * 日期所在年度已启用编制中责任组织的明细（含下级的编制数），没有时为 null
     */
    public DynamicObject queryDutyOrgDetailAt(Long dutyOrgId, Date date) {
        // Only staffcount is selected.
        return dutyOrgDetailHelper.queryOne("staffcount", new QFilter[]{new QFilter("dutyorg", "=", dutyOrgId), staffAt(date)});
    }

    /**
     * 用工关系类型是否命中启用的编制特殊规则（不占编制）
     */
    public boolean isSpecialLaborRelType(Long laborRelTypeId) {
        // A null type returns false without a query.
        return laborRelTypeId != null && specialRuleHelper.isExists(new QFilter[]{new QFilter("laborreltype", "=", laborRelTypeId),
            new QFilter("enable", "=", "1")});
    }

    /**
     * 明细所属编制已启用，且编制年度是日期所在年度
     */
    private static QFilter staffAt(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(HRDateTimeUtils.truncateDate(date));
        // Example: for any date in year N, setting DAY_OF_YEAR to 1 gives 1 January of N. Adding
        // one year gives 1 January of N+1, so staff.year must lie in the half-open range from the
        // start of N to the start of N+1.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        Date yearStart = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        QFilter filter = new QFilter("staff.enable", "=", "1");
        // The chained and() calls return a single condition that combines enabled and both year
        // bounds.
        return filter.and("staff.year", ">=", yearStart).and("staff.year", "<", calendar.getTime());
    }
}
