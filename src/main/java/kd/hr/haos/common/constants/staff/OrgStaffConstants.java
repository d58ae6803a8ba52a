/*
 * Fixed ids for staffing cycles and dimensions, and string codes for staffing control modes.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 编制常量：编制周期、编制维度、控编方式
 */
public interface OrgStaffConstants {

    /**
     * 编制周期：年、半年、季度、月
     */
    Long STAFF_CYCLE_YEAR = 1010L;

    Long STAFF_CYCLE_HALF_YEAR = 1020L;

    Long STAFF_CYCLE_QUARTER = 1030L;

    Long STAFF_CYCLE_MONTH = 1040L;

    /**
     * 编制维度：岗位、职位、用工关系类型
     */
    Long DIMENSION_POSITION = 1010L;

    Long DIMENSION_JOB = 1020L;

    /**
     * Labor relation type is 1050, so dimension ids are not consecutive.
     */
    Long DIMENSION_LABOR_REL_TYPE = 1050L;

    /**
     * 控编方式：1 刚性控制，2 仅提示（不控制），3 弹性控制，4 不控编（仅使用组织）
     */
    String CONTROL_STRICT = "1";

    /**
     * Codes 2 and 4 from the list above have no constant here.
     */
    String CONTROL_ELASTIC = "3";

    /**
     * 弹性控制方式：1 按人数，2 按比例（百分比，向下取整）
     */
    String ELASTIC_BY_PERCENT = "2";
}
