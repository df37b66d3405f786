/*
 * Decides whether a value counts as empty across the value types the cost apps pass around.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Empty checks of the cost apps: null, blank text, "0", a zero number, an empty collection, map or array.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Text is trimmed first, so "  0 " is empty, but "00" is not.
            return text.isEmpty() || "0".equals(text);
        }
        if (value instanceof BigDecimal) {
            // BigDecimal is tested with signum before the general Number case, so 0.00 is empty
            // whatever its scale.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numbers go through longValue, which truncates decimals, so a Double 0.5 counts
            // as empty.
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }
}
