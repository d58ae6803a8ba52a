// Stand-in for the platform's ORM entry: ids drawn from the database sequence.
package kd.bos.orm;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return EntityStore.genLongIds(count);
    }

    public long genLongId(String entityNumber) {
        return EntityStore.genLongIds(1)[0];
    }

    /** the data set's rows as plain objects keyed by its columns */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        List<Map<String, Object>> rows = dataSet.remainingRows();
        DynamicObjectType type = new DynamicObjectType("dataset");
        if (!rows.isEmpty()) {
            for (String column : rows.get(0).keySet()) {
                type.addProperty(new DynamicProperty(column, "object", null, null, null));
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
}
