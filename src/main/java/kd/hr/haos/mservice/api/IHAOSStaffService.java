/*
 * Staffing contract: usage detail by query parameters, usage by use organization or position at a
 * date, counts including subordinate organizations, dynamic dimensions of a staff bill, and
 * resyncing one person's staffing usage from a start date. Every result is wrapped in
 * StaffResponse.
 */
package kd.hr.haos.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;

/**
 * 编制服务：编制占用查询、含下级的编制数、单据的动态维度、按人同步编制占用
 */
public interface IHAOSStaffService {

    StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(List<StaffQueryInParam> paramList);

    StaffResponse<Map<String, Map<String, Object>>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds);

    StaffResponse<Map<String, Map<String, Object>>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds);

    StaffResponse<Map<Long, Integer>> queryIncludeSubStaffInfo(Date queryDate, List<Long> adminOrgIds);

    StaffResponse<List<Map<String, Object>>> queryStaffDynamicdimension(String staffbill);

    StaffResponse<String> syncOnePersonStaff(long person, Date startDate);
}
