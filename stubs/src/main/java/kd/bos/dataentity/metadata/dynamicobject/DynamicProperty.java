// Stand-in for the platform's entity property: a field of an entity read from metadata/<entity>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private final String name;
    private final String kind;
    private final String column;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private String displayName;

    public DynamicProperty(String name, String kind, String column, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** the field's caption from metadata ("displayname"), else its name */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** text, mltext, long, int, decimal, date, boolean, combo, basedata, mulbasedata, entry */
    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    /** the referenced entity of a base-data field */
    public String getRefEntity() {
        return refEntity;
    }

    /** the row type of an entry or multi-base-data field */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }
}
