// Stand-in for the platform's reference property: a base-data field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    public DynamicComplexProperty(String name, String kind, String column, String refEntity) {
        super(name, kind, column, refEntity, null);
    }
}
