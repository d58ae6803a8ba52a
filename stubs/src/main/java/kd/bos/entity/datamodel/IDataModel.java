// Stand-in for the platform's form data model: the form's data object, its header fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    void setValue(String key, Object value);

    /** a field of an entry row */
    void setValue(String key, Object value, int row);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);
}
