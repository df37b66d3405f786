/*
 * Builds filters and lists of cost accounts for an org and app. Accounts whose initialisation has
 * ended come from sca_startstdcost entries that are both enabled and initialised. Accounts that
 * are merely enabled come from CostAccountHelper.getOrgUseStdCostAccount. The id filters are
 * applied to cal_bd_costaccount, as getCostAccounts and getCostAccountItems do.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost accounts started (enabled) per org and app, and whether their initialisation has ended
 * (sca_startstdcost).
 */
public class StartCostHelper {

    /** id in the cost accounts of the org whose initialisation has ended in the app. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : getEndInitCostAccounts(orgId, appId)) {
            ids.add(row.getLong("costaccountid"));
        }
        return new QFilter("id", "in", ids);
    }

    /** The cost accounts of the org whose initialisation has ended in the app ("aca" when none), rows with
     * "costaccountid". */
    public static DynamicObjectCollection getEndInitCostAccounts(Long orgId, String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "aca" : appId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount AS costaccountid", filter.toArray());
    }

    /** id in the cost accounts enabled for the org in the app. */
    public static QFilter getEnableQfilterByOrg(Long orgId, Boolean flag, String appNum) {
        // Returns the same filter as getEnabledCostAccountIdsFilter for a one-org list.
        return getEnabledCostAccountIdsFilter(List.of(orgId), appNum);
    }

    /** id in the cost accounts enabled (started) for the orgs in the app. */
    public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIds, String appNum) {
        List<Long> ids = new ArrayList<>();
        // Org ids arrive as Object and go through toString, so Long, Integer or numeric String ids
        // all work; a non-numeric id makes Long.valueOf throw NumberFormatException. The accounts
        // of several orgs are appended as they come, repeats included.
        orgIds.forEach(id -> ids.addAll(CostAccountHelper.getOrgUseStdCostAccount(Long.valueOf(id.toString()), appNum)));
        return new QFilter("id", "in", ids);
    }

    /** The periods of the cost account's period type. */
    public static QFilter getPeriodTypeFilter(String appId, Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        // The filter is meant for period rows: it keeps those whose periodtype equals the value
        // read from the cost account on each call.
        return new QFilter("periodtype", "=", account == null ? "" : account.getString("periodtype"));
    }

    /** The cost accounts of the org whose initialisation has ended in the app (rows with "id"); null when none. */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean endInit, String appId) {
        // The end-of-initialisation ids from sca_startstdcost are applied to cal_bd_costaccount
        // and ordered by number. The method returns null rather than an empty collection, so
        // callers must check for null.
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
                getEndInitCostAccountIdsFilter(orgId, appId).toArray(), "number");
        return accounts.isEmpty() ? null : accounts;
    }

    /** The cost accounts started for the org in the app, as combo items (value: the id); empty when none. */
    public static List<ComboItem> getCostAccountItems(Long orgId, Boolean endInit, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        // Uses the enabled filter, not the end-of-initialisation one, so accounts still
        // initialising are listed too. Rows are ordered by number, and each item's value is the id
        // as text.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                getEnabledFilter(List.of(orgId), appNum).toArray(), "number")) {
            items.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("id")));
        }
        return items;
    }

    /** id in the cost accounts started (enabled) for these orgs in the app. */
    public static QFilter getEnabledFilter(List<Long> orgIds, String appNum) {
        // Copied into a new list because getEnabledCostAccountIdsFilter takes List<Object>, and a
        // List<Long> is not assignable to it.
        return getEnabledCostAccountIdsFilter(new ArrayList<>(orgIds), appNum);
    }
}
