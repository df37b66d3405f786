/*
 * Checks one permission item of the current user in the aca app.
 */
package kd.macc.aca.common.helper;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Permission items of the current user.
 */
public class PermItemCheckHelper {

    /** Whether the current user holds the permission item on the entity for the org. */
    public static boolean isPerm(String entityNumber, String permItemId, Long orgId) {
        // A null org is checked as org 0; only a result of exactly 1 counts as granted.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId == null ? 0L : orgId,
                "aca", entityNumber, permItemId) == 1;
    }
}
