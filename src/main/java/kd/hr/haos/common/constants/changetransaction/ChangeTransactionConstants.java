/*
 * Fixed ids for the new and disable change scenes and change operations. Scenes and operations
 * reuse the same numbers, 1010 and 1040, so compare them only within their own kind.
 */
package kd.hr.haos.common.constants.changetransaction;

/**
 * 变动场景与变动类型
 */
public final class ChangeTransactionConstants {

    /**
     * 变动场景：新设
     */
    public static final Long CHANGE_SCENE_NEW = 1010L;

    /**
     * 变动场景：停用
     */
    public static final Long CHANGE_SCENE_DISABLE = 1040L;

    /**
     * 变动类型：新设
     */
    public static final Long CHANGE_OPERATE_NEW = 1010L;

    /**
     * 变动类型：停用
     */
    public static final Long CHANGE_OPERATE_DISABLE = 1040L;

    private ChangeTransactionConstants() {
    }
}
