// Stand-in of the host platform: deletes whole data objects (entries included) from the store, without an
// operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Orm;

public class DeleteServiceHelper {
    /** Deletes the entity's objects that match the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return delete(Orm.load(entity, filters, null));
    }

    /** Deletes the objects of those ids; returns how many. */
    public static int delete(String entityName, Object[] pks) {
        return delete(Orm.load(Meta.entity(entityName), new ArrayList<>(List.of(pks))));
    }

    private static int delete(List<DynamicObject> objects) {
        objects.forEach(Orm::delete);
        return objects.size();
    }
}
