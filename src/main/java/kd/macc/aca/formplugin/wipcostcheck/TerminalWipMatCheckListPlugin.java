/*
 * Backs the list of terminal work-in-process material check bills. It keeps the selected
 * organization, cost account and cost center in the page cache under the keys org (a JSON array of
 * ids), costaccount and costcenter. The filter handlers fill those keys, and the toolbar handlers
 * read them. beforeItemClick vets the alloc and importbyhand operations before they run. itemClick
 * runs the system import, the allocation, the import of legal-entity data under a distributed
 * lock, and the opening of the allocation report. An import over existing rows finishes only in
 * confirmCallBack, after the user confirms the prompt that checkimportmftstock raises.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.aca.business.wipcostcheck.TerminalWipMatAllocService;
import kd.macc.aca.business.wipcostcheck.TerminalWipMatCheckService;
import kd.macc.aca.business.wipcostcheck.WipCostCheckService;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TerminalWipMatCheckListPlugin extends BaseOrgAndCostAccountListPlugin {

    // 当前组织下可选的成本中心
    private static List<ComboItem> costCenterComboItemListBy;
    
    /**
     * 设置默认过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    	// formBill is a custom parameter set by whatever opens this list. It is null when the list
    	// is opened on its own.
    	Object formBill = getView().getFormShowParameter().getCustomParam("formBill");
    	
        List<Object> orgCache = getOrgCache();
        // With no cached organization and no opener, the org = 0 condition matches no row, so the
        // list shows nothing until an organization is chosen.
        if (CadEmptyUtils.isEmpty(orgCache) && formBill == null) {// 缓存中组织为空，用过滤结果为空来展示数据
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("org", QCP.equals, 0L));
        }
        // Each custom parameter is optional. For example, org 100 with no costaccount adds org =
        // 100 and billstatus = C only.
        if ("aca_terminalwipmatrpt".equals(formBill)) {// 从报表打开时按组织、账簿过滤已审核数据
        	List<QFilter> qFilters = e.getQFilters();
        	Object org = getView().getFormShowParameter().getCustomParam("org");
        	if (org != null) {
        		qFilters.add(new QFilter("org", QCP.equals, org));
        	}
        	Object costaccount = getView().getFormShowParameter().getCustomParam("costaccount");
        	if (costaccount != null) {
        		qFilters.add(new QFilter("costaccount", QCP.equals, costaccount));
        	}
        	qFilters.add(new QFilter("billstatus", "=", "C"));
        }
        
        // Runs on every open, after the conditions above. Missing organization or cost account
        // values become 0 before the ids go to GroupCostHelper.resetOrgCostAccountFilter with the
        // same filter list.
        Object org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L : orgCache.get(0);
        GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, Long.parseLong(org.toString()),
                "costaccount",
                CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ?
                        0L : Long.parseLong(this.getPageCache().get("costaccount")));
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base class sets up its columns first. This loop then adjusts only the common columns
        // whose field name starts with costcenter.
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            if (fieldName.startsWith("costcenter.")) {
                // The cached org value is a JSON array of ids. For example, ["100"] gives "100",
                // and only the first element is used.
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                }

                if (StringUtils.isNotEmpty(useOrg)) {
                    // The list is kept in a static field, so one list serves every instance of
                    // this plugin. filterContainerSearchClick later checks the chosen value
                    // against it.
                    costCenterComboItemListBy = getCostCenterComboItemListBy(useOrg);
                    if (CollectionUtils.isEmpty(costCenterComboItemListBy)) {
                        ((CommonFilterColumn) filterColumn).setComboItems(new ArrayList<>());
                        // Flag N makes filterContainerSearchClick blank out any cost center the
                        // user picks, because none is on offer.
                        this.getPageCache().put("costCenterFlag", "N");
                    } else {
                        ((CommonFilterColumn) filterColumn).setComboItems(costCenterComboItemListBy);
                        this.getPageCache().put("costCenterFlag", "Y");
                    }
                } else {
                    ((CommonFilterColumn) filterColumn).setComboItems(new ArrayList<>());
                    this.getPageCache().put("costCenterFlag", "N");
                }

            }
        }
    }
    
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        // Each customfilter entry is a map whose FieldName and Value lists describe one filter
        // row. Only the first field name of each row is examined.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");

            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    String costCenterFlag = this.getPageCache().get("costCenterFlag");
                    // Worked case: the flag is Y, the offered ids are {"11","12"} and the user
                    // picks "13". The value becomes "" and costcenter is cached as "". Later
                    // actions then treat the choice as all cost centers of the organization.
                    if ("N".equals(costCenterFlag)) {
                        vals.clear();
                        vals.add("");
                    } else if ("Y".equals(costCenterFlag)) {
                        if (!CadEmptyUtils.isEmpty(costCenterComboItemListBy)) {
                            Set<String> costCenterIdsSet = costCenterComboItemListBy.stream()
                                    .map(o -> o.getValue())
                                    .collect(Collectors.toSet());

                            if (!costCenterIdsSet.contains(vals.get(0))) {
                                vals.clear();
                                vals.add("");
                            }
                        }
                    }
                    String val = String.valueOf(vals.get(0));
                    // This cached costcenter value is read by importCheck, itemClick,
                    // beforeShowBill, checkimportmftstock and confirmCallBack.
                    this.getPageCache().put("costcenter", val);
                } else {
                    this.getPageCache().put("costcenter", "");
                }
            }
        }
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        if (fieldName.startsWith("org")) {
            // Limits the organization F7 lookup to the ids that ImportServiceHelper returns for
            // view type "10".
            args.getQfilters().add(new QFilter("id", QCP.in, ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Dispatches on the operation key. Only alloc and importbyhand are pre-checked, and every
        // other key passes untouched.
        switch (operationKey) {
            case "alloc":
            case "importbyhand":
                importCheck(evt);
                break;
        }
    }

    /**
     * Runs a chain of checks. The first one that fails shows a tip and cancels the click, so the
     * operation never starts.
     */
    private void importCheck(BeforeItemClickEvent evt) {
        // An empty cached cost account becomes 0 here. The group checks below therefore run before
        // the empty-value check further down.
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0L
        		: Long.parseLong(this.getPageCache().get("costaccount"));
        // 判断当前核算组织集团级别
        if (GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId)) {
            // The block applies only when the account is a group or legal-entity group cost
            // account and GroupCostHelper.isEliminPrice holds for it.
            if (GroupCostHelper.isEliminPrice(costAccountId)) {
                getView().showTipNotification(ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许操作。", "TerminalWipMatCheckListPlugin_7", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        String useOrg = this.getPageCache().get("org");

        if (useOrg != null) {
            List<String> orgList = JSON.parseArray(useOrg, String.class);
            useOrg = orgList.get(0);
        }
        
        String costaccount = this.getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(useOrg) || StringUtils.isEmpty(costaccount)) {
            getView().showTipNotification(ResManager.loadKDString("核算组织或者成本账簿为空，请检查。", "TerminalWipMatCheckListPlugin_0", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        String costcenter = this.getPageCache().get("costcenter");
        Long costCenterId = CadEmptyUtils.isEmpty(costcenter) ? 0L : Long.parseLong(costcenter);
        Long orgId = Long.parseLong(useOrg);
        // getCurrPeriodAndDate returns null when the organization has no enabled entry for this
        // cost account.
        DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, Long.parseLong(costaccount));
        if (currPeriodAndDate == null) {
            getView().showTipNotification(ResManager.loadKDString("该核算组织下成本账簿的当前期间为空，请检查。", "TerminalWipMatCheckListPlugin_1", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        
        QFilter costCenterQf;
        
        // With no cost center chosen, the code gathers the organization's enabled cost centers of
        // the basic-product duty. It then adds 0L so cost objects stored with cost center 0 match
        // as well. For example, centers [11,12] give costcenter in [11,12,0].
        if (CadEmptyUtils.isEmpty(costcenter)) {
            QFilter filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(String.valueOf(orgId)), null, getView().getFormShowParameter().getAppId(), getBillEntityId());
            QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
            QFilter orgdutyFilter = new QFilter("orgduty", QCP.equals, DutyIdConstants.BASIC_PRODUCT_ID);
            List<Object> costCenterList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[] {filter, enableFilter, orgdutyFilter}, null, -1);
            if (CadEmptyUtils.isEmpty(costCenterList)) {
                getView().showTipNotification(ResManager.loadKDString("当前核算组织未找到可用的成本中心，请检查。", "TerminalWipMatCheckListPlugin_12", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            costCenterList.add(0L);
            costCenterQf = new QFilter("costcenter", QCP.in, costCenterList);
        } else {
            costCenterQf = new QFilter("costcenter", QCP.equals, costCenterId);
        }
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);
        QFilter bizTypeQf = new QFilter("biztype", QCP.equals, "RO");
        // Collects the ids of cost objects with biztype RO for the organization and the
        // cost-center condition.
        List<Object> roCostObjectIds = QueryServiceHelper.queryPrimaryKeys("cad_costobject", new QFilter[] {orgQf, costCenterQf, bizTypeQf}, null, -1);
        long costAccount =Long.parseLong(costaccount);

        //根据当前核算范围过滤成本对象
        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId,costAccount);
        Set<Long> calcCurPeriodCostobjectRange = AcaCalcRangeHelper.getCalResultAndPlanCostObject(orgId, costAccount, currPeriod,0L);
        // Keeps only the ids that also appear in the current period's calculation range for this
        // organization and cost account.
        roCostObjectIds.retainAll(calcCurPeriodCostobjectRange);

        // Only importbyhand needs these cost objects. For alloc, the check below on
        // work-in-process quantities decides instead.
        if ("importbyhand".equals(evt.getOperationKey()) && CadEmptyUtils.isEmpty(roCostObjectIds)) {
            getView().showTipNotification(ResManager.loadKDString("引入失败，成本计算方法未设置“工单法”，不能执行“引入组件清单”。", "TerminalWipMatCheckListPlugin_13", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // 取成本中心
        Set<Long> costCenterIds = new HashSet<>();
        // The same empty cached costcenter means every cost center that getCostCentersByOrg finds.
        if (CadEmptyUtils.isEmpty(costcenter)) {
        	costCenterIds = getCostCentersByOrg(orgId);
        } else {
        	costCenterIds.add(costCenterId);
        }
        // Loads the period's work-in-process check rows and keeps those with producttype 'C'. It
        // renames the fields, and rows whose ending quantity is 0 are dropped.
        DataSet wipCostDataSet = new WipCostCheckService()
        							.loadWipCostCheckDataSet(orgId, 0L, costAccount, costCenterIds, currPeriodAndDate)
                                    .filter("producttype = 'C'")
                                    .select("costcenter as costCenterId, costobject as costObjectId,endproducting as qty")
                                    .filter("qty!=0");

        // Quantities the user has saved in aca_wipcostchecksave for the same organization,
        // account, period and optional cost center.
        DataSet wipCostCheckUserDataSet=getWipCostCheckUserDataSet( orgId, costAccountId, costCenterId,currPeriodAndDate);

        // A saved quantity replaces the loaded one for the same cost center and cost object.
        // Example: loaded rows (A,X,5) and (A,Y,3) with saved row (A,X,7) give (A,Y,3) and
        // (A,X,7). The left join drops loaded rows that have a saved match, and the union adds the
        // saved rows back in.
        wipCostDataSet = wipCostDataSet.leftJoin(wipCostCheckUserDataSet)
        		.on("costCenterId", "costCenterId")
        		.on("costObjectId", "costObjectId")
        		.select(wipCostDataSet.getRowMeta().getFieldNames(),
                        new String[] {"checknum"}).finish()
                        .filter("checknum is null").select(wipCostDataSet.getRowMeta().getFieldNames())
                .union(wipCostCheckUserDataSet.select("costCenterId, costObjectId,checknum as qty"));

        if (wipCostDataSet.isEmpty()) {
        	// With no cost center chosen, the message names all cost centers; otherwise it uses
        	// the cost center's name.
        	String conterName = CadEmptyUtils.isEmpty(costCenterId)?ResManager.loadKDString("所有", "TerminalWipMatCheckListPlugin_14", "macc-aca-formplugin", new Object[0]):getConterName(costCenterId);
        	getView().showTipNotification(String.format( ResManager.loadKDString("分配失败，%s成本中心不存在“期末在产品数量”及“期末在产品成本调整数量”。", "TerminalWipMatCheckListPlugin_15", "macc-aca-formplugin", new Object[0]) ,conterName)  );
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Dispatches on the item key rather than the operation key, so this runs separately from
        // the checks in beforeItemClick.
        switch (itemkey) {
            case "checkSetting":
            	FormShowParameter formShowParameter = new FormShowParameter();
            	formShowParameter.setFormId("aca_checksetting");
            	formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            	// The actionId checkSetting is what closedCallBack matches to show the returned
            	// tips.
            	formShowParameter.setCloseCallBack(new CloseCallBack(this, "checkSetting"));
            	getView().showForm(formShowParameter);
            	break;
            case "bar_alloc":
            case "importmftstock": {
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                }
                String costaccount = this.getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(useOrg) || StringUtils.isEmpty(costaccount)) {
                    getView().showTipNotification(ResManager.loadKDString("核算组织或者成本账簿为空，请检查。", "TerminalWipMatCheckListPlugin_0", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                Long orgId = Long.parseLong(useOrg);
                Long costaccountId = Long.parseLong(costaccount);
                DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, costaccountId);
                if (currPeriodAndDate == null) {
                    getView().showTipNotification(ResManager.loadKDString("该核算组织下成本账簿的当前期间为空，请检查。", "TerminalWipMatCheckListPlugin_1", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                // The period id drives the existence check, and the end date is passed to the
                // import service.
                Long currentperiod = currPeriodAndDate.getLong("currentperiod");
                Date enddate = currPeriodAndDate.getDate("enddate");
                String costcenter = this.getPageCache().get("costcenter");
                // A null cost center id tells the services to work across all cost centers.
                Long costcenterId = StringUtils.isEmpty(costcenter) ? null
                        : Long.parseLong(costcenter);
                String tips = "";
                if ("importmftstock".equals(itemkey)) {
                    // A failed permission check returns silently, with no message.
                    boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                            orgId, "aca",
                            "aca_terminalwipmatcheck", "2BF6M+0B1PSO") == 1;
                    if (!hasPerm) {
                        return;
                    }
                    // When rows already exist, checkimportmftstock asks for confirmation and
                    // returns false. The import then continues in confirmCallBack, which passes
                    // true as the last argument instead of the false used here.
                    if (!checkimportmftstock(orgId, costaccountId, currentperiod)) {
                        return;
                    }
                    tips = new TerminalWipMatCheckService().importDataByHand(orgId, costaccountId, enddate, costcenterId, false);
                } else {
                    boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                            orgId, "aca",
                            "aca_terminalwipmatcheck", "2BF6NNZGAIZ7") == 1;
                    if (!hasPerm) {
                        return;
                    }
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    // Header ids drive the alloc operation, and entry ids limit which entries the
                    // allocation service handles.
                    Tuple<Set<Long>, Set<Long>> selectIdAndEntryIds = getSelectIds(rows);
                    OperationResult allocOp = null;
                    // The alloc operation and the allocation service run inside one TX.required()
                    // scope.
                    try (TXHandle handle = TX.required()) {
                        allocOp = OperationServiceHelper.executeOperate("alloc", "aca_terminalwipmatcheck",
                                selectIdAndEntryIds.item1.toArray());// 执行操作
                        List<Object> successPkIds = allocOp.getSuccessPkIds();// 获取操作成功的主键Id
                        // Allocation covers only the headers that passed the operation. The others
                        // surface through their validation messages below.
                        if (successPkIds.size() > 0) {
                            TerminalWipMatAllocService terminalWipMatAllocService = new TerminalWipMatAllocService();
                            tips = terminalWipMatAllocService.doTerminalWipMatAlloc(successPkIds, orgId, costaccountId, costcenterId, currPeriodAndDate, selectIdAndEntryIds.item2);
                        }
                    } 
                    // The messages of headers that failed validation are appended after any tips
                    // from the allocation service.
                    tips += generateValidateErrMessage(allocOp);
                }
                // The list is refreshed whether or not there is anything to show.
                this.getView().invokeOperation("refresh");
                if (!StringUtils.isEmpty(tips)) {
                    this.getView().showMessage(tips);
                }
                break;
            }
            case "assignquery": {
            	String orgStr = this.getPageCache().get("org");
            	if (orgStr == null) {
            		return;
            	}
            	// Only the first organization id in the cached JSON array is used.
            	List<String> orgList = JSON.parseArray(orgStr, String.class);
            	if (CadEmptyUtils.isEmpty(orgList)) {
            		return;
            	}
            	Long org = Long.parseLong(orgList.get(0));
            	boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            			org, "aca",
                        "aca_terminalwipmatcheck", "2BF6P7X=5LHZ") == 1;
                if (!hasPerm) {
                   return;
                }

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                if (CadEmptyUtils.isEmpty(rows)) {
                	return;
                }
                Tuple<Set<Long>, Set<Long>> selectIdAndEntryIds = getSelectIds(rows);
                QFilter entryIdQf = new QFilter("entryentity.id", QCP.in, selectIdAndEntryIds.item2);
                // If any selected entry is still unallocated, the report is not opened.
                QFilter allocstatusQf = new QFilter("entryentity.allocstatus",QCP.equals, TerminalWipMatEnum.ALLOCSTATUS_UNALLOC.getValue());
                boolean exists = QueryServiceHelper.exists("aca_terminalwipmatcheck", new QFilter[] {entryIdQf, allocstatusQf});
                if(exists) {
                	getView().showTipNotification(ResManager.loadKDString("存在未分配的数据。", "TerminalWipMatCheckListPlugin_2", "macc-aca-formplugin", new Object[0]));
                	return;
                }
                // Entry ids are passed both as a custom parameter and in the report query
                // parameter. The organization and cost account travel alongside them.
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                ReportQueryParam queryParam = new ReportQueryParam();
                reportShowParameter.setFormId("aca_terminalwipmatrpt");
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.MainNewTabPage);
                reportShowParameter.setOpenStyle(style);
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("entryids", selectIdAndEntryIds.item2);
                customParams.put("org", org);
                customParams.put("costaccount", this.getPageCache().get("costaccount"));
                reportShowParameter.setCustomParams(customParams);
                queryParam.getCustomParam().put("entryids", selectIdAndEntryIds.item2);
                reportShowParameter.setQueryParam(queryParam);
                reportShowParameter.setHasRight(true);
                getView().showForm(reportShowParameter);
            	break;
            }
            case "importcropdata":
                if (!continueOperate()) {
                    return;
                }
                // Unlike the other branches, this branch checks permission with hasSpecificPerm
                // against the user id and the app id of this form.
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), this.getView().getFormShowParameter().getAppId(), "aca_terminalwipmatcheck", "4A9BGL+QOEMK");
                if (!hasPerm) {
                    return;
                }

                List<Object> orgCache = getOrgCache();
                Long orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L : Long.parseLong(orgCache.get(0).toString());
                // 成本账簿
                Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0L
                        : Long.parseLong(this.getPageCache().get("costaccount"));

                //加锁
                String lockId = "aca_terminalwipmatcheck"+"@"+orgId+"@"+costAccountId;
                // The lock id joins the entity, organization and cost account, for example
                // aca_terminalwipmatcheck@100@200. Two runs for the same pair therefore exclude
                // each other. tryLock returns at once instead of waiting.
                DLock lock = DLock.create(lockId, ResManager.loadKDString("引用法人核算数据同步锁", "TerminalWipMatCheckListPlugin_8", "macc-aca-formplugin", new Object[0]));
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    getView().showTipNotification(ResManager.loadKDString("当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。", "TerminalWipMatCheckListPlugin_11", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                try {
                    // 成本中心
                    Long costCenterId = StringUtils.isEmpty(this.getPageCache().get("costcenter")) ? null : Long.parseLong(this.getPageCache().get("costcenter"));
                    // 当前期间
                    DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, costAccountId);
                    // When no current period is found, the period is 0 and the date map stays
                    // empty.
                    Long currentPeriod = currPeriodAndDate == null ? 0L : currPeriodAndDate.getLong("currentperiod");
                    Date beginDate = currPeriodAndDate == null ? null : currPeriodAndDate.getDate("begindate");
                    Date endDate = currPeriodAndDate == null ? null : currPeriodAndDate.getDate("enddate");
                    // 日期参数
                    Map<String, Object> dateMap = new HashMap(16);
                    if (beginDate != null && endDate != null) {
                        dateMap.put("begindate", beginDate);
                        dateMap.put("enddate", endDate);
                    }
                    GroupCostHelper.importCropData(orgId, costAccountId, costCenterId, currentPeriod, dateMap, "aca_terminalwipmatcheck");
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("引用法人核算数据完成。", "TerminalWipMatCheckListPlugin_10", "macc-aca-formplugin", new Object[0]));
                } catch (NumberFormatException e) {
                getView().showErrorNotification(ResManager.loadKDString("引用法人核算数据失败。", "TerminalWipMatCheckListPlugin_9", "macc-aca-formplugin", new Object[0]));
                    logger.error("引用法人核算数据错误。", e);
                } finally {
                    lock.close();
                }
            default:
        }
    }

    /**
     * 清单打开
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        
        // ORG_FIELD holds the organization list as a JSON string, and the opened bill receives it
        // unchanged.
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costaccount = this.getPageCache().get("costaccount");
        String costcenter = this.getPageCache().get("costcenter");
        if (CadEmptyUtils.isEmpty(acctOrg)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "TerminalWipMatCheckListPlugin_3", "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (CadEmptyUtils.isEmpty(costaccount)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "TerminalWipMatCheckListPlugin_4", "macc-aca-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        
        
        // The opened bill gets the raw JSON string and, as orgId, its first element. It also gets
        // the cached cost account and cost center.
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if (!kd.bos.util.StringUtils.isEmpty(acctOrg)) {
            List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(acctOrg, List.class);
            if (orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("orgId", orgList.get(0));
            }
        }
        bsp.setCustomParam("costaccount", costaccount);
        bsp.setCustomParam("costcenter", costcenter);
    }

    /**
     * Splits the selected rows into header ids and entry ids. Example: rows (H1,E1), (H1,E2) and
     * (H2,E3) give {H1,H2} and {E1,E2,E3}, because the sets drop repeats.
     */
    protected Tuple<Set<Long>, Set<Long>> getSelectIds(ListSelectedRowCollection rows) {
        HashSet<Long> idSet = new HashSet<>();
        HashSet<Long> entryIdSet = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            Long entryId = (Long) rows.get(i).getEntryPrimaryKeyValue();
            idSet.add(id);
            entryIdSet.add(entryId);
        }
        return new Tuple<Set<Long>, Set<Long>>(idSet, entryIdSet);
    }

    /**
     * Returns true only when the period is known and no check bill exists yet for the
     * organization, account, period and optional cost center. Otherwise it shows a tip or a
     * confirm box and returns false.
     */
    private Boolean checkimportmftstock(Long orgId, Long costaccountId, Long currentPeriodId) {
        if (currentPeriodId == null) {
            getView().showTipNotification(ResManager.loadKDString("该核算组织下成本账簿的当前期间为空，请检查。", "TerminalWipMatCheckListPlugin_1", "macc-aca-formplugin", new Object[0]));
            return false;
        }
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);/* 过滤出核算组织 */
        QFilter costaccountQf = new QFilter("costaccount", QCP.equals, costaccountId);
        String costcenter = this.getPageCache().get("costcenter");
        if (!StringUtils.isEmpty(costcenter)) {
            // The cost-center condition is ANDed onto the organization filter rather than added as
            // a separate array element.
            orgQf.and(new QFilter("costcenter", QCP.equals, Long.parseLong(costcenter)));
        }
        QFilter periodQf = new QFilter("period", QCP.equals, currentPeriodId);
        boolean exists = QueryServiceHelper.exists("aca_terminalwipmatcheck", new QFilter[] {orgQf, costaccountQf, periodQf});
        if (exists) {
            // The callback id callbackkey_delete routes the user's answer to confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("执行系统数据引入，会清空已存在的数据，是否继续？", "TerminalWipMatCheckListPlugin_5", "macc-aca-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                new ConfirmCallBackListener("callbackkey_delete", this));
            return false;
        }
        return true;
    }

    /**
     * 信息提示框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case "callbackkey_delete":
                // Only a Yes answer proceeds. The cached values are read again, and the code
                // assumes org and costaccount are present, as itemClick checked them before
                // raising the prompt.
                if (MessageBoxResult.Yes.equals(result)) {
                    String useOrg = this.getPageCache().get("org");
                    if (useOrg != null) {
                        List<String> orgList = JSON.parseArray(useOrg, String.class);
                        useOrg = orgList.get(0);
                    }
                    String costaccount = this.getPageCache().get("costaccount");
                    Long orgId = Long.parseLong(useOrg);
                    Long costaccountId = Long.parseLong(costaccount);
                    String costcenter = this.getPageCache().get("costcenter");
                    Long costcenterId = StringUtils.isEmpty(costcenter) ? null
                            : Long.parseLong(costcenter);
                    DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, costaccountId);
                    Date currPeriodEndDate = currPeriodAndDate.getDate("enddate");
                    // The true flag marks this as the confirmed import that follows the prompt
                    // about clearing existing data.
                    String tips = new TerminalWipMatCheckService().importDataByHand(orgId, costaccountId, currPeriodEndDate, costcenterId, true);
                    this.getView().invokeOperation("refresh");
                    if (!StringUtils.isEmpty(tips)) {
                        this.getView().showMessage(tips);
                    }
                }
                break;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "checkSetting")) {
            // The checkSetting form may return nothing or a map without tips. In either case
            // nothing is shown and the list is not refreshed.
            Map<String,String> returnData = (HashMap<String,String>)closedCallBackEvent.getReturnData();
            if (returnData == null) return;
            if (returnData.get("tips") == null) return;
            getView().showSuccessNotification(returnData.get("tips"));
            getView().invokeOperation("refresh");
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }
    
    /**
     * 新增校验是否有功能权限
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        
        // The copy flag is set for the copy operation and cleared for every other operation before
        // it runs.
        if ("copy".equals(operateKey)) {
        	getView().getPageCache().put("copy", "copy");
        } else {
        	getView().getPageCache().put("copy", null);
        }
        
        switch (operateKey) {
        	case "new":
        		// Only the new operation is checked. A user without new permission gets a tip, and
        		// the operation is cancelled.
        		boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(),"aca", "aca_terminalwipmatcheck");
            	if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("您没有“在产材料盘点”的“新增”操作的功能权限。", "TerminalWipMatCheckListPlugin_6", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
            	}
            	break;
        }
    }
    
    /**
     * Reads the current period and its begin and end dates from the enabled entry for the
     * organization and cost account. The result is null when no such entry exists.
     */
    private DynamicObject getCurrPeriodAndDate(Long orgId, Long costAccountId) {
        QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals, costAccountId);
        QFilter isEnabledFilter = new QFilter("entry.isenabled", QCP.equals, '1');
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                new QFilter[] {qfOrg, qfCostAccount, isEnabledFilter});
    }
    
    /**
     * Joins every validation message of the operation result, each followed by a line break. It
     * returns an empty string when there are no errors.
     */
    private String generateValidateErrMessage(OperationResult res) {
        List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();
        StringBuilder tip = new StringBuilder();
        for (ValidateResult validateRes : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateRes.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                String message = errorInfo.getMessage();
                tip.append(message).append("\r\n");
            }
        }

        return tip.toString();
    }

    /**
     * Returns the ids of the organization's cost centers with status C, enabled, and of the
     * basic-product duty. When none match, it returns an empty immutable set.
     */
    private Set<Long> getCostCentersByOrg(long orgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(CostCenterHelper.getCostCenterFilter(orgId, null, null, null));
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, true));
        filters.add(new QFilter("orgduty", QCP.equals, DutyIdConstants.BASIC_PRODUCT_ID));

        DynamicObjectCollection costCenters
        = QueryServiceHelper.query("bos_costcenter", "id", filters.toArray(new QFilter[0]));
        if (costCenters.isEmpty()) {
            return Collections.emptySet();
        }

        return costCenters.stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toSet());
    }

    private DataSet getWipCostCheckUserDataSet(Long orgId, Long costaccountId, Long costCenterId, DynamicObject currPeriodAndDate) {
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);/*过滤出核算组织*/
        // When costCenterId counts as empty for CadEmptyUtils, no cost-center condition is added,
        // so every cost center of the organization is read.
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            orgQf.and(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        QFilter costAccountQf = new QFilter("costaccount", QCP.equals, costaccountId);
        QFilter periodQf = new QFilter("period", QCP.equals, currPeriodAndDate.getLong("currentperiod"));
        // Field aliases match the columns of the loaded data set, so importCheck can join the two
        // data sets on costCenterId and costObjectId.
        return QueryServiceHelper.queryDataSet("TerminalWipMatAllocService", "aca_wipcostchecksave", "costcenter as costCenterId,costobject as costObjectId ,checknum", new QFilter[]{orgQf,costAccountQf,periodQf}, null);

    }

    /**
     * Loads the cost center name from cache. If no cost center is found, it falls back to the id
     * as text.
     */
    private String getConterName(Long costCenterId) {
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "name", new QFilter[]{new QFilter("id","=",costCenterId)});
        if(costCenter!=null){
            return costCenter.getString("name");
        }
        return String.valueOf(costCenterId);
    }

}
