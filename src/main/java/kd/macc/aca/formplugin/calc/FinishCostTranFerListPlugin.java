/*
 * Backs the finish cost transfer bill list: it limits the list to the chosen accounting org and
 * handles two toolbar buttons and two finished operations. "searchup" opens the cost records that
 * the selected bills came from, and "tblupdate" fills in missing voucher ids from the voucher
 * tracker in batches. After "importdatabyhand" succeeds, importData runs the import for the org,
 * cost account and period held in the page cache. If bills already exist for that account and
 * period, it asks first, and confirmCallBack re-enters importData with the check off; writeLog
 * records each import outcome.
 */
package kd.macc.aca.formplugin.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 *完工结转单列表
 *
 */
public class FinishCostTranFerListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Callback id given to the overwrite dialog; confirmCallBack switches on the same text as a
     * literal, so both must keep the same value.
     */
    private static String CALLBACKKEY_DELETE ="callbackkey_delete";

    private static final Log logger = LogFactory.getLog(FinishCostTranFerListPlugin.class);
    /**
     * 日志服务
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);


    /**
     * 过滤核算组织
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The base class adds its own filters first; the org check below only adds to them.
        super.setFilter(e);

        // The org cache holds the selected org id as a string in its first element; an empty cache
        // leaves org as "".
        List<Object> orgCache = getOrgCache();
        String org ="";
        if(!CadEmptyUtils.isEmpty(orgCache)) {
            org =(String)orgCache.get(0);
        }
        // Inside the macc app, a missing org adds a filter that can never match ("1=0"), so the
        // list shows no rows instead of every org's bills.
        if (AppIdHelper.isMacc(this.getView())){
            if(CadEmptyUtils.isEmpty(org)) {
                e.getQFilters().add(QFilter.of("1=0"));
            }
        }
    }

    /**
     * 监听工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "searchup":
                // Opening cost records needs the view permission on the cost record entity, so the
                // check runs before anything is loaded and a failure stops with a tip.
                boolean hasViewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cal",
                        "cal_costrecord_subentity", "47150e89000000ac");
                if (!hasViewPerm) {
                    getView().showTipNotification(
                            ResManager.loadKDString("您没有“核算成本记录”的“查看”操作的功能权限。", "FinishCostTranFerListPlugin_0", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                BillList billList =(BillList) getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                if (rows.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择需要上查的完工成本结转单。", "FinishCostTranFerListPlugin_1", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                Object[] primaryKeyValues = rows.getPrimaryKeyValues();
                // Only sourcecalid is loaded; duplicates are kept, so two selected bills with the
                // same source still give a list of size 2 and open the list page rather than a
                // single record.
                DynamicObject[] bills = BusinessDataServiceHelper.load("aca_finishcosttranfer", "sourcecalid",
                        new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
                List<Object> sourcecalid =
                        Arrays.stream(bills).map(o -> o.getLong("sourcecalid")).collect(Collectors.toList());
                showSearchUpBillOrBillList("cal_costrecord_subentity", sourcecalid);
                break;
                //完工成本结转单数据升级
            case "tblupdate":
                logger.info("完工成本结转单升级开始");
                // Picks bills flagged for either voucher mode whose voucherid is still 0, that is,
                // bills whose voucher link has not been recorded yet; both filters apply together.
                QFilter qFilter = new QFilter("sourcevoucher", "=", true);
                qFilter.or(new QFilter("creatvoucher", "=", true));
                QFilter voucherQFilter = new QFilter("voucherid", "=", 0L);
                //所有符合条件的完工成本结转单
                DataSet updateInfo = QueryServiceHelper.queryDataSet("getUpdateInfo", "aca_finishcosttranfer",
                        "id,sourcevoucher,creatvoucher,sourcecalid",
                        new QFilter[]{qFilter, voucherQFilter}, null);
                //查询生成凭证方式的单据
                Set<Long> dapIds = new HashSet<>(256);
                Set<Long> allFinishIds = new HashSet<>(256);
                // Reads a copy so updateInfo stays usable for the joins below.
                updateInfo.copy().forEach(s -> {
                    // 所有完工结转单
                    allFinishIds.add(s.getLong("id"));
                    // A bill that created its own voucher is tracked under its own id, otherwise
                    // under its source id; for example, bill 100 with creatvoucher and bill 101
                    // with source 900 give tracker keys {100, 900}.
                    if (s.getBoolean("creatvoucher")) {
                        // 新建单据的凭证，使用新建单据id
                        dapIds.add(s.getLong("id"));
                    } else {
                        // 带入单据的凭证，使用来源单据id
                        dapIds.add(s.getLong("sourcecalid"));
                    }
                });
                QFilter dapIdQFilter = new QFilter("sourcebillid", "in", dapIds);
                // Tracker rows give the voucher id for each source bill id collected above.
                DataSet dapInfo = QueryServiceHelper.queryDataSet("getDapInfo", "ai_daptracker",
                        "sourcebillid,voucherid",
                        new QFilter[]{dapIdQFilter}, null);
                // 新建单据的凭证
                // A join consumes its inputs too, so this one reads copies and leaves updateInfo and
                // dapInfo whole for the second.
                DataSet creatVoucherDs = updateInfo.copy().join(dapInfo.copy(), JoinType.INNER).on("id", "sourcebillid")
                        .select(new String[]{"id"}, new String[]{"voucherid"}).finish();
                // 带入单据的凭证
                DataSet sourceVoucherDs = updateInfo.join(dapInfo, JoinType.INNER).on("sourcecalid", "sourcebillid")
                        .select(new String[]{"id"}, new String[]{"voucherid"}).finish();
                // Joining on id and on sourcecalid covers both voucher modes, and the union puts
                // every bill-to-voucher pair in one DataSet.
                creatVoucherDs = creatVoucherDs.union(sourceVoucherDs);
                // Batch size comes from a background parameter and defaults to 10000.
                int finishCostUpdateSize = CadBgParamUtils.getCadParamForInt("finishCostUpdateSize", 10000);
                // If a bill appears in several joined rows, the later put wins, so each bill gets
                // exactly one voucher id.
                Map<Long, Long> finishIdToVoucherMap = new HashMap<>(256);
                creatVoucherDs.forEach(s -> {
                    finishIdToVoucherMap.put(s.getLong("id"), s.getLong("voucherid"));
                });
                // Splits the bill ids into batches; 25000 ids with size 10000 give batches of
                // 10000, 10000 and 5000.
                List<List<Long>> partition = Lists.partition(new ArrayList<>(finishIdToVoucherMap.keySet()),
                        finishCostUpdateSize);
                for (List<Long> ids : partition) {
                    QFilter idFilter = new QFilter("id", "in", ids);
                    DynamicObject[] updateDatas = BusinessDataServiceHelper.load("aca_finishcosttranfer",
                            "id,voucherid",
                            idFilter.toArray());
                    // A batch whose bills no longer load is skipped rather than saved empty.
                    if (updateDatas == null || updateDatas.length == 0) {
                        continue;
                    }
                    for (DynamicObject updateData : updateDatas) {
                        // Writes the tracker voucher id found for that bill into the loaded
                        // object, which SaveServiceHelper.update then saves for the whole batch.
                        updateData.set("voucherid", finishIdToVoucherMap.get(updateData.getLong("id")));
                    }
                    SaveServiceHelper.update(updateDatas);
                }
                getView().showSuccessNotification(ResManager.loadKDString("数据升级成功","FinishCostTranFerListPlugin_17","macc-aca-formplugin", new Object[0]));
                // Refreshes the list so the updated voucher ids are shown.
                getView().invokeOperation("refresh");
                logger.info("完工成本结转单升级结束");
                break;
            default:
                break;
        }
    }

    /**
     * 监听操作完成事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "importdatabyhand":
                // Only a successful import operation goes on; the same cost record view permission
                // is then required before the import runs with the existence check on.
                if (evt.getOperationResult().isSuccess()) {
                    boolean hasViewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cal",
                            "cal_costrecord_subentity", "47150e89000000ac");
                    if (!hasViewPerm) {
                        getView().showTipNotification(
                                ResManager.loadKDString("您没有“核算成本记录”的“查看”操作的功能权限。", "FinishCostTranFerListPlugin_0", "macc-aca-formplugin", new Object[0]));
                        return;
                    }
                    importData(true);
                }
                break;
            case "generatevoucher":
                // A failed voucher run only shows a tip pointing to the report; success needs no
                // extra handling here.
                if (!evt.getOperationResult().isSuccess()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("凭证生成失败，错误详情请查看凭证生成报告。", "FinishCostTranFerListPlugin_3", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Org comes from the org cache, and cost account and period come from the page cache; all
     * three must be non-empty before anything is parsed.
     */
    private void importData(boolean isCheckExists) {
        List<Object> orgCache = getOrgCache();
        String org ="";
        if(!CadEmptyUtils.isEmpty(orgCache)) {
            org =(String)orgCache.get(0);
        }
        String costaccount = getPageCache().get("costaccount");
        String period = getPageCache().get("period");
        if (CadEmptyUtils.isEmpty(costaccount) || CadEmptyUtils.isEmpty(period) || CadEmptyUtils.isEmpty(org)) {
            getView().showTipNotification(
                    ResManager.loadKDString("成本账簿或者期间为空，请选择正确的成本账簿和期间进行引入操作。", "FinishCostTranFerListPlugin_4", "macc-aca-formplugin", new Object[0]));
            return;
        }
        // The cached values are numeric id strings turned into Long ids for the helper and the
        // existence query.
        Long orgId = Long.valueOf(org);
        Long costaccountId = Long.valueOf(costaccount);
        Long periodId = Long.valueOf(period);
        // On the first call, existing bills for the account and period open an OK/Cancel dialog
        // and return; the import itself only happens after confirmCallBack calls back with the
        // check off.
        if (isCheckExists) {
            boolean isExists = getIsHasImportData(costaccountId, periodId);
            if (isExists) {
                getView().showConfirm(ResManager.loadKDString("重新引入会覆盖当前期间上次引入数据，请确定是否执行引入？", "FinishCostTranFerListPlugin_6", "macc-aca-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
                return;
            }
        }
        try {
            StringBuilder infoMsg = new StringBuilder();
            // The helper appends its summary to infoMsg; that text is written to the operation
            // log, and the list is refreshed before the message is shown.
            FinishCostTranFerImportHelper.finishCostTranFerImport(orgId, costaccountId, periodId, infoMsg);
            writeLog(infoMsg.toString());
            getView().invokeOperation("refresh");
            getView().showMessage(infoMsg.toString());
        } catch (Exception e) {
            logger.error("完工入库成本结转单引入失败", e);
            writeLog(e.getMessage());
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("引入失败。%s", "FinishCostTranFerListPlugin_15", "macc-aca-formplugin", new Object[0]), e.getMessage()));
        }
    }
    // 判断当前期间是否有已引入的记录（就是是否删除老数据）
    private boolean getIsHasImportData(Long costaccountId, Long periodId) {
        // Checks cost account and period only; the org is not part of the filter.
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        return QueryServiceHelper.exists("aca_finishcosttranfer", filter.toArray());
    }

    /**
     * F7运行时过滤核算组织
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Any filter field whose name starts with "org" is limited to the orgs returned by
        // ImportServiceHelper for view type "10".
        if (fieldName.startsWith("org")) {
            args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            // Only a Yes result re-runs the import, and it passes false so the overwrite dialog is
            // not shown again.
            case "callbackkey_delete":
                if (MessageBoxResult.Yes.equals(result)) {
                    importData(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 记录系统操作日志
     */
    private void writeLog(String info) {
        // The operation type is the localized import label, and the app id comes from the current
        // form's show parameter.
        String opType = ResManager.loadKDString("引入数据", "FinishCostTranFerListPlugin_16", "macc-aca-formplugin", new Object[0]);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, info, "aca_finishcosttranfer",
                formShowParameter.getAppId());
    }

    /**
     * Opens cost records for the given ids; an empty list does nothing.
     */
    private void showSearchUpBillOrBillList(String entityName, List<Object> ids) {
        IFormView view = this.getView();
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }
        // A single id opens that record in view mode in a new main tab.
        if (ids.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entityName);
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.MainNewTabPage);
            bill.setOpenStyle(style);
            bill.setPkId(ids.get(0));
            bill.setHasRight(true);
            bill.setBillStatus(BillOperationStatus.VIEW);
            view.showForm(bill);
        } else {
            // Two or more ids open the entity's list in a new main tab instead, filtered to
            // exactly those ids.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(entityName);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setHasRight(true);
            // The org filter parameter is a one-element list holding an empty string.
            ArrayList<Object> orgIds = new ArrayList<>();
            orgIds.add("");
            parameter.setCustomParam("useorgIdFilter", orgIds);
            parameter.setCustomParam("source", "CalHandleExpCostPlugin");

            // 传过滤条件，查询对应记录
            String useOrg = this.getPageCache().get("org");
            if (useOrg != null) {
                List<String> orgList = JSON.parseArray(useOrg, String.class);
                useOrg = orgList.get(0);
            }
            parameter.setCustomParam("calorg", useOrg);
            // 成本账簿
            parameter.setCustomParam("costaccount", this.getPageCache().get("costaccount"));

            // The id filter limits the opened list to the records found from the selected bills.
            QFilter qFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setQFilters(Collections.singletonList(qFilter));
            parameter.setListFilterParameter(listFilterParameter);
            view.showForm(parameter);
        }
    }
}
