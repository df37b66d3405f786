// Stand-in of the host platform: copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class OrmUtils {
    /** A new unsaved copy with the values and entry rows of the object; ids and the bill number are left out. */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return Orm.copy(dataEntity);
    }
}
