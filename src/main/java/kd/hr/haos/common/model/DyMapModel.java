/*
 * Bundles the input for Map2Dy: the rows to convert, the target entity code, an optional lookup
 * key for stored data, keys to skip, and custom setters by key. All fields are plain mutable
 * properties with no defaults, so data and metadata must be set before conversion while the other
 * three may stay null.
 */
package kd.hr.haos.common.model;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Map 转 DynamicObject 的入参：数据行与目标实体编码
 */
public class DyMapModel {

    /**
     * 数据行，每个 Map 转为一个 DynamicObject
     */
    private List<Map<String, Object>> data;

    /**
     * 目标实体编码
     */
    private String metadata;

    /**
     * 按此键（如 boid）取已保存的当前数据为底，再覆盖数据行的值；为空时新建
     */
    private String originalKey;

    /**
     * 不转换的键
     */
    private Set<String> ignoreKeySet;

    /**
     * 按键自定义赋值
     */
    private Map<String, BiConsumer<DynamicObject, Object>> keyVsValueSetter;

    /**
     * When null, or when a row has no value under this key, Map2Dy builds a new object for that
     * row.
     */
    public String getOriginalKey() {
        return originalKey;
    }

    public void setOriginalKey(String originalKey) {
        this.originalKey = originalKey;
    }

    /**
     * Null means no key is skipped.
     */
    public Set<String> getIgnoreKeySet() {
        return ignoreKeySet;
    }

    public void setIgnoreKeySet(Set<String> ignoreKeySet) {
        this.ignoreKeySet = ignoreKeySet;
    }

    /**
     * Null means no custom setters; Map2Dy then uses an empty map.
     */
    public Map<String, BiConsumer<DynamicObject, Object>> getKeyVsValueSetter() {
        return keyVsValueSetter;
    }

    public void setKeyVsValueSetter(Map<String, BiConsumer<DynamicObject, Object>> keyVsValueSetter) {
        this.keyVsValueSetter = keyVsValueSetter;
    }

    /**
     * Must be non-null, since Map2Dy sizes its result list from it.
     */
    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
