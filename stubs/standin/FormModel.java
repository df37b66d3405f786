// Stand-in of the host platform: a form's data model over its data object, with each entry's current row.
// setValue fires the view's propertyChanged (not between beginInit and endInit).
package standin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;
    private int init;

    public FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntries is ignored in this stub: the whole data object, entries and all, always comes
     * back, while the platform's flag decides whether the entry rows are loaded in full.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDynamicObjectType();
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

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow(entryKey);
    }

    /** The entry that holds the field, or null for a header field. */
    private DynamicObjectType owner(String key) {
        return owner(data.getDynamicObjectType(), key);
    }

    private static DynamicObjectType owner(DynamicObjectType type, String key) {
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (entry.getFields().containsKey(key)) {
                return entry;
            }
            DynamicObjectType found = owner(entry, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The object that holds the field: the header, or the row (-1: the current row) of its entry. */
    private DynamicObject target(String key, int rowIndex) {
        DynamicObjectType entry = owner(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        int row = rowIndex < 0 ? currentRow(entry.getName()) : rowIndex;
        return rows == null || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (data.getDynamicObjectType().findEntry(key) != null) {
            return getEntryEntity(key);
        }
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        if (target == null) {
            return;
        }
        Field field = target.getDynamicObjectType().getFields().get(key);
        Object old = target.get(key);
        if (field != null && "decimal".equals(field.type()) && value != null && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        if (field != null && value instanceof String) {
            value = "boolean".equals(field.type()) ? Boolean.valueOf((String) value) : "int".equals(field.type())
                    ? Integer.valueOf((String) value) : "long".equals(field.type()) ? Long.valueOf((String) value) : value;
        }
        if (field != null && "mulbasedata".equals(field.type()) && value != null && !(value instanceof DynamicObjectCollection)) {
            value = multi(field, value.toString());
        }
        target.set(key, value);
        if (same(old, target.get(key))) {
            return;
        }
        changed = true;
        DynamicObjectType entry = owner(key);
        int row = entry == null ? -1 : rowIndex < 0 ? currentRow(entry.getName()) : rowIndex;
        if (init == 0) {
            view.propertyChanged(field, row, target, old, target.get(key));
        }
    }

    /** Equal values (references by id, decimals by value, empty as null) change nothing. */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return DynamicObject.toLong(a) == DynamicObject.toLong(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return String.valueOf(a == null || "".equals(a) ? null : a).equals(String.valueOf(b == null || "".equals(b) ? null : b));
    }

    /** A multi-basedata value from ids "1,2": rows whose "fbasedataid" refers to each object. */
    private static DynamicObjectCollection multi(Field field, String ids) {
        DynamicObjectType type = new DynamicObjectType(field.getName(), null, null);
        type.getFields().put("fbasedataid", new BasedataProp("fbasedataid", field.ref()));
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (String id : ids.split(",")) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    /**
     * Rows are only removed here; unlike the platform's model, this stub fires no row-delete
     * events, so no plugin hears beforeDeleteRow or afterDeleteRow for these rows.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return view.addEntryRow(entryKey, false, -1);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }
}
