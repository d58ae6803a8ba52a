/*
 * Declares three staff calls that each answer with an HRMServiceResult: one looks a staff record
 * up by id, and the other two take a StaffBo to validate it or save it.
 */
package kd.hr.haos.mservice.webapi.api.external.staff;

import kd.hr.haos.business.service.staff.externalInterface.bean.StaffBo;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 编制对外接口：查询编制、校验编制、保存编制
 */
public interface IStaffExternalService {

    HRMServiceResult queryStaffById(Long staffId);

    HRMServiceResult validateStaff(StaffBo staffBoIn);

    HRMServiceResult saveStaff(StaffBo staffBoIn);
}
