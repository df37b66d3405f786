// Stand-in of the host platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    /** The rows of an entry; for a sub-entry, the rows under the parent entry's current row. */
    DynamicObjectCollection getEntryEntity(String entryKey);
}
