/*
 * Writes one record per organisation into haos_orgbusinessfile, copying the organisation's boid
 * along with its init batch and init status. Each record is saved on its own as the loop reaches
 * it.
 */
package kd.hr.haos.business.service.adminorg.businessfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织业务版本档案
 */
public class AdminOrgBusinessFileService {

    private static final AdminOrgBusinessFileService INSTANCE = new AdminOrgBusinessFileService();

    public static AdminOrgBusinessFileService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个组织一条档案，带组织的初始化批次和状态
     *
     * @param orgs   组织
     * @param billId 变动单据id，初始化时为0
     */
    public void saveNew(DynamicObject[] orgs, long billId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgbusinessfile");
        // An empty array saves nothing.
        for (DynamicObject org : orgs) {
            DynamicObject file = helper.generateEmptyDynamicObject();
            // The file references the organisation by boid, not by its version id.
            file.set("adminorg", org.getLong("boid"));
            file.set("initbatch", org.get("initbatch"));
            file.set("initstatus", org.get("initstatus"));
            helper.saveOne(file);
        }
    }
}
