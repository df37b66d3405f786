// Stand-in of the host platform: object checks.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {
    /** Null, empty text or an empty collection. */
    public static boolean isEmpty(Object obj) {
        return obj == null || obj.toString().isEmpty() || obj instanceof Collection && ((Collection<?>) obj).isEmpty();
    }
}
