/*
 * Turns an accounting org, optional manufacturing orgs and an optional permission check into a
 * filter on concrete cost-centre ids. The permission check comes first and can end in an empty
 * list. Manufacturing orgs are mapped to cost centres through audited cad_centermanuorg bills. The
 * matching bos_costcenter ids are then queried, so the caller gets a plain "id in" filter.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Cost centres of the accounting orgs.
 */
public class CostCenterHelper {
    /**
     * The cost centres of the accounting org (id in ...), limited to those of the given manufacturing org(s)
     * (a Long or a collection of ids; null: all), when app and entity are given only if the user may view the
     * entity in the org.
     */
    public static QFilter getCostCenterFilter(Long orgId, Object manuOrgIds, String appId, String entityNumber) {
        // The check runs only when both app and entity are given, and a null org is checked as 0.
        // Any result other than 1 yields an id filter on an empty list.
        if (appId != null && entityNumber != null && PermissionServiceHelper.checkPermission(
                UserServiceHelper.getCurrentUserId(), orgId == null ? 0L : orgId, appId, entityNumber, PermissionHelper.PERM_VIEW) != 1) {
            return new QFilter("id", "in", new ArrayList<>());
        }
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (manuOrgIds != null) {
            // A single id, such as a Long, is wrapped in a one-element list.
            Collection<?> manuOrgs = manuOrgIds instanceof Collection ? (Collection<?>) manuOrgIds : List.of(manuOrgIds);
            QFilter relation = new QFilter("org", "=", orgId);
            relation.and("manuorg", "in", manuOrgs);
            // Only audited relation bills count.
            relation.and("billstatus", "=", "C");
            List<Long> centerIds = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter AS costcenter",
                    relation.toArray())) {
                centerIds.add(row.getLong("costcenter"));
            }
            // When no relation bill matches, the list is empty and no centre passes.
            filter.and("id", "in", centerIds);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }
}
