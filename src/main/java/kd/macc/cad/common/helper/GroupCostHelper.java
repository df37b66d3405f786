package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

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

    /**
     * "引用法人核算数据": copies the bills of the entity that the group account's leaf accounts hold (of the period
     * when one is given, of the cost centre when one is given) into new draft bills of this org and account,
     * leaving out those referenced before; "count" = the bills created, or a "tip" for an account that is not a
     * group account.
     */
    public static Map<String, String> importCropDataForNew(Long orgId, Long costAccountId, Long costCenterId,
                                                           Long periodId, Map<String, Object> dateMap,
                                                           String entityNumber) {
        Map<String, String> result = new HashMap<>();
        if (!isGroupCostAccount(costAccountId) && !isCropGroupCostAccount(costAccountId)) {
            result.put("tip", ResManager.loadKDString("当前成本账簿不是集团成本账簿，不需要引用法人核算数据。",
                    "GroupCostHelper_0", "macc-cad-common"));
            return result;
        }
        QFilter filter = new QFilter("costaccount", "in", getGroupCostAccountLeafList(costAccountId));
        if (periodId != null && periodId != 0L) {
            filter.and("period", "=", periodId);
        }
        if (costCenterId != null) {
            filter.and("costcenter", "=", costCenterId);
        }
        QFilter referenced = new QFilter("costaccount", "=", costAccountId);
        referenced.and("srcbillid", ">", 0L);
        Set<Long> referencedIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "srcbillid", referenced.toArray())) {
            referencedIds.add(row.getLong("srcbillid"));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(entityNumber, "", filter.toArray())) {
            if (referencedIds.contains(source.getLong("id"))) {
                continue;
            }
            DynamicObject bill = OrmUtils.clone(source, true, true);
            bill.set("org", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("billstatus", "A");
            bill.set("srcbillid", source.getLong("id"));
            bill.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, bill, String.valueOf(orgId)));
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        result.put("count", String.valueOf(bills.size()));
        return result;
    }

    /** The rows of the entity (cost objects) the org and cost account see under the group rules. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber) {
        return getGroupCropOrgCostaccountQFilter(orgId, costAccountId, entityNumber, Boolean.FALSE);
    }
}
