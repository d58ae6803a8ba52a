/*
 * Carries a single operation type string between callers; null until set.
 */
package kd.hr.haos.common.model.prj;

/**
 * 操作参数
 */
public class OpParam {

    private String opType;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
