// Stand-in of the host platform: one changed value (its row, old and new value, the changed row or header).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final Object newValue;
    private final Object oldValue;
    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, Object newValue, Object oldValue, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
