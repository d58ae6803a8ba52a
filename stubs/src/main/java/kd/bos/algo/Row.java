// Stand-in for the platform's data-set row: values by selected field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : kd.bos.dataentity.entity.DynamicObject.toLong(value);
    }

    default Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : (int) kd.bos.dataentity.entity.DynamicObject.toLong(value);
    }

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default Date getDate(String field) {
        return kd.bos.dataentity.entity.DynamicObject.toDate(get(field));
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : kd.bos.dataentity.entity.DynamicObject.toBoolean(value);
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : new BigDecimal(value.toString());
    }
}
