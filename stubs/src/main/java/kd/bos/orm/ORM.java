// Stand-in for the platform's ORM entry: ids drawn from the database sequence.
package kd.bos.orm;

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
}
