/*
 * Carries one staffing record for the external staffing interface: its identity (id, name,
 * number), owning organization, cycle, project, year, enable flag and status, plus the
 * use-organization entries that hold the per-organization counts. Through StaffDimensionBaseBo and
 * StaffControlBo it also inherits the dimension id list and the control settings, so one object
 * describes both the header and its control. It is a plain holder with no validation; callers fill
 * it through the setters.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 编制接口：编制（基本信息及使用组织分录）
 */
public class StaffBo extends StaffDimensionBaseBo {

    private static final long serialVersionUID = 1L;

    private Long staffId;
    private String name;
    private String number;
    private Long orgId;
    private Long staffCycleId;
    private Long staffProjectId;
    private Date year;
    private String enable;
    private String staffStatus;
    /**
     * Starts as an empty mutable list so entries can be added without a null check; the setter can
     * still replace it with null or with a list the caller keeps using.
     */
    private List<StaffUseOrgBo> useOrgEntryBoList = new ArrayList<>();

    public Long getStaffId() {
        return staffId;
    }

    public void setStaffId(Long staffId) {
        this.staffId = staffId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getStaffCycleId() {
        return staffCycleId;
    }

    public void setStaffCycleId(Long staffCycleId) {
        this.staffCycleId = staffCycleId;
    }

    public Long getStaffProjectId() {
        return staffProjectId;
    }

    public void setStaffProjectId(Long staffProjectId) {
        this.staffProjectId = staffProjectId;
    }

    public Date getYear() {
        return year;
    }

    public void setYear(Date year) {
        this.year = year;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getStaffStatus() {
        return staffStatus;
    }

    public void setStaffStatus(String staffStatus) {
        this.staffStatus = staffStatus;
    }

    public List<StaffUseOrgBo> getUseOrgEntryBoList() {
        return useOrgEntryBoList;
    }

    public void setUseOrgEntryBoList(List<StaffUseOrgBo> useOrgEntryBoList) {
        this.useOrgEntryBoList = useOrgEntryBoList;
    }
}
