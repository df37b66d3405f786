/*
 * Wraps the platform permission check for one user, org, app, entity and permission item. The org
 * may be given as plain text or as a JSON array, and is turned into a numeric id.
 */
package kd.macc.cad.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks of the cost apps.
 */
public class CadPermissionUtil {

    /** Whether the user holds the permission item on the entity for the org in the app; with isJson the org is a
     * JSON array of ids and its first id counts. */
    public static boolean check(long userId, String orgId, boolean isJson, String appNum, String entityNumber,
                                String permItemId) {
        String org = orgId;
        if (isJson && orgId != null) {
            List<String> orgIds = JSON.parseArray(orgId, String.class);
            org = orgIds.isEmpty() ? null : orgIds.get(0);
        }
        // An empty, blank or "0" org, or an empty JSON array, becomes org 0. For example, the JSON
        // text ["12","15"] checks org 12.
        long id = CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org);
        return PermissionServiceHelper.checkPermission(userId, id, appNum, entityNumber, permItemId) == 1;
    }
}
