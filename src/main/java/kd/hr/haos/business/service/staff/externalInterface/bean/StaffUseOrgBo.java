/*
 * Describes one use-organization entry of a staffing record: the organization by id and boid, its
 * place in the tree through parentOrgBoId and parentEntryId, and its own counts inherited from
 * StaffCountBo. Three lists nest the position, job and labor relation type rows under this
 * organization, each a StaffMultiDimensionBo. hasSub and yearStaffNumWithSub describe the subtree
 * below the entry rather than the entry alone.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 编制接口：使用组织分录（行政组织 id/boid、上级组织 boid、上级分录 id、是否有下级、年度编制总额（含下级））及其岗位、职位、用工关系类型分录
 */
public class StaffUseOrgBo extends StaffCountBo {

    private static final long serialVersionUID = 1L;

    private Long entryId;
    /**
     * Points at the parent entry's entryId within the same record, alongside parentOrgBoId which
     * names the parent organization itself.
     */
    private Long parentEntryId;
    private Long adminOrgId;
    private Long adminOrgBoId;
    private Long parentOrgBoId;
    /**
     * Defaults to FALSE so an entry built without it reads as having no children; the boxed type
     * still lets a caller set null.
     */
    private Boolean hasSub = Boolean.FALSE;
    private Integer yearStaffNumWithSub;
    /**
     * Each dimension list starts empty and mutable so rows can be appended directly; replacing one
     * through its setter makes this object share the caller's list.
     */
    private List<StaffMultiDimensionBo> positionDimensionBoList = new ArrayList<>();
    private List<StaffMultiDimensionBo> jobDimensionBoList = new ArrayList<>();
    private List<StaffMultiDimensionBo> laborDimensionBoList = new ArrayList<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getParentEntryId() {
        return parentEntryId;
    }

    public void setParentEntryId(Long parentEntryId) {
        this.parentEntryId = parentEntryId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getAdminOrgBoId() {
        return adminOrgBoId;
    }

    public void setAdminOrgBoId(Long adminOrgBoId) {
        this.adminOrgBoId = adminOrgBoId;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    public Boolean getHasSub() {
        return hasSub;
    }

    public void setHasSub(Boolean hasSub) {
        this.hasSub = hasSub;
    }

    public Integer getYearStaffNumWithSub() {
        return yearStaffNumWithSub;
    }

    public void setYearStaffNumWithSub(Integer yearStaffNumWithSub) {
        this.yearStaffNumWithSub = yearStaffNumWithSub;
    }

    public List<StaffMultiDimensionBo> getPositionDimensionBoList() {
        return positionDimensionBoList;
    }

    public void setPositionDimensionBoList(List<StaffMultiDimensionBo> positionDimensionBoList) {
        this.positionDimensionBoList = positionDimensionBoList;
    }

    public List<StaffMultiDimensionBo> getJobDimensionBoList() {
        return jobDimensionBoList;
    }

    public void setJobDimensionBoList(List<StaffMultiDimensionBo> jobDimensionBoList) {
        this.jobDimensionBoList = jobDimensionBoList;
    }

    public List<StaffMultiDimensionBo> getLaborDimensionBoList() {
        return laborDimensionBoList;
    }

    public void setLaborDimensionBoList(List<StaffMultiDimensionBo> laborDimensionBoList) {
        this.laborDimensionBoList = laborDimensionBoList;
    }
}
