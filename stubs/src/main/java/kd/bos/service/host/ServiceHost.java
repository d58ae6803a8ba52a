// Stand-in for the platform's service host: reads "<ServiceName> <method> <JSON array of args>" lines from
// standard input, dispatches each call and prints its result as one line of JSON.
package kd.bos.service.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.EntityStore;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ServiceHost {

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println(call(line));
        }
    }

    /** one call line in, one JSON line out; a failure answers {"error": message} */
    public static String call(String line) {
        String[] parts = line.split("\\s+", 3);
        try {
            JSONArray jsonArgs = parts.length > 2 ? JSON.parseArray(parts[2]) : new JSONArray();
            Object service = ServiceFactory.getService(parts[0]);
            RuntimeException lastError = null;
            for (Method method : service.getClass().getMethods()) {
                if (!method.getName().equals(parts[1]) || method.getParameterCount() != jsonArgs.size()) {
                    continue;
                }
                Object[] callArgs;
                try {
                    callArgs = new Object[jsonArgs.size()];
                    Type[] types = method.getGenericParameterTypes();
                    for (int i = 0; i < callArgs.length; i++) {
                        callArgs[i] = convert(jsonArgs.get(i), types[i]);
                    }
                } catch (RuntimeException e) {
                    lastError = e;
                    continue;
                }
                Object result = DispatchServiceHelper.invokeBizService("odc", "haos", parts[0], parts[1], callArgs);
                return SerializationUtils.toJsonString(result);
            }
            throw lastError != null ? lastError : new IllegalArgumentException("no method " + parts[1] + " with " + jsonArgs.size() + " arguments");
        } catch (RuntimeException e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
            return JSON.toJSONString(error);
        }
    }

    /** a JSON value as the given parameter type; an object with "$entity" becomes a DynamicObject of that entity */
    public static Object convert(Object json, Type type) {
        if (json == null) {
            return null;
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
            : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] typeArgs = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("$entity")) {
            JSONObject map = (JSONObject) json;
            return SerializationUtils.fromMap(EntityStore.type(map.getString("$entity")), map);
        }
        // an object with "$class" becomes an object of that class (a parameter declared as Object)
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("$class")) {
            JSONObject map = new JSONObject((JSONObject) json);
            try {
                return convert(map, Class.forName((String) map.remove("$class")));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no class " + e.getMessage());
            }
        }
        if (json instanceof JSONArray && raw.isArray()) {
            JSONArray array = (JSONArray) json;
            Object result = Array.newInstance(raw.getComponentType(), array.size());
            for (int i = 0; i < array.size(); i++) {
                Array.set(result, i, convert(array.get(i), raw.getComponentType()));
            }
            return result;
        }
        if (json instanceof JSONArray && (Collection.class.isAssignableFrom(raw) || raw == Object.class)) {
            Collection<Object> result = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            Type itemType = typeArgs.length > 0 ? typeArgs[0] : Object.class;
            for (Object item : (List<?>) json) {
                result.add(convert(item, itemType));
            }
            return result;
        }
        if (json instanceof JSONObject && (Map.class.isAssignableFrom(raw) || raw == Object.class)) {
            Map<Object, Object> result = new LinkedHashMap<>();
            Type keyType = typeArgs.length > 1 ? typeArgs[0] : String.class;
            Type valueType = typeArgs.length > 1 ? typeArgs[1] : Object.class;
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                result.put(convert(entry.getKey(), keyType), convert(entry.getValue(), valueType));
            }
            return result;
        }
        if (raw == Object.class || type instanceof java.lang.reflect.TypeVariable || type instanceof java.lang.reflect.WildcardType) {
            return json;
        }
        return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
    }
}
