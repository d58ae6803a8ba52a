/*
 * Builds DynamicObjects of a target entity from plain maps described by a DyMapModel. For each row
 * it picks a base object, either the stored current record found through originalKey or a new one,
 * then applies each key through the ignore set, a custom setter or the type-aware conversion in
 * setValue, and at the end fills multilingual fields that are still empty. setValue calls itself
 * for entry collections, so nested row maps follow the same rules. Output order matches input row
 * order.
 */
package kd.hr.haos.common.util.dyconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.common.model.DyMapModel;

/**
 * Map 转 DynamicObject
 */
public class Map2Dy {

    /**
     * 每个 Map 按顺序转为一个目标实体的对象：有 originalKey 时以已保存的当前数据为底，否则新建。
     * 忽略的键不赋值；有自定义赋值的键按其赋值；其余实体上有的字段按字段类型转换，
     * 基础资料按 id 加载，不存在时保留原值；多语言文本未赋值时为空文本
     *
     * @param dyMapModel 数据行与目标实体
     * @return 对象列表
     */
    public List<DynamicObject> map2DynamicObject(DyMapModel dyMapModel) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dyMapModel.getMetadata());
        // A null setter map becomes an empty one so the containsKey check below needs no null
        // guard.
        Map<String, BiConsumer<DynamicObject, Object>> setters = dyMapModel.getKeyVsValueSetter() == null
            ? Collections.emptyMap() : dyMapModel.getKeyVsValueSetter();
        List<DynamicObject> dynList = new ArrayList<>(dyMapModel.getData().size());
        for (Map<String, Object> row : dyMapModel.getData()) {
            DynamicObject dyn = original(entityType, dyMapModel.getOriginalKey(), row);
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String key = entry.getKey();
                DynamicProperty property = entityType.getProperty(key);
                // The ignore check runs before custom setters, so an ignored key is never set even
                // when it has a setter.
                if (dyMapModel.getIgnoreKeySet() != null && dyMapModel.getIgnoreKeySet().contains(key)) {
                    continue;
                }
                // Custom setters win over the entity's own property and also handle keys the
                // entity lacks; keys with neither are dropped silently.
                if (setters.containsKey(key)) {
                    setters.get(key).accept(dyn, entry.getValue());
                } else if (property != null) {
                    setValue(dyn, property, entry.getValue());
                }
            }
            // Runs after all keys are applied, so only multilingual fields left null get an empty
            // LocaleString, on loaded objects as well as new ones.
            for (DynamicProperty property : entityType.getProperties().values()) {
                if ("mltext".equals(property.getKind()) && dyn.get(property.getName()) == null) {
                    dyn.set(property.getName(), new LocaleString());
                }
            }
            dynList.add(dyn);
        }
        return dynList;
    }

    private DynamicObject original(MainEntityType entityType, String originalKey, Map<String, Object> row) {
        // A row whose originalKey value is null falls through to a new object, as does a lookup
        // that finds nothing.
        if (originalKey != null && row.get(originalKey) != null) {
            QFilter filter = new QFilter(originalKey, "=", row.get(originalKey));
            // On entities with an iscurrentversion field, only the current version is loaded, so a
            // boid with several versions yields the current one.
            if (entityType.getProperty("iscurrentversion") != null) {
                filter.and(new QFilter("iscurrentversion", "=", "1"));
            }
            // Passes the entity name and an empty selector string; a null result falls back to a
            // new object.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(entityType.getName(), "", new QFilter[]{filter});
            if (stored != null) {
                return stored;
            }
        }
        return new DynamicObject(entityType);
    }

    @SuppressWarnings("unchecked")
    private void setValue(DynamicObject dyn, DynamicProperty property, Object value) {
        // Reference values that are not already DynamicObjects are treated as ids and loaded from
        // the referenced entity.
        if (value != null && property.isRef() && !(value instanceof DynamicObject)) {
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, property.getRefEntity());
            if (ref == null) {
                // When no record has that id, the raw value goes straight into the value map
                // without set, so the field keeps the given value.
                dyn.getValues().put(property.getName(), value);
            } else {
                dyn.set(property.getName(), ref);
            }
        } else if (value instanceof List && property.isCollection()) {
            // A list for an entry property becomes a new collection that replaces any existing
            // rows, one row per map in the list.
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
            for (Map<String, Object> rowMap : (List<Map<String, Object>>) value) {
                DynamicObject row = new DynamicObject(property.getItemType());
                // seq counts from 1 in list order, so the third map gets seq 3.
                row.set("seq", rows.size() + 1);
                rowMap.forEach((key, rowValue) -> {
                    // Keys the entry type lacks are skipped; the rest go through setValue, so
                    // nested references and multilingual maps convert too.
                    if (property.getItemType().getProperty(key) != null) {
                        setValue(row, property.getItemType().getProperty(key), rowValue);
                    }
                });
                rows.add(row);
            }
            dyn.set(property.getName(), rows);
        } else if (value instanceof Map && "mltext".equals(property.getKind())) {
            LocaleString localeString = new LocaleString();
            localeString.putAll((Map<String, String>) value);
            dyn.set(property.getName(), localeString);
        } else {
            // Everything else, including null and values of unexpected types, is set as given.
            dyn.set(property.getName(), value);
        }
    }
}
