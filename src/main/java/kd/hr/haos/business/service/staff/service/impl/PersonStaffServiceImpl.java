/*
 * Keeps the occupation detail table in step with a bill. staffTry replaces the bill's pending rows
 * with one new row per parameter, open until END_DATE; staffConfirm first ends effective rows for
 * release events, then for each pending row of the confirmed bills ends the owner's earlier
 * effective rows from its start date and marks it effective. staffRollback deletes the bills'
 * pending rows.
 */
package kd.hr.haos.business.service.staff.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员编制占用：预占写单据的待生效（datastatus 0）占用明细，确认后生效并结束该任职（或候选人）此前的生效占用；
 * 离职（1070_S）不预占，确认时结束任职的生效占用；回滚删除单据的待生效明细
 */
public class PersonStaffServiceImpl implements IPersonStaffService {

    private static final String RELEASE_EVENT = "1070_S";

    private static final Date END_DATE = HisEffDateCommonService.getInstance().getDate2999(null);

    private final OrgUseStaffDetailRepository repository = OrgUseStaffDetailRepository.getInstance();

    @Override
    public void staffTry(List<StaffUseInParam> params) {
        // 单据再次预占时替换先前的预占
        repository.deletePending(params.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList()));
        List<DynamicObject> rows = new ArrayList<>();
        for (StaffUseInParam param : params) {
            // Parameters flagged haos_noWriteStaffData and release events write no row, although
            // their bill's earlier pending rows were still deleted above.
            if (Boolean.TRUE.equals(param.getOther().get("haos_noWriteStaffData")) || RELEASE_EVENT.equals(param.getChangeEventNumber())) {
                continue;
            }
            DynamicObject row = repository.generateEmptyDynamicObject();
            row.set("person", param.getPersonId());
            row.set("depemp", param.getDepEmpId());
            row.set("candidate", param.getCandidateId());
            row.set("useorg", param.getOrgTeamId());
            row.set("dutyworkrole", param.getDutyWorkRoleId());
            row.set("job", param.getJobId());
            row.set("laborreltype", param.getLaborRelTypeId());
            // Truncated to the day; staffConfirm later uses this value as the date from which the
            // owner's earlier rows are ended.
            row.set("bsed", HRDateTimeUtils.truncateDate(param.getEffDate()));
            row.set("bsled", END_DATE);
            row.set("billid", param.getBizBillId());
            row.set("changeevent", param.getChangeEventNumber());
            row.set("datastatus", "0");
            rows.add(row);
        }
        repository.save(rows.toArray(new DynamicObject[0]));
    }

    @Override
    public void staffConfirm(List<StaffUseInParam> params) {
        List<Long> billIds = new ArrayList<>();
        for (StaffUseInParam param : params) {
            // A beforeChange parameter contributes no bill id, so its pending rows stay pending
            // unless another parameter carries the same bill.
            if (Boolean.TRUE.equals(param.getBeforeChange())) {
                continue;
            }
            billIds.add(param.getBizBillId());
            // A release ends the dep-emp's effective rows from its effective date; it has no
            // pending row because staffTry skipped it.
            if (RELEASE_EVENT.equals(param.getChangeEventNumber())) {
                repository.clearFrom(new QFilter("depemp", "=", param.getDepEmpId()).and("datastatus", "=", "1"),
                    HRDateTimeUtils.truncateDate(param.getEffDate()));
            }
        }
        for (DynamicObject row : repository.queryPending(billIds)) {
            long depEmp = row.getLong("depemp");
            // A row with a dep-emp is owned by it; with depemp 0 the owner is the candidate.
            QFilter owner = depEmp != 0L ? new QFilter("depemp", "=", depEmp) : new QFilter("candidate", "=", row.getLong("candidate"));
            // Earlier effective rows are ended before this row is set to status 1, so the row
            // being confirmed is not caught by the datastatus filter.
            repository.clearFrom(owner.and("datastatus", "=", "1"), row.getDate("bsed"));
            row.set("datastatus", "1");
            repository.update(row);
        }
    }

    @Override
    public void staffRollback(List<Long> bizBillIds) {
        repository.deletePending(bizBillIds);
    }
}
