// Stand-in for the platform's text property: a text field with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private final int maxLength;

    public TextProp(String name, String kind, String column, DynamicObjectType itemType, int maxLength) {
        super(name, kind, column, null, itemType);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
