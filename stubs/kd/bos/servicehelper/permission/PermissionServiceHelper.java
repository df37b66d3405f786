// Stand-in of the host platform: permissions; everything is granted unless the runner's "deny" took it away.
package kd.bos.servicehelper.permission;

import standin.Auth;

public class PermissionServiceHelper {
    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItemId) {
        // userId and appId are ignored here, while the platform checks that user's rights.
        return Auth.granted(entity, permItemId, 0L);
    }

    /** Whether the user may add bills of the entity (permission item "47156aff000000ac"). */
    public static boolean hasNewPermission(long userId, String appId, String entity) {
        return Auth.granted(entity, "47156aff000000ac", 0L);
    }

    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        return Auth.granted(entity, permItemId, orgId) ? 1 : 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return Auth.granted(entity, permItemId, 0L);
    }
}
