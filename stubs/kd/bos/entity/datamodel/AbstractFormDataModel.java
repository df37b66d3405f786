// Stand-in of the host platform: the base of form data models; rows of an entry can be created in one batch.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Appends a row to the entry for each row of the setter (basedata values are ids); fires nothing. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            for (int i = 0; i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
    }
}
