// Stand-in of the host platform: saves whole data objects (entries included) in the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] data) {
        return kd.bos.servicehelper.SaveServiceHelper.save(data);
    }
}
