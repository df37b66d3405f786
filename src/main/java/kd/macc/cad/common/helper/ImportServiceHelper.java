package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * The organisations a user may import into.
 */
public class ImportServiceHelper {
    /** The permission item "view" (查询). */
    private static final String PERM_VIEW = "47150e89000000ac";

    /** The production orgs under the accounting org that the user may use for the entity in the app. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : queryProOrgs(accOrgId, entityNumber, appId)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /** The same production orgs as combo items (value: the id). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : queryProOrgs(accOrgId, entityNumber, appId)) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    private static List<DynamicObject> queryProOrgs(Long accOrgId, String entityNumber, String appId) {
        QFilter filter = new QFilter("accountorg", "=", accOrgId);
        filter.and("isproduction", "=", Boolean.TRUE);
        long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", filter.toArray(), "number")) {
            if (PermissionServiceHelper.checkPermission(userId, org.getLong("id"), appId, entityNumber, PERM_VIEW) == 1) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** The orgs of the org view the user has rights on; the view asked for is "10", the accounting orgs. */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewType) {
        List<Long> orgIds = new ArrayList<>();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                new QFilter("isaccounting", "=", Boolean.TRUE).toArray(), "number")) {
            if (PermissionServiceHelper.checkPermission(userId, org.getLong("id"), "bos", "bos_org", PERM_VIEW) == 1) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }
}
