// Stand-in for the HR base platform's DynamicObject utilities.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class HRDynamicObjectUtils {

    /** copies the values of the fields both types have (entries excepted) */
    public static void copy(DynamicObject src, DynamicObject dest) {
        for (DynamicProperty property : dest.getDataEntityType().getProperties().values()) {
            if (!property.isCollection() && src.getDataEntityType().getProperty(property.getName()) != null) {
                dest.set(property.getName(), src.get(property.getName()));
            }
        }
    }
}
