/*
 * Resolves the entity type that a reference property of a given type points to.
 */
package kd.hr.haos.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * DynamicObject 类型工具
 */
public class HRDyObjectUtils {

    private HRDyObjectUtils() {
    }

    /**
     * @return 基础资料属性 prop 引用的实体类型
     */
    public static DynamicObjectType createDyTypeFromTargetType(DynamicObjectType type, String prop) {
        // Takes the property's reference entity name and loads that entity's metadata.
        return MetadataServiceHelper.getDataEntityType(type.getProperty(prop).getRefEntity());
    }
}
