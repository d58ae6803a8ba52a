/*
 * Singleton access to headcount cycle records in haos_staffcycle, offering only a full load.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制周期（填报期间） 仓储
 */
public class StaffCycleRepository {

    private static final StaffCycleRepository INSTANCE = new StaffCycleRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffcycle");

    private StaffCycleRepository() {
    }

    public static StaffCycleRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadAllDynamicObjectArray() {
        // An empty filter array puts no condition on the load, so every cycle row is returned as a
        // full object.
        return helper.loadDynamicObjectArray(new QFilter[0]);
    }
}
