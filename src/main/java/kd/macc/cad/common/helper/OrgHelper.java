/*
 * Answers organisation questions for the cost modules. The permission-filtered lists delegate to
 * ImportServiceHelper, which checks view rights org by org in number order, while the
 * multi-factory and cost-centre lookups query directly.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting and production organisations.
 */
public class OrgHelper {
    /** Whether the accounting org runs several manufacturing orgs. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        // Null and 0 return false without running a query.
        if (orgId == null || orgId == 0L) {
            return false;
        }
        // exists needs both filters to hold, so an org whose multifactory flag is unset counts as
        // single-factory.
        return QueryServiceHelper.exists("bos_org",
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("multifactory", "=", Boolean.TRUE)});
    }

    /** The accounting orgs the user may view the entity in, in the app. */
    public static List<Long> getCurrAccountOrg(String entityNumber, String appId) {
        // Every accounting org is a candidate, and only the user's view permission narrows the
        // list.
        return ImportServiceHelper.getPermOrgIds(new QFilter("isaccounting", "=", Boolean.TRUE), appId, entityNumber);
    }

    /** The production orgs of the accounting org that the user may use for the entity in the app. */
    public static List<Long> getProOrgsByOrgEntity(Long accOrgId, String entityNumber, String appNum) {
        // appNum is passed through as the app id, so the result equals
        // ImportServiceHelper.getUserHasPermProOrgsByAccOrg.
        return ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, appNum);
    }

    /** All cost centres of the accounting org. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        // This list gets no permission check, unlike the other lists in this class.
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter("accountorg", "=", orgId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The inventory orgs under the accounting org that the user may view the entity in. */
    public static List<Long> getUserHasPermStoreOrgsByAccOrg(Long accOrgId, String entityNumber, String appNum) {
        QFilter filter = new QFilter("accountorg", "=", accOrgId);
        // Inventory orgs must both belong to the accounting org and have isinventory true.
        filter.and("isinventory", "=", Boolean.TRUE);
        return ImportServiceHelper.getPermOrgIds(filter, appNum, entityNumber);
    }
}
