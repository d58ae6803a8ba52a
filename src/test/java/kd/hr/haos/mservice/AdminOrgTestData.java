package kd.hr.haos.mservice;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.service.host.ServiceHost;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * Admin orgs made through the quick-change service, as a caller of the host would make them.
 */
final class AdminOrgTestData {

    /**
     * The trailing space separates the service name from the method in a call line.
     */
    private static final String OPERATE = "IHAOSBatchAdminOrgOperateService ";

    private AdminOrgTestData() {
    }

    /** a new enabled org under parentBoId from effdt; returns its boid */
    static long addOrg(String number, String name, long parentBoId, String effdt) {
        String result = ServiceHost.call(OPERATE + "addNewWithEnableStatus [[{\"$entity\":\"homs_orgfastchgadd\",\"number\":\"" + number
            + "\",\"name\":\"" + name + "\",\"parentorg\":{\"boid\":" + parentBoId + "},\"effdt\":\"" + effdt
            + "\",\"adminorgtype\":1030,\"org\":100000,\"index\":1}]]");
        // The success map is keyed by the bill number and holds the new boid.
        return JSON.parseObject(result).getJSONObject("data").getJSONObject("success").getLongValue(number);
    }

    /** a new number and name of the org from effdt */
    static void changeOrg(long boId, long parentBoId, String number, String name, String effdt) {
        // The result of this call is not checked.
        ServiceHost.call(OPERATE + "change [[{\"$entity\":\"homs_orgfastchginfo\",\"number\":\"" + number + "\",\"name\":\"" + name
            + "\",\"adminorg\":{\"boid\":" + boId + "},\"parentorg\":{\"boid\":" + parentBoId + "},\"effdt\":\"" + effdt + "\"}]]");
    }

    /** the id of the org's version at date */
    static long versionId(long boId, String date) {
        // Throws when the org has no version at that date, because getLong is called on a null
        // result.
        return HisVersionService.versionAt("haos_adminorghr", boId, DynamicObject.toDate(date)).getLong("id");
    }

    /** a struct of the org in a structure project from bsed (no service makes other projects yet) */
    static void addStruct(long boId, long parentBoId, long structProject, int level, String longNumber, String bsed) {
        DynamicObject struct = new DynamicObject(EntityStore.type("haos_adminorgstruct"));
        struct.set("adminorg", boId);
        struct.set("parentorg", parentBoId);
        struct.set("structproject", structProject);
        struct.set("level", level);
        struct.set("isleaf", true);
        struct.set("structlongnumber", longNumber);
        // The struct is inserted directly as an enabled leaf; no parent struct row is updated.
        struct.set("enable", "1");
        HisVersionService.addNew(struct, DynamicObject.toDate(bsed));
    }
}
