// Stand-in of the host platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    /** The rows of an entry; for a sub-entry, the rows under the parent entry's current row. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    /** Sets a value and fires propertyChanged (not between beginInit and endInit). */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean changed);

    int getEntryRowCount(String entryKey);

    /** Between beginInit and endInit, setValue fires nothing. */
    void beginInit();

    void endInit();
}
