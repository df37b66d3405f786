// Stand-in of the host platform: writes data objects (entries included) to the store without an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class SaveServiceHelper {
    public static void update(DynamicObject data) {
        Orm.save(data);
    }
}
