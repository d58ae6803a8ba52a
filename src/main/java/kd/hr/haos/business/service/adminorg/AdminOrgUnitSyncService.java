/*
 * Syncs administrative organisations into platform business organisations through one shared
 * instance. The helper builds the add parameters from the whole array, and
 * OrgUnitServiceHelper.add receives all of them in a single call.
 */
package kd.hr.haos.business.service.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper;

/**
 * 行政组织同步为平台业务组织
 */
public class AdminOrgUnitSyncService {

    private static final AdminOrgUnitSyncService INSTANCE = new AdminOrgUnitSyncService();

    public static AdminOrgUnitSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * 为每个组织（id 为 boid）创建业务组织
     */
    public void syncAddBaseOrgMultiThread(DynamicObject[] orgs) {
        OrgUnitServiceHelper.add(AdminOrgInitServiceHelper.assembleOrgParamByAdminOrg(orgs));
    }
}
