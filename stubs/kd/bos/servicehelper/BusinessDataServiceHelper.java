// Stand-in of the host platform: loading of whole, saveable data objects (entries included).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Field;
import standin.Meta;
import standin.Orm;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entity(entity));
    }

    /**
     * selectProperties is ignored here, so whole objects load; the platform loads only the listed
     * properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Orm.load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, List.of(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.load(entity, pk);
    }

    /** The first object that matches, or null. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * There is no cache here, so each call reads the store, unlike the platform's cached load.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Orm.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** Fills the basedata references of the objects from their "<field>_id" values. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object obj : dataEntities) {
            for (Field field : type.getFields().values()) {
                if (field.isBasedata()) {
                    ((DynamicObject) obj).get(field.getName());
                }
            }
        }
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Orm.load(entity, pk);
    }
}
