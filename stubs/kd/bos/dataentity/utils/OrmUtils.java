// Stand-in of the host platform: copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

/**
 * The two flags are ignored in this stub, so ids are always left out of the copy, whereas the
 * platform keeps the primary key when clearPrimaryKeyValue is false.
 */
public class OrmUtils {
    /** A new unsaved copy with the values and entry rows of the source (ids and bill number left out, bill status at its default). */
    public static DynamicObject clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return Orm.copy(source);
    }
}
