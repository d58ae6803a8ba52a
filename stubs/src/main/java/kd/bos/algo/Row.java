// Stand-in for the platform's data-set row: values by selected field name.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(String field);

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : kd.bos.dataentity.entity.DynamicObject.toLong(value);
    }

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default Date getDate(String field) {
        return kd.bos.dataentity.entity.DynamicObject.toDate(get(field));
    }
}
