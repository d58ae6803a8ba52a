// Stand-in for the platform's org-unit service: adds and deletes business orgs (bos_org).
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.org.model.OrgParam;

public class OrgUnitServiceHelper {

    public static void add(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject org = new DynamicObject(EntityStore.type("bos_org"));
            org.set("id", param.getId());
            org.set("number", param.getNumber());
            org.set("name", param.getName());
            org.set("parent", param.getParentId());
            org.set("enable", "1");
            EntityStore.save(org);
        }
    }

    public static void delete(List<OrgParam> params) {
        EntityStore.delete(EntityStore.type("bos_org"), params.stream().map(OrgParam::getId).collect(Collectors.toList()));
    }
}
