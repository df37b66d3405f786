package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** The leaf cost accounts of a group cost account, each with its org (empty for any other account). */
    public static Map<Long, Long> getGroupCostAccountLeafMap(Long costAccountId) {
        Map<Long, Long> leaves = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount",
                "leafentry.leafaccount AS leaf, leafentry.leafaccount.calorg AS org",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter("leafentry.leafaccount", ">", 0L)})) {
            leaves.put(row.getLong("leaf"), row.getLong("org"));
        }
        return leaves;
    }

    /**
     * Sets the list's filters on the org and cost-account fields to the chosen ones, replacing those there (0:
     * that filter is left as it is); a group account in elimination mode brings in its leaf accounts and their orgs.
     */
    public static void resetOrgCostAccountFilter(List<QFilter> filters, String orgField, long orgId,
                                                 String costAccountField, long costAccountId) {
        List<Long> orgIds = new ArrayList<>(List.of(orgId));
        List<Long> accountIds = new ArrayList<>(List.of(costAccountId));
        if ((isGroupCostAccount(costAccountId) || isCropGroupCostAccount(costAccountId)) && isEliminPrice(costAccountId)) {
            for (Map.Entry<Long, Long> leaf : getGroupCostAccountLeafMap(costAccountId).entrySet()) {
                accountIds.add(leaf.getKey());
                orgIds.add(leaf.getValue());
            }
        }
        replaceFilter(filters, orgField, orgId, orgIds);
        replaceFilter(filters, costAccountField, costAccountId, accountIds);
    }

    private static void replaceFilter(List<QFilter> filters, String field, long id, List<Long> ids) {
        if (id != 0L) {
            filters.removeIf(filter -> field.equals(filter.getProperty()));
            filters.add(new QFilter(field, "in", ids));
        }
    }

    /** The entry and sub-entry of the bills that importCropData copies, per entity. */
    private static final Map<String, String[]> CROP_ENTRIES = Map.of("aca_terminalwipmatcheck",
            new String[]{"entryentity", "allocentry"});

    /**
     * "引用法人核算数据": replaces the group account's bills of the entity in the period (of the cost centre,
     * when given) with draft copies of its leaf accounts' bills whose book date lies within the dates
     * ("begindate", "enddate"; without dates, those of the same period).
     */
    public static void importCropData(Long orgId, Long costAccountId, Long costCenterId, Long periodId,
                                      Map<String, Object> dateMap, String entityNumber) {
        QFilter own = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId).and("period", "=", periodId);
        QFilter leaves = new QFilter("costaccount", "in", getGroupCostAccountLeafList(costAccountId));
        if (dateMap == null || dateMap.isEmpty()) {
            leaves.and("period", "=", periodId);
        } else {
            leaves.and("bookdate", ">=", dateMap.get("begindate")).and("bookdate", "<=", dateMap.get("enddate"));
        }
        if (costCenterId != null) {
            own.and("costcenter", "=", costCenterId);
            leaves.and("costcenter", "=", costCenterId);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id", leaves.toArray());
        DeleteServiceHelper.delete(entityNumber, own.toArray());
        String[] entries = CROP_ENTRIES.get(entityNumber);
        for (DynamicObject bill : bills) {
            bill.set("id", 0L);
            for (DynamicObject row : bill.getDynamicObjectCollection(entries[0])) {
                row.set("id", 0L);
                row.getDynamicObjectCollection(entries[1]).forEach(sub -> sub.set("id", 0L));
            }
            bill.set("org", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("period", periodId);
            bill.set("billstatus", "A");
            bill.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, bill, String.valueOf(orgId)));
        }
        SaveServiceHelper.save(bills);
    }
}
