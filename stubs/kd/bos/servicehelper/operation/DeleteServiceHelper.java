// Stand-in of the host platform: deletes data objects (entries included) from the store without an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class DeleteServiceHelper {
    /** Deletes the objects of those ids; the number deleted. */
    public static int delete(String entityName, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            DynamicObject obj = Orm.load(entityName, pk);
            if (obj != null) {
                Orm.delete(obj);
                count++;
            }
        }
        return count;
    }
}
