// Stand-in of the host platform: a common filter column with its combo items and default value(s).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private final List<Object> defaultValues = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        for (Object value : values) {
            if (value != null && !value.toString().isEmpty()) {
                defaultValues.add(value);
            }
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
