/*
 * Deletes bills by primary key through the generic delete service, using the entity type's name as
 * the entity number.
 */
package kd.macc.cad.common.helper;

import kd.bos.entity.EntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Deletion of bills past their status and effect checks.
 */
public class ForceDelHelper {

    /** Deletes the bills whatever their status; validity periods may then have gaps. */
    public static void forceDel(EntityType entityType, Object[] pkValues, String appId) {
        DeleteServiceHelper.delete(entityType.getName(), pkValues);
    }
}
