/*
 * Keeps the list's org and cost-account filter columns in step with each other and with the page
 * cache. filterContainerInit fills the org column first and caches its default, then fills the
 * cost-account column from that cached org. filterContainerSearchClick caches the org again,
 * refills the cost-account column only when the org changed, and then caches the other chosen
 * values. The F7 picker, beforeShowBill and subclasses all read the org through getOrgCache, and
 * every write goes through putOrgCache. The continueOp flag is reset at each click and operation,
 * and subclasses read it through continueOperate.
 */
package kd.macc.aca.formplugin.base;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * The base of the bill lists filtered by accounting org and cost account: the filter container's org and
 * cost-account columns are filled from the orgs the user may use and the cost accounts of the chosen orgs, and
 * the chosen values are kept in the page cache ("org": JSON array of id strings, "costaccount", "period",
 * "manuorg", "costcenter", "costCenterIds"), where the lists read them.
 */
public class BaseOrgAndCostAccountListPlugin extends AbstractListPlugin {
    protected static final String ORG_FIELD = "org";
    protected static final String COSTACCOUNT_FIELD = "costaccount";
    protected static final String COSTCENTER_FIELD = "costcenter";
    protected static final Log logger = LogFactory.getLog(BaseOrgAndCostAccountListPlugin.class);

    /** Whether the cost-account column starts on a default account (the main account of the org). */
    protected Boolean isCostAccountDef = Boolean.TRUE;
    /** Whether the click or operation under way may go on. */
    protected boolean continueOp = true;

    /**
     * Set by filterContainerInit when the list has a cost-account column, and null before that or
     * when there is no such column, so the search click and isCostAccountItem check it before use.
     */
    private CommonFilterColumn costAccountColumn;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn column : columns) {
            if (fieldName(column).equals(ORG_FIELD)) {
                CommonFilterColumn orgColumn = (CommonFilterColumn) column;
                List<ComboItem> orgs = getORGComboItemList();
                orgColumn.setComboItems(orgs);
                List<Object> chosen = getOrgCache();
                // An org cached earlier wins over the list's "org" param, and defaultValue keeps
                // it only while it is still one of the user's orgs; otherwise it falls back to the
                // first org, or to null when there are none. For example, cache ["7"] with orgs 3
                // and 7 gives "7", while cache ["9"] gives "3".
                String org = defaultValue(orgs, chosen != null ? chosen.get(0).toString() : getCustomParam(ORG_FIELD));
                orgColumn.setDefaultValue(org);
                // The fallback is cached as well, so getOrgCache always matches the shown default;
                // a null default removes the key.
                putOrgCache(org);
            }
        }
        for (FilterColumn column : columns) {
            if (fieldName(column).equals(COSTACCOUNT_FIELD)) {
                costAccountColumn = (CommonFilterColumn) column;
                resetCostAccount(costAccountColumn, getOrgCache());
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Only the custom filter values are read, and when there are none the cache stays as it
        // was.
        List<Map<String, List<Object>>> filters = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (filters == null) {
            return;
        }
        boolean orgChanged = false;
        for (Map<String, List<Object>> filter : filters) {
            String value = value(filter);
            if (field(filter).equals(ORG_FIELD)) {
                String before = getPageCache().get(ORG_FIELD);
                putOrgCache(value);
                // Both sides go through String.valueOf, so a missing key reads as "null" and a
                // first choice counts as a change; the compared values are the cached JSON, e.g.
                // ["3"] before and ["7"] after.
                orgChanged = !String.valueOf(before).equals(String.valueOf(getPageCache().get(ORG_FIELD)));
            }
        }
        if (orgChanged && costAccountColumn != null) {
            // Refilling rewrites the cached cost account to the new orgs' default before the
            // second pass runs.
            resetCostAccount(costAccountColumn, getOrgCache());
        }
        for (Map<String, List<Object>> filter : filters) {
            String field = field(filter);
            boolean account = field.equals(COSTACCOUNT_FIELD);
            // After an org change, the submitted account is cached only when it is among the
            // refilled items, so an account of the old org cannot overwrite the default just
            // chosen. Period, manuorg and costcenter are always cached, and a null value removes
            // their key.
            if ((account && (!orgChanged || isCostAccountItem(value(filter)))) || field.equals("period")
                    || field.equals("manuorg") || field.equals(COSTCENTER_FIELD)) {
                putCache(field, value(filter));
            }
        }
    }

    /** Whether the value is one of the cost-account column's items. */
    private boolean isCostAccountItem(String value) {
        return costAccountColumn != null && costAccountColumn.getComboItems().stream()
                .anyMatch(item -> item.getValue().equals(value));
    }

    private static String field(Map<String, List<Object>> filter) {
        // Strips a trailing ".id" or ".name", so "org.id" and "org.name" both match "org";
        // FieldName must hold at least one element.
        return String.valueOf(filter.get("FieldName").get(0)).replaceAll("\\.(id|name)$", "");
    }

    private static String value(Map<String, List<Object>> filter) {
        List<Object> values = filter.get("Value");
        // Returns the first value as text, or null when the filter carries none, which putCache
        // turns into removing the key.
        return values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Matches the cost-account field with any suffix, e.g. "costaccount.id".
        if (args.getFieldName().startsWith(COSTACCOUNT_FIELD)) {
            List<Object> orgs = getOrgCache();
            // With no org cached, the picker is filtered on org id 0.
            getCostAccountIdsFilter(args, orgs == null ? 0L : Long.valueOf(orgs.get(0).toString()));
        }
    }

    /** The hook of the cost-account column's picker: by default the accounts of the chosen org. */
    protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
        // An overriding subclass replaces this org condition; the QFilter is added to the picker's
        // existing list.
        args.getQfilters().add(new QFilter("calorg", "=", orgId));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        // Reset at every click, so a false left by an earlier click or operation does not carry
        // over to this one.
        continueOp = true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The same reset, at the start of each operation.
        continueOp = true;
    }

    /** Passes the chosen org, cost account, cost centre and manufacturing org to the opened bill, as Strings. */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        List<Object> orgs = getOrgCache();
        // Only the first cached org goes to the bill, and keys missing from the cache reach the
        // bill as null params.
        parameter.setCustomParam("orgId", orgs == null ? null : orgs.get(0).toString());
        parameter.setCustomParam(COSTACCOUNT_FIELD, getPageCache().get(COSTACCOUNT_FIELD));
        parameter.setCustomParam(COSTCENTER_FIELD, getPageCache().get(COSTCENTER_FIELD));
        parameter.setCustomParam("manuorg", getPageCache().get("manuorg"));
    }

    protected boolean continueOperate() {
        return continueOp;
    }

    /** The chosen org ids (Strings), null when none is chosen. */
    protected List<Object> getOrgCache() {
        String orgs = getPageCache().get(ORG_FIELD);
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        // The ids are parsed as Strings, so callers convert them with Long.valueOf. An empty array
        // "[]" also yields null, so a non-null result always has an element for get(0).
        List<Object> ids = new ArrayList<>(JSON.parseArray(orgs, String.class));
        return ids.isEmpty() ? null : ids;
    }

    protected String getCostAccountCacheKey() {
        return COSTACCOUNT_FIELD;
    }

    /** The list's own custom param as text, null when absent. */
    protected String getCustomParam(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        return value == null ? null : String.valueOf(value);
    }

    /** The accounting orgs the user may use for the listed bill in the current app. */
    protected List<ComboItem> getORGComboItemList() {
        // The orgs come back in number order, so the fallback default is the org with the lowest
        // number.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), AppIdHelper.getCurAppNum(getView()));
        return comboItems("bos_org", new QFilter("id", "in", orgIds), "number");
    }

    /** The enabled cost accounts of the orgs, the main account first; null when none. */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        // The ids are cached as text, and a non-numeric id throws NumberFormatException here.
        orgIds.forEach(id -> ids.add(Long.valueOf(id.toString())));
        QFilter filter = new QFilter("calorg", "in", ids);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", "C");
        // Ordering by ismainaccount desc puts the main account first, and that is the item
        // defaultValue falls back to.
        List<ComboItem> items = comboItems("cal_bd_costaccount", filter, "ismainaccount desc,number asc");
        return items.isEmpty() ? null : items;
    }

    /** The enabled basic-production cost centres the user may use under the org; null when none. */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        // orgId must be numeric text, because Long.valueOf throws otherwise.
        QFilter filter = CostCenterHelper.getCostCenterFilter(Long.valueOf(orgId), null,
                AppIdHelper.getCurAppNum(getView()), getBillEntityId());
        // Duty number "4" narrows the permission- and org-based filter from CostCenterHelper to
        // basic-production centres.
        filter.and("orgduty.number", "=", "4");
        filter.and("enable", "=", Boolean.TRUE);
        List<ComboItem> items = comboItems("bos_costcenter", filter, "number");
        return items.isEmpty() ? null : items;
    }

    /** Fills the cost-account column for the orgs; its default (the account chosen before, or the list's
     * "costaccount" param, when it is one of them, else the first account when isCostAccountDef) goes into the
     * page cache. */
    protected void resetCostAccount(CommonFilterColumn column, List<Object> orgIds) {
        // The old items are cleared first, so none of the previous orgs' accounts remain when the
        // new orgs have no account.
        column.getComboItems().clear();
        List<ComboItem> accounts = getCostAccountComboItemListBy(orgIds);
        column.setComboItems(accounts);
        String chosen = getPageCache().get(COSTACCOUNT_FIELD);
        // The account cached earlier is kept only if the new orgs still have it; otherwise the
        // list's "costaccount" param is tried.
        String given = accounts != null && accounts.stream().anyMatch(item -> item.getValue().equals(chosen)) ? chosen
                : getCustomParam(COSTACCOUNT_FIELD);
        String account = accounts == null ? null : defaultValue(accounts, given);
        // With isCostAccountDef off, only an explicitly given account survives, and a fallback to
        // the first account becomes null. For example, with items [M, N] and nothing given,
        // defaultValue returns M, which is kept when isCostAccountDef is TRUE; otherwise it is
        // dropped and the cache key is removed.
        if (account != null && !Boolean.TRUE.equals(isCostAccountDef) && !account.equals(given)) {
            account = null;
        }
        column.setDefaultValue(account);
        putCache(COSTACCOUNT_FIELD, account);
    }

    private static String fieldName(FilterColumn column) {
        return column.getFieldName().replaceAll("\\.(id|name)$", "");
    }

    /** The given value when it is one of the items, else the first item; null when there are none. */
    private static String defaultValue(List<ComboItem> items, String given) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (ComboItem item : items) {
            // A null given never equals an item's value, so it falls through to the first item.
            if (item.getValue().equals(given)) {
                return given;
            }
        }
        return items.get(0).getValue();
    }

    private void putOrgCache(String orgId) {
        // The org is stored as a one-element JSON array, e.g. "7" becomes ["7"], which is the form
        // getOrgCache parses.
        putCache(ORG_FIELD, orgId == null ? null : JSON.toJSONString(List.of(orgId)));
    }

    private void putCache(String key, String value) {
        // Null and empty values remove the key, so the cache never holds an empty string and
        // readers only need to check for null.
        if (value == null || value.isEmpty()) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, value);
        }
    }

    private static List<ComboItem> comboItems(String entity, QFilter filter, String orderBy) {
        List<ComboItem> items = new ArrayList<>();
        // Only id and name are read: the id text becomes the item's value and the name becomes its
        // caption.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", filter.toArray(), orderBy)) {
            ComboItem item = new ComboItem(new LocaleString(row.getString("name")), row.getString("id"));
            // An item equal to one already added is skipped, so a row the query repeats shows only
            // once.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }
}
