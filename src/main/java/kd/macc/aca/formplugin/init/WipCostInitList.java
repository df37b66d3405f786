/*
 * Backs the list page of work-in-process cost initialization bills ("aca_wipcostinit"), scoped by
 * an accounting org and a cost account that the base plugin keeps in the page cache. Toolbar and
 * operation events check that selection first, and they cancel changes once the cost account has
 * finished initialization. "importcropdata" pulls legal-entity data through GroupCostHelper under
 * a lock keyed by org and cost account. "importmftstock" runs as a background progress task under
 * a per-org lock. That task imports cost objects, reads their component lists in batches, prices
 * the materials and builds or rebuilds one bill per production order entry before saving through
 * the "save" operation. The task's result map goes into the page cache under "responseInfo", and
 * closedCallBack reads it there when the progress form closes.
 */
package kd.macc.aca.formplugin.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipInitSubItem;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.helper.WipCostInitHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * List plugin that relies on the base class for the org and cost-account cache, the org combo
 * items, continueOperate(), the continueOp flag, COSTACCOUNT_FIELD and logger.
 */
public class WipCostInitList extends BaseOrgAndCostAccountListPlugin {
	/**
	 * 成本账簿
	 */
    private static final String COSTACCOUNT = "costaccount";
	/**
	 * 核算组织
	 */
    private static final String ORG_FIELD = "org";
	/**
	 * 业务类型
	 */
    private static final String BIZ_TYPE_RO = "RO";

    /**
     * Action id of the CloseCallBack registered with the import progress task; closedCallBack uses
     * it to tell the import's closing apart from other callbacks.
     */
    private static final String closeBack_importResult = "importResult";

    private static final String ALGOKEY = "WipCostInitList";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the sort order is set here: cost center number first, then bill number, both
        // ascending.
        e.setOrderBy("costcenter.number ASC, billno ASC");
    }


    /**
     * 获取成本账簿信息
     */
    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIdList) {
        // With org ids given, the accounts are limited to those orgs' calorg and to the accounts
        // enabled for the current app under the first org only. Without org ids, every org from
        // OrgHelper.getCurrAccountOrg is used and there is no app restriction. In both cases only
        // enabled accounts with status "C" qualify. The result puts main accounts first, then
        // sorts by number, and is null rather than empty when nothing matches.
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(orgIdList)) {
            List<Long> lOrgIds = new ArrayList<>();
            orgIdList.forEach(id -> lOrgIds.add(Long.valueOf(id.toString())));
            filter = new QFilter("calorg", "in", lOrgIds);
        } else {
            // 核算组织
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filter = new QFilter("calorg", "in", orgIds);

        }

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 成本账簿状态为生效
        QFilter statusFilter = new QFilter("status", "=", "C");

        // 只取当前应用已启用的成本账簿
        if (!CadEmptyUtils.isEmpty(orgIdList)) {
            // Only the first org in the list feeds the per-app restriction, so with several orgs
            // selected the other orgs' accounts must also be enabled for that org's app rows to
            // pass.
            filter.and("id", "in", this.getCurrentAppCostAccountIds(Long.valueOf(orgIdList.get(0).toString())));
        }

        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                new QFilter[] {filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(costAccounts)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        costAccounts.forEach(costAccount -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(costAccount.getString("name")));
            item.setValue(costAccount.getString("id"));
            // Duplicates are judged by ComboItem.equals, so an account that comes back twice from
            // the query is listed once.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Two kinds of F7 fields are narrowed. Fields whose name starts with "costaccount" are
        // limited to the current app's enabled, status "C" accounts of the first cached org.
        // Fields starting with "org." are blocked outright when the base class offers no org combo
        // items.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith(COSTACCOUNT)) {
            // 核算组织
            List<Object> orgCache = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgCache)) {
                long orgId = Long.parseLong(String.valueOf(orgCache.get(0)));
                QFilter filter = new QFilter("calorg", "=", orgId);
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                // 成本账簿状态为生效
                QFilter statusFilter = new QFilter("status", "=", "C");
                // 只取当前应用已启用的成本账簿
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    filter.and("id", "in", getCurrentAppCostAccountIds(orgId));
                }
                List<Object> costAccountIds = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount",
                        new QFilter[] {filter, statusFilter, enableFilter}, null, -1);
                // When no account qualifies, no id filter is added, so the F7 keeps only the
                // filters already present in args rather than showing an empty list.
                if (!CadEmptyUtils.isEmpty(costAccountIds)) {
                    QFilter idQFilter = new QFilter("id", "in", costAccountIds);
                    args.getQfilters().add(idQFilter);
                }
            } else {
                // "1=0" is always false, so the F7 lists nothing until an accounting org has been
                // chosen on the page.
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
            List<ComboItem> acctOrgs = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    private List<Long> getCurrentAppCostAccountIds(Long orgId) {
        // Reads the start-settings rows ("sca_startstdcost") of the org whose entries are enabled,
        // and keeps the cost account of each row whose appnum equals the form's app id. A null app
        // id yields an empty list, and the same account can appear more than once.
        List<Long> costAccountIds = new ArrayList<>(10);
        // 成本核算组织+已启用
        QFilter orgFilter = new QFilter(ORG_FIELD, "=", orgId);
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "appnum," + "entryentity.costaccount costaccount", new QFilter[] {orgFilter, useFilter});
        String appId = getView().getFormShowParameter().getAppId();
        for (DynamicObject startStdCost : startStdCosts) {
            // 只保留当前应用的成本账簿
            if ((appId != null) && (appId.equals(startStdCost.getString("appnum")))) {
                costAccountIds.add(startStdCost.getLong("costaccount"));
            }
        }
        return costAccountIds;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // 成本核算组织
        List<Object> orgCache = getOrgCache();
        // An empty cache becomes 0 for both ids, and orgCostAccountValidate treats these zero ids
        // as "not selected".
        Long orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L : Long.parseLong(orgCache.get(0).toString());
        // 成本账簿
        Long costAccountId = getPageCache().get(COSTACCOUNT) == null ? 0L : Long.parseLong(getPageCache().get(COSTACCOUNT));
        // Only "tblnew", "importcropdata" and "importmftstock" are checked; any other toolbar item
        // passes through untouched.
        switch (itemkey) {
        case "tblnew":
            // 新增
            if (!orgCostAccountValidate(evt, orgId, costAccountId)) {
                return;
            }
            break;
        case "importcropdata":
            // 引用法人核算数据
            if (!orgCostAccountValidate(evt, orgId, costAccountId)) {
                return;
            }
            break;
        case "importmftstock":
            // 组件清单导入
            if (!orgCostAccountValidate(evt, orgId, costAccountId)) {
                return;
            }
            // “剔除加价”模式下的集团成本账簿不能进行组件清单导入
            if ((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId)) && GroupCostHelper.isEliminPrice(costAccountId)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许操作。", "WipCostInitList_3",
                    "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                // paramValidate returns true on failure and has already shown its own message, so
                // the click only needs to be cancelled here.
                if (paramValidate(String.valueOf(costAccountId), Collections.singletonList(String.valueOf(orgId)))) {
                    evt.setCancel(true);
                    return;
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
        case "importcropdata":
            // Nothing happens when the base class's continueOperate() reports false, for example
            // after beforeDoOperation has set continueOp to false for an initialized account.
            if(!continueOperate())
                return;
            // Without this specific permission item on "aca_wipcostinit" for the current user and
            // app, the click ends silently with no message.
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(
                    Long.parseLong(RequestContext.get().getUserId()),
                    this.getView().getFormShowParameter().getAppId(),
                    "aca_wipcostinit", "4A9BGL+QOEMK");
            if(!hasPerm)
                break;
            // 引用法人核算数据
            Map<String, String> resultMap = null;
            // 成本核算组织
            List<Object> orgCache = getOrgCache();
            Long orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L
                : Long.parseLong(orgCache.get(0).toString());
            // 成本账簿
            Long costAccountId =
                getPageCache().get("costaccount") == null ? 0L : Long.parseLong(getPageCache().get("costaccount"));
            // The lock key joins form, org and cost account, so imports for different org and
            // account pairs can run at the same time while a second import for the same pair is
            // refused.
            String lockId = "aca_wipcostinit@" + orgId + "@" + costAccountId;
            DLock lock = DLock
                .create(lockId,
                    ResManager.loadKDString("引用法人核算数据同步锁",
                        "WipCostInitList_6",
                        "macc-aca-formplugin",
                        new Object[0]));
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。", "WipCostInitList_18",
                    "macc-aca-formplugin", new Object[0]));
                return;
            }
            try {
                // An exception is shown as an error; resultMap then stays null and the method
                // returns.
                resultMap = GroupCostHelper.importCropDataForNew(orgId, costAccountId, null,0L,null, "aca_wipcostinit");
            } catch (Exception e) {
                logger.error("引用法人核算数据错误。", e);
                this.getView().showErrorNotification(ResManager.loadKDString("引用法人核算数据失败。", "WipCostInitList_27",
                    "macc-aca-formplugin", new Object[0]));
            } finally {
                // The lock is released in finally whether the import returned or threw, before the
                // result is examined.
                if (lock != null) {
                    lock.close();
                }
            }
            if (resultMap == null) {
                return;
            }
            // A non-empty "tip" wins over "count", and an empty count is reported as "no data".
            // Only a non-empty count refreshes the list and reports "%s records imported" with
            // that count.
            String count = resultMap.get("count");
            String tip = resultMap.get("tip");
            if (!CadEmptyUtils.isEmpty(tip)) {
                this.getView().showTipNotification(tip);
                break;
            }
            if (CadEmptyUtils.isEmpty(count)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可引用的数据。", "WipCostInitList_4",
                    "macc-aca-formplugin", new Object[0]));
                break;
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(String.format(ResManager
                .loadKDString("成功引用%s条数据。", "WipCostInitList_5",
                    "macc-aca-formplugin", new Object[0]),
                resultMap.get("count")));
            break;
        default:
            break;
        }

    }

    /**
     * 核算组织或成本账簿为空的情况
     */
    private boolean orgCostAccountValidate(BeforeItemClickEvent evt, Long orgId, Long costAccountId) {
        // Checks the org before the cost account, so only the first missing value is reported. On
        // failure it shows a tip, cancels the click and returns false.
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitList_10", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return false;
        }
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "WipCostInitList_1", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Hands the cached cost account id to the bill form being opened as custom parameter
        // "costaccountId". The value is null when no account has been cached.
        e.getParameter().setCustomParam("costaccountId", getPageCache().get(COSTACCOUNT));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // 成本账簿
        Long costAccountId =
            getPageCache().get(COSTACCOUNT_FIELD) == null ? 0L : Long.parseLong(getPageCache().get(COSTACCOUNT_FIELD));
        switch (operateKey) {
        case "new":
            if(!continueOperate())
                return;
            // 期初数据校验
            if (AcaCostAccountHelper.isInited(costAccountId, AppIdHelper.getCurAppNum(getView()))) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "新增失败。当前成本账簿已经结束初始化。",
                    "WipCostInitList_2",
                    "macc-aca-formplugin",
                    new Object[0]));
                args.setCancel(true);
                continueOp = false;
            }
            break;
        case "importcropdata":
            if(!continueOperate())
                return;
            if(AcaCostAccountHelper.isInited(costAccountId, AppIdHelper.getCurAppNum(getView()))) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "引用法人核算数据失败，当前成本账簿已经结束初始化。",
                    "WipCostInitList_28", "macc-aca-formplugin",
                    new Object[0]));
                args.setCancel(true);
                continueOp = false;
            }
            break;
            
        case "submit":
            // checkCostAccountInit returns true when the operation may go on, so zero rows are
            // removed only for bills that are actually allowed to submit.
            if (checkCostAccountInit(args)) {
                // 清理金额、累计投入成本、累计完工成本均为0的期初分录
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] pkValues = listSelectedData.getPrimaryKeyValues();
                clearEntryEntity(listSelectedData, pkValues);
            }

            break;

        case "delete":
        case "unsubmit":
        case "audit":
        case "unaudit":
        case "importmftstock":
        case "importentry":
        case "importsubentry":
            // 期初数据校验
            checkCostAccountInit(args);
            break;
        default:
            break;
        }

    }

    /**
     * 期初数据提交时清理金额、累计投入成本、累计完工成本均为0的分录
     */
    private void clearEntryEntity(ListSelectedRowCollection listSelectedData, Object[] pkValues) {
        // Loads the selected bills in full and, per bill, drops entry rows where amount,
        // yearinputamt and yearfinishamt are all zero, counting null as zero. For example, a row
        // with 0, null, 0 is removed while 0, 5, 0 is kept. Rows are gathered first and removed
        // afterwards so the collection is not changed while it is being iterated. Only bills that
        // lost a row are saved, which means an empty array is saved when nothing changed.
        Set<DynamicObject> changedBills = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(listSelectedData)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkValues,
                EntityMetadataCache.getDataEntityType("aca_wipcostinit"));
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                List<DynamicObject> zeroRows = new ArrayList<>();
                for (DynamicObject row : entryEntity) {
                    BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
                    BigDecimal yearInputAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearinputamt"));
                    BigDecimal yearFinishAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearfinishamt"));
                    // 金额，累计投入成本，累计完工成本同时为0时，则需要删除
                    if (amount.compareTo(BigDecimal.ZERO) == 0
                        && yearInputAmount.compareTo(BigDecimal.ZERO) == 0
                        && yearFinishAmount.compareTo(BigDecimal.ZERO) == 0) {
                        zeroRows.add(row);
                    }
                }
                for (DynamicObject zeroRow : zeroRows) {
                    entryEntity.remove(zeroRow);
                    changedBills.add(bill);
                }
            }
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list is refreshed after every callback, before the action id is examined.
        this.getView().invokeOperation("refresh");
        String actionId = closedCallBackEvent.getActionId();
        if (closeBack_importResult.equals(actionId)) {
            String responseInfoStr = getPageCache().get("responseInfo");
            if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                return;
            }
            // "error" is checked before "success", so a map holding both is reported as a failure.
            // A missing responseInfo entry shows nothing.
            Map<String, String> responseInfo = (Map)SerializationUtils.fromJsonString(responseInfoStr, Map.class);
            if (responseInfo.containsKey("error")) {
                getView().showErrorNotification(
                    ResManager.loadKDString("导入组件清单失败", "WipCostInitList_22", "macc-aca-formplugin",
                        new Object[0]));
            } else if (responseInfo.containsKey("success")) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("导入组件清单成功", "WipCostInitList_20", "macc-aca-formplugin",
                        new Object[0]));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, String> improtWipCostInit(String costAccountId, String progressId, String orgId) {

        // Drives the whole component-list import and reports progress as it goes. The bar is set
        // to 0, then 40 after the cost-object import, 45 after the id query and 50 before the
        // batches start. Each saved batch then advances it by 45 divided by the batch count. Any
        // Throwable becomes "error" entries in the returned map and a progress error, and finally
        // always closes the progress with refreshProgress(-1).
        Map<String, String> responseInfo = new HashMap<>(2);
        try {
            if (!CadEmptyUtils.isEmpty(progressId)) {
                ProgressHelper.setProgress(progressId,
                    ResManager.loadKDString("处理中", "WipCostInitList_7",
                        "macc-aca-formplugin", new Object[0]),
                    0, 100, "%");
            }
            DynamicObject costAccount =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(costAccountId), "cal_bd_costaccount");
            // Cost objects are imported first, so the query right after it sees the cost objects
            // created for this org.
            costObjectImport(orgId, AppIdHelper.getCurAppNum(this.getView()));
            ProgressHelper.setProgress(progressId,
                ResManager.loadKDString("处理中", "WipCostInitList_7",
                    "macc-aca-formplugin", new Object[0]),
                40, 100, "%");
            logger.info("在产品成本初始化引入开始：{}", costAccountId);
            // 核算组织+生产类型+业务类型+单据状态
            QFilter filter = new QFilter("org", "=", Long.valueOf(orgId));
            filter.and(new QFilter("producttype", "=", "C"));
            filter.and(new QFilter("biztype", "=", BIZ_TYPE_RO));
            filter.and(new QFilter("billstatus", "=", "C"));
            // 获取成本对象
            DynamicObjectCollection costObjectIdDy = QueryServiceHelper.query("cad_costobject", "id", filter.toArray());
            ProgressHelper.setProgress(progressId,
                ResManager.loadKDString("处理中", "WipCostInitList_7",
                    "macc-aca-formplugin", new Object[0]),
                45, 100, "%");
            // No candidate cost objects is reported as a success with "successQty" "0", not as an
            // error.
            if (costObjectIdDy.isEmpty()) {
                logger.info("在产品成本初始化引入：costObjectRows为空");
                responseInfo.put("successQty", "0");
                // 返回成功
                responseInfo.put("success",
                    ResManager.loadKDString("导入成功", "WipCostInitList_21",
                        "macc-aca-formplugin", new Object[0]));
                return responseInfo;
            }
            
            List<Long> costObjectIdList = costObjectIdDy.stream().map(x-> x.getLong("id")).collect(Collectors.toList());
            // Ids are processed in batches of 2000. For example, 4500 ids give three batches of
            // 2000, 2000 and 500, and partitionProcess is 45/3 = 15, so the bar reads 65, 80 and
            // 95 after each saved batch.
            List<List<Long>> partition = Lists.partition(costObjectIdList, 2000);
            ProgressHelper.setProgress(progressId,
                ResManager.loadKDString("处理中", "WipCostInitList_7",
                    "macc-aca-formplugin", new Object[0]),
                50, 100, "%");
            
            int partitionProcess = 45 / partition.size();
            int queryDataProcess = 0;
            
            for (List<Long> costObjectIds : partition) {
                // The counter advances even for batches skipped by the continues below, so a later
                // saved batch jumps the bar past the skipped share.
                queryDataProcess += partitionProcess;
                QFilter costObjectIdfilter = new QFilter("id", "in", costObjectIds);
                DataSet costObjectRows =
                    QueryServiceHelper.queryDataSet("WipCostInitList", "cad_costobject",
                    "id,probill,isoutsource,costcenter,material.masterid as costmaterial,auxpty as costauxpty,sotype",
                    costObjectIdfilter.toArray(), null);
                // 获取要素明细资料
                DynamicObjectCollection elementDetail = getElementDetail(orgId);
                Map<Long, String> elementDetailMap = new HashMap<>(5);
                if (elementDetail != null) {
                    elementDetailMap =
                            elementDetail.stream().collect(Collectors.toMap(x -> x.getLong("element.id"),
                                y -> y.getString("element.type"), (x, y) -> x));
                }
    
                Set<Long> mftorderIds = new HashSet<>(16);
                Set<Long> omMftorderIds = new HashSet<>(16);
                Set<Long> propMftorderIds = new HashSet<>(16);
                // 生产工单ID与成本对象关系
                Map<Long, Long> proEntryToCostObjIdMap = new HashMap<>(32);
                // The loop iterates a copy so that costObjectRows can still be copied again for
                // the join in getWipCostInitDataSet.
                DataSet costObjectRowsCopy = costObjectRows.copy();
                while (costObjectRowsCopy.hasNext()) {
                    Row costObjectRow = costObjectRowsCopy.next();
                    String sotype = costObjectRow.getString("sotype");
                    Long probill = costObjectRow.getLong("probill");
                    Long costObjId = costObjectRow.getLong("id");
                    // Every cost object lands in exactly one order set: sotype "PPB" goes to
                    // process orders, otherwise isoutsource goes to outsourced orders, and all
                    // others go to regular production orders.
                    if ("PPB".equals(sotype)) {
                        // 流程生产工单id
                        propMftorderIds.add(probill);
                    } else if (costObjectRow.getBoolean("isoutsource")) {
                        // 委外工单id
                        omMftorderIds.add(probill);
                    } else {
                        // 生产工单id
                        mftorderIds.add(probill);
                    }
                    // Keyed by order entry id, so when two cost objects share a probill the later
                    // row overwrites the earlier one.
                    proEntryToCostObjIdMap.put(probill, costObjId);
                }
    
                // 没有生产工单id、委外工单id、流程生产工单id，不处理
                if (CadEmptyUtils.isEmpty(omMftorderIds) && CadEmptyUtils.isEmpty(mftorderIds)
                        && CadEmptyUtils.isEmpty(propMftorderIds)) {
                    logger.info("在产品成本初始化引入：生产工单id、委外工单id、流程生产工单id为空");
                    continue;
                }
    
                // 获取成本核算开始期间
                DynamicObject startPeriod = PeriodHelper.getStartPeriod(Long.valueOf(costAccountId));
                if (startPeriod == null) {
                    logger.info("在产品成本初始化引入：成本账簿开始期间为空");
                    continue;
                }
                Date costAccountStartPeriod = startPeriod.getDate("begindate");
                if (costAccountStartPeriod == null) {
                    logger.info("在产品成本初始化引入：成本账簿开始核算期间为空");
                    continue;
                }
    
                // Besides returning quantities, this call replaces the contents of the three sets
                // with the entry ids that pass the booking-date filter, and getMftOrderRows then
                // queries only those entries.
                DataSet orderEntryQtyDataSet =
                        buildComAssemblyDataSet(mftorderIds, omMftorderIds, propMftorderIds, costAccountStartPeriod);
                // 获取组件清单、委外工单的明细数据
                DataSet mftOrderRows = getMftOrderRows(mftorderIds, omMftorderIds, propMftorderIds);
                if (mftOrderRows == null) {
                    logger.info("在产品成本初始化引入：获取组件清单、委外工单数据为空");
                    continue;
                }

                // 给期初数据分录加组件清单分录信息
                mftorderIds.addAll(omMftorderIds);
                mftorderIds.addAll(propMftorderIds);
                Set<Long> costObjectIdSet = new HashSet<>();
    
                mftorderIds.forEach(x -> {
                    costObjectIdSet.add(proEntryToCostObjIdMap.get(x));
                });
    
                DataSet wipCostInitDataSet =
                        getWipCostInitDataSet(Long.valueOf(orgId), Long.valueOf(costAccountId), orderEntryQtyDataSet,
                        mftOrderRows, costObjectRows.copy());
    
                // 最终保存
                if (wipCostInitDataSet.isEmpty()) {
                    continue;
                }
                saveData(costAccountId, orgId, costAccount, wipCostInitDataSet, proEntryToCostObjIdMap, elementDetail,
                        elementDetailMap, costObjectIdSet);
    
                ProgressHelper.setProgress(progressId,
                    ResManager.loadKDString("处理中", "WipCostInitList_7",
                        "macc-aca-formplugin", new Object[0]),
                    50 + queryDataProcess, 100, "%");
            }
            responseInfo.put("success",
                ResManager.loadKDString("导入成功", "WipCostInitList_21",
                    "macc-aca-formplugin", new Object[0]));
        } catch (Throwable e) {
            logger.info("在产品成本初始化引入出错：", e);
            responseInfo.put("error",
                ResManager.loadKDString("导入失败", "WipCostInitList_24", "macc-aca-formplugin",
                    new Object[0]));
            MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
            MsgUtils.putMsg2Map("error",
                String.format(ResManager.loadKDString("导入失败：%s", "WipCostInitList_8",
                    "macc-aca-formplugin", new Object[0]), e.toString()),
                responseInfo);
            ProgressHelper.showError(progressId, e.getMessage());
        } finally {
            refreshProgress(ResManager.loadKDString("在产品成本初始化导入完成", "WipCostInitList_9",
                "macc-aca-formplugin", new Object[0]),
                -1, 0, false, progressId);
        }
        return responseInfo;
    }

    private boolean paramValidate(String costaccountId, List<String> orgIdList) {
        // Returns true, after showing a message, as soon as one check fails; callers treat true as
        // "stop". The checks run in order: cost account chosen, account not initialized, org
        // given, status "C" cost object rules exist for the first org, every such rule has biztype
        // "RO", and the user holds the given permission on "aca_wipcostinit".
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择成本账簿。", "WipCostInitList_1", "macc-aca-formplugin", new Object[0]));
            return true;
        }
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        if (AcaCostAccountHelper.isInited(Long.parseLong(costaccountId), appNum)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前成本账簿已经结束初始化，不允许当前操作。", "WipCostInitList_23", "macc-aca-formplugin", new Object[0]));
            return true;
        }

        // 暂时只支持单核算组织
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitList_10", "macc-aca-formplugin", new Object[0]));
            return true;
        }

        // 校验全部中心的成本计算方法是否是工单法
        QFilter orgQf = new QFilter("accountorg", "=", Long.valueOf(orgIdList.get(0)));
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype",
                new QFilter[] {orgQf, billStatusQf});
        if (CadEmptyUtils.isEmpty(costObjRule)) {
            this.getView().showTipNotification(ResManager.loadKDString("存在全部成本中心未设置成本计算方法=工单法，不支持按组件清单引入子物料数据。", "WipCostInitList_11",
                    "macc-aca-formplugin", new Object[0]));
            return true;
        }

        // A mutable counter is needed because the lambda cannot reassign a local variable.
        AtomicInteger i = new AtomicInteger();
        costObjRule.forEach(x -> {
            if (BIZ_TYPE_RO.equals(x.getString("biztype"))) {
                i.set(i.get() + 1);
            }
        });

        if (0 == i.get()) {
            this.getView().showTipNotification(ResManager.loadKDString("存在全部成本中心未设置成本计算方法=工单法，不支持按组件清单引入子物料数据。", "WipCostInitList_11",
                "macc-aca-formplugin", new Object[0]));
            return true;
        } else if (i.get() < costObjRule.size()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("存在部分成本中心未设置“工单成本”的成本计算方法，导入数据可能存在偏差。", "WipCostInitList_12", "macc-aca-formplugin", new Object[0]));
            return true;
        }

        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIdList.get(0), false, appNum,
                "aca_wipcostinit", "47156aff000000ac")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("无“在产品成本初始化”的“新增”权限，请联系管理员。", "WipCostInitList_13", "macc-aca-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * 数据保存
     */
    private void saveData(String costaccountId, String orgId, DynamicObject costAccount, DataSet wipCostInitDataSet,
                          Map<Long, Long> proEntryToCostObjIdMap, DynamicObjectCollection elementDetail, Map<Long, String> elementDetailMap, Set<Long> costObjectIdSet) {
        logger.info("在产品成本初始化引入：封装保存数据开始");
        getSaveDataList(costaccountId, orgId, costAccount, wipCostInitDataSet, proEntryToCostObjIdMap, elementDetail,
                elementDetailMap, costObjectIdSet);
    }

    /**
     * 按生产工单组装期初单据，已存在且为暂存状态的单据重建材料分录，不存在的新建
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void getSaveDataList(String costAccountId, String orgId, DynamicObject costAccount, DataSet wipCostInitDataSet,
                                 Map<Long, Long> proEntryToCostObjIdMap, DynamicObjectCollection elementDetail, Map<Long, String> elementDetailMap, Set<Long> costObjectIdSet) {

        // Holds the probill of the group being built. A new bill is started whenever a row's
        // probill differs from it, so rows of one order entry must arrive together.
        Long preOrderentryid = 0L;

        // 取账簿核算币
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(costAccountId))});

        // Every new bill takes the currency of the cost account's calculation policy.
        Long currency = result.getLong("currency");

        // 包装保存数据
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // 已经存在的期初数据
        DynamicObjectCollection existWipCostInitIdsDy =
            WipCostInitHelper.getWipCostInitDyCollection(Long.valueOf(orgId), Long.valueOf(costAccountId));
        Map<Long, DynamicObject> existWipCostInit = new HashMap<>(16);
        Set<Long> wipCostInitIdSet = new HashSet<>(16);
        Map<Long, String> existWipCostInitIdsMap = new HashMap<>(16);
        if (!existWipCostInitIdsDy.isEmpty()) {
            logger.info("组件清单重复引入问题-existWipCostInitIdsDy：{}", existWipCostInitIdsDy.size());
            // Maps order entry id to the billstatus of the existing bill; when duplicates occur,
            // the first row wins.
            existWipCostInitIdsMap =
                existWipCostInitIdsDy.stream().collect(Collectors.toMap((x -> x.getLong("probill")),
                (y -> y.getString("billstatus")), ((o1, o2) -> o1)));
            wipCostInitIdSet = existWipCostInitIdsDy.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            logger.info("组件清单重复引入问题-wipCostInitIdSet，长度===={},值===={}", existWipCostInit.size(),
                wipCostInitIdSet);
            // The result is used below as keyed by order entry id (probill), which is how its
            // containsKey and get calls look it up.
            existWipCostInit = WipCostInitHelper.getExistWipCostInit(wipCostInitIdSet);
            logger.info("组件清单重复引入问题-existWipCostInit，长度===={}", existWipCostInit.size());
        }

        // 取价接口分项信息
        boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(Long.parseLong(costAccountId));
        logger.info("组件清单引入-成本账簿是否为分项：{}", isViewSubItem);

        DataSet priceDataSet =
            getPrice(costAccountId, orgId, isViewSubItem, wipCostInitDataSet.copy());
        Map<Long, List<Row>> priceMap = new HashMap<>();
        if (priceDataSet != null) {
            // Price rows are grouped by material so getEntryEntity can sum all rows of one child
            // material.
            for (Row row : priceDataSet) {
                Long material = row.getLong("material");
                if (!priceMap.containsKey(material)) {
                    priceMap.put(material, new ArrayList<>());
                }
                priceMap.get(material).add(row);
            }
        }
        
        logger.info("组件清单引入，取价接口分项信息，是否分项==={}，值==={}", isViewSubItem, priceMap);

        DynamicObject[] costObjectDynamicObjects =
            BusinessDataServiceHelper.load(costObjectIdSet.toArray(), EntityMetadataCache.getDataEntityType("cad_costobject"));

        Map<Long, DynamicObject> costObjectMap = new HashMap<>();
        if(costObjectDynamicObjects != null) {
            for (DynamicObject costObjectDynamicObject : costObjectDynamicObjects) {
                costObjectMap.put(costObjectDynamicObject.getLong("id"), costObjectDynamicObject);
            }
        }
        
        DynamicObject wipCostInitListDy = null;
        // 数据行
        List<DynamicObject> saveList = new ArrayList<>(16);

        // 获取组织配置 默认子要素
        Set<Long> materialSet = new HashSet<>(16);
        DataSet wipCostInitDataSetCopy = wipCostInitDataSet.copy();
        for (Row row : wipCostInitDataSetCopy) {
            materialSet.add(row.getLong("material"));
        }
        // The service maps each child material to a pair, read below as [0] element and [1]
        // subelement, taken from the org's default sub-element configuration.
        @SuppressWarnings("unchecked")
        Map<Long, Long[]> matIdToPairMap =
            (Map<Long, Long[]>)DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService",
                "getSubElementByOrg", new Object[] {Long.valueOf(orgId), materialSet, new Date(), Boolean.TRUE});

        Set<Long> elementSet = new HashSet<>();
        Set<Long> subElementSet = new HashSet<>();

        if (!CadEmptyUtils.isEmpty(matIdToPairMap)) {
            matIdToPairMap.values().forEach(x -> {
                elementSet.add(x[0]);
                subElementSet.add(x[1]);
            });
        }

        // Each row is one child material of one order entry. The group branch runs once per order
        // entry, and getEntryEntity runs for every row, including the group's first row.
        while (wipCostInitDataSet.hasNext()) {
            // 重新包装为期初dy
            Row wipCostInit = wipCostInitDataSet.next();
            Long costCenterId = wipCostInit.getLong("costcenter");
            Long material = wipCostInit.getLong("material");
            Long probillId = wipCostInit.getLong("probill");
            BigDecimal stockqty = wipCostInit.getBigDecimal("stockqty");
            BigDecimal quainwaqty = wipCostInit.getBigDecimal("quainwaqty");
            BigDecimal unquainwaqty = wipCostInit.getBigDecimal("unquainwaqty");
            BigDecimal scrinwaqty = wipCostInit.getBigDecimal("scrinwaqty");
            // 期初数量=数量-合格品入库数量-不合格品入库数量-报废品入库数量
            BigDecimal initqty = stockqty.subtract(quainwaqty).subtract(unquainwaqty).subtract(scrinwaqty);

            // 子物料为空continue
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }

            // 按生产工单分组：已存在的期初单据更新，不存在则新建
            if (wipCostInitListDy == null || !preOrderentryid.equals(probillId)) {

                if (existWipCostInit.containsKey(probillId)) {
                    // 因为按行循环，记录此时的orderentryid值于preOrderentryid
                    preOrderentryid = probillId;
                    // 获取期初已引入的数据 先清除材料要素分录，然后按照默认子要素逐个新增分录
                    // 暂存中才可以
                    if ("A".equals(existWipCostInitIdsMap.get(probillId))) {
                        wipCostInitListDy = existWipCostInit.get(probillId);

                        if (CadEmptyUtils.isEmpty(wipCostInitListDy)) {
                            continue;
                        }
                        DynamicObjectCollection entryentityDy =
                            wipCostInitListDy.getDynamicObjectCollection("entryentity");
                        //如果分录中无数据，则不进行后续操作
                        if(entryentityDy.isEmpty()) {
                            // Skipping here leaves the bill as the current one, but it is never
                            // added to saveList. Later rows of the same order entry reach
                            // getEntryEntity, find no entries and change nothing.
                            continue;
                        }

                        List<DynamicObject> removeDynamicObjects = new ArrayList<>();
                        for (DynamicObject dynamicObject : entryentityDy) {

                            // 获取单据分录要素类型
                            String elementTypeStr = null;
                            long elementType = 0L;
                            try {
                                // An element counts as material when the map gives type "001".
                                // Only when the lookup throws is the fallback element.type 1 used,
                                // because elementType otherwise stays 0.
                                elementTypeStr = elementDetailMap.get(dynamicObject.getLong("element"));
                            } catch (Exception e) {
                                logger.error("getSaveDataList error -> {}", e.getMessage());
                                elementType = dynamicObject.getLong("element.type");
                            }

                            // 不是材料要素跳过
                            if (!"001".equals(elementTypeStr) && elementType != 1L)
                                continue;

                            DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                            // Material entries are emptied and then removed, so the rebuilt bill
                            // gets fresh material entries from the default sub-elements while
                            // non-material entries are kept.
                            subentryentity.clear();
                            removeDynamicObjects.add(dynamicObject);
                        }
                        if (!CadEmptyUtils.isEmpty(removeDynamicObjects)) {
                            removeDynamicObjects.forEach(entryentityDy::remove);
                        }
                        if (!CadEmptyUtils.isEmpty(subElementSet)) {
                            // 初始化分录行
                            AtomicInteger size = new AtomicInteger();
                            subElementSet.forEach((x -> {
                                DynamicObject entryRow = entryentityDy.addNew();
                                entryRow.set("seq", size.incrementAndGet());
                                // Every new material entry uses the first element in elementSet's
                                // iteration order, and its sub-element is one of the configured
                                // default sub-elements.
                                entryRow.set("element", new ArrayList<>(elementSet).get(0));
                                entryRow.set("subelement", x);
                            }));
                        }
                    } else {
                        wipCostInitListDy = null;
                        continue;
                    }

                } else {
                    preOrderentryid = probillId;
                    // 初始化期初dy，包装好值
                    wipCostInitListDy = BusinessDataServiceHelper.newDynamicObject("aca_wipcostinit");
                    // setBillNo returns an empty string when no code rule number can be obtained.
                    wipCostInitListDy.set("billno", setBillNo(wipCostInitListDy, orgId));
                    wipCostInitListDy.set("org", orgId);
                    wipCostInitListDy.set("costaccount", costAccount);
                    wipCostInitListDy.set("costcenter", costCenterId);
                    wipCostInitListDy.set("costobject", proEntryToCostObjIdMap.get(probillId));
                    wipCostInitListDy.set("billstatus", "A");
                    wipCostInitListDy.set("source", "importmftstock");
                    wipCostInitListDy.set("currency", currency);
                    wipCostInitListDy.set("initqty", initqty);
                    // 取成本对象的物料、基本单位及辅助属性
                    DynamicObject costObject = costObjectMap.get(proEntryToCostObjIdMap.get(probillId));
                    DynamicObject materialDy = costObject.getDynamicObject("material");
                    Map<Long, Long> matBaseUnit =
                        MatHelper.getMatBaseUnit(Collections.singleton((Long)materialDy.getPkValue()));
                    if (!matBaseUnit.isEmpty()) {
                        wipCostInitListDy.set("baseunit", matBaseUnit.get(materialDy.getPkValue()));
                    }
                    wipCostInitListDy.set("auxpty", costObject.getLong("auxpty.id"));
                    wipCostInitListDy.set("assignedproduct", materialDy);
                    wipCostInitListDy.set("creator", currUserId);
                    wipCostInitListDy.set("createtime", date);
                    wipCostInitListDy.set("modifier", currUserId);
                    wipCostInitListDy.set("modifytime", date);

                    DynamicObjectCollection entryentity = wipCostInitListDy.getDynamicObjectCollection("entryentity");
                    AtomicInteger size = new AtomicInteger();
                    // 初始化分录行，无要素明细时不处理
                    if (elementDetail != null) {
                        if (!CadEmptyUtils.isEmpty(subElementSet)) {
                            // 初始化分录行
                            subElementSet.forEach((x -> {
                                DynamicObject entryRow = entryentity.addNew();
                                entryRow.set("seq", size.incrementAndGet());
                                entryRow.set("element", new ArrayList<>(elementSet).get(0));
                                entryRow.set("subelement", x);
                            }));
                        }
                        for (DynamicObject ele : elementDetail) {
                            long elementId = ele.getLong("element.id");
                            if ("001".equals(elementDetailMap.get(elementId))) {
                                // 材料要素，直接引入子物料即可对应子要素
                                continue;
                            }
                            size.set(size.get() + 1);
                            DynamicObject entryRow = entryentity.addNew();
                            entryRow.set("seq", size.get());
                            entryRow.set("element", elementId);
                            entryRow.set("subelement", ele.getLong("subelement.id"));
                        }
                    }
                }
                // Each order entry's bill is added once, when its group starts, whether it is an
                // existing draft or a new bill.
                saveList.add(wipCostInitListDy);
            }
            // 封装子物料与金额
            getEntryEntity(elementDetailMap, wipCostInitListDy, material, wipCostInit, priceMap, isViewSubItem,
                matIdToPairMap);
        }
        if (!CadEmptyUtils.isEmpty(saveList)) {
            // Material entry amounts are summed from the sub-entries, and empty material entries
            // are pruned, before the bills are saved.
            updateEntryEntity(elementDetailMap, saveList, matIdToPairMap);
            // 保存dy list
            logger.info("组件清单引入-保存，个数：{}", saveList.size());
            // The "save" operation runs its validations. A failure ends the import with its first
            // validation message, or the operation's message when it has none, as an error.
            OperationResult resultOp = OperationServiceHelper.executeOperate("save", "aca_wipcostinit",
                saveList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!resultOp.isSuccess()) {
                String message = resultOp.getValidateResult().getValidateErrors().isEmpty() ? resultOp.getMessage()
                    : resultOp.getValidateResult().getValidateErrors()
                    .get(0).getAllErrorInfo().get(0).getMessage();
                logger.info("组件清单引入-保存错误信息：{}", message);
                // Throwing here ends improtWipCostInit in its catch, which turns the message into
                // the "error" result.
                throw new IllegalStateException(message);
            }
            logger.info("组件清单引入-保存，个数：{}", resultOp);
        }
    }

    private void updateEntryEntity(Map<Long, String> elementDetailMap, List<DynamicObject> saveList, Map<Long, Long[]> matIdToPairMap) {
        // For each bill, every material entry's amount becomes the sum of its sub-entries'
        // subamount. Material entries without sub-entries are recorded by their 1-based position.
        // They are removed only when at least one material entry has sub-entries, so a bill whose
        // material entries are all empty keeps them. Example: entries [material with none, labor,
        // material with 2] give positions [1], count 2 and removeCount 1; since 1 < 2, the first
        // entry is removed.
        saveList.forEach(bill -> {
            DynamicObjectCollection entryentityDy = bill.getDynamicObjectCollection("entryentity");
            int removeIndex = 0;
            //记录材料要素总数
            int count = 0;
            int removeCount = 0;
            List<Integer> removeIndexList = new ArrayList<>();
            if(!entryentityDy.isEmpty()) {
                for (DynamicObject dynamicObject : entryentityDy) {
                    removeIndex++;
                    // 获取单据分录要素类型
                    String elementTypeStr = null;
                    long elementType = 0L;
                    try {
                        elementTypeStr = elementDetailMap.get(dynamicObject.getLong("element"));
                    } catch (Exception e) {
                        logger.error("updateEntryEntity error -> {}", e.getMessage());
                        elementType = dynamicObject.getLong("element.type");
                    }

                    // 不是材料要素跳过
                    if (!"001".equals(elementTypeStr) && elementType != 1L) {
                        continue;
                    }
                    count++;
                    // 定义材料总金额
                    BigDecimal amount = BigDecimal.ZERO;
                    // 子分录
                    DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                    if (subentryentity.isEmpty()) {
                        removeCount++;
                        removeIndexList.add(removeIndex);
                        continue;
                    }
                    for (DynamicObject object : subentryentity) {
                        amount = amount.add(object.getBigDecimal("subamount"));
                    }
                    dynamicObject.set("amount", amount);
                }
                //全部移除就不移除了
                if (!CadEmptyUtils.isEmpty(removeIndexList) && removeCount < count) {
                    // 从末尾向前遍历移除
                    ListIterator<DynamicObject> listIterator = entryentityDy.listIterator(entryentityDy.size());
                    while (listIterator.hasPrevious()) {
                        int index = listIterator.previousIndex();
                        listIterator.previous();
                        // previousIndex is 0-based and the recorded positions are 1-based, hence
                        // the +1.
                        if (removeIndexList.contains(index + 1)) {
                            listIterator.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * 按子物料对应的子要素，在材料要素分录下新增子分录并计算金额
     */
    private void getEntryEntity(Map<Long, String> elementDetailMap, DynamicObject wipCostInitListDy, Long material, Row wipCostInit, Map<Long, List<Row>> priceMap, boolean isViewSubItem, Map<Long, Long[]> matIdToPairMap) {
        // A null bill means the order entry's group was skipped, so the row is ignored.
        if (wipCostInitListDy == null) {
            return;
        }
        // 获取单据分录
        DynamicObjectCollection entryentityDy = wipCostInitListDy.getDynamicObjectCollection("entryentity");
        if(!entryentityDy.isEmpty()) {
            // 找到对应子要素材料这条分录
            for (DynamicObject dynamicObject : entryentityDy) {

                // 获取单据分录要素类型
                String elementTypeStr = null;
                long elementType = 0L;
                try {
                    elementTypeStr = elementDetailMap.get(dynamicObject.getLong("element"));
                } catch (Exception e) {
                    logger.error("getEntryEntity error -> {}", e.getMessage());
                    elementType = dynamicObject.getLong("element.type");
                }

                // 不是材料要素跳过
                if (!"001".equals(elementTypeStr) && elementType != 1L)
                    continue;
                // 子分录
                DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                int size = subentryentity.size();
                // 找到相同的对应子要素
                long subelementId = dynamicObject.getLong("subelement_id");
                if (subelementId == 0L) {
                    subelementId = dynamicObject.getLong("subelement");
                }
                // A sub-entry is added only under the material entry whose sub-element equals the
                // sub-element configured for this child material.
                long subelementMapperId = matIdToPairMap.get(material)[1];
                if (subelementId != subelementMapperId) {
                    continue;
                }
                // 初始化子分录
                DynamicObject subentryentityDy = subentryentity.addNew();
                // The sub-entry id is generated up front from the sub-entry table's id sequence.
                long entryId = DB.genLongId("t_aca_wipcostinitsubentry");
                subentryentityDy.set("id", entryId);
                subentryentityDy.set("submateriel", material);
                subentryentityDy.set("subbaseunit", wipCostInit.get("materialunit"));
                subentryentityDy.set("subauxpty", wipCostInit.getLong("auxpty"));
                BigDecimal subqty = wipCostInit.getBigDecimal("wipqty");
                subentryentityDy.set("subqty", subqty);
                // The sequence continues after the sub-entries already present under this entry.
                subentryentityDy.set("seq", size + 1);
                BigDecimal actualCostSum = BigDecimal.ZERO;
                List<Row> rows = new ArrayList<>(16);
                // Without price rows for the material, the sub-entry gets no subamount. The amount
                // summed later in updateEntryEntity then depends on what the "subamount" field
                // holds by default.
                if (priceMap.containsKey(material)) {
                    rows = priceMap.get(material);

                    if (!CadEmptyUtils.isEmpty(rows)) {

                        for (Row row : rows) {
                            BigDecimal actualcost = row.getBigDecimal("actualcost");
                            BigDecimal baseqty = row.getBigDecimal("baseqty");
                            // The unit cost is the sum over all price rows of actualcost/baseqty,
                            // each rounded to 10 places half-up. For example, 50/10 = 5 and 6/3 =
                            // 2 give 7, and a wipqty of 4 makes subamount 28.
                            actualCostSum = actualCostSum.add(actualcost.divide(baseqty,10, BigDecimal.ROUND_HALF_UP));
                        }
                    }
                    // 子分录金额
                    BigDecimal subamount = subqty.multiply(actualCostSum);
                    subentryentityDy.set("subamount", subamount);

                    // For cost accounts that track sub-items, each price row also becomes a
                    // WipInitSubItem with its own element, sub-element and amount, stored as JSON
                    // in "subitemjson_tag".
                    if (isViewSubItem) {
                        // 分项 组装json
                        List<WipInitSubItem> subItems = new ArrayList<>(10);
                        if (!CadEmptyUtils.isEmpty(rows)) {

                            rows.forEach((x) -> {
                                WipInitSubItem subItem = new WipInitSubItem();
                                subItem.setSelement(x.getLong("costelement"));
                                subItem.setSsubelement(x.getLong("costsubelement"));
                                BigDecimal actualcost  = x.getBigDecimal("actualcost");
                                BigDecimal baseqty  = x.getBigDecimal("baseqty");
                                subItem.setSamount(subqty.multiply(actualcost.divide(baseqty,10, BigDecimal.ROUND_HALF_UP)));
                                subItems.add(subItem);
                            });
                            subentryentityDy.set("subitemjson_tag", JSONObject.toJSONString(subItems));
                        }
                    }
                }
            }
        }
    }

    /**
     * 取价
     */
    private DataSet getPrice(String costaccountId, String orgId, boolean isViewSubItem, DataSet wipCostInitDataSetCopy) {
        // The passed copy is consumed here only to collect the distinct child materials to price.
        logger.info("在产品成本初始化-引入组件清单-调用取价接口开始");
        // 取价接口
        Set<Long> materialIds = new HashSet<>(16);
        while (wipCostInitDataSetCopy.hasNext()) {
            Row wipCostInit = wipCostInitDataSetCopy.next();
            // 子物料
            Long material = wipCostInit.getLong("material");
            materialIds.add(material);
        }

        DataSet priceDataSet =
            getPriceDataSet(Long.valueOf(costaccountId), Long.valueOf(orgId), materialIds, isViewSubItem);
        logger.info("在产品成本初始化-引入组件清单-调用取价接口结束");
        return priceDataSet;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Only the "importmftstock" operation leads to the background import; other operations end
        // here without any effect.
        String opKey = event.getOperateKey();
        if ("importmftstock".equals(opKey)) {
            // 获取组织、成本账簿
            String costaccountId = getPageCache().get("costaccount");
            String orgId = getPageCache().get("org");
            List<String> orgList = new ArrayList<>(10);
            if (!StringUtils.isEmpty(orgId)) {
                // The cached "org" entry is a JSON list, and only its first element is used as the
                // org id.
                orgList = (List)SerializationUtils.fromJsonString(orgId, List.class);
                if (!CadEmptyUtils.isEmpty(orgList)) {
                    orgId = orgList.get(0);
                }
            }

            // The import needs an org id that is neither empty nor "0" and that passes
            // OrgUnitServiceHelper.checkOrgFunction with "10".
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)
                    || !OrgUnitServiceHelper.checkOrgFunction(Long.parseLong(orgId), "10")) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("未获取到选中的核算组织。", "WipCostInitList_0", "macc-aca-formplugin", new Object[0]));
                return;
            }
            if (paramValidate(costaccountId, orgList)) {
                return;
            }

            // 加锁
            String lockId = "WipImportmftstock" + orgId;
            DLock lock = DLock.create(lockId,
                    ResManager.loadKDString("在产品成本初始化-组件清单导入", "WipCostInitList_19",
                            "macc-aca-formplugin", new Object[0]));
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据正在生成更新申请单，请稍后执行。", "WipCostInitList_25",
                        "macc-aca-formplugin", new Object[0]));
                return;
            }
            // 开启线程

            String progressId = UUID.randomUUID().toString();
            // Copied into a variable that is never reassigned so the lambda can capture it,
            // because orgId is reassigned above.
            String finalOrgId = orgId;
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("导入数据", "WipCostInitList_26", "macc-aca-formplugin", new Object[0]),
                    () -> {
                        // 期初调用组件清单导入
                        Map<String, String> responseInfo = new HashMap<>(2);
                        try {
                            responseInfo = improtWipCostInit(costaccountId, progressId, finalOrgId);
                        } catch (Exception e) {
                            logger.error("improtWipCostInit error -> {}", e.getMessage());
                            MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s",
                                    "WipCostInitList_8", "macc-aca-formplugin", new Object[0]), e.toString()), responseInfo);
                            ProgressHelper.showError(progressId, e.getMessage());
                        } finally {
                            // The lock is released only when the background task finishes, so it
                            // stays held for the whole import, not just for this click.
                            lock.close();
                        }
                        // 返回结果
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        // closedCallBack reads this entry after the progress form closes with the
                        // closeBack_importResult action.
                        getPageCache().put("responseInfo", responseInfoStr);
                    }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));

        }

    }

    /**
     * 联查组件清单、成本对象及工单数量，获取保存时的全部数据
     */
    private DataSet getWipCostInitDataSet(Long orgId, Long costAccountId, DataSet orderEntryQtyDataSet,
                                          DataSet mftOrderRows, DataSet costObjectRows) {
        // Builds the rows that getSaveDataList turns into bills. Each combines one order entry and
        // one child material with summed wipqty, its cost object fields and its order-entry
        // quantities.
        logger.info("在产品成本初始化引入：getWipCostInitDataSet-联查获取保存时全部数据开始");
        // 将汇总结果与组件清单，合并到数据中
        HashSet<Long> matIdSet = new HashSet<>();
        DataSet mftOrderRowsCopy = mftOrderRows.copy();
        while (mftOrderRowsCopy.hasNext()) {
            Row row = mftOrderRowsCopy.next();
            Long material = row.getLong("material");
            matIdSet.add(material);
        }
        DataSet affectPriceDs = CostObjectHelper.getHasAuxptyDimMatDs(orgId, costAccountId, matIdSet, false);
        DataSet bomVersionDs = getBomVersionDs(matIdSet);
        // 不启用辅助属性维度的物料不取辅助属性，不启用物料版本的物料不取版本
        mftOrderRows = mftOrderRows.leftJoin(affectPriceDs).on("material", "effectpricemat")
                .select(new String[] {"orderentryid", "unit", "material", "lot", "wipqty", "matversion",
                        "case when effectpricemat>0  then auxpty else 0L end auxpty", "materialunit"})
                .finish().leftJoin(bomVersionDs).on("material", "enableVersionMat").select(new String[] {"orderentryid",
                        "unit", "material", "lot", "wipqty", "auxpty",
                        "case when enableVersionMat>0  then matversion else 0L end matversion", "materialunit"})
                .finish()
                .groupBy(new String[] {"orderentryid", "unit", "material", "matversion", "lot", "auxpty", "materialunit"})
                .sum("wipqty").finish();
        // 联查获取保存时全部数据
        DataSet wipCostInitDataSet =
            mftOrderRows.leftJoin(costObjectRows).on("orderentryid", "probill")
                .select(mftOrderRows.getRowMeta().getFieldNames(), costObjectRows.getRowMeta().getFieldNames()).finish()
                .orderBy(new String[] {"orderentryid"});
        // entryid holds the filtered order entry ids from buildComAssemblyDataSet, so stockqty and
        // the inbound quantities are null for entries that failed the booking-date filter.
        wipCostInitDataSet = wipCostInitDataSet.leftJoin(orderEntryQtyDataSet).on("probill", "entryid")
                .select(wipCostInitDataSet.getRowMeta().getFieldNames(),
                        orderEntryQtyDataSet.getRowMeta().getFieldNames())
                .finish();
        logger.info("在产品成本初始化引入：getWipCostInitDataSet-联查获取保存时全部数据结束");
        return wipCostInitDataSet;
    }

    /**
     * 获取组件清单、委外工单、流程生产工单的明细数据
     */
    private DataSet getMftOrderRows(Set<Long> mftorderIds, Set<Long> omMftorderIds, Set<Long> propMftorderIds) {
        // 组件清单id
        logger.info("在产品成本初始化引入：获取组件清单、委外工单数据开始");
        // Regular, outsourced and process component lists are queried with the same field list
        // from getQueryFileName, which lets their results be unioned. Only lists with billstatus
        // "C" count.
        QFilter mftorderIdsFilter = new QFilter("orderentryid", "in", mftorderIds);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        DataSet mftOrderRows =
            QueryServiceHelper.queryDataSet("WipCostInitListpom_mftstock", "pom_mftstock",
                getQueryFileName(), new QFilter[] {mftorderIdsFilter, billStatusFilter}, null);
        // 委外工单id
        QFilter omMftorderIdsFilter = new QFilter("orderentryid", "in", omMftorderIds);
        DataSet omMftOrderRows =
            QueryServiceHelper.queryDataSet("WipCostInitListom_mftstock", "om_mftstock",
                getQueryFileName(), new QFilter[] {omMftorderIdsFilter, billStatusFilter}, null);
        // 合并
        mftOrderRows = mftOrderRows.union(omMftOrderRows);
        QFilter propMftorderIdsFilter = new QFilter("orderentryid", "in", propMftorderIds);
        DataSet propMftOrderRows =
            QueryServiceHelper.queryDataSet("WipCostInitListom_mftstock", "prop_mftstock",
                getQueryFileName(), new QFilter[] {propMftorderIdsFilter, billStatusFilter}, null);
        // 合并
        mftOrderRows = mftOrderRows.union(propMftOrderRows);
        // null rather than an empty DataSet signals that there is nothing to import for this
        // batch.
        if (mftOrderRows.isEmpty()) {
            return null;
        }
        logger.info("在产品成本初始化引入：获取组件清单、委外工单数据结束");
        return mftOrderRows;
    }

    /**
     * 取价
     */
    private DataSet getPriceDataSet(Long costAccount, Long calorg, Set<Long> materials, boolean isViewSubItem) {
        logger.info("期初加权平均价-存货接口-核算余额表-开始。参数：成本账簿：{}；核算组织：{}，物料：{}", costAccount, calorg, materials);
        // Prices are drawn only from inventory orgs the user may access under this accounting org,
        // and a null permission list is treated as empty. Without a current period the result is
        // null, and no prices are applied.
        List<Long> hasPermInvOrgs =
                OrgHelper.getUserHasPermStoreOrgsByAccOrg(calorg, "aca_wipcostinit", AppIdHelper.getCurAppNum(this.getView()));
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        // 有权限的库存组织
        Set<Long> stoOrgs = new HashSet<>(hasPermInvOrgs);
        DynamicObject curPeriodDy = PeriodHelper.getCurrentPeriod(costAccount);
        if (curPeriodDy == null) {
            return null;
        }
        Long currentPeriodId = curPeriodDy.getLong("id");
        return WipCostInitHelper.getPriceDataSet(costAccount, currentPeriodId, stoOrgs, materials, isViewSubItem);
    }

    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String progressId) {
        // Does nothing when no progress parameters exist for the id. With isAddNum, nowComplete is
        // added to the current count; otherwise it replaces the count. A nowComplete of -1 marks
        // completion by setting complete equal to total.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "WipCostInitList_14", "macc-aca-formplugin", new Object[0]));
        paramDto.setDurationTimes(0);
        // 完成
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    /**
     * 单据编号
     *
     * @param addWipCost 期初单据
     * @param orgId 核算组织
     * @return 单据编号，获取失败时为空串
     */
    private String setBillNo(DynamicObject addWipCost, String orgId) {
        // 获取编码
        String number = "";
        // The number follows the code rule of "aca_wipcostinit" for the given org. On failure the
        // error is logged, a tip is shown and "" is returned, so the bill is built without a
        // number.
        try {
            number = CodeRuleServiceHelper.getNumber("aca_wipcostinit", addWipCost, String.valueOf(orgId));
        } catch (Exception e) {
            logger.error("单据编号获取失败,请检查是否启用编号规则。", e);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("单据编号获取失败，请检查是否启用编号规则。", "WipCostInitList_15", "macc-aca-formplugin", new Object[0]));
        }
        return number;
    }

    private String getQueryFileName() {
        // The aliases here (orderentryid, unit, material, matversion, lot, wipqty, auxpty,
        // materialunit) are the column names that getWipCostInitDataSet selects and groups by.
        return "orderentryid,baseunitid as unit,stockentry.materielmasterid as material,stockentry.bomreversion as "
            + "matversion,stockentry.lot as lot,stockentry.wipqty as wipqty,stockentry.childauxpropertyid as "
            + "auxpty,stockentry.materialunitid materialunit";
    }

    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        // Returns the distinct ids of materials that use auxiliary properties and have an
        // auxiliary entry marked as price-affecting.
        QFilter filter = new QFilter("id", "in", materialIdSet);
        filter.and("isuseauxpty", "=", Boolean.TRUE);
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        return QueryServiceHelper
            .queryDataSet("getAffectPriceDsmat", "bd_material", "id as effectpricemat",
                new QFilter[] {filter}, null)
            .distinct();
    }

    private DataSet getBomVersionDs(HashSet<Long> matIdSet) {
        // Returns the distinct ids of materials with material versions enabled.
        // getWipCostInitDataSet keeps matversion only for materials found here.
        QFilter filter = new QFilter("id", "in", matIdSet);
        filter.and("isenablematerialversion", "=", Boolean.TRUE);
        return QueryServiceHelper
            .queryDataSet("getBomVersionDs", "bd_material", "id as enableVersionMat", new QFilter[] {filter},
                null)
            .distinct();
    }

    private DynamicObjectCollection getElementDetail(String orgId) {
        // Looks up the element detail rows for the org's default sub-elements, ordered by element
        // number. It returns null rather than an empty collection when none exist.
        Set<Long> subelementIds = SubElementHelper.getDefSubElementIds(Long.valueOf(orgId));
        QFilter qfSubElement = new QFilter("subelement", "in", subelementIds);

        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail",
            "element.id,element.type,subelement.id", new QFilter[] {qfSubElement}, "element.number");
        if (elementDetail.size() == 0) {
            return null;
        }
        return elementDetail;
    }

    /**
     * 查询生产工单、委外工单、流程生产工单的分录数量，并将入参集合替换为查到的分录id
     *
     * @param proBillEntrySet        生产工单分录id
     * @param proOmBillEntrySet      委外工单分录id
     * @param propBillEntrySet       流程生产工单分录id
     * @param costAccountStartPeriod 开始核算期间
     * @return 工单分录数量数据
     */
    public DataSet buildComAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet,
                                              Set<Long> propBillEntrySet,Date costAccountStartPeriod) {
        // For each non-empty id set, queries the matching order entries that pass getqFilter, then
        // replaces that caller-owned set with the returned entry ids. The resulting datasets are
        // unioned, and the method returns null only when all three sets were empty.
        DataSet resMftStockDs = null;
        DataSet mftStockDs = null;
        DataSet mftOmStockDs = null;
        DataSet mftPropStockDs = null;

        if (!proBillEntrySet.isEmpty()) {
            // 生产工单单据分录筛选
            QFilter filter = getqFilter(proBillEntrySet, costAccountStartPeriod);
            mftStockDs = QueryServiceHelper.queryDataSet("WipCostInitListmftOrder", "pom_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty,treeentryentity.quainwaqty quainwaqty,treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
                    new QFilter[] {filter}, null);
            if (mftStockDs != null) {
                proBillEntrySet.clear();
                DataSet mftStockDsCopy = mftStockDs.copy();
                mftStockDsCopy.forEach(x -> proBillEntrySet.add(x.getLong("entryid")));
            }
        }
        if (!proOmBillEntrySet.isEmpty()) {
            // 委外生产工单单据分录筛选
            QFilter filter = getqFilter(proOmBillEntrySet, costAccountStartPeriod);
            mftOmStockDs = QueryServiceHelper.queryDataSet("WipCostInitListmftOrder", "om_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty,treeentryentity.quainwaqty quainwaqty,treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
                    new QFilter[] {filter}, null);

            if (mftOmStockDs != null) {
                proOmBillEntrySet.clear();
                DataSet mftOmStockDsCopy = mftOmStockDs.copy();
                mftOmStockDsCopy.forEach(x -> proOmBillEntrySet.add(x.getLong("entryid")));
            }
        }
        if (!propBillEntrySet.isEmpty()) {
            // 流程生产工单单据分录筛选
            QFilter filter = getqFilter(propBillEntrySet, costAccountStartPeriod);
            mftPropStockDs =
                    QueryServiceHelper.queryDataSet("WipCostInitListmftOrder", "prop_mftorder",
                            "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS"
                                    + " materialId,treeentryentity.baseqty AS stockqty,treeentryentity.quainwaqty"
                                    + " quainwaqty,treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty"
                                    + " scrinwaqty",
                            new QFilter[] {filter}, null);
            if (mftPropStockDs != null) {
                propBillEntrySet.clear();
                DataSet mftPropStockDsCopy = mftPropStockDs.copy();
                mftPropStockDsCopy.forEach(x -> propBillEntrySet.add(x.getLong("entryid")));
            }
        }

        if (mftStockDs != null) {
            resMftStockDs = mftStockDs;
        }
        if (mftOmStockDs != null) {
            if (resMftStockDs != null) {
                resMftStockDs = resMftStockDs.union(mftOmStockDs);
            } else {
                resMftStockDs = mftOmStockDs;
            }
        }

        if (mftPropStockDs != null) {
            if (resMftStockDs != null) {
                resMftStockDs = resMftStockDs.union(mftPropStockDs);
            } else {
                resMftStockDs = mftPropStockDs;
            }
        }
        return resMftStockDs;
    }

    /**
     * 得到过滤条件
     *
     * @param proBillEntrySet        分录id
     * @param costAccountStartPeriod 开始核算期间
     * @return 过滤条件
     */
    private QFilter getqFilter(Set<Long> proBillEntrySet, Date costAccountStartPeriod) {
        // An entry qualifies when it was booked before the period start and is either not closed
        // (bizstatus other than "C") or was closed after the start. Example: with a start on the
        // 1st, an entry closed on the 15th qualifies, but one closed the month before does not.
        QFilter filter = new QFilter("treeentryentity" + ".id", "in", proBillEntrySet);
        // 入账日期小于成本核算期间开始
        filter.and(
                new QFilter("treeentryentity" + ".beginbookdate", "<", costAccountStartPeriod));
        // 未关闭，或关闭且结账日期大于成本核算期间开始, 组装or
        QFilter notClose = new QFilter("treeentryentity" + ".bizstatus", "!=", "C");
        QFilter close = new QFilter("treeentryentity" + ".bizstatus", "=", "C");
        close.and(new QFilter("treeentryentity" + ".closebookdate", ">", costAccountStartPeriod));
        close = close.or(notClose);
        filter = filter.and(close);
        return filter;
    }

    /**
     * 成本对象导入
     *
     * @param orgId 核算组织
     * @param appnum 应用编码
     */
    private void costObjectImport(String orgId, String appnum) {
        // Runs the cost object import under a per-org lock. When the lock is busy it shows a tip
        // and returns without importing. Failures are logged and not rethrown, so the WIP import
        // carries on with the cost objects that already exist.
        String lockId = "CostObjectOperExecutor" + orgId;
        Map<String, String> resultInfo = null;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-成本对象导入",
            "WipCostInitList_16", "macc-aca-formplugin", new Object[0]));
        try {
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织正在进行成本对象引入，请稍候执行。",
                    "WipCostInitList_17", "macc-aca-formplugin", new Object[0]));
                return;
            }
            String progressId = UUID.randomUUID().toString();
            // Multi-factory orgs use the basic cost centers mapped to their production orgs and
            // pass orgId as a String. Other orgs pass every cost center of the org with orgId as a
            // Long and no production orgs.
            if (OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
                List<Long> manuOrgIds =
                    OrgHelper.getProOrgsByOrgEntity(Long.valueOf(orgId), "cad_costobject", appnum);
                Set<Long> ccIds = this.getCenterIdsByManuOrgIds(Long.valueOf(orgId), manuOrgIds, appnum);
                resultInfo =
                    (Map<String, String>)DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService",
                        "importCostObject",
                        new Object[] {null, null, orgId, new ArrayList<>(ccIds), manuOrgIds, appnum, progressId});
                logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
            } else {
                List<Long> ccIds = OrgHelper.getCostCentersByOrg(Long.parseLong(orgId));
                resultInfo =
                    (Map<String, String>)DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService",
                        "importCostObject",
                        new Object[] {null, null, Long.valueOf(orgId), new ArrayList<>(ccIds), null, appnum,
                            progressId});
                logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
            }
        } catch (Exception e) {
            logger.error("成本核算对象-引入", e);
            resultInfo = new HashMap<>(10);
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s",
                "WipCostInitList_8", "macc-aca-formplugin", new Object[0]), e.toString()), resultInfo);
            return;
        } finally {
            lock.close();
        }
    }

    /**
     * 根据生产组织获取成本中心
     */
    protected Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {
        // An empty app id falls back to "sca". Mapping rows must be in billstatus "C" and
        // effective now, with effectdate on or before now and expdate after now.
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg",
                "entryentity.costcenter as costcenterid", qFilter.toArray(), null);
        for (Row costCenter : costCenterDs) {
            allCenterIds.add(costCenter.getLong("costcenterid"));
        }
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            // 只取基本核算成本中心
            QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            // Of the mapped cost centers, only those with the basic product duty are kept.
            ccFilter.and(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
            DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds",
                "bos_costcenter", "id", ccFilter.toArray(), null);
            for (Row costCenter : basicCostCenterDs) {
                centerIds.add(costCenter.getLong("id"));
            }
        }
        // The result is never empty: with no qualifying cost center it holds just -1.
        if (CadEmptyUtils.isEmpty(centerIds)) {
            // 无成本中心时补-1占位
            centerIds.add(-1L);
        }
        return centerIds;
    }

    /**
     * 校验成本账簿是否已结束初始化
     */
    private boolean checkCostAccountInit(BeforeDoOperationEventArgs args) {
        // Returns false and cancels the operation only when both org and cost account are cached
        // and the account is initialized; in every other case it returns true.
        String orgId = getPageCache().get("org");
        // 成本账簿
        String costAccountId = getPageCache().get(COSTACCOUNT);
        if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costAccountId)) {
            if (AcaCostAccountHelper.isInited(Long.parseLong(costAccountId), AppIdHelper.getCurAppNum(getView()))) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                    "当前成本账簿已经结束初始化，不允许当前操作。", "WipCostInitList_23", "macc-aca-formplugin",
                    new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

}
