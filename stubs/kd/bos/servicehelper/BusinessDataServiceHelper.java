// Stand-in of the host platform: loading of whole data objects.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Field;

public class BusinessDataServiceHelper {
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
}
