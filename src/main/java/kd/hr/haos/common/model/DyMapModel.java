package kd.hr.haos.common.model;

import java.util.List;
import java.util.Map;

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
