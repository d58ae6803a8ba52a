/*
 * Rebuilds each person's staff occupancy rows from a start day. The person's assignments are read
 * in start-date order, and existing rows from that day can optionally be cleared first. Each
 * qualifying assignment then becomes one new detail row, saved through
 * OrgUseStaffDetailRepository. Persons are handled one at a time, each with its own clear and
 * save.
 */
package kd.hr.haos.business.application.impl.staff;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 按人同步编制占用：人员的每段任职（人事的任职经历）在开始日期以后的部分写成一行占用明细；
 * 用工关系类型命中编制特殊规则的任职不占编制
 */
public class SyncPersonStaffApplicationImpl implements ISyncPersonStaffApplication {

    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    @Override
    public void doSyncByPersonId(List<Long> personIds, Date startDate, boolean clearFromStart) {
        // The date is truncated to the day, so the time part of startDate plays no role in
        // clipping or skipping.
        Date start = HRDateTimeUtils.truncateDate(startDate);
        OrgUseStaffDetailRepository repository = OrgUseStaffDetailRepository.getInstance();
        for (Long personId : personIds) {
            DynamicObject[] assignments = EMP_POS_ORG_REL_HELPER.query("", new QFilter[]{new QFilter("person", "=", personId)}, "startdate");
            if (assignments.length == 0) {
                // Persons before this one are already cleared and saved when this throws; this
                // person is not cleared and the remaining ones are not processed.
                throw new KDBizException("person " + personId + " has no assignment");
            }
            if (clearFromStart) {
                repository.clearFrom(personId, start);
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject assignment : assignments) {
                Date end = assignment.getDate("enddate");
                // An assignment whose end is exactly the start instant is kept, because before is
                // strict.
                if (end.before(start) || StaffRepository.getInstance().isSpecialLaborRelType(assignment.getLong("laborreltype.id"))) {
                    continue;
                }
                DynamicObject row = repository.generateEmptyDynamicObject();
                row.set("person", personId);
                row.set("depemp", assignment.getLong("depemp"));
                row.set("useorg", assignment.getLong("adminorg.id"));
                row.set("dutyworkrole", assignment.getLong("position.id"));
                row.set("job", assignment.getLong("job.id"));
                row.set("laborreltype", assignment.getLong("laborreltype.id"));
                // Clipped to the start day: an assignment that began earlier starts at the start
                // day, and a later one keeps its own start.
                row.set("bsed", assignment.getDate("startdate").before(start) ? start : assignment.getDate("startdate"));
                row.set("bsled", end);
                row.set("datastatus", "1");
                rows.add(row);
            }
            // Saved even when no assignment qualified, with an empty array.
            repository.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
