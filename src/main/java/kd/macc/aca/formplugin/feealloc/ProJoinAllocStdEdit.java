/*
 * Edit plugin for a joint allocation standard bill. It defaults the organization and cost account
 * from the show parameters, narrows the pickers, and fills each row's element from its
 * sub-element. The page cache links beforeF7Select, propertyChanged and confirmCallBack: opening
 * the account picker caches the account and sets "count" to 1. The next account change then asks
 * whether to clear the "allocentry" and "productsubentry" entries or restore the cached account.
 * Save and submit are cancelled when another effective bill uses the same account, and a
 * successful save or submit refreshes the form.
 */
package kd.macc.aca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ProAllocStdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *  费用分配标准 编辑插件
 */
public class ProJoinAllocStdEdit extends AbstractBillPlugIn implements RowClickEventListener,
        EntryGridBindDataListener, BeforeF7SelectListener {

    private static final String ELEMENT = "element";
    private static final String SUBELEMENT = "subelement";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object acctOrg = formShowParameter.getCustomParam("orgId");
        Object costaccount = formShowParameter.getCustomParam("costaccount");
        // The organization and cost account are filled only when the bill has none, so a loaded
        // bill keeps its saved values.
        Object org = this.getModel().getValue("org");
        if (acctOrg != null && org == null) {
            this.getModel().setValue("org", acctOrg);
        }
        Object costaccObj = this.getModel().getValue("costaccount");
        if(costaccount != null && costaccObj == null) {
            //将成本账簿值放到pageCache中
            getCostAccountToPageCache();
            this.getModel().setValue("costaccount", costaccount);
        }
        // The app code is written on every bind. The changed flag is reset afterwards so that
        // these defaults do not mark the bill as modified.
        this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
        //重置单据加载后的数据是否被修改标志为未修改
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these controls must be on the form, because their listeners are added without
        // null checks.
        BasedataEdit costAccount = (BasedataEdit)getControl("costaccount");
        BasedataEdit costCenter = (BasedataEdit)getControl("costcenter");
        //分配标准的要素
        BasedataEdit subElement = (BasedataEdit)getControl(SUBELEMENT);
        BasedataEdit costagent = (BasedataEdit)getControl("costagent");
        BasedataEdit costagentdetail = (BasedataEdit)getControl("costagentdetail");
        EntryGrid allocentry = (EntryGrid)getControl("allocentry");
        allocentry.addRowClickListener(this);
        allocentry.addDataBindListener(this);

        costAccount.addBeforeF7SelectListener(this);
        costCenter.addBeforeF7SelectListener(this);
        subElement.addBeforeF7SelectListener(this);
        costagent.addBeforeF7SelectListener(this);
        costagentdetail.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        switch (name){
            case "costaccount" :
                //获取当前单据的成本账簿的值
                getCostAccountToPageCache();
                //过滤成本账簿
                qFilters.add(getCostAccountFilter());
                break;
            case "costcenter" :
                //增加过滤条件
                QFilter[] filterArr = getCostCenterFilter();
                qFilters.addAll(Arrays.asList(filterArr));
                break;
            case SUBELEMENT:
                //只能选已启用且未被选用的要素
                QFilter idFilter = getSubElementFilter();
                QFilter enableFilter = new QFilter("enable", "=", "1");
                listShowParameter.getListFilterParameter().getQFilters().add(enableFilter);
                if (idFilter != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                }
                break;
            // The empty statement falls through, so "costagent" and "costagentdetail" get the same
            // filters.
            case "costagent" : ;
            case "costagentdetail" :
                //分配方式过滤
                List<QFilter> costagentFilter = getCostagentFilter();
                qFilters.addAll(costagentFilter);
                break;
            default:
                break;
        }
    }

    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        RefObject<String> afterConfirm = new RefObject<>();
        switch (operateKey) {
            case "save": {
                // Save and submit run the same duplicate-account check, which cancels the
                // operation through the event. Other operations pass through unchecked.
                showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_0", "save");
                break;
            }
            case "submit": {
                showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_1", "submit");
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        super.afterDoOperation(evtArgs);
        String operateKey = evtArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit": {
                // The form is refreshed only after a successful save or submit.
                if (evtArgs.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "costaccount": {
                // Yes clears both entries. No restores the cached account id, but only when the
                // model is marked as changed.
                if(MessageBoxResult.Yes.equals(e.getResult())) {
                    //清除分录信息
                    this.deleteProAllocStdData();
                } else {
                    if (getModel().getDataChanged()) {
                        // This restore changes the account again, but "count" is already 2 by
                        // then, so no second prompt appears.
                        getModel().setValue("costaccount", getPageCache().get("costaccount"));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the set is read here.
        ChangeData changeData = e.getChangeSet()[0];
        switch (proName) {
            case "subelement" :
                //分配对象改变联动分配要素
                this.setElement(e);
                break;
            case "costaccount" : {
                // count is put in the page cache by getCostAccountToPageCache. Without it (no picker
                // opened, so no account cached either) it counts as 0 and no prompt is armed.
                String count = CadEmptyUtils.isEmpty(this.getPageCache().get("count")) ? "0" : this.getPageCache().get("count");
                String costaccount = this.getPageCache().get("costaccount");
                /**
                 * 给成本账簿字段记录第一次切换值，通过count控制，当第二次切换成本账簿时，
                 * 提示切换成本账簿，分录就会丢失
                 */
                if (Integer.parseInt(count) == 1 && costaccount != null) {
                    this.getView().showConfirm(ResManager.loadKDString("切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？", "ProJoinAllocStdEdit_0", "macc-aca-formplugin", new Object[0])
                            , MessageBoxOptions.YesNo, new ConfirmCallBackListener("costaccount", this));
                }
                // Trace: the picker sets count to 1 and account A is cached. Choosing B sees 1,
                // prompts, and sets count to 2. Choosing C without reopening the picker sees 2 and
                // does not prompt, and count becomes 3.
                getPageCache().put("count", String.valueOf(Integer.parseInt(count) + 1));
                break;
            }
        }
    }

    private void getCostAccountToPageCache(){
        // The account id is cached only when an account is set, so an id cached earlier stays when
        // the field is empty. "count" is reset to 1 in either case.
        DynamicObject tempCostAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if(tempCostAccount != null){
            getPageCache().put("costaccount", tempCostAccount.getString("id"));
        }
        int count = 1;
        getPageCache().put("count", String.valueOf(count));
    }

    /**
     * Cancels the imported bill when the helper reports bill numbers that already use its cost
     * account, excluding this bill's own key.
     */
    public void afterImportData(ImportDataEventArgs e) {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            String billNos = ProAllocStdHelper.checkExistProAllocStd(costAccountDy.getPkValue(), pkValue, "aca_projoinallocstd");
            if(!CadEmptyUtils.isEmpty(billNos)){
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("保存失败，该成本账簿已经被单据“%s”使用，无法新增。",
                        "ProJoinAllocStdEdit_1", "macc-aca-formplugin", new Object[0]), billNos));
            }
        }
    }

    private void showConfirmForm(BeforeDoOperationEventArgs e, FormOperate operate, RefObject<String> afterConfirm, String resourceID, String callBackId) {
        // A new bill has no key yet, so 0L is used in the id != condition. Only bills with effect
        // status "1" count as conflicts.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountDy.getPkValue());
            QFilter pkFilter = new QFilter("id", "!=", pkValue == null ? 0L : pkValue);
            QFilter effectStatusFilter = new QFilter("effectstatus", "=", "1");
            QFilter[] filter = {qFilter, pkFilter, effectStatusFilter};
            DynamicObjectCollection proallostds = QueryServiceHelper.query("aca_projoinallocstd", "billno", filter);
            // Every conflicting bill number goes into one message. For example, bills A and B
            // together give A，B.
            if (!CollectionUtils.isEmpty(proallostds)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (DynamicObject proallocstd : proallostds) {
                    stringBuilder.append(proallocstd.getString("billno")).append("，");
                }
                // Drops the trailing "，" after the last bill number. For example, A and B give
                // A，B.
                int length = stringBuilder.length();
                stringBuilder.setLength(length - 1);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，该成本账簿已经被单据“%s”使用，无法新增。",
                        "ProJoinAllocStdEdit_1", "macc-aca-formplugin", new Object[0]), stringBuilder.toString()));
                // Cancelling the event stops the save or submit after the tip is shown.
                e.setCancel(true);
            }
        }
    }

    private void deleteProAllocStdData() {
        // Removes every row of both entries, which is what the cost account prompt warns about.
        this.getModel().deleteEntryData("allocentry");
        this.getModel().deleteEntryData("productsubentry");
    }

    private void setElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject row = changeData.getDataEntity();
            DynamicObject subelement = row.getDynamicObject(SUBELEMENT);
            // When the sub-element is cleared, the row's element is left unchanged.
            if (subelement == null) {
                return;
            } else {
                QFilter subeleIdFilter = new QFilter(SUBELEMENT, "=", subelement.getLong("id"));
                // The element is looked up from the first element-detail record of the chosen
                // sub-element; when no record is found the element stays as it is.
                DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id AS element", new QFilter[]{subeleIdFilter});
                if (elementDetail != null) {
                    int seq = row.getInt("seq");
                    // The row's seq is 1-based while setValue expects a 0-based index; for example
                    // seq 3 writes to row 2.
                    int rowIndex = seq - 1;
                    this.getModel().setValue(ELEMENT, elementDetail.getLong(ELEMENT), rowIndex);
                }
            }
        }
    }

    private QFilter getSubElementFilter() {
        List<Long> ids = new ArrayList<>();
        // Collects the sub-element keys from every "productsubentry" row, skipping empty cells.
        int rowCount = this.getModel().getEntryRowCount("productsubentry");
        for (int row = 0; row < rowCount; row++) {
            DynamicObject subelement = (DynamicObject)this.getModel().getValue(SUBELEMENT, row);
            if (subelement != null) {
                ids.add((Long)subelement.getPkValue());
            }
        }
        if (CadEmptyUtils.isEmpty(ids)) {
            return null;
        }
        return new QFilter("id", "not in" , ids);
    }

    private QFilter[] getCostCenterFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            return new QFilter[] { new QFilter("id", "=", -1) };
        }
        List<Long> ids = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("allocentry");
        for (int row = 0; row < rowCount; row++) {
            DynamicObject costcenter = (DynamicObject)this.getModel().getValue("costcenter", row);
            if (costcenter != null) {
                ids.add((Long)costcenter.getPkValue());
            }
        }
        // The helper's filter for the organization, app and entity is narrowed further to cost
        // centers with the basic production duty. Cost centers already used in "allocentry" rows
        // are excluded.
        QFilter orgFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null,
                this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
        orgFilter.and("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID);
        orgFilter.and("id", "not in", ids);
        return new QFilter[] { orgFilter };
    }

    /**
     * 分配方式只能选用间接费用分配，并且必须是费用类，以间接费用结转分配为基础
     * @return filter
     */
    private List<QFilter> getCostagentFilter() {
        // The picker applies each of these conditions, so a cost agent must pass all of them to be
        // listed.
        List<QFilter> qList = new ArrayList();
        qList.add(new QFilter("enable", "=", "1"));
        qList.add(new QFilter("status", "=", "C"));
        qList.add(new QFilter("costtype", "=", 0L)); //费用类
        qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        qList.add(new QFilter("isrelatedwork", "=", "0")); //不能作为关联工作
        qList.add(new QFilter("islinkresource", "=", "0")); //不能作为关联资源
        qList.add(new QFilter("allocclass", "=", "COSTOBJECTJOIN")); //间接费用结转分配
        return qList;
    }

    private QFilter getCostAccountFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> ids = new ArrayList<>();
        List<Long> costaccountIds = new ArrayList<>();
        // When the bill has no organization, 0L is used in place of its key.
        QFilter orgFilter = new QFilter("org", "=", org == null ? 0L : org.getPkValue());
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        /**
         * 应用编码为aca
         */
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");
        // These are the cost accounts whose start-standard-cost entry is enabled for this
        // organization with the app code "aca".
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id", new QFilter[]{orgFilter, isEnabledFilter, qfAppNum});
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter[] filter = {orgFilter};
        // The bill's own key is excluded, so the account this bill already uses stays selectable.
        if (pkValue != null) {
            QFilter pkFilter = new QFilter("id", "!=", pkValue);
            filter = new QFilter[]{orgFilter, pkFilter};
        }
        // Accounts used by other joint allocation standards of this organization are collected
        // whatever their effect status, which differs from the save check, where only effective
        // bills count.
        DynamicObjectCollection proallostds = QueryServiceHelper.query("aca_projoinallocstd",
                "costaccount.id id", filter);
        for (DynamicObject proallocstd : proallostds) {
            ids.add(proallocstd.getLong("id"));
        }
        // Example: enabled accounts {10, 11, 12} and another bill using 11 give the filter id in
        // {10, 12}.
        costaccountIds.removeAll(ids);
        return new QFilter("id", "in", costaccountIds);
    }
}
