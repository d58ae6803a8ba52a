// Stand-in for the platform's business-data service: whole objects of an entity, with entries.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }

    /**
     * The selectProperties argument is ignored in this stub, so every property is loaded, whereas
     * the platform loads only the properties it lists.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** the page pageIndex (from 0) of pageSize rows */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = EntityStore.query(entityName, filters, orderBy);
        int from = Math.min(pageIndex * pageSize, rows.size());
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<Object> pks = new ArrayList<>(Arrays.asList(pkArray));
        return EntityStore.query(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = EntityStore.query(entityName, new QFilter[]{new QFilter("id", "=", pk)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * As in the other load methods, selectProperties is ignored here and the whole object is
     * loaded; the platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
