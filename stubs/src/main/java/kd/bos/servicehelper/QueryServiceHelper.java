// Stand-in for the platform's query service: flat rows keyed by the selected paths ("org.id").
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return toPlain(entityName, flatRows(entityName, selectFields, filters, orderBy));
    }

    /** rows as plain objects whose fields are the rows' keys */
    public static DynamicObjectCollection toPlain(String typeName, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(typeName);
        if (!rows.isEmpty()) {
            for (String key : rows.get(0).keySet()) {
                type.addProperty(new DynamicProperty(key, "object", null, null, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : rows) {
            DynamicObject plain = new DynamicObject(type);
            plain.getValues().putAll(row);
            result.add(plain);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.query(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * One row per matching object, or per entry row when a selected path goes through an entry.
     * A base-data field selected by itself gives its id; "a as b" names a column b.
     */
    public static List<Map<String, Object>> flatRows(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        DynamicObjectType type = EntityStore.type(entityName);
        String entry = null;
        for (String[] field : fields) {
            String head = field[0].split("\\.")[0];
            DynamicProperty property = type.getProperty(head);
            if (property != null && property.isCollection() && field[0].contains(".")) {
                entry = head;
                break;
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : EntityStore.query(entityName, filters, orderBy)) {
            if (entry == null) {
                rows.add(flat(obj, null, null, fields));
                continue;
            }
            Collection<DynamicObject> items = obj.getDynamicObjectCollection(entry);
            for (DynamicObject item : items) {
                rows.add(flat(obj, entry, item, fields));
            }
        }
        return rows;
    }

    private static Map<String, Object> flat(DynamicObject obj, String entry, DynamicObject item, List<String[]> fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String[] field : fields) {
            Object value = entry != null && field[0].startsWith(entry + ".")
                ? item.get(field[0].substring(entry.length() + 1)) : obj.get(field[0]);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            row.put(field[1], value);
        }
        return row;
    }
}
