/*
 * Describes one row of a multi-dimension entry, identified by its own entry id, the key-field id
 * of the position, job or labor relation type it covers, and the owning admin organization boid,
 * with counts and control settings inherited from StaffCountBo.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

/**
 * 编制接口：多维度分录行（关键字段为岗位、职位或用工关系类型的 id）；变更类型 2 表示删除该行
 */
public class StaffMultiDimensionBo extends StaffCountBo {

    private static final long serialVersionUID = 1L;

    private Long entryId;
    private Long keyFieldId;
    private Long adminOrgBoId;
    private String changeType;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getKeyFieldId() {
        return keyFieldId;
    }

    public void setKeyFieldId(Long keyFieldId) {
        this.keyFieldId = keyFieldId;
    }

    public Long getAdminOrgBoId() {
        return adminOrgBoId;
    }

    public void setAdminOrgBoId(Long adminOrgBoId) {
        this.adminOrgBoId = adminOrgBoId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
