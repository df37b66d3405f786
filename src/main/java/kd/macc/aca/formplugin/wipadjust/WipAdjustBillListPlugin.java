/*
 * Backs the list of WIP adjustment bills. It narrows the list by the "adjustType" custom
 * parameter, the accounting org and, for multi-factory orgs, the permitted production orgs. It
 * also limits cost-center F7 choices and runs toolbar actions: referencing legal-entity accounting
 * data, tracking down to cost adjustment bills, opening the scheme list and importing by scheme.
 * beforeItemClick checks org, cost book and permissions first and cancels the click on failure, so
 * itemClick only runs for validated items. Every action reads the same state: the org as the first
 * element of getOrgCache(), the cost book from the page cache under COSTACCOUNT_FIELD, and
 * adjustType from the form's show parameter, which is also passed on to the forms it opens. Scheme
 * import finishes in closedCallBack, keyed by the "schemeimport" action id.
 */
package kd.macc.aca.formplugin.wipadjust;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 在产品调整单列表插件
 */
public class WipAdjustBillListPlugin extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the main toolbar and the advanced-container toolbar route their clicks to
        // itemClick, after beforeItemClick has had the chance to cancel them.
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adjustType = (String) formShowParameter.getCustomParam("adjustType");
        // The comparison ignores case, so "end" also counts; a missing adjustType (null) hides the
        // trackdown and push items and the sub-adjustment columns, the same as any other type.
        if (!"END".equalsIgnoreCase(adjustType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbl_trackdown", "tbl_push", "subadjustbillno", "subadjustid"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adjustType = (String) formShowParameter.getCustomParam("adjustType");
        if (adjustType != null) {
            // When no adjustType is passed, no type filter is added and bills of every adjust type
            // are listed.
            e.getQFilters().add(new QFilter("adjusttype", QCP.equals, adjustType));
        }
        List<Object> orgCache = getOrgCache();
        // The org defaults to the string "0" when the org cache is null or empty; each action in
        // this class repeats this same fallback.
        String orgId = "0";
        if (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) {
            orgId = String.valueOf(orgCache.get(0));
        }

        // In the MACC app with no org chosen, the list is restricted to org 0. Otherwise, only an
        // org with multiple factories enabled gets the production-org filter.
        if (CadEmptyUtils.isEmpty(orgId) && AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("org", QCP.equals, 0L));
        } else if (OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
            QFilter manuorgFilter = this.setManuorgFilter();
            // setManuorgFilter returns null when a production org is already in the page cache, so
            // no extra filter is added in that case.
            if (manuorgFilter != null) {
                e.getQFilters().add(manuorgFilter);
            }
        }
        e.setOrderBy("billno desc");
    }

    /**
     * 成本中心字段过滤值
     *
     * @return 过滤条件
     */
    private QFilter getCostCenterFilter() {
        String costCenterId;
        QFilter qfCostCenter = null;
        // A cost center already in the page cache short-circuits the method, which then returns
        // null with no filter.
        costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
        if (StringUtils.isEmpty(costCenterId)) {
            List<Object> orgCache = getOrgCache();
            String orgId = "0";
            if (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) {
                orgId = String.valueOf(orgCache.get(0));
            }
            // The combo items are the cost centers offered for the org; their values must parse as
            // longs or Long.valueOf throws NumberFormatException.
            List<ComboItem> costCenterComboItems = getCostCenterComboItemListBy(orgId);
            if (!CollectionUtils.isEmpty(costCenterComboItems)) {
                // 获取成本中心id
                List<Long> costCenterIds = new ArrayList<>(16);
                for (ComboItem combo : costCenterComboItems) {
                    costCenterIds.add(Long.valueOf(combo.getValue()));
                }
                // Builds an IN filter over every offered cost center id; when the org offers none,
                // the method returns null instead.
                qfCostCenter = new QFilter(COSTCENTER_FIELD, QCP.in, costCenterIds);
            }
        }
        return qfCostCenter;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Uses startsWith, so any filter field whose name begins with "costcenter" gets the same
        // restriction.
        if (fieldName.startsWith("costcenter")) {
            List<Object> orgCache = getOrgCache();
            String costAccount = this.getPageCache().get(this.getCostAccountCacheKey());
            Long costAccountId = null;
            // A cost book value in the page cache that is not numeric is only logged;
            // costAccountId stays null and the no-cost-book branch below is taken.
            try {
                if (!CadEmptyUtils.isEmpty(costAccount)) {
                    costAccountId = Long.parseLong(costAccount);
                }
            } catch (Exception ex) {
                logger.error("成本账簿转换错误: {}", costAccount);
            }

            String orgId = "0";
            if (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) {
                orgId = String.valueOf(orgCache.get(0));
            }

            // No cost book: the standard cost-center filter for the org, app and bill entity is
            // used, and only enabled cost centers are kept. The cost book is passed as null here.
            if (!CadEmptyUtils.isEmpty(orgId) && CadEmptyUtils.isEmpty(costAccountId)) {
                args.getQfilters().add(CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null,
                        this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                args.getQfilters().add(new QFilter("enable", QCP.equals, "1"));
            } else if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costAccountId)) {
                // With a cost book that isEliminPrice accepts, the group helper builds the filter
                // from both org and cost book, and no enable filter is added. Any other cost book
                // falls back to the same filters as the no-cost-book case.
                if (GroupCostHelper.isEliminPrice(costAccountId)) {
                    // 消内价
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(Long.valueOf(orgId), costAccountId,
                            this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    args.getQfilters().add(grpFilter);
                } else {
                    args.getQfilters().add(CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null,
                            this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                    args.getQfilters().add(new QFilter("enable", QCP.equals, "1"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 引用法人核算数据
            case "importcropdata":
                // continueOperate() from the base plugin can stop the action before any permission
                // check or lock.
                if (!this.continueOperate()) {
                    return;
                }
                // 检查是否有引用法人核算的功能权限
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(
                        Long.parseLong(RequestContext.get().getUserId()),
                        this.getView().getFormShowParameter().getAppId(),
                        "aca_wipadjustbill", "4A9BGL+QOEMK");
                // Lacking the specific permission ends the action without any message to the user.
                if (!hasPerm) {
                    return;
                }
                Map<String, String> resultMap = null;
                //当前核算组织
                List<Object> orgCache = getOrgCache();
                // The org falls back to 0 and the cost book falls back to 0 when absent. A
                // non-numeric cost-book cache value makes Long.parseLong throw.
                Long org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache)
                        ? Long.parseLong(orgCache.get(0).toString()) : 0L;
                //当前成本账簿
                Long costAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
                DynamicObject currPeriodAndDate = this.getCurrPeriodAndDate(org, costAccount);
                // No enabled system-control row for the org and cost book yields period 0, which
                // is still passed to the import.
                Long currentPeriod = currPeriodAndDate == null ? 0L : currPeriodAndDate.getLong("currentperiod");

                //分布式锁
                String lockId = "aca_wipadjustbill@" + org + "@" + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("引用法人核算数据同步锁。",
                        "WipAdjustBillListPlugin_7", "macc-aca-formplugin", new Object[0]));
                // tryLock does not wait; if another session holds the key, the user gets a "try
                // later" tip and nothing is imported.
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。",
                            "WipAdjustBillListPlugin_8", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                // The helper receives null as its third argument and the current adjustType. Any
                // exception is logged and shown as a failure, which leaves resultMap null so the
                // result handling below is skipped.
                try {
                    String adjustType = (String) this.getView().getFormShowParameter().getCustomParam("adjustType");
                    resultMap = WipAdjustHelper.importCropDataForNew(org, costAccount, null, currentPeriod, adjustType);
                } catch (Exception e) {
                    this.logger.error("引用法人核算数据错误。", e);
                    this.getView().showErrorNotification(ResManager.loadKDString("引用法人核算数据失败。",
                            "WipAdjustBillListPlugin_22", "macc-aca-formplugin", new Object[0]));
                } finally {
                    // Closing in finally releases the lock on both success and failure, so a
                    // failed import does not block later attempts.
                    if (lock != null) {
                        lock.close();
                    }
                }
                if (resultMap == null) {
                    return;
                }
                String count = resultMap.get("count");
                String tip = resultMap.get("tip");
                // A non-empty tip from the helper wins over the count and is shown without
                // refreshing the list. Otherwise an empty count means nothing was referenced.
                if (!CadEmptyUtils.isEmpty(tip)) {
                    this.getView().showTipNotification(tip);
                } else {
                    if (CadEmptyUtils.isEmpty(count)) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有可引用的数据。",
                                "WipAdjustBillListPlugin_9", "macc-aca-formplugin", new Object[0]));
                        return;
                    }
                    // Refreshes so the new bills appear, then reports the count; for example,
                    // count "3" gives a success message with 3 in place of %s.
                    this.getView().invokeOperation("refresh");
                    this.getView()
                            .showSuccessNotification(String.format(ResManager.loadKDString("成功引用%s条数据。",
                                            "WipAdjustBillListPlugin_10", "macc-aca-formplugin", new Object[0]),
                                    resultMap.get("count")));
                }
                break;
            // 下查成本调整单
            case "tbl_trackdown":
                BillList billlist = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                // Only bill-level selected rows are used; when none are selected, the click does
                // nothing.
                ListSelectedRowCollection billSelect = selectedRows.getBillListSelectedRowCollection();
                if (billSelect.isEmpty()) {
                    return;
                }
                List<Long> wipIds = billSelect.stream().map((row) -> {
                    return (Long) row.getPrimaryKeyValue();
                }).collect(Collectors.toList());
                // The "tbl_trackdown" key tells showAdjustBill to show a tip when nothing is
                // found.
                this.showAdjustBill(wipIds, "tbl_trackdown");
                break;
            // 在产品调整单方案设置-查询表
            case "schemelist":
                // Opens the scheme-setting list and seeds it with the current org and cost book (0
                // when absent), marking the source as "HyperLink".
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("aca_wipadjustschemeset", true, 1, false);
                List<Object> curOrgCache = getOrgCache();
                Long schemeListOrg = curOrgCache != null && !CadEmptyUtils.isEmpty(curOrgCache)
                        ? Long.parseLong(curOrgCache.get(0).toString()) : 0L;
                Long schemeListCostAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
                listShowParameter.setCustomParam("org", schemeListOrg);
                listShowParameter.setCustomParam("costaccount", schemeListCostAccount);
                listShowParameter.setCustomParam("source", "HyperLink");
                this.getView().showForm(listShowParameter);
                break;
            // 方案导入
            case "schemeimport":
                if (!this.continueOperate()) {
                    return;
                }
                List<Object> batAddOrgCache = getOrgCache();
                Long batAddOrg = batAddOrgCache != null && !CadEmptyUtils.isEmpty(batAddOrgCache)
                        ? Long.parseLong(batAddOrgCache.get(0).toString()) : 0L;
                Long batAddCostAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));

                // The batch-add form opens modally with org, cost book, the cost book's currency
                // and adjustType. Its close callback id "schemeimport" is what closedCallBack
                // matches to run the actual import.
                FormShowParameter batAddParam = new FormShowParameter();
                batAddParam.setFormId("aca_wipadjustbillbatadd");
                batAddParam.getOpenStyle().setShowType(ShowType.Modal);
                batAddParam.setCustomParam("org", batAddOrg);
                batAddParam.setCustomParam("costaccount", batAddCostAccount);
                batAddParam.setCustomParam("currency", CurrencyHelper.getCurrency(batAddCostAccount));
                batAddParam.setCustomParam("adjustType", this.getView().getFormShowParameter().getCustomParam("adjustType"));
                batAddParam.setCloseCallBack(new CloseCallBack(this, "schemeimport"));
                this.getView().showForm(batAddParam);
                break;
            default:
                break;
        }
    }

    /**
     * Reads a single system-control row for the org whose entry matches the cost book and is
     * enabled ('1'). It returns the current period with its begin and end dates, or whatever
     * queryOne gives when no row matches; callers treat a null result as period 0.
     */
    private DynamicObject getCurrPeriodAndDate(Long org, Long costAccount) {
        QFilter qfOrg = new QFilter("org", QCP.equals, org);
        QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals, costAccount);
        QFilter isEnabledFilter = new QFilter("entry.isenabled", QCP.equals, '1');
        return QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate", new QFilter[]{qfOrg, qfCostAccount, isEnabledFilter});
    }

    /**
     * 向成本调整单下查，或下推后打开成本调整单，无数据时提示
     *
     * @param wipIds 选择的调整单
     */
    private void showAdjustBill(List<Long> wipIds, String itemKey) {
        // Restricts the lookup to the given bills of the current adjustType that have a positive
        // sub-adjustment id in either the main entry or the sub-item entry.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String adjustType = (String) formShowParameter.getCustomParam("adjustType");
        QFilter wipBillFilter = new QFilter("id", QCP.in, wipIds);
        wipBillFilter.and(new QFilter("adjusttype", QCP.equals, adjustType));
        wipBillFilter.and((new QFilter("entryentity.subadjustid", QCP.large_than, 0L))
                .or("subitementry.sitemadjustid", QCP.large_than, 0L));
        // The two entry sources are aliased subadjustid and subadjustid1 so both ids can be read
        // from the same flattened row. Bills with several entries yield several rows, so the same
        // id or cost book can appear more than once.
        DynamicObjectCollection wipBills = QueryServiceHelper.query("aca_wipadjustbill",
                "costaccount,entryentity.subadjustid AS subadjustid,entryentity.subadjustbillno AS subadjustbillno,subitementry.sitemadjustid AS subadjustid1,subitementry.sitemadjustbillno AS subadjustbillno1",
                new QFilter[]{wipBillFilter});
        // With no matching bills, trackdown tells the user and stops. For the push path, the
        // method continues and ends in the else branch below without a message.
        if (wipBills.isEmpty() && "tbl_trackdown".equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据未存在下推的成本调整单。",
                    "WipAdjustBillListPlugin_1", "macc-aca-formplugin", new Object[0]));
            return;
        }
        List<Long> adjustbills = new ArrayList(10);
        List<Long> costaccounts = new ArrayList(10);
        Iterator<DynamicObject> wipBillIterator = wipBills.iterator();
        while (wipBillIterator.hasNext()) {
            DynamicObject dyn = wipBillIterator.next();
            Long id = dyn.getLong("subadjustid");
            // Each row can add up to two target ids, one from each entry source, plus one cost
            // book. Ids that CadEmptyUtils treats as empty are skipped.
            if (!CadEmptyUtils.isEmpty(id)) {
                adjustbills.add(id);
            }
            Long subId = dyn.getLong("subadjustid1");
            if (!CadEmptyUtils.isEmpty(subId)) {
                adjustbills.add(subId);
            }
            costaccounts.add(dyn.getLong("costaccount"));
        }
        // Only ids that still exist as cost adjustment sub-entity records are kept; the limit is
        // the number of collected ids. For example, if rows gave 5 and 7 but only 5 exists, the
        // list opens with 5 alone.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cal_costadjust_subentity",
                new QFilter[]{new QFilter("id", QCP.in, adjustbills)}, "", adjustbills.size());
        if (ids != null && ids.size() != 0) {
            // The surviving primary keys become a link-query set, so the opened list shows just
            // those records.
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            Iterator idIterator = ids.iterator();
            while (idIterator.hasNext()) {
                Object id = idIterator.next();
                linkQueryPkIdCollection.addLinkQueryPkId(id);
            }
            // The opened list is further limited to the cost books of the source bills. It opens
            // in a new main tab with its filter panels hidden.
            QFilter costaccountFilter = new QFilter("costaccount", QCP.in, costaccounts);
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cal_costadjust_subentity");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.getListFilterParameter().setFilter(costaccountFilter);
            showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            if (!costaccounts.isEmpty()) {
                // The cost books (as a JSON array) and the org id are left in this page's cache
                // under "adj_costaccount" and "adj_calorg" before the list is shown.
                this.getPageCache().put("adj_costaccount", JSON.toJSONString(costaccounts));
            }

            List<Object> orgCache = getOrgCache();
            String orgId = "0";
            if (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) {
                orgId = String.valueOf(orgCache.get(0));
            }

            if (!CadEmptyUtils.isEmpty(orgId)) {
                this.getPageCache().put("adj_calorg", orgId);
            }
            this.getView().showForm(showParameter);
        } else {
            // This second tip covers ids that were found on the bills but no longer exist as cost
            // adjustment records. The push path stays silent here too.
            if ("tbl_trackdown".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单据未存在下推成本调整单。",
                        "WipAdjustBillListPlugin_2", "macc-aca-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the batch-add dialog's callback is handled; other closed forms fall through to the
        // base class alone.
        if (!"schemeimport".equals(actionId)) {
            return;
        }
        // The dialog returns a Set<Long> of selected cost object ids; closing it with nothing
        // selected (null or empty) imports nothing.
        Set<Long> selectedCostObjectIds = (Set<Long>) e.getReturnData();
        if (selectedCostObjectIds == null || selectedCostObjectIds.isEmpty()) {
            return;
        }
        Map<String, String> resultMap = null;
        List<Object> orgCache = this.getOrgCache();
        Long org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache)
                ? Long.parseLong(orgCache.get(0).toString()) : 0L;
        Long costAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
        // The key adds "schemeimport", so scheme import and legal-entity data referencing use
        // different locks and do not block each other, even for the same org and cost book.
        String lockId = "aca_wipadjustbill@schemeimport@" + org + "@" + costAccount;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("方案导入同步锁。", "WipAdjustBillListPlugin_17", "macc-aca-formplugin"));
        boolean isLocked = lock.tryLock();
        if (!isLocked) {
            this.getView().showTipNotification(ResManager.loadKDString("当前核算组织和成本账簿正在进行方案导入，请稍后执行。",
                    "WipAdjustBillListPlugin_18", "macc-aca-formplugin", new Object[0]));
            return;
        }
        try {
            String adjustType = (String) this.getView().getFormShowParameter().getCustomParam("adjustType");
            // An exception is logged and shown as a failure, and resultMap stays null so no result
            // message follows. The lock is released in finally either way.
            resultMap = WipAdjustHelper.wipAdjustBillSchemeImport(org, costAccount, adjustType, selectedCostObjectIds);
        } catch (Exception ex) {
            this.logger.error("方案导入错误。", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("方案导入失败。",
                    "WipAdjustBillListPlugin_21", "macc-aca-formplugin", new Object[0]));
        } finally {
            lock.close();
        }

        if (resultMap == null) {
            return;
        }
        String count = resultMap.get("count");
        String tip = resultMap.get("tip");
        // Unlike the referencing action, a tip here still refreshes the list and is shown as a
        // message box rather than a notification.
        if (!CadEmptyUtils.isEmpty(tip)) {
            this.getView().invokeOperation("refresh");
            this.getView().showMessage(tip);
        } else if (CadEmptyUtils.isEmpty(count)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可导入的数据。",
                    "WipAdjustBillListPlugin_19", "macc-aca-formplugin", new Object[0]));
        } else {
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("成功导入%s条数据。",
                            "WipAdjustBillListPlugin_20", "macc-aca-formplugin", new Object[0]),
                    resultMap.get("count")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            // 向成本调整单下推
            case "push_donothing":
                // Runs only when the push succeeded. It opens the cost adjustment bills now linked
                // to the selected WIP bills, then refreshes the list.
                if (evt.getOperationResult().isSuccess()) {
                    BillList billlist = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                    ListSelectedRowCollection billSelect = selectedRows.getBillListSelectedRowCollection();
                    if (!billSelect.isEmpty()) {
                        List<Long> wipIds = billSelect.stream().map((row) -> {
                            return (Long) row.getPrimaryKeyValue();
                        }).collect(Collectors.toList());
                        // Passing "push_donothing" instead of "tbl_trackdown" keeps showAdjustBill
                        // from showing its "nothing found" tips after a push.
                        this.showAdjustBill(wipIds, "push_donothing");
                    }

                    this.getView().invokeOperation("refresh");
                }
                break;
            // 成本调整为0
            case "adjust_zero":
                // The list is refreshed after adjust-to-zero without checking whether the
                // operation succeeded.
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        String adjustType = (String) this.getView().getFormShowParameter().getCustomParam("adjustType");
        // Copies the list's adjustType onto every bill form opened from the list, so the bill sees
        // the same type the list was filtered by.
        bsp.setCustomParam("adjustType", adjustType);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String itemKey = e.getItemKey();
        // Each case validates in a fixed order: org, then cost book, then permission where one
        // applies. The first failure shows its tip and cancels the click, so itemClick never runs
        // for it.
        switch (itemKey) {
            case "tblnew":
                List<Object> orgCache = getOrgCache();
                String orgId = "0";
                if (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) {
                    orgId = String.valueOf(orgCache.get(0));
                }
                Long costAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));

                // The "0" fallback is passed to CadEmptyUtils.isEmpty; whether it counts as empty
                // depends on that helper.
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入核算组织。",
                            "WipAdjustBillListPlugin_3", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                            "WipAdjustBillListPlugin_5", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // 权限校验：功能点新增
                if (!PermItemCheckHelper.isPerm("aca_wipadjustbill", "47156aff000000ac", Long.valueOf(orgId))) {
                    String tips = ResManager.loadKDString("你没有该核算组织下新增权限，请联系管理员。",
                            "WipAdjustBillListPlugin_4", "macc-aca-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                break;
            case "importcropdata":
                List<Object> cropDataOrgCache = getOrgCache();
                String cropDataOrgId = "0";
                if (cropDataOrgCache != null && !CadEmptyUtils.isEmpty(cropDataOrgCache)) {
                    cropDataOrgId = String.valueOf(cropDataOrgCache.get(0));
                }
                Long cropDataCostAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
                if (CadEmptyUtils.isEmpty(cropDataOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入核算组织。",
                            "WipAdjustBillListPlugin_3", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(cropDataCostAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                            "WipAdjustBillListPlugin_5", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // 校验是否有新增权限
                if (!PermItemCheckHelper.isPerm("aca_wipadjustbill", "47156aff000000ac", Long.valueOf(cropDataOrgId))) {
                    String tips = ResManager.loadKDString("你没有该核算组织下新增权限，请联系管理员。",
                            "WipAdjustBillListPlugin_4", "macc-aca-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                String adjustType = (String) this.getView().getFormShowParameter().getCustomParam("adjustType");
                // This check is case-sensitive, unlike the one in afterCreateNewData. Only "END"
                // bills require a calculation result for the current period before referencing is
                // allowed.
                if ("END".equals(adjustType)) {
                    DynamicObject currPeriodAndDate = this.getCurrPeriodAndDate(Long.valueOf(cropDataOrgId), cropDataCostAccount);
                    if (!this.checkHasWipCal(Long.valueOf(cropDataOrgId), cropDataCostAccount
                            , currPeriodAndDate == null ? 0L : currPeriodAndDate.getLong("currentperiod"))) {
                        String tips = ResManager.loadKDString("集团组织未进行期末成本计算，不能引用法人核算数据。",
                                "WipAdjustBillListPlugin_6", "macc-aca-formplugin", new Object[0]);
                        this.getView().showTipNotification(tips);
                        e.setCancel(true);
                    }
                }
                break;
            // 在产品调整单方案设置-查询表
            case "schemelist":
                List<Object> schemeListCurOrgCache = getOrgCache();
                String schemeListOrgId = "0";
                if (schemeListCurOrgCache != null && !CadEmptyUtils.isEmpty(schemeListCurOrgCache)) {
                    schemeListOrgId = String.valueOf(schemeListCurOrgCache.get(0));
                }
                Long schemeListCostAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
                if (CadEmptyUtils.isEmpty(schemeListOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入核算组织。",
                            "WipAdjustBillListPlugin_3", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(schemeListCostAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                            "WipAdjustBillListPlugin_5", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            // 方案导入
            case "schemeimport":
                List<Object> curOrgCache = getOrgCache();
                String curOrgId = "0";
                if (curOrgCache != null && !CadEmptyUtils.isEmpty(curOrgCache)) {
                    curOrgId = String.valueOf(curOrgCache.get(0));
                }
                Long curCostAccount = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));

                if (CadEmptyUtils.isEmpty(curOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入核算组织。",
                            "WipAdjustBillListPlugin_3", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(curCostAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                            "WipAdjustBillListPlugin_5", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // 校验是否有导入权限
                if (!PermItemCheckHelper.isPerm("aca_wipadjustbill", "4730fc9f000003ae", Long.valueOf(curOrgId))) {
                    String tips = ResManager.loadKDString("你没有该核算组织下导入权限，请联系管理员。",
                            "WipAdjustBillListPlugin_16", "macc-aca-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查在产品是否计算
     *
     * @param org          组织
     * @param costAccoutId 成本账簿
     * @param period       期间
     * @return 是否存在计算结果
     */
    private Boolean checkHasWipCal(Long org, Long costAccoutId, Long period) {
        QFilter filter = new QFilter("org", QCP.equals, org);
        filter.and(new QFilter("costaccount", QCP.equals, costAccoutId));
        filter.and(new QFilter("period", QCP.equals, period));
        // True when at least one calculation result row exists for the exact org, cost book and
        // period.
        return QueryServiceHelper.exists("aca_calcresult", new QFilter[]{filter});
    }

    /**
     * 生产组织字段过滤值
     *
     * @return 过滤条件
     */
    private QFilter setManuorgFilter() {
        QFilter qfManuorg = null;
        // A production org already chosen in the page cache disables this filter, and the method
        // returns null.
        String manuorgId = this.getPageCache().get("manuorg");
        if (StringUtils.isEmpty(manuorgId)) {
            List<Object> orgCache = getOrgCache();
            String orgId = "0";
            if (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) {
                orgId = String.valueOf(orgCache.get(0));
            }

            List<ComboItem> manuorgIdComboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.valueOf(orgId),
                    this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            List<Long> manuorgIds = new ArrayList(16);
            // 0 is always included so bills with no production org stay visible. For example,
            // permitted orgs 11 and 12 give manuorg in (0, 11, 12), and an org with no permitted
            // production orgs gives manuorg in (0).
            manuorgIds.add(0L);
            if (!CollectionUtils.isEmpty(manuorgIdComboItems)) {
                for (ComboItem combo : manuorgIdComboItems) {
                    // Combo values must be numeric or Long.valueOf throws NumberFormatException.
                    manuorgIds.add(Long.valueOf(combo.getValue()));
                }
            }

            qfManuorg = new QFilter("manuorg", QCP.in, manuorgIds);
        }
        return qfManuorg;
    }
}
