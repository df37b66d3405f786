// Stand-in of the host platform: the field layout of the rows of a data set.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final String[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(String[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The index of the field, ignoring case. */
    public int getFieldIndex(String field) {
        Integer index = indexes.get(field.toLowerCase(Locale.ROOT));
        if (index == null) {
            throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
        }
        return index;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
