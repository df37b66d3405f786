package kd.macc.cad.common.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks of the cost apps.
 */
public class CadPermissionUtil {

    /** Whether the user holds the permission item on the entity for the org (an id, or a JSON array whose first
     * element is used). */
    public static boolean check(long userId, String orgId, boolean flag, String appNum, String entityNumber,
                                String permItemId) {
        String org = orgId != null && orgId.trim().startsWith("[") ? JSON.parseArray(orgId, String.class).get(0) : orgId;
        return PermissionServiceHelper.checkPermission(userId, Long.parseLong(org), appNum, entityNumber, permItemId) == 1;
    }
}
