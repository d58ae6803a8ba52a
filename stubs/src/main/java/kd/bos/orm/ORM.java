// Stand-in for the platform's ORM entry: ids drawn from the database sequence.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return EntityStore.genLongIds(count);
    }

    /** 12-character ids drawn from the same sequence */
    public String[] genStringIds(String entityNumber, int count) {
        String[] ids = new String[count];
        long[] longIds = EntityStore.genLongIds(count);
        for (int i = 0; i < count; i++) {
            ids[i] = String.format("%012d", longIds[i]);
        }
        return ids;
    }

    public long genLongId(String entityNumber) {
        return EntityStore.genLongIds(1)[0];
    }

    /** the data set's rows as plain objects keyed by its columns */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return QueryServiceHelper.toPlain("dataset", dataSet.remainingRows());
    }
}
