// Stand-in for the platform's serialization: JSON that writes DynamicObjects as maps and reads "$entity" maps.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityStore;
import kd.bos.exception.KDBizException;

public class SerializationUtils {

    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
                serializer.write(toMap((DynamicObject) object));
            }
        });
        CONFIG.put(LocaleString.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
                serializer.write(object.toString());
            }
        });
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString);
    }

    /** the fields of an object; a base-data field is written as the id it refers to */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", obj.getPkValue());
        for (Map.Entry<String, Object> entry : obj.getValues().entrySet()) {
            Object value = entry.getValue();
            DynamicProperty property = obj.getDataEntityType().getProperty(entry.getKey());
            if (value instanceof DynamicObject && property != null && property.isRef()) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(entry.getKey(), value);
        }
        return map;
    }

    /**
     * An object of the given type from a map of field values: base data by id or as a nested map, entries
     * and multi-base data as lists (of maps, or of ids), the rest converted to the field's kind.
     */
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if ("$entity".equals(entry.getKey())) {
                continue;
            }
            DynamicProperty property = type.getProperty(entry.getKey());
            Object value = entry.getValue();
            if (property != null && property.isCollection() && value instanceof Collection) {
                DynamicObjectCollection items = new DynamicObjectCollection(property.getItemType());
                for (Object item : (Collection<?>) value) {
                    if (item instanceof Map) {
                        items.add(fromMap(property.getItemType(), castMap(item)));
                    } else {
                        items.addNew().set("fbasedataid", item);
                    }
                }
                obj.getValues().put(property.getName(), items);
            } else if (property != null && property.isRef() && value instanceof Map) {
                obj.set(entry.getKey(), fromMap(EntityStore.type(property.getRefEntity()), castMap(value)));
            } else {
                obj.set(entry.getKey(), value);
            }
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** an object (Java-serialized) as base64 text */
    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
