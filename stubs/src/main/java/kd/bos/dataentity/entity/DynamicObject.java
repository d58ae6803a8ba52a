// Stand-in for the platform's data object: typed values by field name, dotted paths through references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** a reference read from the store: its other fields are loaded on first use */
    private boolean lazy;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** a reference to the row {@code id} of {@code type}, loaded when a field other than id is read */
    public static DynamicObject reference(DynamicObjectType type, Object id) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", id);
        ref.lazy = true;
        return ref;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null || "id".equals(name) || values.containsKey(name)) {
            if (!"id".equals(name)) {
                ensureLoaded();
            }
            Object value = values.get(name);
            if (value == null && property != null && property.isCollection()) {
                value = new DynamicObjectCollection(property.getItemType());
                values.put(name, value);
            }
            return value;
        }
        if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        ensureLoaded();
        return values.get(name);
    }

    public void set(String name, Object value) {
        if ("id".equals(name)) {
            values.put("id", toLong(value));
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
            name = name.substring(0, name.length() - 3);
            // the id field of a reference: an id no row has stays a raw value, not a reference
            if (value != null && !(value instanceof DynamicObject)
                && !kd.bos.servicehelper.QueryServiceHelper.exists(type.getProperty(name).getRefEntity(), value)) {
                ensureLoaded();
                values.put(name, value);
                return;
            }
        }
        ensureLoaded();
        DynamicProperty property = type.getProperty(name);
        values.put(name, property == null ? value : convert(property, value));
    }

    private boolean isRef(String name) {
        DynamicProperty property = type.getProperty(name);
        return property != null && property.isRef();
    }

    private void ensureLoaded() {
        if (lazy) {
            lazy = false;
            EntityStore.fill(this);
        }
    }

    /** the raw value map; the store reads and fills it */
    public Map<String, Object> getValues() {
        ensureLoaded();
        return values;
    }

    /** the object's stored values */
    public Object getDataStorage() {
        return getValues();
    }

    /** converts a value to the kind of the field it is set to */
    public static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : reference(EntityStore.type(property.getRefEntity()), id);
            case "mltext":
                return value instanceof LocaleString ? value : new LocaleString(value.toString());
            case "text":
            case "combo":
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            case "long":
                return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return com.alibaba.fastjson.util.TypeUtils.castToDate(value.toString());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (value instanceof Collection) {
            collection.addAll((Collection<DynamicObject>) value);
        }
        return collection;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
