/*
 * Value object pairing a start business id with whether walking parent links from it loops back;
 * both fields are final.
 */
package kd.hr.haos.common.model.cascade;

/**
 * 循环检测结果：从startBo出发沿上级关系能否回到自身
 */
public class CycleCheckResult {

    private final long startBo;

    private final boolean cycled;

    public CycleCheckResult(long startBo, boolean cycled) {
        this.startBo = startBo;
        this.cycled = cycled;
    }

    public long getStartBo() {
        return startBo;
    }

    public boolean isCycled() {
        return cycled;
    }
}
