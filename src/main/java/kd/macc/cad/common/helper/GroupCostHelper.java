package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group cost accounting: a group (or legal-entity group) cost account draws on the cost accounts of its leaf
 * (legal-entity) orgs; in "eliminate mark-up" mode its data come from those leaf accounts.
 */
public class GroupCostHelper {

    public static boolean isGroupCostAccount(Long costAccountId) {
        return "1".equals(getAccountValue(costAccountId, "grouptype"));
    }

    public static boolean isCropGroupCostAccount(Long costAccountId) {
        return "2".equals(getAccountValue(costAccountId, "grouptype"));
    }

    public static boolean isEliminPrice(Long costAccountId) {
        return Boolean.TRUE.equals(getAccountValue(costAccountId, "eliminprice"));
    }

    private static Object getAccountValue(Long costAccountId, String field) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", field,
                new QFilter("id", "=", costAccountId == null ? 0L : costAccountId).toArray());
        return account == null ? null : account.get(field);
    }

    /** The leaf cost accounts of a group cost account (empty for any other account). */
    public static List<Long> getGroupCostAccountLeafList(Long costAccountId) {
        List<Long> leafIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "leafentry.leafaccount AS leaf",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter("leafentry.leafaccount", ">", 0L)})) {
            leafIds.add(row.getLong("leaf"));
        }
        return leafIds;
    }

    /** The cost centres of the org and of the orgs of the group account's leaf accounts. */
    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entityNumber) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        List<Long> leafIds = getGroupCostAccountLeafList(costAccountId);
        for (DynamicObject leaf : QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                new QFilter("id", "in", leafIds).toArray())) {
            orgIds.add(leaf.getLong("calorg"));
        }
        return new QFilter("accountorg", "in", orgIds);
    }

    /** The rows of the entity (cost objects) of the org and cost account; for a group account, those of its leaf
     * accounts and their orgs. */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber,
                                                            Boolean flag) {
        List<Long> leafIds = getGroupCostAccountLeafList(costAccountId);
        if (leafIds.isEmpty()) {
            return new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId);
        }
        List<Long> orgIds = new ArrayList<>(List.of(orgId));
        for (DynamicObject leaf : QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                new QFilter("id", "in", leafIds).toArray())) {
            orgIds.add(leaf.getLong("calorg"));
        }
        leafIds.add(costAccountId);
        return new QFilter("org", "in", orgIds).and("costaccount", "in", leafIds);
    }
}
