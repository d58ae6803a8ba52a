package kd.hr.haos.common.util.dyconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.common.model.DyMapModel;

/**
 * Map 转 DynamicObject
 */
public class Map2Dy {

    /**
     * 每个 Map 按顺序转为一个目标实体的新对象；实体上有的字段才赋值，值按字段类型转换
     *
     * @param dyMapModel 数据行与目标实体
     * @return 新对象列表
     */
    public List<DynamicObject> map2DynamicObject(DyMapModel dyMapModel) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dyMapModel.getMetadata());
        List<DynamicObject> dynList = new ArrayList<>(dyMapModel.getData().size());
        for (Map<String, Object> row : dyMapModel.getData()) {
            DynamicObject dyn = new DynamicObject(entityType);
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (entityType.getProperty(entry.getKey()) != null) {
                    dyn.set(entry.getKey(), entry.getValue());
                }
            }
            dynList.add(dyn);
        }
        return dynList;
    }
}
