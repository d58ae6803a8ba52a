// Stand-in for the platform's data layer: one H2 in-memory database per JVM, tables from entity metadata.
package kd.bos.db;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static Connection connection;
    private static int txDepth;

    private EntityStore() {
    }

    public static DynamicObjectType type(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** the database, created with every entity's tables and preset rows on first use */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:haos;DB_CLOSE_DELAY=-1");
                connection.setAutoCommit(false);
                List<String> entities = entityNames();
                Map<String, Map<String, String>> tables = new LinkedHashMap<>();
                for (String entity : entities) {
                    collectTables(type(entity), null, tables);
                }
                for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                    StringBuilder ddl = new StringBuilder("create table " + table.getKey() + " (");
                    String sep = "";
                    for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                        ddl.append(sep).append(column.getKey()).append(' ').append(column.getValue());
                        sep = ", ";
                    }
                    execute(ddl.append(')').toString(), new Object[0]);
                }
                execute("create sequence seq_ids start with 1000001", new Object[0]);
                for (String entity : entities) {
                    loadPresetData(entity);
                }
                connection.commit();
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return connection;
    }

    private static void collectTables(DynamicObjectType type, String ownerColumn, Map<String, Map<String, String>> tables) {
        if (type.getAlias() == null) {
            return; // a form's data (no table)
        }
        Map<String, String> columns = tables.computeIfAbsent(type.getAlias(), k -> new LinkedHashMap<>());
        columns.put(type.getPkColumn(), "bigint primary key");
        if (ownerColumn != null) {
            columns.put(ownerColumn, "bigint");
        }
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                collectTables(property.getItemType(), "fid", tables);
            } else {
                columns.put(property.getColumn(), sqlType(property.getKind()));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "basedata":
                return "bigint default 0";
            case "int":
                return "int default 0";
            case "decimal":
                return "decimal(23,10)";
            case "date":
                return "timestamp";
            case "boolean":
                return "char(1) default '0'";
            default:
                return "varchar";
        }
    }

    /** every metadata/*.json on the classpath */
    private static List<String> entityNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = EntityStore.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(".json")) {
                            names.add(file.getName().substring(0, file.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith("metadata/") && name.endsWith(".json")) {
                            names.add(name.substring(9, name.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return new ArrayList<>(names);
    }

    private static void loadPresetData(String entity) {
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in == null) {
                return;
            }
            JSONArray rows = JSON.parseArray(new String(EntityMetadataCache.readAll(in), StandardCharsets.UTF_8));
            for (Object row : rows) {
                save(SerializationUtils.fromMap(type(entity), (JSONObject) row));
            }
        } catch (java.io.IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- transactions

    public static synchronized Savepoint beginScope() {
        try {
            // Every scope, whether from TX.required or TX.requiresNew, is only a savepoint on the
            // single shared connection, and nothing is committed until the outermost scope ends
            // (txDepth back to 0). A requires-new scope therefore does not commit on its own here,
            // unlike the standard requires-new behaviour, where the inner transaction commits
            // independently of the one around it.
            txDepth++;
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static synchronized void endScope(Savepoint savepoint, boolean rollback) {
        try {
            if (rollback) {
                connection().rollback(savepoint);
            }
            txDepth--;
            if (txDepth == 0) {
                connection().commit();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void commitOutsideScope() throws SQLException {
        if (txDepth == 0) {
            connection().commit();
        }
    }

    // ---------------------------------------------------------------- plain SQL

    /** runs one DML statement with parameters and returns the affected row count */
    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            int count = statement.executeUpdate();
            commitOutsideScope();
            return count;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static synchronized List<Map<String, Object>> select(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                int columnCount = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= columnCount; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    // ---------------------------------------------------------------- ids

    public static synchronized long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ((Number) select("select next value for seq_ids", null).get(0).values().iterator().next()).longValue();
        }
        return ids;
    }

    // ---------------------------------------------------------------- rows

    /** all rows of an entity matching the filters, in the given order ("a asc, b desc") */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        // Every row of the table is read, and the filters are applied in memory to each built
        // object. The platform's query layer instead turns QFilter conditions into the SQL where
        // clause.
        for (Map<String, Object> row : select("select * from " + type.getAlias(), null)) {
            DynamicObject obj = toObject(type, row);
            if (QFilter.matchAll(obj, filters)) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] keys = orderBy.split(",");
        rows.sort((a, b) -> {
            for (String key : keys) {
                String[] parts = key.trim().split("\\s+");
                int c = QFilter.compare(a.get(parts[0]), b.get(parts[0]));
                if (c != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    /** loads the stored fields of a reference into it; a missing row leaves only its id */
    public static synchronized void fill(DynamicObject ref) {
        DynamicObjectType type = ref.getDataEntityType();
        if (type.getAlias() == null) {
            return;
        }
        List<Map<String, Object>> rows = select("select * from " + type.getAlias() + " where " + type.getPkColumn() + " = ?",
            new Object[]{ref.getPkValue()});
        if (!rows.isEmpty()) {
            read(type, rows.get(0), ref);
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        read(type, row, obj);
        return obj;
    }

    private static void read(DynamicObjectType type, Map<String, Object> row, DynamicObject obj) {
        Map<String, Object> values = obj.getValues();
        long id = ((Number) row.get(type.getPkColumn())).longValue();
        values.put("id", id);
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                DynamicObjectType itemType = property.getItemType();
                DynamicObjectCollection items = new DynamicObjectCollection(itemType);
                for (Map<String, Object> itemRow : select("select * from " + itemType.getAlias() + " where fid = ? order by fseq",
                    new Object[]{id})) {
                    items.add(toObject(itemType, itemRow));
                }
                values.put(property.getName(), items);
                continue;
            }
            Object value = row.get(property.getColumn().toLowerCase());
            if (value instanceof Timestamp) {
                value = new Date(((Timestamp) value).getTime());
            }
            values.put(property.getName(), DynamicObject.convert(property, value));
        }
    }

    /** inserts or updates an object with its entries; a new object gets an id */
    public static synchronized void save(DynamicObject obj) {
        try {
            write(obj, null, 0);
            commitOutsideScope();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void write(DynamicObject obj, Long owner, int seq) throws SQLException {
        DynamicObjectType type = obj.getDataEntityType();
        long id = DynamicObject.toLong(obj.getPkValue());
        if (id == 0L) {
            id = genLongIds(1)[0];
            obj.set("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(type.getPkColumn());
        params.add(id);
        if (owner != null) {
            columns.add("fid");
            params.add(owner);
        }
        List<DynamicProperty> collections = new ArrayList<>();
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                collections.add(property);
                continue;
            }
            if (!obj.getValues().containsKey(property.getName()) && !"seq".equals(property.getName())) {
                continue;
            }
            Object value = "seq".equals(property.getName()) && owner != null ? seq : obj.getValues().get(property.getName());
            columns.add(property.getColumn());
            params.add(toColumn(property, value));
        }
        StringBuilder sql = new StringBuilder("merge into " + type.getAlias() + " (" + String.join(", ", columns) + ") key ("
            + type.getPkColumn() + ") values (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        execute(sql.append(')').toString(), params.toArray());
        for (DynamicProperty property : collections) {
            if (!obj.getValues().containsKey(property.getName())) {
                continue;
            }
            deleteItems(property.getItemType(), Collections.singletonList(id));
            int itemSeq = 1;
            for (DynamicObject item : obj.getDynamicObjectCollection(property.getName())) {
                write(item, id, itemSeq++);
            }
        }
    }

    private static Object toColumn(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "basedata":
            case "long":
                return DynamicObject.toLong(value);
            case "int":
                return (int) DynamicObject.toLong(value);
            case "boolean":
                return DynamicObject.toBoolean(value) ? "1" : "0";
            case "decimal":
                return value == null ? null : new BigDecimal(value.toString());
            case "date":
                Date date = DynamicObject.toDate(value);
                return date == null ? null : new Timestamp(date.getTime());
            default:
                return value == null ? null : value.toString();
        }
    }

    private static void deleteItems(DynamicObjectType itemType, Collection<?> ownerIds) {
        if (ownerIds.isEmpty()) {
            return;
        }
        String in = String.join(", ", Collections.nCopies(ownerIds.size(), "?"));
        for (DynamicProperty property : itemType.getProperties().values()) {
            if (property.isCollection()) {
                List<Object> itemIds = new ArrayList<>();
                for (Map<String, Object> row : select("select " + itemType.getPkColumn() + " from " + itemType.getAlias()
                    + " where fid in (" + in + ")", ownerIds.toArray())) {
                    itemIds.add(row.values().iterator().next());
                }
                deleteItems(property.getItemType(), itemIds);
            }
        }
        execute("delete from " + itemType.getAlias() + " where fid in (" + in + ")", ownerIds.toArray());
    }

    /** deletes rows of an entity by id, with their entries; returns the count deleted */
    public static synchronized int delete(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                deleteItems(property.getItemType(), ids);
            }
        }
        return execute("delete from " + type.getAlias() + " where " + type.getPkColumn() + " in ("
            + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray());
    }
}
