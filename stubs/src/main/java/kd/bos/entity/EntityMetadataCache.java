// Stand-in for the platform's metadata cache: reads metadata/<entity>.json from the classpath.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = load(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    private static InputStream resource(String entityNumber) {
        return EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityNumber + ".json");
    }

    private static MainEntityType load(String entityNumber) {
        JSONObject json;
        try (InputStream in = resource(entityNumber)) {
            if (in == null) {
                throw new KDBizException("entity metadata not found: " + entityNumber);
            }
            json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        MainEntityType type = new MainEntityType(entityNumber);
        type.setAlias(json.getString("alias"));
        addFields(type, json.getJSONObject("fields"));
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (Map.Entry<String, Object> op : operations.entrySet()) {
                List<String> plugins = new ArrayList<>();
                String opType;
                if (op.getValue() instanceof JSONObject) {
                    JSONObject spec = (JSONObject) op.getValue();
                    opType = spec.getString("type");
                    if (spec.getJSONArray("plugins") != null) {
                        plugins.addAll(spec.getJSONArray("plugins").toJavaList(String.class));
                    }
                } else {
                    opType = String.valueOf(op.getValue());
                }
                type.addOperation(op.getKey(), opType, plugins);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
            String kind = spec.isEmpty() ? String.valueOf(field.getValue()) : spec.getString("type");
            String column = spec.getString("column");
            DynamicObjectType itemType = null;
            if ("entry".equals(kind) || "mulbasedata".equals(kind)) {
                itemType = new DynamicObjectType(name);
                itemType.setAlias(spec.getString("alias"));
                itemType.setPkColumn("entry".equals(kind) ? "fentryid" : "fpkid");
                itemType.addProperty(new DynamicProperty("seq", "int", "fseq", null, null));
                if ("mulbasedata".equals(kind)) {
                    itemType.addProperty(new DynamicProperty("fbasedataid", "basedata", "fbasedataid", spec.getString("ref"), null));
                }
                addFields(itemType, spec.getJSONObject("fields"));
            } else if (column == null) {
                column = "basedata".equals(kind) ? "f" + name + "id" : "f" + name;
            }
            int maxLength = spec.getIntValue("maxlength") > 0 ? spec.getIntValue("maxlength") : 255;
            DynamicProperty property = "text".equals(kind) ? new TextProp(name, kind, column, itemType, maxLength)
                : "mltext".equals(kind) ? new MuliLangTextProp(name, column, maxLength)
                : "basedata".equals(kind) ? new DynamicComplexProperty(name, kind, column, spec.getString("ref"))
                : new DynamicProperty(name, kind, column, spec.getString("ref"), itemType);
            property.setDisplayName(spec.getString("displayname"));
            type.addProperty(property);
        }
    }

    /** the whole content of a stream */
    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
