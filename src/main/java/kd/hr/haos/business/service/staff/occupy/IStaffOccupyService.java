package kd.hr.haos.business.service.staff.occupy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;

/**
 * 编制占用查询
 */
public interface IStaffOccupyService {

    /**
     * 构造时给定的每个人员：是否受控、是否还有编制、是否命中特殊规则
     */
    StaffQueryOutParamMap queryStaffOccupyInfo();

    /**
     * 使用组织在日期当天的编制数据，key 为使用组织 boid；没有编制的组织不返回
     */
    Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds);

    /**
     * 岗位在日期当天的编制数据，key 为岗位 id；没有编制的岗位不返回
     */
    Map<String, Map<String, Object>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds);
}
