// Stand-in of the host platform: saves whole data objects (entries included) in the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] data) {
        update(data);
        return data;
    }

    public static void update(DynamicObject[] data) {
        for (DynamicObject obj : data) {
            Orm.save(obj);
        }
    }

    /** Writes the object without an operation. */
    public static void update(DynamicObject data) {
        Orm.save(data);
    }
}
