// Stand-in for the HR base platform's init step input: batch number, task id and other options.
package kd.hr.hbp.common.init;

import java.util.Map;

public class InitInParam {

    private Long batchNumber;
    private Long execTaskId;
    private Map<String, Object> other;

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
