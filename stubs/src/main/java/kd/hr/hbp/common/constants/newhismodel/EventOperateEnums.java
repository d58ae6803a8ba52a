// Stand-in for the HR base platform's history-model event enum: data-status codes of history rows.
package kd.hr.hbp.common.constants.newhismodel;

public enum EventOperateEnums {

    /** temporary rows holding the state before a change; effective rows have "1" */
    CHANGE_BEFORE_STATUS_TEMP("-1");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
