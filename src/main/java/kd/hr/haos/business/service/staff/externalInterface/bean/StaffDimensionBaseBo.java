/*
 * Adds the staffing dimension id list to the control fields, left unset by default so that null
 * (keep) stays distinct from an empty list (clear).
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import java.util.List;

/**
 * 编制接口：编制维度 id（1010 岗位，1020 职位，1050 用工关系类型）；为 null 表示不修改，空列表表示清空
 */
public class StaffDimensionBaseBo extends StaffControlBo {

    private static final long serialVersionUID = 1L;

    private List<Long> staffDimensionIdList;

    public List<Long> getStaffDimensionIdList() {
        return staffDimensionIdList;
    }

    public void setStaffDimensionIdList(List<Long> staffDimensionIdList) {
        this.staffDimensionIdList = staffDimensionIdList;
    }
}
