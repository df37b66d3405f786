// Stand-in of the host platform: permissions; everything is granted unless the runner's "deny" took it away.
package kd.bos.servicehelper.permission;

import standin.Auth;

public class PermissionServiceHelper {
    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItemId) {
        return Auth.granted(entity, permItemId, 0L);
    }

    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        return Auth.granted(entity, permItemId, orgId) ? 1 : 0;
    }
}
