/*
 * Answers questions about a cost account's group settings, turns them into query filters, and
 * copies leaf-account bills into a group account. Every decision starts from cal_bd_costaccount:
 * the grouptype and eliminprice fields decide how the account behaves, and
 * getGroupCostAccountLeafMap supplies the leaf accounts with their orgs. The filter builders and
 * both import methods reuse that map. importCropData deletes earlier copies before calling
 * importCropDataForNew, whose srcbillid check would otherwise skip leaf bills already copied. Each
 * predicate runs its own query, so testing several of them costs one round trip each.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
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

    /**
     * True only when grouptype is exactly "1". An unknown account reads as null and gives false.
     */
    public static boolean isGroupCostAccount(Long costAccountId) {
        return "1".equals(getAccountValue(costAccountId, "grouptype"));
    }

    /**
     * The same check against grouptype "2", so the two predicates never both hold for one account.
     */
    public static boolean isCropGroupCostAccount(Long costAccountId) {
        return "2".equals(getAccountValue(costAccountId, "grouptype"));
    }

    /**
     * Boolean.TRUE.equals reads a null or missing flag as false instead of throwing.
     */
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
        // The keys are copied into a new list, so callers may change it without touching the map.
        // The order follows the map's insertion order.
        return new ArrayList<>(getGroupCostAccountLeafMap(costAccountId).keySet());
    }

    /** The cost centres of the org and of the orgs of the group account's leaf accounts. */
    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entityNumber) {
        // The list starts with the org itself, so a non-group account still filters on its own
        // org. List.of rejects null, so orgId must not be null.
        List<Long> orgIds = new ArrayList<>(List.of(orgId));
        // A leaf org equal to orgId is added a second time, which does not change the result of an
        // in-filter.
        orgIds.addAll(getGroupCostAccountLeafMap(costAccountId).values());
        return new QFilter("accountorg", "in", orgIds);
    }

    /** The rows of the entity (cost objects) of the org and cost account; for a group account, those of its leaf
     * accounts and their orgs. */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber,
                                                            Boolean flag) {
        Map<Long, Long> leaves = getGroupCostAccountLeafMap(costAccountId);
        // With no leaves, which is the case for any non-group account, the filter matches the org
        // and account exactly.
        if (leaves.isEmpty()) {
            return new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId);
        }
        // For example, account 10 of org 1 with leaves 11 (org 2) and 12 (org 3) gives org in
        // [1,2,3] and costaccount in [11,12,10].
        List<Long> orgIds = new ArrayList<>(List.of(orgId));
        orgIds.addAll(leaves.values());
        List<Long> leafIds = new ArrayList<>(leaves.keySet());
        leafIds.add(costAccountId);
        return new QFilter("org", "in", orgIds).and("costaccount", "in", leafIds);
    }

    /**
     * "引用法人核算数据": copies the bills of the entity that the group account's leaf accounts hold (of the period
     * when one is given, of the cost centre when one is given) into new draft bills of this org and account,
     * leaving out those referenced before; "count" = the bills created, or a "tip" for an account that is not a
     * group account. With dates ("begindate", "enddate") the leaf bills booked within them are copied instead of
     * those of the period.
     */
    public static Map<String, String> importCropDataForNew(Long orgId, Long costAccountId, Long costCenterId,
                                                           Long periodId, Map<String, Object> dateMap,
                                                           String entityNumber) {
        return importCropDataForNew(orgId, costAccountId, costCenterId, periodId, dateMap, entityNumber, null);
    }

    /** The same, copying only the leaf bills that also meet the condition (null: all). */
    public static Map<String, String> importCropDataForNew(Long orgId, Long costAccountId, Long costCenterId,
                                                           Long periodId, Map<String, Object> dateMap,
                                                           String entityNumber, QFilter condition) {
        Map<String, String> result = new HashMap<>();
        // Either group type is accepted. Any other account gets only the tip and no count key.
        if (!isGroupCostAccount(costAccountId) && !isCropGroupCostAccount(costAccountId)) {
            result.put("tip", ResManager.loadKDString("当前成本账簿不是集团成本账簿，不需要引用法人核算数据。",
                    "GroupCostHelper_0", "macc-cad-common"));
            return result;
        }
        // Source bills come from the leaf accounts only, never from the group account itself.
        QFilter filter = new QFilter("costaccount", "in", getGroupCostAccountLeafList(costAccountId));
        // A non-empty date map takes precedence over the period. periodId then only decides the
        // period written on the copies.
        if (dateMap != null && !dateMap.isEmpty()) {
            filter.and("bookdate", ">=", dateMap.get("begindate")).and("bookdate", "<=", dateMap.get("enddate"));
        } else if (periodId != null && periodId != 0L) {
            filter.and("period", "=", periodId);
        }
        // Only null skips the cost-centre filter; 0 is filtered on as a value.
        if (costCenterId != null) {
            filter.and("costcenter", "=", costCenterId);
        }
        if (condition != null) {
            filter.and(condition);
        }
        // Collects the source ids already copied into this group account, across all periods, so
        // running the import again adds only bills not copied before.
        QFilter referenced = new QFilter("costaccount", "=", costAccountId);
        referenced.and("srcbillid", ">", 0L);
        Set<Long> referencedIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "srcbillid", referenced.toArray())) {
            referencedIds.add(row.getLong("srcbillid"));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(entityNumber, "", filter.toArray())) {
            // Already copied bills are still loaded and are only skipped here, in memory.
            if (referencedIds.contains(source.getLong("id"))) {
                continue;
            }
            // The copy gets this org, account and status, plus a link back to its source in
            // srcbillid, which the referenced check above reads on the next run.
            DynamicObject bill = OrmUtils.clone(source, true, true);
            bill.set("org", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("billstatus", "A");
            bill.set("srcbillid", source.getLong("id"));
            // The period is overwritten only when one is given; otherwise the copy keeps its
            // source's period.
            if (periodId != null && periodId != 0L) {
                bill.set("period", periodId);
            }
            // The copy is numbered after its org, account, status and period are set, so the
            // coding rule sees the copy's values rather than the source's.
            bill.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, bill, String.valueOf(orgId)));
            // Only a bill type that has this property has its entry and sub-item link fields
            // reset; other types skip both loops.
            if (bill.getDynamicObjectType().findProperty("subadjustid") != null) {
                // a copy has pushed nothing: it takes none of its source's push links
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    row.set("subadjustid", 0L);
                    row.set("subadjustbillno", null);
                }
                for (DynamicObject row : bill.getDynamicObjectCollection("subitementry")) {
                    row.set("sitemadjustid", 0L);
                    row.set("sitemadjustbillno", null);
                }
            }
            bills.add(bill);
        }
        // All copies are saved in one call. When nothing qualifies, an empty array is saved and
        // count is "0".
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        result.put("count", String.valueOf(bills.size()));
        return result;
    }

    /** The rows of the entity (cost objects) the org and cost account see under the group rules. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber) {
        // Delegates to getGroupCropOrgCostaccountQFilter, so a group account's filter also covers
        // its leaf accounts and their orgs.
        return getGroupCropOrgCostaccountQFilter(orgId, costAccountId, entityNumber, Boolean.FALSE);
    }

    /** The leaf cost accounts of a group cost account, each with its org (empty for any other account). */
    public static Map<Long, Long> getGroupCostAccountLeafMap(Long costAccountId) {
        // LinkedHashMap keeps the query's row order, which getGroupCostAccountLeafList passes on
        // as its list order.
        Map<Long, Long> leaves = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount",
                "leafentry.leafaccount AS leaf, leafentry.leafaccount.calorg AS org",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter("leafentry.leafaccount", ">", 0L)})) {
            // A leaf listed twice keeps a single key, holding the org of the last row read.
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
        // Leaves are added only in eliminate mark-up mode; a group account without it filters on
        // itself alone.
        if ((isGroupCostAccount(costAccountId) || isCropGroupCostAccount(costAccountId)) && isEliminPrice(costAccountId)) {
            for (Map.Entry<Long, Long> leaf : getGroupCostAccountLeafMap(costAccountId).entrySet()) {
                accountIds.add(leaf.getKey());
                orgIds.add(leaf.getValue());
            }
        }
        // For example, org 1 and account 10 in elimination mode with leaf 11 of org 2 give org in
        // [1,2] and account in [10,11].
        replaceFilter(filters, orgField, orgId, orgIds);
        replaceFilter(filters, costAccountField, costAccountId, accountIds);
    }

    private static void replaceFilter(List<QFilter> filters, String field, long id, List<Long> ids) {
        // An id of 0 leaves the list untouched, so a caller can reset one field and keep the
        // other.
        if (id != 0L) {
            // Matches both field and field.id, so an existing filter in either form is dropped
            // before the new one goes in. Null entries stay in the list.
            filters.removeIf(filter -> filter != null && List.of(field, field + ".id").contains(filter.getProperty()));
            filters.add(new QFilter(field, "in", ids));
        }
    }

    /** "引用法人核算数据" again: the group account's earlier copies of the period (and cost centre) are replaced by new
     * ones, as importCropDataForNew makes them. */
    public static void importCropData(Long orgId, Long costAccountId, Long costCenterId, Long periodId,
                                      Map<String, Object> dateMap, String entityNumber) {
        // Only earlier copies (srcbillid > 0) of this group account are deleted; bills entered
        // directly in the account stay.
        QFilter copies = new QFilter("costaccount", "=", costAccountId).and("srcbillid", ">", 0L);
        if (periodId != null && periodId != 0L) {
            copies.and("period", "=", periodId);
        }
        if (costCenterId != null) {
            copies.and("costcenter", "=", costCenterId);
        }
        // Deleting first removes the srcbillid marks, so the import below copies those leaf bills
        // again instead of skipping them.
        DeleteServiceHelper.delete(entityNumber, copies.toArray());
        // The import's result map is dropped here, so the caller gets neither a count nor a tip.
        importCropDataForNew(orgId, costAccountId, costCenterId, periodId, dateMap, entityNumber);
    }
}
