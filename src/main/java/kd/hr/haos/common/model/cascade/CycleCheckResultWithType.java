/*
 * Adds to the start id and cycle flag the id of the cooperation relation type the check followed.
 */
package kd.hr.haos.common.model.cascade;

/**
 * 带协作关系类型的循环检测结果
 */
public class CycleCheckResultWithType extends CycleCheckResult {

    private final long relTypeId;

    public CycleCheckResultWithType(long startBo, boolean cycled, long relTypeId) {
        super(startBo, cycled);
        this.relTypeId = relTypeId;
    }

    public long getRelTypeId() {
        return relTypeId;
    }
}
