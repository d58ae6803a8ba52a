/*
 * Defines the three-step occupation flow for business bills: staffTry reserves, staffConfirm makes
 * the reservation effective, and staffRollback removes it by bill id.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.List;

import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

/**
 * 人员编制占用：业务单据的预占、确认与回滚
 */
public interface IPersonStaffService {

    void staffTry(List<StaffUseInParam> params) throws Exception;

    void staffConfirm(List<StaffUseInParam> params) throws Exception;

    void staffRollback(List<Long> bizBillIds) throws Exception;
}
