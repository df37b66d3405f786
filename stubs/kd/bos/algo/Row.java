// Stand-in of the host platform: one row of a data set; field names are matched ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    default String getString(String field) {
        return Values.toStr(get(field));
    }

    default Long getLong(String field) {
        return Values.toLong(get(field));
    }

    default Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }

    /** true for a true boolean, '1' or "true". */
    default Boolean getBoolean(String field) {
        Object value = get(field);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString().trim())
                || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
