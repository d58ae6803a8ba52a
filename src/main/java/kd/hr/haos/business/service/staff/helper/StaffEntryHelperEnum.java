/*
 * Maps each multi-dimension entry kind of a staffing record to the entity name of its key field,
 * which StaffCommonService uses to build its position query helper.
 */
package kd.hr.haos.business.service.staff.helper;

/**
 * 编制的多维度分录（岗位、职位、用工关系类型）及其关键字段的实体
 */
public enum StaffEntryHelperEnum {

    positionEntry("hbpm_dutyworkroles"),

    jobEntry("hbjm_jobhr"),

    laborRelTypeEntry("hbss_laborreltype");

    private final String keyFieldEntityName;

    StaffEntryHelperEnum(String keyFieldEntityName) {
        this.keyFieldEntityName = keyFieldEntityName;
    }

    public String getKeyFieldEntityName() {
        return keyFieldEntityName;
    }
}
