// Stand-in of the host platform: saves whole data objects (entries included) in the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] data) {
        for (DynamicObject obj : data) {
            Orm.save(obj);
        }
        return data;
    }

    public static void update(DynamicObject[] data) {
        save(data);
    }
}
