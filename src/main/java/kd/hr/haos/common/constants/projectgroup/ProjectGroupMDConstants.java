/*
 * Operation ids and change-type ids for project teams share numbers: new 1010, info change 1020,
 * parent change 1030, disable 1040, cooperation 1050.
 */
package kd.hr.haos.common.constants.projectgroup;

/**
 * 项目团队预置数据：变化操作（haos_projchangeoperate）与变动类型（haos_projchangetype）
 */
public interface ProjectGroupMDConstants {

    long CHANGE_OPERATE_NEW = 1010L;
    long CHANGE_OPERATE_CHANGE_INFO = 1020L;
    long CHANGE_OPERATE_CHANGE_PARENT = 1030L;
    long CHANGE_OPERATE_DISABLE = 1040L;
    long CHANGE_OPERATE_COOPERATE = 1050L;

    /**
     * Each change type equals the operation id of the same meaning.
     */
    long CHANGE_TYPE_NEW = 1010L;
    long CHANGETYPE_CHANGEPINFO = 1020L;
    long CHANGETYPE_CHANGEPARENT = 1030L;
    long CHANGETYPE_DISABLE_ID = 1040L;
    long CHANGETYPE_SAVE_COOP_REL = 1050L;
}
