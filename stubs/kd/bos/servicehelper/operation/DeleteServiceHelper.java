// Stand-in of the host platform: deletes whole data objects (entries included) from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class DeleteServiceHelper {
    /** Deletes the objects of the entity that match the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Orm.load(entityName, filters, null)) {
            Orm.delete(obj);
            count++;
        }
        return count;
    }
}
