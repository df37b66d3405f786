/*
 * Works out which organisations and cost centres a user may use by querying bos_org or
 * bos_costcenter and checking each row with PermissionServiceHelper.checkPermission. The public
 * org methods only build the org filter. getPermOrgs does the per-row view check, and
 * getPermOrgIds and the combo variant shape its result. Every org or cost centre costs one
 * permission call, so long lists mean many calls.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
    /** The production orgs under the accounting org that the user may use for the entity in the app. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appId) {
        // Production orgs are those with isproduction true whose accountorg is the given
        // accounting org.
        return getPermOrgIds(getProOrgFilter(accOrgId), appId, entityNumber);
    }

    /** The same production orgs as combo items (value: the id). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : getPermOrgs(getProOrgFilter(accOrgId), appId, entityNumber)) {
            // The combo value is the id as text, so code reading the selection must parse it back
            // to a long.
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** The orgs of the view type ("10": accounting orgs) that the user may view. */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewType) {
        // Any view type other than "10" selects production orgs, and a null app id is passed to
        // the permission check.
        return getPermOrgIds(new QFilter("10".equals(orgViewType) ? "isaccounting" : "isproduction", "=", Boolean.TRUE),
                null, "bos_org");
    }

    /**
     * The cost centres of the orgs that the user's data rule on the entity and permission item allows; empty when
     * the rule restricts nothing. A data rule is the item taken from the user for single cost centres.
     */
    public static Set<Long> getDyDataRuleCostCenter(long userId, String appId, String entityNumber, String permItemId,
                                                    List<Long> orgIds) {
        Set<Long> allowed = new HashSet<>();
        boolean restricted = false;
        for (DynamicObject center : QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter("accountorg", "in", orgIds).toArray())) {
            // A cost centre counts as allowed only when checkPermission returns 1; any other
            // result marks the rule as restricting.
            if (PermissionServiceHelper.checkPermission(userId, center.getLong("id"), appId, entityNumber, permItemId) == 1) {
                allowed.add(center.getLong("id"));
            } else {
                restricted = true;
            }
        }
        // When every cost centre passes, or none exist, an empty set comes back to mean no
        // restriction, so callers must not read empty as no access. For example, 3 centres all
        // allowed give an empty set, while 2 of 3 allowed give those 2.
        return restricted ? allowed : new HashSet<>();
    }

    /** The ids of the orgs of the filter, in number order, that the user may view the entity in, in the app. */
    static List<Long> getPermOrgIds(QFilter filter, String appId, String entityNumber) {
        List<Long> orgIds = new ArrayList<>();
        getPermOrgs(filter, appId, entityNumber).forEach(org -> orgIds.add(org.getLong("id")));
        return orgIds;
    }

    /** Those orgs: id and name. */
    private static List<DynamicObject> getPermOrgs(QFilter filter, String appId, String entityNumber) {
        // Permission is checked for the logged-in user, not for a user passed in.
        long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> orgs = new ArrayList<>();
        // Rows are ordered by number, so both the ids and the combo items follow org number order.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", filter.toArray(), "number")) {
            // Every caller is checked against the PermissionHelper.PERM_VIEW item, the
            // production-org lookups included.
            if (PermissionServiceHelper.checkPermission(userId, org.getLong("id"), appId, entityNumber,
                    PermissionHelper.PERM_VIEW) == 1) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    private static QFilter getProOrgFilter(Long accOrgId) {
        return new QFilter("accountorg", "=", accOrgId).and("isproduction", "=", Boolean.TRUE);
    }
}
