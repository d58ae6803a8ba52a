/*
 * Maps stored enable-status strings to constants by exact text match.
 */
package kd.hr.haos.common.constants.masterdata;

/**
 * 使用状态
 */
public enum EnableEnum {

    DISABLE("0"), ENABLE("1"), ENABLING("10");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    /**
     * @return 值对应的状态，未知值为 null
     */
    public static EnableEnum getEnableEnumByValue(String value) {
        // Equals runs on the constant's value, so a null argument returns null rather than
        // throwing; "01" also matches nothing.
        for (EnableEnum enableEnum : values()) {
            if (enableEnum.value.equals(value)) {
                return enableEnum;
            }
        }
        return null;
    }
}
