/*
 * Drives the list view of material consumption allocation bills ("aca_matalloc"): it sets the list
 * filters, reacts to toolbar clicks and operations, and runs the import and allocation jobs. Flags
 * that afterCreateNewData sets let filterContainerInit and setFilter apply parameters passed from
 * the home page or a hyperlink only once. Background jobs in a progress dialog store their outcome
 * in the page cache under "responseInfo" or "allocRes", and closedCallBack reads those keys back
 * to show results. Voucher generation and allocation are checked in beforeDoOperation. The
 * return-item flags are written with direct SQL inside a new transaction.
 */
package kd.macc.aca.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.business.matalloc.MatAllocBiz;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.MatAllocServiceHelper;
import kd.macc.cad.servicehelper.MatUseServiceHelper;

/**
 * Relies on members it does not declare: getOrgCache, ORG_FIELD, isCostAccountDef and the
 * page-cache keys "org", "costaccount", "period", "manuorg" and "costCenterIds". Of those keys,
 * this class writes only "costaccount", in mainPageFilterInit.
 */
public class MatAllocateListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(MatAllocateListPlugin.class);

    /**
     * Set in afterCreateNewData and cleared in filterContainerInit once the home-page defaults are
     * applied, so those defaults fill the filter panel a single time.
     */
    private boolean isFirstInitFilterByMainPage = false;
    //从主页第一次进入SetFilterEvent的标记
    private boolean isfirstSetFilterByMainPage = false;

    /**
     * These values must equal the literal callback ids "importResult" (doImport) and "doImport"
     * (showImportPage), because closedCallBack switches on them.
     */
    private static final String closeBack_importResult = "importResult";
    private static final String closeBack_doImport = "doImport";
    private static final String TBL_SCHEMA = "tblschema";
    /**
     * Close-callback id for the import started by importMatAlloc; closedCallBack reads
     * "responseInfo" for it.
     */
    private static final String IMP_ALLOC_RESULT = "importAllocResult";

    /**
     * Passed through String.format straight into the update SQL as the value of fisreturnitem and
     * fisrework.
     */
    private static final String RETURN_ITEM = "1";
    private static final String NO_RETURN_ITEM = "0";

    /**
     * Clears the inherited isCostAccountDef flag before any lifecycle event runs.
     */
    public MatAllocateListPlugin() {
        isCostAccountDef = Boolean.FALSE;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Stays false unless the show parameter carries link-query primary keys.
        boolean linkQuery = false;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        try {
            // The cast throws when the view was not opened with a ListShowParameter; the catch
            // only logs, so the list then behaves as a non-link query.
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter) formShowParameter).getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        } catch (Exception ex) {
            logger.error("getLinkQueryPkIdCollection error ->{}", ex.getMessage());
        }
        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        }
        boolean hasAccount = false;
        // Any existing filter on cost account id or name, or on org id, counts as an account
        // selection and suppresses the placeholder filters below.
        for (final QFilter filter : e.getQFilters()) {
            if ("costaccount.id".equals(filter.getProperty()) || "costaccount.name".equals(filter.getProperty()) || "org.id".equals(filter.getProperty())) {
                hasAccount = true;
                break;
            }
        }
        final String source = (String) formShowParameter.getCustomParam("source");
        // Example: a plain open in a non-"eca" macc app with no org or account filter adds
        // costaccount = 0 and period = 0, so the first load is not left unrestricted across
        // accounts.
        if (!hasAccount && !linkQuery && !StringUtils.equals("HyperLink", source) && AppIdHelper.isMacc(this.getView()) && !"eca".equals(AppIdHelper.getCurAppNum(getView()))){
            e.getQFilters().add(new QFilter("costaccount", "=", 0L));
            e.getQFilters().add(new QFilter("period", "=", 0L));
        }
        //解决从穿透页面过来的查询范围
        if(StringUtils.equals("HyperLink", source) && isfirstSetFilterByMainPage) {
            // Applies the serialized "otherFilter" only on the first setFilter after creation; the
            // flag is reset at the end of this block so later refreshes drop it.
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            String filterStr = (String) paramMap.get("otherFilter");
            if(StringUtils.isNotBlank(filterStr)){
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().add(filter);
            }
            this.isfirstSetFilterByMainPage = false;
        }
    }

    /**
     * Returns true only when the "source" custom parameter equals "GardHomePlugin"; a null or
     * other source gives false.
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        boolean flag = false;
        final String source = (String) paramMap.get("source");
        if ("GardHomePlugin".equals(source)) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The "eca" app gets its own localized form title; other apps keep the default.
        if ("eca".equals(AppIdHelper.getCurAppNum(getView()))) {
            this.getView().setFormTitle(new LocaleString(
                    ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5f52\u96c6\u5217\u8868", "MatAllocateListPlugin_11", "macc-aca-formplugin", new Object[0])));

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Track-up is hidden outside "eca", and the three voucher buttons are hidden inside it.
        if (!"eca".equals(AppIdHelper.getCurAppNum(getView()))) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_trackup" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_voucher", "bar_queryvoucher", "bar_previewvoucher" });
        }
        // With DIRECT_MAT_ALLOC on, the import-collection and allocate buttons are hidden. With it
        // off, the scheme-import, common-allocation and report buttons are hidden instead.
        if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "importcollc", "bar_allocate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{ "tblschema", "commonalloc", "colreport" });
        }
        // Runs after the DIRECT_MAT_ALLOC branch, so it alone decides "colreport". Example: in
        // "eca" with the parameter off, the button is hidden just above and then shown again here.
        this.getView().setVisible("eca".equals(AppIdHelper.getCurAppNum(getView())), new String[]{"colreport"});
        this.getView().setVisible(CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC), new String[] { "importconfigdata" });

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //标记首次进入，供过滤容器初始化和设置过滤时使用主页传入的参数
        this.isFirstInitFilterByMainPage = true;
        // Both flags are armed here, so the home-page filter defaults and the hyperlink filter
        // each fire once per new page model.
        this.isfirstSetFilterByMainPage = true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        final Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Defaults are filled only when the page came from the home page and this is the first
        // container init.
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            this.mainPageFilterInit(filterColumns, paramMap);
            this.isFirstInitFilterByMainPage = false;
        }

        // Runs on every init, so "subentryentity" stays hidden whatever the source.
        this.getView().setVisible(false, new String[] { "subentryentity" });
    }

    private void mainPageFilterInit(final List<FilterColumn> filterColumns, final Map<String, Object> paramMap) {
        //按主页传入的参数填充核算组织、成本账簿和分配状态的默认值
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            // Walks the columns from last to first and casts each to CommonFilterColumn. Any other
            // column type would throw a ClassCastException here.
            final FilterColumn filterColumn = filterColumns.get(i);
            final CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            final String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            // The cost account combo is rebuilt for the org passed in, and the chosen account is
            // copied into the page cache so later handlers see it before the user touches the
            // filter.
            if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
                final List<Object> orgIdList = new ArrayList<>();
                orgIdList.add(paramMap.get("org"));
                final List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
                schemeFilterColumn.setComboItems(comboItems);
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
                this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());
            } else if ("org.id".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
            } else if ("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") != null) {
                // "allocstatus" arrives as a JSON array text. Example: ["1","2"] becomes two
                // default values for the multi-select column.
                final List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
                schemeFilterColumn.setDefaultValues(parseArray.toArray());
            }
            else{
                // Columns without a matching parameter, including a cost account column when
                // "costaccount" is absent, have their default cleared.
                schemeFilterColumn.setDefaultValue((String)null);
            }
        }
    }

    /**
     * Cancelling the event here stops itemClick and the bound operation from running for that
     * button.
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        final String itemKey = e.getItemKey();
        switch (itemKey) {
            case "importcollc": {
                // Checks the add permission on "aca_matalloc" for the current user against the
                // cached org before any import may start.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(),
                        this.getPageCache().get("org"),
                        true, "aca", "aca_matalloc", "47156aff000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u6750\u6599\u8017\u7528\u5206\u914d\u201d\u7684\u201c\u65b0\u589e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "MatAllocateListPlugin_22", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                List<Object> orgIds = getOrgCache();
                // Uses the first cached org id; with no org cache, 0 is checked, and that fails
                // the cost account test below.
                Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
                if (!isExistCostAccount(orgId)) {
                    e.setCancel(true);
                    return;
                }
                break;
            }
            // The report buttons only open a report view and never cancel the click.
            case "colreport": {
                viewColReport();
                break;
            }
            case "allocreport": {
                viewAllocReport();
                break;
            }
            case TBL_SCHEMA: {
                final List<Object> orgCache = this.getOrgCache();
                if (orgCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "MatAllocateListPlugin_13", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                final Long selectedOrgId = Long.parseLong(orgCache.get(0).toString());
                // Needs at least a collection of cost accounts whose initialization is finished
                // for the selected org and app; a null result blocks the scheme import.
                final DynamicObjectCollection initedCostAccounts = StartCostHelper.getCostAccounts(selectedOrgId, Boolean.TRUE, this.getView().getFormShowParameter().getAppId());
                if (initedCostAccounts == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u6838\u7b97\u7ec4\u7ec7\u6ca1\u6709\u7ed3\u675f\u521d\u59cb\u5316\u7684\u6210\u672c\u8d26\u7c3f\u3002", "MatAllocateListPlugin_14", "macc-aca-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                // With no cost account in the page cache, the click ends here without a message
                // and nothing is imported.
                final String costAccountId = this.getPageCache().get("costaccount");
                if (!StringUtils.isEmpty(costAccountId)) {
                    importMatAlloc(selectedOrgId, Long.parseLong(costAccountId));
                }
                break;
            }
            case "tbldel": {
                final BillList billist = this.getControl("billlistap");
                final ListSelectedRowCollection rows = billist.getSelectedRows();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                // When none of the selected bills is in the allocated status, the standard delete
                // goes ahead without an extra prompt.
                if (!QueryServiceHelper.exists("aca_matalloc", this.getAllocQF(rows))) {
                    return;
                }
                // The built-in delete is cancelled and replaced by a confirmation listing every
                // allocated bill number. A Yes routes through confirmCallBack "delete" to
                // delete(), which removes the whole current selection.
                e.setCancel(true);
                final DynamicObjectCollection res = QueryServiceHelper.query("aca_matalloc", "billno", this.getAllocQF(rows));
                final StringBuilder sb = new StringBuilder();
                for (final DynamicObject alloc : res) {
                    final String billno = alloc.getString("billno");
                    sb.append(billno).append(",");
                }
                sb.append(ResManager.loadKDString("\u6750\u6599\u8017\u7528\u8bb0\u5f55\u5df2\u7ecf\u5206\u914d\uff0c\u5220\u9664\u540e\u9700\u8981\u91cd\u65b0\u5f15\u5165\u6570\u636e\u5e76\u5206\u914d\u3002\u786e\u8ba4\u5220\u9664\uff1f", "MatAllocateListPlugin_0", "macc-aca-formplugin", new Object[0]));
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
                break;
            }
            case "bar_allocate": {
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // An empty but non-null selection selects every row and fires "op_allocate"
                // itself. The click is then cancelled so the operation does not run a second time;
                // a null selection falls through unchanged.
                if (selectedRows != null && selectedRows.size()<=0) {
                    billList.selectAllRows();
                    this.getView().invokeOperation("op_allocate");
                    e.setCancel(true);
                }
                break;
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Runs common allocation for the cached cost account's current period, in batches.
            case "commonalloc": {
                final List<Object> orgCache = this.getOrgCache();
                if (orgCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "MatAllocateListPlugin_13", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                final Long selectedOrgId = Long.parseLong(orgCache.get(0).toString());
                final DynamicObjectCollection initedCostAccounts = StartCostHelper.getCostAccounts(selectedOrgId, Boolean.TRUE, this.getView().getFormShowParameter().getAppId());
                if (initedCostAccounts == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u6838\u7b97\u7ec4\u7ec7\u6ca1\u6709\u7ed3\u675f\u521d\u59cb\u5316\u7684\u6210\u672c\u8d26\u7c3f\u3002", "MatAllocateListPlugin_14", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                // costAccount is overwritten on each pass and the loop breaks on the cached id,
                // leaving that account and its current period id (0 when no current period
                // exists).
                final String costAccountId = this.getPageCache().get("costaccount");
                Long costAccount = 0L;
                Long periodId = 0L;
                if (!StringUtils.isEmpty(costAccountId)) {
                    for (final DynamicObject initedCostAccount : initedCostAccounts) {
                        costAccount = initedCostAccount.getLong("id");
                        if (Long.parseLong(costAccountId) == costAccount) {
                            final DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                            if (period != null) {
                                periodId = period.getLong("id");
                            }
                            break;
                        }
                    }
                }
                // Example: 120000 bills give three doAlloc calls of 50000, 50000 and 20000 ids,
                // and union merges their outcomes into one result.
                final List<Long> commonAllocBills = MatAllocBiz.getCommonAllocBills(costAccount, periodId);

                // 批量处理，每次处理 5w 条数据
                final List<List<Long>> partition = Lists.partition(commonAllocBills, 50000);

                AllocResult allocResult = new AllocResult();
                for (List<Long> partitionCommonAlloc : partition) {
                    AllocResult result = AcaMatAllocHelper.doAlloc(new HashSet<>(partitionCommonAlloc), "2");
                    allocResult =  allocResult.union(result);
                }
                Map<String, String> reasonMap = allocResult.getReasonMap();
                // A run with zero candidate bills reports success from the helper, so it is turned
                // into a failure with an explanatory message here.
                if (allocResult.isSuccess()) {
                    if (commonAllocBills.size() == 0) {
                        allocResult.setSuccess(false);
                        reasonMap.put("false", ResManager.loadKDString("\u5206\u914d\u5931\u8d25\u3002\u5f53\u524d\u671f\u95f4\u5185\u6ca1\u6709\u53ef\u5206\u914d\u7684\u6570\u636e\u3002", "MatAllocateListPlugin_15", "macc-aca-formplugin", new Object[0]));
                    } else {
                        reasonMap.put("success", ResManager.loadKDString("\u5206\u914d\u6210\u529f\u3002", "MatAllocateListPlugin_16", "macc-aca-formplugin", new Object[0]));
                    }
                } else {
                    //出错，构建错误提示消息
                    List<String[]> errorList = new ArrayList<>(reasonMap.size());
                    // Each reason entry becomes one row of the details box. The key is put into
                    // the "%s" placeholder, and the map is cleared so only the error list is
                    // shown.
                    final String titleMsg = ResManager.loadKDString("\u5206\u914d\u6570\u636e", "MatAllocateListPlugin_17", "macc-aca-formplugin", new Object[0]);
                    for (final Map.Entry<String, String> entry : reasonMap.entrySet()) {
                        String key = entry.getKey();
                        String msg = String.format(ResManager.loadKDString("%s: " + entry.getValue(), "MatAllocateListPlugin_18", "macc-aca-formplugin", new Object[0]), key);
                        errorList.add(new String[]{titleMsg, "Error", msg});
                    }
                    reasonMap.clear();
                    allocResult.setErrorList(errorList);
                }
                final IFormView view = this.getView();
                if (allocResult.isSuccess()) {
                    final String successInfo = reasonMap.get("success");
                    logger.info("\u5206\u914d\u6210\u529f\uff1a", successInfo);
                    view.showSuccessNotification(successInfo);
                    view.updateView("billlistap");
                } else {
                    // A non-empty error list wins; otherwise the "false" reason, if any, is shown
                    // as a plain message.
                    final List<String[]> errorList = allocResult.getErrorList();
                    if (errorList != null && errorList.size() > 0) {
                        MessgeBoxUtils.showDetailsMessageBox(view, ResManager.loadKDString("\u5206\u914d\u6570\u636e", "MatAllocateListPlugin_17", "macc-aca-formplugin", new Object[0]), ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002", "MatAllocateListPlugin_8", "macc-aca-formplugin", new Object[0]), errorList);
                    } else {
                        final String failInfo = reasonMap.get("false");
                        logger.info("\u5206\u914d\u6570\u636e\u5931\u8d25\uff1a", failInfo);
                        if (failInfo != null) {
                            view.showMessage(failInfo);
                        }
                    }
                    view.updateView("billlistap");
                }
                break;
            }
            // Reached only when beforeItemClick did not cancel, that is after the permission and
            // cost account checks passed.
            case "importcollc": {
                this.doImport();
                break;
            }
        }
    }

    private void importMatAlloc(final Long selectedOrgId, final Long costAccountId) {
        String progressId = UUID.randomUUID().toString();
        // The lambda runs under the progress dialog; when the dialog closes, closedCallBack
        // handles IMP_ALLOC_RESULT.
        kd.macc.aca.algox.utils.ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("\u5bfc\u5165\u6570\u636e", "MatAllocateListPlugin_4", "macc-aca-formplugin", new Object[0]), () -> {
            Map<String, String> responseInfo = new HashMap<>(2);
            try {
                // Starts from an empty map of capacity 2, which is replaced by the service's
                // response or, on an exception, filled with one "error" entry.
                responseInfo = MatAllocServiceHelper.importMatAlloc(selectedOrgId, costAccountId, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId(), progressId);

            } catch (Exception e) {
                // 错误处理
                MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("\u5bfc\u5165\u5931\u8d25\uff1a%s", "MatAllocateListPlugin_19", "macc-aca-formplugin", new Object[0]), e.toString()), responseInfo);
                ProgressHelper.showError(progressId, e.getMessage());
            }
            // Stored whether the import succeeded or failed, so closedCallBack always finds a
            // response once this lambda finishes.
            String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
            this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), IMP_ALLOC_RESULT));

    }

    /**
     * Returns false and shows a tip when the org has no cost account items for the current app
     * number.
     */
    private boolean isExistCostAccount(final Long orgId) {
        final List<ComboItem> costAccountItems = StartCostHelper.getCostAccountItems(orgId, null, AppIdHelper.getCurAppNum(this.getView()));
        if (costAccountItems.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u4e0b\u6ca1\u6709\u6210\u672c\u8d26\u7c3f\u3002", "MatAllocateListPlugin_1", "macc-aca-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void showImportPage() {
        final FormShowParameter importPage = new FormShowParameter();
        importPage.setFormId("sca_matallocimport");
        importPage.getOpenStyle().setShowType(ShowType.Modal);
        importPage.setCustomParam(ORG_FIELD, this.getOrgCache());
        // Its "doImport" close callback is matched in closedCallBack by a case that does nothing.
        importPage.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "doImport"));
        this.getView().showForm(importPage);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String callBackId = e.getCallBackId();
        switch (callBackId) {
            // The prompt is built with OKCancel, and delete() runs only when the result equals
            // MessageBoxResult.Yes.
            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.delete();
                }
                break;
            case "showReport": {
                // Reuses the response stored by the import; an empty cache ends the handler
                // without opening anything.
                String responseInfoStr = getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }

                Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // 查看报告
                showColReport(responseInfo.get("colReportId"));
                break;
            }
        }
    }

    /**
     * 打开归集报告页面
     *
     * @param colReportId
     */
    private void showColReport(String colReportId) {
        // Opens the collection report bill by id in a new main tab; a null id is passed through
        // unchanged.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5f52\u96c6\u62a5\u544a", "MatAllocateListPlugin_20", "macc-aca-formplugin", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    private void delete() {
        final BillList billList = (BillList) this.getControl("billlistap");
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Deletes exactly the rows selected now, which may differ from the rows checked in
        // beforeItemClick if the selection changed meanwhile.
        final OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "aca_matalloc", selectedRows.getPrimaryKeyValues(), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "MatAllocateListPlugin_2", "macc-aca-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    private QFilter[] getAllocQF(final ListSelectedRowCollection rows) {
        final List<Object> idList = new ArrayList<>();
        for (final ListSelectedRow row : rows) {
            idList.add(row.getPrimaryKeyValue());
        }
        final QFilter idQF = new QFilter("id", "in", (Object) idList);
        // Combined as AND with the id list, so only selected bills already in the allocated status
        // match.
        final QFilter allocStatusQF = new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return new QFilter[] { idQF, allocStatusQF };
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        switch (actionId) {
            // For "eca" the stored "responseInfo" drives the message or report prompt. Other apps
            // read the AllocResult under "allocRes" through dealAllocRes.
            case closeBack_importResult: {
                // An empty response in "eca" returns before "extensionpoint" is invoked.
                if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                    BillList billList = this.getControl("billlistap");
                    String responseInfoStr = getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }

                    Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    if ("confirm".equals(responseInfo.get("type"))) {
                        billList.refresh();
                        this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("showReport", this));
                    } else {
                        MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                    }
                } else
                    dealAllocRes(e);
                // Fires after the result has been shown, for every non-"eca" close and for "eca"
                // closes that had a response.
                this.getView().invokeOperation("extensionpoint");
                break;
            }
            // Same handling as the "eca" branch above, but without the extension point operation.
            case IMP_ALLOC_RESULT: {
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }

                Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                } else {
                    MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                }
                break;
            }
            // The import page's own close needs no follow-up here.
            case closeBack_doImport: {
                break;
            }
        }
    }

    private void doImport() {
        // Org comes from the cached JSON list, whose first element is parsed as a Long; the value
        // stays 0 when the cache is absent or empty.
        Long org = 0L;
        if(!StringUtils.isEmpty(this.getPageCache().get("org"))){
            final List<Object> orgList = SerializationUtils.fromJsonString(this.getPageCache().get("org"), List.class);
            if (!CadEmptyUtils.isEmpty(orgList)) {
                org = Long.parseLong((String) orgList.get(0));
            }
        }

        // Missing manufacturing org or cost account in the cache become 0, which the checks below
        // reject for the account.
        Long manuorg = CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg")) ? 0L : Long.parseLong(this.getPageCache().get("manuorg"));
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0L : Long.parseLong(this.getPageCache().get("costaccount"));
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MatAllocateListPlugin_33", "macc-aca-formplugin", new Object[0]));
            return;
        }
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MatAllocateListPlugin_34", "macc-aca-formplugin", new Object[0]));
            return;
        }

        // Loads number, name, calpolicy and costtype because the parameter map below needs all
        // four.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "number,name,calpolicy,costtype", new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MatAllocateListPlugin_34", "macc-aca-formplugin", new Object[0]));
            return;
        }

        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (curPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u83b7\u53d6\u5f53\u524d\u671f\u95f4\u5931\u8d25\u3002", "MatAllocateListPlugin_36", "macc-aca-formplugin", new Object[0]));
            return;
        }

        Long curPeriodId = curPeriod.getLong("id");
        String periodId = this.getPageCache().get("period");

        // Import is allowed only for the current period. An empty cached period skips this test,
        // and a mismatch stops with a tip.
        if (StringUtils.isNotEmpty(periodId) && !periodId.equals(String.valueOf(curPeriodId))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c\u4e0d\u5141\u8bb8\u5bf9\u975e\u5f53\u524d\u671f\u95f4\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002", "MatAllocateListPlugin_37", "macc-aca-formplugin", new Object[0]));
            return;
        }

        // Closing is checked only for orgs with multiple factories enabled; other orgs go on
        // whatever their close state.
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
        if (enableMulFactory && CostCloseAccountHelper.checkIsCloseAccount(org, manuorg, costAccountId, curPeriodId)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f%s\u5f53\u524d\u671f\u95f4\u5df2\u5173\u8d26\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u5bfc\u5165\u3002", "MatAllocateListPlugin_38", "macc-aca-formplugin", new Object[0]), costAccount.getString("name")));
            return;
        }

        // A cache value that fails to parse is logged and treated as no cost center restriction.
        String costCenterIds = this.getPageCache().get("costCenterIds");
        Set<Long> costCenterIdSet = null;
        if (StringUtils.isNotEmpty(costCenterIds)) {
            try {
                costCenterIdSet = SerializationUtils.fromJsonString(costCenterIds, Set.class);
            } catch (Exception ex) {
                logger.error("\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165-\u83b7\u53d6\u6210\u672c\u4e2d\u5fc3\u5931\u8d25\uff1a" + costCenterIds);
            }
        }

        // The keys of this map are read by the allocation helpers, and the group branch below adds
        // "user" to the same map.
        List<Map<String, Object>> costAccountList = new ArrayList<>(10);
        Map<String, Object> costaccountMap = new HashMap<>();
        costaccountMap.put("org", org);
        costaccountMap.put("manuorg", manuorg);
        costaccountMap.put("costaccountnum", costAccount.getString("number"));
        costaccountMap.put("costaccountId", costAccountId);
        costaccountMap.put("costtypeId", this.getCosttype(costAccount));
        DynamicObject calpolicy = this.getCurrency(costAccount);
        costaccountMap.put("currencyId", calpolicy == null ? 0L : calpolicy.getLong("currency"));
        // Without a calculation policy the currency becomes 0 and the amount precision 10.
        costaccountMap.put("amtprecision", calpolicy == null ? 10 : calpolicy.getInt("amtprecision"));
        costaccountMap.put("currentperiodId", curPeriodId);
        costaccountMap.put("appnum", this.getView().getFormShowParameter().getAppId());
        if (!CadEmptyUtils.isEmpty(costCenterIdSet)) {
            costaccountMap.put("costCenterId", costCenterIdSet);
        }

        costAccountList.add(costaccountMap);

        // With multiple factories, the mutex covers either the chosen manufacturing org or every
        // production org the user may import into. Without them the set stays empty.
        Set<Long> manuOrgs = new HashSet<>();
        if (enableMulFactory) {
            if (manuorg > 0L) {
                manuOrgs.add(manuorg);
            } else {
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, "sca_matalloc", this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(manuorgList);
            }
        }

        // On a lock failure only the error is shown, and no progress job starts, so nothing needs
        // releasing.
        String lockErr = this.matAllocImportMutex(Collections.singleton(costAccountId), manuOrgs, enableMulFactory);
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
        } else {
            String appNum = this.getView().getFormShowParameter().getAppId();
            final String progressId = UUID.randomUUID().toString();
            kd.macc.aca.algox.utils.ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("\u5bfc\u5165\u6570\u636e", "MatAllocateListPlugin_4", "macc-aca-formplugin",
                    new Object[0]), () -> {
                AllocResult alloc = null;

                // A bill uses per-app import when the account is neither a group nor a corporate
                // group cost account, or when eliminate-price is off. Only group accounts in
                // eliminate-price mode take the group branch.
                try {
                    //非集团成本账簿，或未启用剔除加价时，按应用分别引入
                    if (!(GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId))
                            || !GroupCostHelper.isEliminPrice(costAccountId)) {

                        // Only "aca" and "eca" produce a result; any other app number leaves alloc
                        // null, and that null is serialized into "allocRes".
                        switch (appNum) {
                            case "aca":
                                alloc = AcaMatAllocHelper.toAlloc(costAccountList, progressId, null);
                                break;
                            case "eca":
                                // The "eca" path also writes "responseInfo", because
                                // closedCallBack reads that key rather than "allocRes" for this
                                // app.
                                List<Object> orgIds = getOrgCache();
                                Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
                                Map<String, String> responseInfo = MatUseServiceHelper.importMatUse(orgId, costAccountList, progressId, appNum, "aca_matalloc");
                                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                                getPageCache().put("responseInfo", responseInfoStr);
                                alloc = getMatAllocResult(responseInfo);
                                break;
                        }
                    } else {
                        // 集团成本账簿在剔除加价模式下走集团分配
                        costaccountMap.put("user", RequestContext.get().getCurrUserId());
                        // The group result is stored both as "responseInfo" and, through the
                        // finally block, as "allocRes", so either reader in closedCallBack finds
                        // it.
                        Map<String, String> responseInfo = MatAllocHelper.toAEcaAlloc(costaccountMap, progressId);
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        getPageCache().put("responseInfo", responseInfoStr);
                        alloc = getGroupMatAllocResult(responseInfo);
                    }
                    kd.macc.aca.algox.utils.ProgressHelper.showSuccess(progressId,
                            ResManager.loadKDString("\u5904\u7406\u5b8c\u6210", "MatAllocateListPlugin_5", "macc-aca-formplugin",
                                    new Object[0]), 0);
                } catch (final Throwable ex) {
                    // Any Throwable, errors included, is turned into a failed AllocResult whose
                    // "false" reason carries the exception message.
                    logger.error("\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165-\u62a5\u9519", ex);
                    alloc = new AllocResult();
                    alloc.setSuccess(false);
                    final Map<String, String> reasonMap = new HashMap<>();
                    reasonMap.put("false", String.format(ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u5931\u8d25\uff1a%s", "MatAllocateListPlugin_10", "macc-aca-formplugin", new Object[0]), ex.getMessage()));
                    alloc.setReasonMap(reasonMap);
                    kd.macc.aca.algox.utils.ProgressHelper.showError(progressId, ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u5931\u8d25\u3002", "MatAllocateListPlugin_7", "macc-aca-formplugin",
                            new Object[0]));
                    // The return still runs the finally block, so the lock is released and the
                    // failure result is stored for dealAllocRes.
                    return;
                } finally {
                    // Releases the same account and org set locked by matAllocImportMutex;
                    // skipping it would block later imports of this account.
                    SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, costAccountId, manuOrgs);
                    final String resJsonString = SerializationUtils.toJsonString(alloc);
                    this.getPageCache().put("allocRes", resJsonString);
                }
            }, new CloseCallBack(this.getClass().getName(), "importResult"));
        }
    }

    /**
     * Locks every account in order. Example: for {A, B}, A locks and B fails, so A is released and
     * B's error is returned. The result is null when all accounts lock or the set is empty.
     */
    private synchronized String matAllocImportMutex(Set<Long> costAccountSet, Set<Long> manuOrgIds, boolean enableMulFactory) {
        List<Long> cancelCostAccountIds = new ArrayList<>();
        String lockErr = null;
        boolean cancelFlag = false;

        for(Long costaccountId : costAccountSet) {
            lockErr = SimpleMutexHelper.checkMutexAndLock("importcollc", enableMulFactory, costaccountId, manuOrgIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                cancelFlag = true;
                break;
            }

            cancelCostAccountIds.add(costaccountId);
        }

        // Undoes the partial locks so a failed attempt leaves no account locked.
        if (StringUtils.isNotEmpty(lockErr) && cancelFlag && cancelCostAccountIds.size() > 0) {
            for(Long id : cancelCostAccountIds) {
                SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, id, manuOrgIds);
            }
        }

        return lockErr;
    }

    /**
     * Uses the entity name of the list model, which importMatAlloc passes to the import service.
     */
    @Override
    protected String getBillEntityId() {
        return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
    }

    private AllocResult getMatAllocResult(Map<String, String> responseInfo) {
        AllocResult alloc = new AllocResult();
        List<String[]> errorList = Lists.newArrayList();
        // Success means the response "type" equals "success". The message is stored under
        // "success" even on failure, so dealAllocRes shows nothing for a failure without error
        // rows.
        alloc.setSuccess("success".equals(responseInfo.get("type")));
        Map<String, String> reasonMap = new HashMap<>(16);
        reasonMap.put("success", responseInfo.get("msg"));
        alloc.setReasonMap(reasonMap);
        String titleMsg = ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002", "MatAllocateListPlugin_8", "macc-aca-formplugin", new Object[0]);

        // Every response key starting with "error" becomes one details row titled with the import
        // heading.
        for (Map.Entry<String, String> info : responseInfo.entrySet()) {
            if (info.getKey().startsWith("error")) {
                errorList.add(new String[]{titleMsg, "Error", info.getValue()});
            }
        }

        alloc.setErrorList(errorList);
        return alloc;
    }

    private AllocResult getGroupMatAllocResult(Map<String, String> responseInfo) {
        AllocResult alloc = new AllocResult();
        List<String[]> errorList = Lists.newArrayList();
        alloc.setSuccess("success".equals(responseInfo.get("type")));
        Map<String, String> reasonMap = new HashMap<>(16);
        // Unlike getMatAllocResult, a failure message is kept under "false", so dealAllocRes can
        // show it when there are no error rows.
        if (alloc.isSuccess()) {
            reasonMap.put("success", responseInfo.get("msg"));
        } else {
            reasonMap.put("false", responseInfo.get("msg"));
        }
        alloc.setReasonMap(reasonMap);
        String titleMsg = ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002", "MatAllocateListPlugin_8", "macc-aca-formplugin", new Object[0]);

        for (Map.Entry<String, String> info : responseInfo.entrySet()) {
            if (info.getKey().startsWith("error")) {
                errorList.add(new String[]{titleMsg, "Error", info.getValue()});
            }
        }

        alloc.setErrorList(errorList);
        return alloc;
    }



    private void dealAllocRes(final ClosedCallBackEvent e) {
        final String resJsonString = this.getPageCache().get("allocRes");
        logger.info("resJsonString:{}", resJsonString);
        AllocResult alloc = null;
        try {
            // A parse failure or a stored null leaves alloc null, and the method then returns
            // without any message.
            alloc = SerializationUtils.fromJsonString(resJsonString, AllocResult.class);
        } catch (Exception ex) {
            logger.error(ex);
        }
        if (alloc == null) {
            return;
        }
        final Map<String, String> reasonMap = alloc.getReasonMap();
        final IFormView view = this.getView();
        // A report that contains errors takes precedence over the success flag and only points the
        // user to the allocation report.
        if (alloc.isReportContainError()) {
            view.showErrorNotification(ResManager.loadKDString("\u5206\u914d\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u5206\u914d\u62a5\u544a\u3002", "MatAllocateListPlugin_32", "macc-aca-formplugin", new Object[0]));
            view.updateView("billlistap");
            return;
        }
        // Same display rules as commonalloc: success toast, else the details box for error rows,
        // else the "false" message; the list is refreshed either way.
        if (alloc.isSuccess()) {
            final String successInfo = reasonMap.get("success");
            logger.info("\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u6210\u529f\uff1a", successInfo);
            view.showSuccessNotification(successInfo);
            view.updateView("billlistap");
        } else {
            final List<String[]> errorList = alloc.getErrorList();
            if (errorList != null && errorList.size() > 0) {
                MessgeBoxUtils.showDetailsMessageBox(view, ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002", "MatAllocateListPlugin_8", "macc-aca-formplugin", new Object[0]), ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002", "MatAllocateListPlugin_8", "macc-aca-formplugin", new Object[0]), errorList);
            } else {
                final String failInfo = reasonMap.get("false");
                logger.info("\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u5931\u8d25\uff1a", failInfo);
                if (failInfo != null) {
                    view.showMessage(failInfo);
                }
            }
            view.updateView("billlistap");
        }

    }

    private Long getCosttype(final DynamicObject costaccount) {
        if (costaccount == null) {
            return null;
        }
        final DynamicObject costtype = costaccount.getDynamicObject("costtype");
        // A null cost account gives null, and an account without a cost type falls back to
        // CommonConstant.ACA_COST_TYPE_ID.
        if (costtype == null) {
            return CommonConstant.ACA_COST_TYPE_ID;
        }
        return costtype.getLong("id");
    }

    private DynamicObject getCurrency(final DynamicObject costaccount) {
        if (costaccount == null) {
            return null;
        }
        final DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return null;
        }
        // Returns a row with "currency" and the aliased "amtprecision" from the policy, or null
        // when the account has no policy.
        final DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
                "currency, currency.amtprecision AS amtprecision",
                new QFilter[] { new QFilter("id", "=", (Object) calpolicy.getLong("id")) });
        return result;
    }

    /**
     * Clicking a bill number re-runs allocation for that one bill unless the check below finds it
     * must stay untouched.
     */
    public void billListHyperLinkClick(final HyperLinkClickArgs e) {
        final BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
        final Long pkVal = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // A row without a primary key does nothing.
        if (CadEmptyUtils.isEmpty(pkVal)) {
            return;
        }
        final QFilter filter = new QFilter("id", "=", pkVal);
        // Bills that are confirmed, tied to a cost object or of alloctype '2' match and are left
        // as they are.
        filter.and(QFilter.of("allocstatus =? or costobject > 0 or alloctype ='2'", new Object[]{ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()}));
        if (QueryServiceHelper.exists("aca_matalloc", new QFilter[]{filter})) {
            return;
        }
        //清除分配结果
        final Set<Long> ids = new HashSet<>(16);
        ids.add(pkVal);
        // Clears the earlier allocation result first, so doAlloc starts from an empty state for
        // this id.
        AcaMatAllocHelper.setMatAllocStdNull(ids);
        //重新分配
        AcaMatAllocHelper.doAlloc(ids);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "op_allocate" : {
                // Uses the cached cost account, or 0 when none is cached, to choose between
                // clearing and blocking.
                Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0L : Long.parseLong(this.getPageCache().get("costaccount"));
                if (!(GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId))
                        || !GroupCostHelper.isEliminPrice(costAccountId)) {
                    // Primary keys are turned into Longs through toString, so numeric keys of any
                    // boxed type work.
                    ListSelectedRowCollection list = e.getListSelectedData();
                    Object[] ids = list.getPrimaryKeyValues();
                    Set<Long> idsSet = new HashSet<>(16);
                    for (Object obj : ids) {
                        idsSet.add(Long.valueOf(obj.toString()));
                    }
                    //分配前先清除已经分配的数据
                    AcaMatAllocHelper.setMatAllocStdNull(idsSet);
                }
                else {
                    //集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许分配
                    this.getView().showTipNotification(ResManager.loadKDString("\u96c6\u56e2\u6210\u672c\u6838\u7b97\u201c\u5254\u9664\u52a0\u4ef7\u201d\u6a21\u5f0f\u4e0b\uff0c\u96c6\u56e2\u7ec4\u7ec7\u3001\u6cd5\u4eba\u7ec4\u7ec7\u7684\u96c6\u56e2\u6210\u672c\u8d26\u7c3f\u4e0d\u5141\u8bb8\u5206\u914d\u3002"
                            , "MatAllocateListPlugin_35", "macc-aca-formplugin", new Object[0]));
                    // Cancelling stops the operation, so group accounts in eliminate-price mode
                    // are never allocated from this list.
                    e.setCancel(true);
                    return;
                }
                break;
            }
            case "generatevoucher" : {
                Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
                // The status check runs first; only when every bill is confirmed is the
                // source-bill completeness check considered.
                String msg = volidateStatus(Arrays.asList(primaryKeyValues));
                if (!CadEmptyUtils.isEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }
                // The background parameter defaults to "1", so the source-bill check runs unless
                // it is set to another value.
                String matAllocVhSyncCal = CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal", "1");
                if ("1".equals(matAllocVhSyncCal)) {
                    msg = volidate(Arrays.asList(primaryKeyValues));
                    if (!CadEmptyUtils.isEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                        e.setCancel(true);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final BillList billList = (BillList)this.getControl("billlistap");
        // Refreshes after allocation whether it succeeded or not, and clears the selection that
        // bar_allocate may have set to all rows.
        if ("op_allocate".equals(e.getOperateKey())) {
            billList.clearSelection();
            this.getView().updateView("billlistap");
        }
        // Return-item updates and track-up run only after a successful operation result.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch (e.getOperateKey()) {
                case "op_confirm":
                case "op_unconfirm": {
                    billList.clearSelection();
                    this.getView().updateView("billlistap");
                    break;
                }
                case "op_trackup": {
                    this.trackUp();
                    break;
                }
                case "op_isreturnitem" : {
                    updateIsReturnItem(billList, RETURN_ITEM);
                    break;
                }
                case "op_noreturnitem" : {
                    updateIsReturnItem(billList, NO_RETURN_ITEM);
                    break;
                }
            }
        }
        else if (e.getOperateKey() != null && ("op_confirm".equals(e.getOperateKey()) || "op_unconfirm".equals(e.getOperateKey()))) {
            // Confirm and unconfirm also refresh when they fail, so the list reflects partial
            // changes.
            billList.clearSelection();
            this.getView().updateView("billlistap");
        }
        else if ("generatevoucher".equals(e.getOperateKey())) {
            // Any generatevoucher result that is missing or unsuccessful gets this tip.
            this.getView().showTipNotification(ResManager.loadKDString("\u51ed\u8bc1\u751f\u6210\u5931\u8d25\uff0c\u9519\u8bef\u8be6\u60c5\u8bf7\u67e5\u770b\u51ed\u8bc1\u751f\u6210\u62a5\u544a\u3002", "MatAllocateListPlugin_23", "macc-aca-formplugin", new Object[0]));
        }
    }

    /**
     * 更新单据返工性质、返工标识
     * @param billList
     * @param returnitem
     */
    private void updateIsReturnItem(BillList billList, String returnitem){
        // Nothing is updated when no rows are selected, no period is cached, or the cached period
        // is not the current one.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(CadEmptyUtils.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u8fd4\u5de5\u7684\u6570\u636e\u3002","MatAllocateListPlugin_24", "macc-aca-formplugin", new Object[0]));
            return ;
        }
        List<Object> orgIds = getOrgCache();
        Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
        // The period is read from the page cache, not from the selected bills, so the filter must
        // name one concrete period.
        String periodId = this.getPageCache().get("period");
        if(StringUtils.isEmpty(periodId)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u7684\u6838\u7b97\u5468\u671f\u3002","MatAllocateListPlugin_28", "macc-aca-formplugin", new Object[0]));
            return ;
        }
        Long costaccount = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0L : Long.valueOf(this.getPageCache().get("costaccount"));
        Long period = Long.valueOf(periodId);
        // The current period is looked up for the first cached org (0 when none) and the cached
        // cost account.
        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccount);
        // 判断核算期间是否为当前期间
        if(!period.equals(currPeriod)){
            this.getView().showTipNotification(ResManager.loadKDString("\u6838\u7b97\u671f\u95f4\u9700\u4e3a\u5f53\u524d\u671f\u95f4\u3002","MatAllocateListPlugin_25", "macc-aca-formplugin", new Object[0]));
            return ;
        }
        Object[] billIdObj = selectedRows.getPrimaryKeyValues();
        List<Long> billIds = Arrays.asList(billIdObj).stream().map(x-> Long.parseLong(x.toString())).collect(Collectors.toList());
        // Chain of lookups: selected bills give their "matcollect" values, those match collection
        // entry ids, and those give source bill entry ids that locate cost record entries.
        DataSet allocDs = getMatAllocCollectDs(billIds);
        // 获取材料归集表主键id
        List<Long> matAllocIds = new ArrayList<>(billIds.size());
        for(Row row : allocDs){
            matAllocIds.add(row.getLong("matcollect"));
        }
        // 获取材料归集表对应的源单分录id
        DataSet matCollectDataSet = getMatCollectDs(matAllocIds);
        // Duplicate source entries across bills collapse in the set, so each cost record is
        // updated once.
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
        for(Row row : matCollectDataSet){
            sourceBillEntryIds.add(row.getLong("srcEntryId"));
        }
        DataSet costRecordDs = getCalCostRecordDs(sourceBillEntryIds);
        // isCopy is false because costRecordDs is not iterated again.
        Set<Long> costRecordEntryIds = getLongIdSetFromDs(costRecordDs, "billentryId", false);
        // Both updates go through the "cal" route.
        DBRoute route = new DBRoute("cal");
        // 开启新事务
        try(TXHandle handle = TX.requiresNew()){
            // Both statements run in one new transaction, independent of any caller's transaction,
            // so they commit or roll back together.
            String updateSql = "update t_sca_matalloc set fisreturnitem=%s  where fid in(%s) ";
            String updateCostRecordSql = "update t_cal_calcostrecordentry set fisrework=%s  where fentryid in(%s) ";
            // 分片参数
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc",
                    new HintCondition[]{new HintCondition("forgid", "=", orgId),
                    new HintCondition("fperiodid", "=", period)})){
                // 根据选择的行更改材料耗用分配跟踪单返工性质和返工标识
                updateData(updateSql, returnitem, billIds, route);
            }
            // Runs outside the sharding hint, which covers only t_sca_matalloc. An empty id set
            // yields no partitions and therefore no statement at all.
            updateData(updateCostRecordSql, returnitem, new ArrayList<>(costRecordEntryIds), route);
        }
        this.getView().updateView("billlistap");
        // The message depends only on the requested flag; the number of rows changed is not
        // checked.
        if(RETURN_ITEM.equals(returnitem)){
            this.getView().showSuccessNotification(ResManager.loadKDString("\u8bbe\u7f6e\u8fd4\u5de5\u6210\u529f","MatAllocateListPlugin_26", "macc-aca-formplugin", new Object[0]));
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u8fd4\u5de5\u6210\u529f","MatAllocateListPlugin_27", "macc-aca-formplugin", new Object[0]));
        }
    }

    /**
     * 获取材料耗用归集表相关信息
     * @param matColIds
     * @return
     */
    private DataSet getMatCollectDs(List<Long> matColIds){
        // Filters on collection entry ids, so each "matcollect" value passed in must be an entry
        // id; the caller reads only srcEntryId.
        QFilter filter = new QFilter("entryentity.id","in", matColIds);
        return QueryServiceHelper.queryDataSet("matUseCollect",
                "aca_matusecollect",
                "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,entryentity.material.id as matId",
                filter.toArray(), null);
    }

    /**
     * 数据库查询结果转Long类型Id集合
     * @param ds 数据库查询结果
     * @param colField 转换字段
     * @param isCopy 是否拷贝ds
     * @return Long类型Id集合
     */
    public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        // With isCopy true the original DataSet stays readable afterwards; with false it is
        // consumed. Repeated ids collapse in the set.
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * 根据归集表子表信息，获取成本计算记录
     * @param sourceBillEntryIds
     * @return
     */
    private DataSet getCalCostRecordDs(Set<Long> sourceBillEntryIds){
        // Requires a cached cost account; Long.parseLong throws on a missing value. Records of
        // datatype 'A' are excluded.
        QFilter filter = new QFilter("costaccount","=",Long.parseLong(this.getPageCache().get("costaccount")));
        filter.and("entry.bizbillentryid","in", sourceBillEntryIds);
        filter.and("datatype","!=",'A');
        String selectFields = "entry.id billentryId";
        return QueryServiceHelper.queryDataSet("calCostRecord",
                "cal_costrecord_subentity",
                selectFields, filter.toArray(), null);
    }

    /**
     *  执行sql
     * @param sql
     * @param route
     */
    protected void executeBatch(String sql, DBRoute route) {
        // Runs one statement per call through DB.execute on the given route; subclasses may
        // override how the SQL runs.
        DB.execute(route, sql);
    }

    /**
     * 获取选中单据信息
     * @param billIds 选中行id集合
     * @return 材料耗用分配跟踪单
     */
    private DataSet getMatAllocCollectDs(List<Long> billIds){
        // The cached org is a JSON array of strings, and only its first element is used.
        String useOrg = this.getPageCache().get("org");
        if (useOrg != null) {
            List<String> orgList = JSON.parseArray(useOrg, String.class);
            useOrg = orgList.get(0);
        }
        QFilter filter = new QFilter("org","=",Long.valueOf(useOrg));
        // The query is limited to bills of app number "aca" in the cached account and period, so
        // bills from other apps are not updated.
        filter.and("appnum","=","aca");
        filter.and("costaccount","=",Long.parseLong(this.getPageCache().get("costaccount")));
        String period = this.getPageCache().get("period");
        if(StringUtils.isEmpty(period)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u7684\u6838\u7b97\u5468\u671f\u3002","MatAllocateListPlugin_28", "macc-aca-formplugin", new Object[0]));
        }
        filter.and("period","=",Long.parseLong(period));
        filter.and("id","in",billIds);
        String selectFields = "id,billno,matcollect";
        return QueryServiceHelper.queryDataSet("matAlloc",
                "aca_matalloc",
                selectFields, filter.toArray(), null);
    }

    /**
     * Example: [5, 7, 9] becomes "5,7,9" by prefixing each id with a comma and dropping the first
     * character. An empty or null list becomes "0".
     */
    private String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty())
            return "0";

        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(",").append(id);
        }
        return sb.substring(1);
    }

    /**
     * Splits ids into IN lists of at most 2000. Example: 4500 ids run three statements of 2000,
     * 2000 and 500 ids.
     */
    private void updateData(String sqlFmt, String returnitem, List<Long> billIds, DBRoute route) {
        // in限制个数，分页处理
        final List<List<Long>> splitLists = Lists.partition(new ArrayList<Long>(billIds), 2000);
        for (List<Long> ids : splitLists) {
            String sql = String.format(sqlFmt, returnitem, getUpdateInSql(ids));
            this.executeBatch(sql, route);
        }
    }

    /**
     * The bill number column is pinned by matching the column's toString value, and the voucher
     * columns are hidden only in "eca".
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            if(column.toString().equals("billno")){
                column.setFixed(true);
            }
        }
        Set<String> hiddenKeys = Sets.newHashSet("creatvoucher","vouchernum");
        if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))){
            ListViewUtils.hiddenListColumn(o,hiddenKeys);
        }
    }


    /**
     * The cost account selector lists only accounts enabled for the org in the current app, with
     * the default app as a fallback. No filter is added when the org is empty.
     */
    @Override
    protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId){
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(Collections.singletonList(orgId),
                    AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        }
    }

    /**
     * 查看归集报告
     */
    private void viewColReport(){
        // The report list is limited through custom parameters to the current app, the first
        // cached org (0 if none) and the material allocation collection object.
        final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport",true , 1, false);
        List<Object> orgIds = getOrgCache();
        Long orgId = orgIds == null ? 0L: Long.parseLong(orgIds.get(0).toString());
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", orgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.MAT_ALLOC.getObj());
        if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))){
            listShowParameter.setCaption(ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5f52\u96c6\u5f15\u5165\u62a5\u544a", "MatAllocateListPlugin_29", "macc-aca-formplugin", new Object[0]));
        }else {
            listShowParameter.setCaption(ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u62a5\u544a", "MatAllocateListPlugin_21", "macc-aca-formplugin", new Object[0]));

        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the allocation report in a new tab with both filter panels hidden. The cost account is
     * passed only when one is cached.
     */
    private void viewAllocReport(){
        List<Object> orgIds = getOrgCache();
        Long orgId = orgIds == null ? 0L: Long.parseLong(orgIds.get(0).toString());
        String costAccoutId = this.getPageCache().get("costaccount");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", "8");
        showParameter.getCustomParams().put("orgId", String.valueOf(orgId));
        if(!CadEmptyUtils.isEmpty(costAccoutId)) {
            showParameter.getCustomParams().put("accountId", costAccoutId);
        }
        this.getView().showForm(showParameter);
    }


    /**
     * Only selected bills with appnum "eca" count, and their "matcollect" ids are opened as
     * link-query keys on the cost record entity.
     */
    private void trackUp() {
        final BillList billList = (BillList) this.getControl("billlistap");
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CadEmptyUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u4e0a\u67e5\u7684\u6570\u636e\u3002", "MatAllocateListPlugin_12", "macc-aca-formplugin", new Object[0]));
            return;
        }
        final Object[] pkIds = selectedRows.getPrimaryKeyValues();
        final QFilter[] filters = {
                new QFilter("id", "in", (Object)pkIds),
                new QFilter("appnum", "=", "eca")
        };
        final DynamicObjectCollection records = QueryServiceHelper.query("aca_matalloc", "matcollect", filters);
        if (records.isEmpty()) {
            return;
        }
        final List<Long> ids = new ArrayList<>(records.size());
        records.forEach(p -> ids.add(p.getLong("matcollect")));
        this.showBillByPkId(ids);
    }

    /**
     * Each id is added as a link-query key, which setFilter treats as a link query and therefore
     * skips its placeholder filters.
     */
    private void showBillByPkId(final List<Long> pkIds) {
        final ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("cal_costrecord_subentity");
        param.setCustomParam("sqlQuery", "true");
        param.setCustomParam("isShowTitle", "true");
        pkIds.forEach(t -> param.addLinkQueryPkId(t));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Collects the distinct source bill ids of the given bills, skipping empty values.
     */
    private Set<Long> getMatAllocSrcBillIds(List<Object> ids) {
        final QFilter filter = new QFilter("id", "in", ids);
        final DataSet dataSet = QueryServiceHelper.queryDataSet("getMatAllocSrcBillIds",
                "aca_matalloc", "sourcebillid",
                new QFilter[]{filter}, null);

        Set<Long> resIds = new HashSet<>(10);
        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            Long sourcebillid = row.getLong("sourcebillid");
            if (CadEmptyUtils.isEmpty(sourcebillid)) {
                continue;
            }
            resIds.add(sourcebillid);
        }
        return resIds;
    }

    /**
     * 校验：与选中单据对应同一源单的单据需一并选上生成凭证，否则提示：
     * 单据“XXX”对应源单与本批次生成凭证的单据对应源单一致，应一并选上进行生成凭证。
     * @param ids
     * @return
     */
    private String volidate(List<Object> ids) {
        // Counts the selected non-merged bills per cost account and source bill, one per row
        // through the constant sumcount.
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("volidate",
                "aca_matalloc",
                "costaccount,sourcebillid,1 as sumcount",
                new QFilter[]{filter, new QFilter("merge", "=", false)}, null);

        // Merged bills have no single source bill, so they are traced through their pre-merge
        // collection entries.
        DataSet mergedDataSet = QueryServiceHelper.queryDataSet("volidate_merge",
                "aca_matalloc",
                "costaccount,srcmergeentry.srcmermatcollid srcmermatcollid,1 as sumcount",
                new QFilter[]{filter, new QFilter("merge", "=", true)}, null);
        // The copy leaves mergedDataSet readable for the join below.
        Set<Long> matUseEntryId = new HashSet<>(ids.size());
        for (Row row : mergedDataSet.copy()) {
            matUseEntryId.add(row.getLong("srcmermatcollid"));
        }

        // Merged rows join in only when entries were found; otherwise only the non-merged counts
        // are used.
        if (!CadEmptyUtils.isEmpty(matUseEntryId)) {
            DataSet matUseCollectDataSet = QueryServiceHelper.queryDataSet("get_matuse_sourcebillid",
                    "aca_matusecollect",
                    "sourcebillid, entryentity.id entryid",
                    new QFilter("entryentity.id", "in", matUseEntryId).toArray(),
                    null);

            // 合并单据按合并前的归集分录取源单id
            mergedDataSet = mergedDataSet.leftJoin(matUseCollectDataSet)
                    .on("srcmermatcollid", "entryid")
                    .select(new String[]{"costaccount", "sumcount"}, new String[]{"sourcebillid"})
                    .finish();

            // The union gives one row per selected bill and source bill, for both kinds of bill.
            dataSet = DataSetUtils.union(dataSet, mergedDataSet);
        }

        // Example: if two selected bills share source S in account X, the group row for (X, S) has
        // sumcount 2.
        dataSet = dataSet.groupBy(new String[]{"costaccount", "sourcebillid"})
                .sum("sumcount")
                .finish();

        // Copied because the grouped set is joined again further down.
        DataSet copyDataSet = dataSet.copy();

        Set<Long> resIds = new HashSet<>(10);
        // The second query uses only the first non-empty cost account found, so all bills of the
        // selection are compared within that account.
        Long costAccount = 0L;
        while(copyDataSet.hasNext()) {
            Row row = copyDataSet.next();
            Long sourcebillid = row.getLong("sourcebillid");
            if (!CadEmptyUtils.isEmpty(sourcebillid)) {
                resIds.add(sourcebillid);
            }
            if (CadEmptyUtils.isEmpty(costAccount)) {
                costAccount = row.getLong("costaccount");
            }
        }

        // No source bill ids means nothing to compare, so the check passes.
        if (CadEmptyUtils.isEmpty(resIds)) {
            return "";
        }

        // Looks up every bill in the database that shares one of those source bills and the
        // account, counting each one.
        filter = new QFilter("sourcebillid", "in", resIds);
        filter.and(new QFilter("costaccount", "=", costAccount));
        DataSet allDataSet = QueryServiceHelper.queryDataSet("volidate",
                "aca_matalloc",
                "billno,sourcebillid as allsourcebillid,1 as allsumcount",
                new QFilter[]{filter, new QFilter("merge", "=", false)}, null);

        // The set is reused to hold collection entry ids of the same source bills in the same
        // account.
        matUseEntryId.clear();
        // The same filter is applied to the collection entity, so this relies on it having
        // "sourcebillid" and "costaccount" fields.
        DataSet matUseCollectDataSet = QueryServiceHelper.queryDataSet("get_matuse_sourcebillid",
                "aca_matusecollect",
                "sourcebillid allsourcebillid, entryentity.id entryid",
                filter.toArray(),
                null);

        for (Row row : matUseCollectDataSet.copy()) {
            matUseEntryId.add(row.getLong("entryid"));
        }

        // Finds merged bills built from those collection entries, and then maps them back to their
        // source bill through the join below.
        DataSet mergedAllDataSet = QueryServiceHelper.queryDataSet("volidate_merge",
                "aca_matalloc",
                "billno,srcmergeentry.srcmermatcollid as mauuseentryid,1 as allsumcount",
                new QFilter("merge", "=", true)
                        .and("srcmergeentry.srcmermatcollid", "in", matUseEntryId).toArray(),
                null);

        // The join replaces each merged bill's entry id with its source bill, so its rows match
        // the non-merged ones.
        mergedAllDataSet = mergedAllDataSet.leftJoin(matUseCollectDataSet)
                .on("mauuseentryid", "entryid")
                .select(new String[]{"billno", "allsumcount"}, new String[]{"allsourcebillid"})
                .finish();

        // allDataSet now holds one row per bill of every source in the batch.
        allDataSet = DataSetUtils.union(allDataSet, mergedAllDataSet);

        // The ungrouped copy keeps bill numbers for the final message after the grouping below.
        DataSet copyAllDataSet = allDataSet.copy();

        // Example: if source S has three bills in total, its row has allsumcount 3.
        allDataSet = allDataSet.groupBy(new String[]{"allsourcebillid"})
                .sum("allsumcount")
                .finish();

        // Left join on source bill, setting the selected count beside the total count for each
        // group.
        DataSet finish = dataSet.join(allDataSet, JoinType.LEFT)
                .on("sourcebillid", "allsourcebillid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"allsourcebillid", "allsumcount"})
                .finish();

        // With 2 selected and 3 in total for S, the row stays, meaning a bill of S was left out of
        // the selection.
        finish = finish.filter("sumcount != allsumcount");

        // All counts match, so the batch is complete; the open sets are closed and an empty
        // message returned.
        if (finish.isEmpty()) {
            copyAllDataSet.close();
            finish.close();
            return "";
        }

        // Expands each mismatched source into one row per bill of that source, selected ones
        // included, so the message lists all of them.
        finish = finish.join(copyAllDataSet, JoinType.LEFT)
                .on("sourcebillid", "allsourcebillid")
                .select(finish.getRowMeta().getFieldNames(), new String[]{"billno"})
                .finish();

        // The bill numbers are joined with a separator character and put into the "%s"
        // placeholder.
        String msg = ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u5bf9\u5e94\u6e90\u5355\u4e0e\u672c\u6279\u6b21\u751f\u6210\u51ed\u8bc1\u7684\u5355\u636e\u5bf9\u5e94\u6e90\u5355\u4e00\u81f4\uff0c\u5e94\u4e00\u5e76\u9009\u4e0a\u8fdb\u884c\u751f\u6210\u51ed\u8bc1\u3002", "MatAllocateListPlugin_30", "macc-aca-formplugin", new Object[0]);
        String billnoStr = "";
        while (finish.hasNext()) {
            Row row = finish.next();
            String billno = row.getString("billno");
            if (CadEmptyUtils.isEmpty(billnoStr)) {
                billnoStr = billno;
            } else {
                billnoStr += "\u3001" + billno;
            }
        }

        return String.format(msg, billnoStr);
    }

    /**
     * 生成凭证单据校验
     * 生成凭证时需校验：
     * 1、选中的 材料耗用分配跟踪单 单据状态需 `已确认`,否则返回提示：单据“XXX”的分配状态不是已确认状态，不能生成凭证。
     * @param ids
     * @return
     */
    private String volidateStatus(List<Object> ids) {
        // Any bill whose allocstatus is not "2" is listed. The set drops repeats and gives no set
        // order, so the names may appear in any order.
        QFilter filter = new QFilter("id", "in", ids);
        DataSet dataSet = QueryServiceHelper.queryDataSet("volidate",
                "aca_matalloc",
                "billno,allocstatus",
                new QFilter[]{filter}, null);
        Set<String> notConfirmBills = new HashSet<>(10);
        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            String billno = row.getString("billno");
            String allocstatus = row.getString("allocstatus");
            if (!"2".equals(allocstatus)) {
                notConfirmBills.add(billno);
            }
        }
        if (CadEmptyUtils.isEmpty(notConfirmBills)) {
            return "";
        }
        String msg =  ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u7684\u5206\u914d\u72b6\u6001\u4e0d\u662f\u5df2\u786e\u8ba4\u72b6\u6001\uff0c\u4e0d\u80fd\u751f\u6210\u51ed\u8bc1\u3002", "MatAllocateListPlugin_31", "macc-aca-formplugin", new Object[0]);
        String billnoStr = "";
        for (String billno : notConfirmBills) {
            if (CadEmptyUtils.isEmpty(billnoStr)) {
                billnoStr = billno;
            } else {
                billnoStr += "\u3001" + billno;
            }
        }
        return String.format(msg, billnoStr);
    }
}
