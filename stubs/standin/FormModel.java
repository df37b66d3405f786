// Stand-in of the host platform: a form's data model over its data object, with each entry's current row.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType entry = data.getDynamicObjectType().findEntry(entryKey);
        if (entry.level() == 1) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(entry.getParent().getName());
        int row = currentRow(entry.getParent().getName());
        return parents == null || row < 0 || row >= parents.size() ? null
                : parents.get(row).getDynamicObjectCollection(entryKey);
    }

    public int currentRow(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setCurrentRow(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
