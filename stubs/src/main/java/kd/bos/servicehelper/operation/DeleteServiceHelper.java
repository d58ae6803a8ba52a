// Stand-in for the platform's delete service.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : EntityStore.query(entityName, filters, null)) {
            ids.add(row.getPkValue());
        }
        return EntityStore.delete(EntityStore.type(entityName), ids);
    }
}
