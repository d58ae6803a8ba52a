/*
 * Singleton reads of headcount dimensions (haos_staffdimension) and of the dynamic dimension
 * settings (haos_staffdynamicdim) that map a business bill's fields to a dimension. Each entity
 * has its own helper.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制维度 仓储：编制维度，以及业务单据字段与编制维度的映射（动态维度）
 */
public class StaffDimensionRepository {

    private static final StaffDimensionRepository INSTANCE = new StaffDimensionRepository();

    private final HRBaseServiceHelper dynamicDimensionHelper = new HRBaseServiceHelper("haos_staffdynamicdim");

    private final HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("haos_staffdimension");

    private StaffDimensionRepository() {
    }

    public static StaffDimensionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 映射到给定单据的动态维度
     *
     * @param staffbill 业务单据标识
     * @return 维度配置：staffdimension 及其全部分录 entryentity(staffbill, isexiststaffield, mapfield)；没有时为空数组
     */
    public DynamicObject[] queryStaffDynamicdimensionByStaffbill(String staffbill) {
        // Filtering on entryentity.staffbill matches a setting when at least one of its entries
        // names the bill.
        return dynamicDimensionHelper.query("staffdimension, entryentity", new QFilter[]{new QFilter("entryentity.staffbill", "=", staffbill)});
    }

    /**
     * 全部编制维度
     */
    public DynamicObject[] loadAllDynamicObjectArray() {
        // Has no filter, so every dimension is loaded.
        return dimensionHelper.loadDynamicObjectArray(new QFilter[0]);
    }
}
