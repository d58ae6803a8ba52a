/*
 * Singleton over haos_orgusestaffdetail headcount usage rows, each valid from bsed to bsled.
 * Callers count the rows valid on a day, cut a person's rows from a start date, and read, delete
 * or save rows still pending for a bill (datastatus 0).
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织编制占用明细 仓储：每行是一名员工（或候选人）在一段时间内占用的使用组织、岗位、职位、用工关系类型
 */
public class OrgUseStaffDetailRepository {

    private static final String ENTITY = "haos_orgusestaffdetail";

    private static final OrgUseStaffDetailRepository INSTANCE = new OrgUseStaffDetailRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    private OrgUseStaffDetailRepository() {
    }

    public static OrgUseStaffDetailRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 任职员工的占用明细行数；列表为空时为0
     */
    public int countOrgUseStaffByDepEmpId(List<Long> depEmpIds) {
        // An empty list returns 0 without a query, so no in-filter with an empty list reaches the
        // helper.
        return depEmpIds.isEmpty() ? 0 : helper.count(ENTITY, new QFilter[]{new QFilter("depemp", "in", depEmpIds)});
    }

    /**
     * 日期当天满足条件的占用数
     *
     * @param excludeDepEmpId 不计入的任职员工（其本人当前的占用），可为空
     */
    public int countUseStaffAt(QFilter filter, Date date, Long excludeDepEmpId) {
        // Truncating drops the time of day, so a row whose bsled equals that day still falls in
        // the inclusive range.
        Date day = HRDateTimeUtils.truncateDate(date);
        // When excludeDepEmpId is null, the array holds null in place of the exclusion filter.
        return helper.count(ENTITY, new QFilter[]{filter, new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day),
            excludeDepEmpId == null ? null : new QFilter("depemp", "!=", excludeDepEmpId)});
    }

    /**
     * 清除人员从开始日期起的占用：开始日期及以后开始的行删除，跨开始日期的行截止到前一天
     */
    public void clearFrom(long personId, Date startDate) {
        clearFrom(new QFilter("person", "=", personId), startDate);
    }

    /**
     * 清除满足条件的占用从开始日期起的部分
     */
    public void clearFrom(QFilter owner, Date startDate) {
        // Rows that ended before startDate are not read and stay as they are.
        DynamicObject[] rows = helper.query("", new QFilter[]{owner, new QFilter("bsled", ">=", startDate)});
        for (DynamicObject row : rows) {
            // Example: with startDate on the 10th, a row from the 1st to the 20th is cut to end on
            // the 9th and kept, while a row starting on the 10th or the 12th is deleted. before()
            // compares full Date values, and startDate is used as given, without truncation.
            if (row.getDate("bsed").before(startDate)) {
                Calendar dayBefore = Calendar.getInstance();
                dayBefore.setTime(startDate);
                dayBefore.add(Calendar.DAY_OF_MONTH, -1);
                row.set("bsled", dayBefore.getTime());
                helper.updateOne(row);
            } else {
                // Deletes by id, one row at a time.
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", row.getLong("id"))});
            }
        }
    }

    /**
     * 单据的待生效（预占）占用明细
     */
    public DynamicObject[] queryPending(List<Long> billIds) {
        return helper.query("", pendingOf(billIds));
    }

    public void deletePending(List<Long> billIds) {
        helper.deleteByFilter(pendingOf(billIds));
    }

    private static QFilter[] pendingOf(List<Long> billIds) {
        // Shared by queryPending and deletePending, so both act on the same rows.
        return new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("datastatus", "=", "0")};
    }

    public void update(DynamicObject row) {
        helper.updateOne(row);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] rows) {
        helper.save(rows);
    }
}
