/*
 * Edits a bill holding work-in-process allocation standards: an allocentry grid of rows, each with
 * a productsubentry grid of detail rows, tied to one org and one cost account. When the form loads
 * it fills org and cost account from the opener's parameters and shows the process columns only if
 * process costing is enabled. It then enables or disables row cells from each row's costdriver,
 * costdriverdetail and calmethod codes, and re-applies these rules on load, row click, grid
 * binding, row add and field change. It also filters each F7 lookup to values that are still
 * allowed. Save and submit are cancelled if another effective bill already uses the account. The
 * page cache keys "costaccount" and "count" link getCostAccountToPageCache, propertyChanged and
 * confirmCallBack, so the switch-account prompt appears once and a refusal can restore the
 * previous account.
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
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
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
import kd.bos.util.StringUtils;
import kd.macc.aca.business.wipallocstd.WipAllocStdService;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ProAllocStdHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Registers itself on the allocentry grid in registerListener, so both entryRowClick and
 * entryGridBindData fire for that grid and re-apply the per-row enable rules.
 */
public class ProAllocStdEdit extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    private static final String ELEMENT = "element";
    private static final String SUBELEMENT = "subelement";
    /**
     * Compared with the new costdriverdetail value in propertyChanged, where "3" starts the check
     * through WipAllocStdService.
     */
    private static final String ASSEMBLEY = "3";
    /**
     * When calmethod equals "1", the toolbar item advconbaritemap2 is disabled and, once the user
     * confirms, the productsubentry rows are deleted.
     */
    private static final String FIXED_VALUE = "1";
    private static final String CALMETHOD = "calmethod";
    private static final String ADD_ROW = "advconbaritemap2";

    // 在表单数据绑定到控件之前执行
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener's "orgId" and "costaccount" parameters only fill fields that are still empty,
        // so a loaded bill keeps its stored values.
        Object acctOrg = formShowParameter.getCustomParam("orgId");
        Object costaccount = formShowParameter.getCustomParam("costaccount");
        Object org = this.getModel().getValue("org");
        if (acctOrg != null && org == null) {
            this.getModel().setValue("org", acctOrg);
        }
        Object costaccObj = this.getModel().getValue("costaccount");
        if (costaccount != null && costaccObj == null) {
            // The field is still empty here, so this only resets count to 1 and caches no account
            // id. With no cached account, the costaccount branch of propertyChanged shows no
            // switch prompt for this default value.
            this.getCostAccountToPageCache();
            this.getModel().setValue("costaccount", costaccount);
        }
        DynamicObject costAccountDy = getModel().getDataEntity().getDynamicObject("costaccount");
        // 0L stands for "no account" when it is passed to the process-costing check.
        viewProcessSetting(costAccountDy != null ? costAccountDy.getLong("id") : 0L);
        // 根据综合分配标准和明细分配标准，改变控件状态
        this.hideCostType();
        DynamicObjectCollection allocEntry = this.getModel().getEntryEntity("allocentry");
        if (!CadEmptyUtils.isEmpty(allocEntry)) {
            // At load, only the first allocentry row's calmethod decides whether advconbaritemap2
            // starts enabled.
            this.viewAddRow(allocEntry.get(0));
        }
        this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
        // Clears the modified flag so the defaults filled above do not count as user edits.
        // confirmCallBack reads this flag before it restores an account.
        this.getModel().setDataChanged(false);
    }

    /**
     * Shows the processsettings field only when process costing is enabled for the account.
     * Otherwise it hides all three process columns and blanks the field, so an old setting does
     * not carry over to an account without process costing.
     */
    private void viewProcessSetting(Long costAccountId) {
        boolean isProcess = ProcessCostHelper.isEnableProcessCost(costAccountId);
        this.getView().setVisible(isProcess, new String[]{"processsettings"});
        if (isProcess) {
            String processsettings = this.getModel().getDataEntity().getString("processsettings");
            setViewProcessSetting(processsettings);
        } else {
            setViewProcessSetting("");
            this.getModel().setValue("processsettings", "");
        }
    }

    /**
     * At most one of the three columns is shown, the one named by the setting. An empty value
     * hides all three, and so does a non-empty value that matches none of the three names.
     */
    private void setViewProcessSetting(String processset) {
        if (StringUtils.isEmpty(processset)) {
            // 控制工序、工作中心和作业说明不可见
            this.getView().setVisible(false, new String[]{"oproperation", "workstation", "oprdescription"});
        } else {
            boolean oproperation = false;
            boolean workstation = false;
            boolean oprdescription = false;
            if ("OPROPERATION".equals(processset)) {
                oproperation = true;
            } else if ("WORKSTATION".equals(processset)) {
                workstation = true;
            } else if ("OPRDESCRIPTION".equals(processset)) {
                oprdescription = true;
            }
            // 设置工序、工作中心和作业说明的可见状态
            this.getView().setVisible(oproperation, new String[]{"oproperation"});
            this.getView().setVisible(workstation, new String[]{"workstation"});
            this.getView().setVisible(oprdescription, new String[]{"oprdescription"});
        }
    }

    /**
     * Despite the name, this only toggles editability. costtype is enabled on detail rows whose
     * costdriverdetail is "5", and costagent and calmethod are enabled on allocentry rows whose
     * costdriver is "6". Every other value, null included, disables them.
     */
    private void hideCostType() {
        DynamicObjectCollection allocEntry = this.getModel().getEntryEntity("allocentry");
        if (allocEntry != null) {
            for (int j = 0; j < allocEntry.size(); ++j) {
                DynamicObject entry = allocEntry.get(j);
                DynamicObjectCollection productSubEntry = entry.getDynamicObjectCollection("productsubentry");
                if (productSubEntry != null) {
                    for (int i = 0; i < productSubEntry.size(); ++i) {
                        DynamicObject subEntry = productSubEntry.get(i);
                        String costDriverDetail = subEntry.getString("costdriverdetail");
                        // Here i is the detail row's position inside its own allocentry row, and
                        // that position is passed as the view row index.
                        this.getView().setEnable("5".equals(costDriverDetail), i, new String[]{"costtype"});
                    }
                }
                String costdriver = entry.getString("costdriver");
                this.getView().setEnable("6".equals(costdriver), j, new String[]{"costagent"});
                this.getView().setEnable("6".equals(costdriver), j, new String[]{"calmethod"});
            }
        }
    }

    // 分录行单击事件
    public void entryRowClick(RowClickEvent evt) {
        // Applies the same rules as hideCostType, but only to the first selected allocentry row
        // and its detail rows, and then sets advconbaritemap2 from that row's calmethod.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int[] selectRows = entryGrid.getSelectRows();
        // A click that leaves no row selected changes nothing.
        if (selectRows.length < 1) {
            return;
        }
        int selectRow = selectRows[0];
        DynamicObjectCollection allocentry = this.getModel().getEntryEntity("allocentry");
        for (int i = 0; i < allocentry.size(); ++i) {
            if (selectRow == i) {
                DynamicObject entry = allocentry.get(i);
                DynamicObjectCollection productsubentry = entry.getDynamicObjectCollection("productsubentry");
                for (int j = 0; j < productsubentry.size(); ++j) {
                    DynamicObject subEntry = productsubentry.get(j);
                    String costdriverdetail = subEntry.getString("costdriverdetail");
                    if ("5".equals(costdriverdetail)) {
                        this.getView().setEnable(true, j, new String[]{"costtype"});
                    } else {
                        this.getView().setEnable(false, j, new String[]{"costtype"});
                    }
                }
                String costdriver = entry.getString("costdriver");
                if ("6".equals(costdriver)) {
                    this.getView().setEnable(true, i, new String[]{"costagent"});
                    this.getView().setEnable(true, i, new String[]{"calmethod"});
                } else {
                    this.getView().setEnable(false, i, new String[]{"costagent"});
                    this.getView().setEnable(false, i, new String[]{"calmethod"});
                }
                this.viewAddRow(entry);
            }
        }
    }

    private void viewAddRow(DynamicObject entry) {
        if (entry == null) {
            return;
        }
        // The calmethod "1" disables advconbaritemap2. Any other value, including an empty one,
        // enables it.
        String calmethod = entry.getString("calmethod");
        if (FIXED_VALUE.equals(calmethod)) {
            this.getView().setEnable(false, new String[]{"advconbaritemap2"});
        } else {
            this.getView().setEnable(true, new String[]{"advconbaritemap2"});
        }
    }

    // 实现此方法可在分录准备绑定数据之前进行业务处理，仅当使用默认分录加载时有效
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Only the allocentry row whose index equals the grid's start index gets its rules
        // re-applied. If the start index is past the last row, nothing changes.
        int startIndex = e.getStartIndex();
        DynamicObjectCollection allocentry = this.getModel().getEntryEntity("allocentry");
        for (int i = 0; i < allocentry.size(); ++i) {
            if (startIndex == i) {
                DynamicObject entry = allocentry.get(i);
                DynamicObjectCollection productsubentry = entry.getDynamicObjectCollection("productsubentry");
                for (int j = 0; j < productsubentry.size(); ++j) {
                    DynamicObject subEntry = productsubentry.get(j);
                    String costdriverdetail = subEntry.getString("costdriverdetail");
                    if ("5".equals(costdriverdetail)) {
                        this.getView().setEnable(true, j, new String[]{"costtype"});
                    } else {
                        this.getView().setEnable(false, j, new String[]{"costtype"});
                    }
                }
                String costdriver = entry.getString("costdriver");
                if ("6".equals(costdriver)) {
                    this.getView().setEnable(true, i, new String[]{"costagent"});
                    this.getView().setEnable(true, i, new String[]{"calmethod"});
                } else {
                    this.getView().setEnable(false, i, new String[]{"costagent"});
                    this.getView().setEnable(false, i, new String[]{"calmethod"});
                }
            }
        }
    }

    public void registerListener(EventObject e) {
        // Every F7 listener below builds its filter at the moment the lookup opens, so the filter
        // reflects the model as it is then, not as it was at registration.
        super.registerListener(e);
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        BasedataEdit costCenter = (BasedataEdit) this.getControl("costcenter");
        BasedataEdit subElement = (BasedataEdit) this.getControl("subelement");
        BasedataEdit costtype = (BasedataEdit) this.getControl("costtype");
        BasedataEdit costagent = (BasedataEdit) this.getControl("costagent");
        BasedataEdit costagentdetail = (BasedataEdit) this.getControl("costagentdetail");
        // 给分录添加单击事件
        EntryGrid allocentry = (EntryGrid) this.getControl("allocentry");
        allocentry.addRowClickListener(this);
        allocentry.addDataBindListener(this);
        // 给成本账簿设置F7过滤条件
        costAccount.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Each time the cost-account lookup opens, this caches the current account and
                // resets count to 1. That arms the one-time switch prompt in propertyChanged for
                // the choice the user is about to make.
                ProAllocStdEdit.this.getCostAccountToPageCache();
                QFilter filters = ProAllocStdEdit.this.getCostAccountFilter();
                List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.add(filters);
            }
        });
        // 给成本中心设置F7过滤条件
        costCenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // getCostCenterFilter returns a one-element array. It holds the org-based filter,
                // and that filter also excludes the centers already used when processsettings is
                // empty.
                QFilter[] filters = ProAllocStdEdit.this.getCostCenterFilter();
                List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(Arrays.asList(filters));
            }
        });
        // 添加成本子要素F7事件
        subElement.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Offers only enabled subelements that no detail row uses yet. The filter is null
                // when no detail row has a subelement, and then only the enable filter is added.
                QFilter idFilter = ProAllocStdEdit.this.getSubElementFilter();
                QFilter enableFilter = new QFilter("enable", "=", "1");
                listShowParameter.getListFilterParameter().getQFilters().add(enableFilter);
                if (idFilter != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                }
            }
        });
        // 为成本类型设置F7过滤条件
        costtype.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // Cost types depend on the org, so the lookup is cancelled with a tip until an org is
            // chosen.
            if (org == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","ProAllocStdEdit_17","macc-aca-formplugin", new Object[0]));
            } else {
                List<Long> costTypeIds = CostTypeHelper.getCostTypeIdsByOrg(org.getLong("id"));
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // When the org has no cost type ids, no id filter is added to the lookup.
                if (!CadEmptyUtils.isEmpty(costTypeIds)) {
                    QFilter idQFilter = new QFilter("id", "in", costTypeIds);
                    listShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
                }
            }
        });
        // 添加作业F7事件
        costagent.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                // costagent and costagentdetail get the same fixed filter list from
                // getCostagentFilter.
                qFilters.addAll(ProAllocStdEdit.this.getCostagentFilter());
            }
        });
        // 为作业明细F7添加事件
        costagentdetail.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(ProAllocStdEdit.this.getCostagentFilter());
            }
        });
    }

    protected String getBillEntityId() {
        // Takes the entity name from the model's data entity type.
        return this.getView().getModel().getDataEntityType().getName();
    }

    // 单据操作前事件
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Save and submit both run the duplicate-account check in showConfirmForm. That check
        // stops the operation by cancelling e.
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Passed to showConfirmForm along with a resource id and callback id for both save and
        // submit.
        RefObject<String> afterConfirm = new RefObject();
        switch (operateKey) {
            // 保存
            case "save":
                this.showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_0", "save");
                break;
            // 提交
            case "submit":
                this.showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_1", "submit");
                break;
            default:
        }
    }

    // 单据操作后事件
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        super.afterDoOperation(evtArgs);
        String operateKey = evtArgs.getOperateKey();
        switch (operateKey) {
            // 保存、提交
            case "save":
            case "submit":
                // Only a successful save or submit triggers the refresh, so the form reloads the
                // stored bill. A failed operation leaves the form as it is.
                if (evtArgs.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            default:
        }
    }

    // 确认框回调函数
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            //成本账簿
            case "costaccount":
                // Answering Yes keeps the new account. Both grids are emptied, and process
                // visibility is recomputed for the new account.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    deleteProAllocStdData();
                    DynamicObject costAccountDy = getModel().getDataEntity().getDynamicObject("costaccount");
                    viewProcessSetting(costAccountDy != null ? costAccountDy.getLong("id") : 0L);
                    break;
                }
                // Answering No writes back the account id cached when the lookup opened. This runs
                // only if the model is marked changed, which the new account value normally
                // causes.
                if (this.getModel().getDataChanged()) {
                    this.getModel().setValue("costaccount", this.getPageCache().get("costaccount"));
                }
                break;
            //计算方式
            case "calmethod":
                // Read without a row index, then compared with "1" to see whether the fixed-value
                // choice still stands.
                String calmethod = String.valueOf(this.getModel().getValue("calmethod"));
                // Only Yes with calmethod still "1" deletes the detail rows and disables
                // advconbaritemap2. No, or any other current value, puts calmethod back to "0" and
                // enables the item.
                if (MessageBoxResult.Yes.equals(e.getResult()) && FIXED_VALUE.equals(calmethod)) {
                    this.getModel().deleteEntryData("productsubentry");
                    this.getView().setEnable(false, new String[]{"advconbaritemap2"});
                    break;
                } else {
                    this.getModel().setValue("calmethod", "0");
                    this.getView().setEnable(true, new String[]{"advconbaritemap2"});
                    break;
                }
            default:
                break;
        }
    }

    // 实现此方法在字段值改变后判断是否需要验证有效性或加载相关联的内容
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first entry of the change set is read, and rowIndex is the row of that change
        // in its own grid.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        switch (proName) {
            // 成本账簿
            case "costaccount":
                // If no count is cached yet, the count is treated as 0, so no prompt can appear
                // until getCostAccountToPageCache has set it to 1.
                String count = CadEmptyUtils.isEmpty(this.getPageCache().get("count")) ? "0" : this.getPageCache().get("count");
                String costaccount = this.getPageCache().get("costaccount");
                // The prompt shows only on the first change after getCostAccountToPageCache reset
                // count to 1, and only if an account was already cached. Without a cached count it
                // counts as 0. For example, the F7 opens
                // on account A, so count is 1 and A is cached. Picking B shows the prompt and
                // count becomes 2. Answering No writes A back, which runs this branch again with
                // count 2, so no second prompt appears.
                if (Integer.parseInt(count) == 1 && costaccount != null) {
                    this.getView().showConfirm(ResManager.loadKDString("切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？","ProAllocStdEdit_0", "macc-aca-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("costaccount", this));
                }
                // The count goes up after every account change, including the restore done in
                // confirmCallBack. Only the change made right after a reset can prompt.
                this.getPageCache().put("count", String.valueOf(Integer.parseInt(count) + 1));
                break;
            // 成本子要素
            case "subelement":
                // Fills element on the same detail row from the chosen subelement.
                this.setElement(e);
                break;
            case "costcenter":
                break;
            case "calmethod":
                // Choosing "1" asks before the detail rows are dropped, and the answer is handled
                // in the "calmethod" case of confirmCallBack. Any other value enables
                // advconbaritemap2 straight away.
                if (FIXED_VALUE.equals(String.valueOf(newValue))) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("calmethod", this);
                    this.getView().showConfirm(ResManager.loadKDString("自定义在产品分配标准计算方式=固定值时，不能设置明细分配标准，是否继续？","ProAllocStdEdit_20", "macc-aca-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    this.getView().setEnable(true, new String[]{"advconbaritemap2"});
                }
                break;
            case "costdriver":
                // First resets the row: costagent and calmethod are disabled and advconbaritemap2
                // is enabled. Only a non-null value then clears both fields. Only "6" enables them
                // again and defaults calmethod to "0".
                this.getView().setEnable(false, rowIndex, new String[]{"costagent"});
                this.getView().setEnable(false, rowIndex, new String[]{"calmethod"});
                this.getView().setEnable(true, new String[]{"advconbaritemap2"});
                if (newValue == null) {
                    break;
                } 
                this.getModel().setValue("costagent", null, rowIndex);
                this.getModel().setValue("calmethod", null, rowIndex);
                if ("6".equals(newValue.toString())) {
                    this.getView().setEnable(true, rowIndex, new String[]{"costagent"});
                    this.getView().setEnable(true, rowIndex, new String[]{"calmethod"});
                    this.getModel().setValue("calmethod", "0");
                    if (FIXED_VALUE.equals(this.getModel().getValue("calmethod"))) {
                        this.getView().setEnable(false, new String[]{"advconbaritemap2"});
                    } else {
                        this.getView().setEnable(true, new String[]{"advconbaritemap2"});
                    }
                    // Refreshes both cells so their new enabled state and cleared or defaulted
                    // values are shown.
                    this.getView().updateView("costagent", rowIndex);
                    this.getView().updateView("calmethod", rowIndex);
                }
                break;
            case "costdriverdetail":
                // rowIndex is the changed detail row. currentRowIndex is the current allocentry
                // row that owns it, and that row's costdriver and costcenter are checked below.
                this.getView().setEnable(false, rowIndex, new String[]{"costtype"});
                this.getView().setEnable(false, rowIndex, new String[]{"costagentdetail"});
                this.getView().setEnable(false, rowIndex, new String[]{"calmethoddetail"});
                if (newValue == null) {
                    break;
                }
                this.getModel().setValue("costtype", null, rowIndex);
                this.getModel().setValue("costagentdetail", null, rowIndex);
                this.getModel().setValue("calmethoddetail", null, rowIndex);
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
                // For "3", the owning row needs a costdriver, and the selected detail row needs a
                // subelement. The assembly check then runs with the org and cost center, or with
                // the org alone when no cost center is set. Every failure shows a message and puts
                // back the old value.
                if (ASSEMBLEY.equals(newValue.toString())) {
                    DynamicObject costCenterDy = (DynamicObject)this.getModel().getValue("costcenter", currentRowIndex);
                    String costDriver = (String)this.getModel().getValue("costdriver", currentRowIndex);
                    if (!StringUtils.isEmpty(costDriver)) {
                        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                        EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                        // The subelement is read from the first selected row of the detail grid,
                        // which is also the row number shown in the error message.
                        int subRow = subGrid.getSelectRows()[0];
                        DynamicObject subElementDy = (DynamicObject)this.getModel().getValue("subelement", subRow);
                        if (subElementDy == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。", "ProAllocStdEdit_15", "macc-aca-formplugin", new Object[0]), String.valueOf(subRow + 1)));
                            // The restore runs between beginInit and endInit, so putting back the
                            // old value does not fire this handler again.
                            this.getModel().beginInit();
                            this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                            this.getModel().endInit();
                            break;
                        } else {
                            String type = subElementDy.getString("type");
                            String errorMsg;
                            if (costCenterDy != null) {
                                // The cost center's name is passed along with its id. A non-empty
                                // returned string means the combination is refused, and that
                                // string is the message shown.
                                errorMsg = WipAllocStdService.isAllowAssemblyByOrgCc(org.getLong("id"), costCenterDy.getLong("id"), costCenterDy.getString("name"), type);
                                if (StringUtils.isNotEmpty(errorMsg)) {
                                    this.getView().showErrorNotification(errorMsg);
                                    this.getModel().beginInit();
                                    this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                                    this.getModel().endInit();
                                    break;
                                }
                            } else {
                                errorMsg = WipAllocStdService.isAllowAssemblyByOrgCc(org.getLong("id"), type);
                                if (StringUtils.isNotEmpty(errorMsg)) {
                                    // 成本子要素明细第%s行成本子要素属性不为物料，不能选择完工材料成本按组件清单计算。
                                    if (ResManager.loadKDString("成本子要素类型不为物料。", "ProAllocStdEdit_23", "macc-aca-formplugin", new Object[0]).equals(errorMsg)) {
                                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第%s行成本子要素属性不为物料，不能选择完工材料成本按组件清单计算。", "ProAllocStdEdit_21", "macc-aca-formplugin", new Object[0]), String.valueOf(subRow + 1)));
                                    } else {
                                        this.getView().showErrorNotification(errorMsg);
                                    }
                                    this.getModel().beginInit();
                                    this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                                    this.getModel().endInit();
                                    break;
                                }
                            }
                            
                            // On success, subelement is locked on the detail row and costcenter on
                            // the owning row, so the validated pair cannot be changed. The last
                            // branch of this switch unlocks them.
                            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"subelement"});
							this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[] { "costcenter" });   
                        }
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。", "ProAllocStdEdit_14", "macc-aca-formplugin", new Object[0]), String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                } else if ("4".equals(newValue.toString())) {
                    String costDriver = (String)this.getModel().getValue("costdriver", currentRowIndex);
                    if (!StringUtils.isEmpty(costDriver)) {
                        EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                        int subRow = subGrid.getSelectRows()[0];
                        DynamicObject subElementDy = (DynamicObject)this.getModel().getValue("subelement", subRow);
                        if (subElementDy == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。", "ProAllocStdEdit_15", "macc-aca-formplugin", new Object[0]), String.valueOf(subRow + 1)));
                            this.getModel().beginInit();
                            this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                            this.getModel().endInit();
                            break;
                        }
                        
                        String type = subElementDy.getString("type");
                        if (!"001".equals(type)) {
                        	//成本子要素明细第%s行成本子要素属性不为物料，不能选择在产成本按材料盘点计算。
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第%s行成本子要素属性不为物料，不能选择在产成本按材料盘点计算。", "ProAllocStdEdit_22", "macc-aca-formplugin", new Object[0]), String.valueOf(subRow + 1)));
                        	this.getModel().beginInit();
                            this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                            this.getModel().endInit();
                            break;
                        }
                        
                        // Locks the same two cells as the "3" branch after the type check passes.
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{ "subelement" });
                        this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[] { "costcenter" });
                        
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。", "ProAllocStdEdit_14", "macc-aca-formplugin", new Object[0]), String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                } else if ("5".equals(newValue.toString())) {
                    // For "5", the costdriver is checked before the subelement, unlike "3" and
                    // "4". A type other than "001" is refused. This branch does not lock
                    // subelement or costcenter.
                    EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                    int subRow = subGrid.getSelectRows()[0];
                    String costDriver = (String)this.getModel().getValue("costdriver", currentRowIndex);
                    if (StringUtils.isEmpty(costDriver)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。", "ProAllocStdEdit_14", "macc-aca-formplugin", new Object[0]), String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    DynamicObject subElementDy = (DynamicObject)this.getModel().getValue("subelement", subRow);
                    if (subElementDy == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。", "ProAllocStdEdit_15", "macc-aca-formplugin", new Object[0]), String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    String type = subElementDy.getString("type");
                    if (!"001".equals(type)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第%s行成本子要素属性不为物料，不能选择完工材料成本按成本BOM计算。", "ProAllocStdEdit_19", "macc-aca-formplugin", new Object[0]), String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    this.getView().setEnable(true, rowIndex, new String[]{"costtype"});
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    if (org != null) {
                        List<Long> costTypeIds = CostTypeHelper.getCostTypeIdsByOrg(org.getLong("id"));
                        // The cost type is filled in only when the org has exactly one. For
                        // example, one id [7] sets 7 on this row, while zero or two ids leave the
                        // field empty for the F7.
                        if (costTypeIds.size() == 1) {
                            this.getModel().setValue("costtype", costTypeIds.get(0), rowIndex);
                        }
                    }
                    this.getView().updateView("costtype", rowIndex);
                }  else if ("6".equals(newValue.toString())) {
                    // For "6", the agent and method detail cells are enabled and calmethoddetail
                    // defaults to "0". No subelement or costdriver check is made.
                    this.getView().setEnable(true, rowIndex, new String[]{"costagentdetail"});
                    this.getView().setEnable(true, rowIndex, new String[]{"calmethoddetail"});
                    this.getModel().setValue("calmethoddetail", "0");
                    this.getView().updateView("costagentdetail", rowIndex);
                    this.getView().updateView("calmethoddetail", rowIndex);
                } else {
                    // Any other value unlocks the subelement and costcenter cells that an earlier
                    // "3" or "4" locked.
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{ "subelement" });
                    this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{ "costcenter" });
                }
                break;
            case "processsettings":
                String processset=(String)newValue;
                // Shows only the column that matches the chosen process setting. An empty value
                // hides all three.
                this.setViewProcessSetting(processset);
            default:
                break;
        }
    }

    private void getCostAccountToPageCache() {
        // Caches the account id only when the field has one. If the field is empty, an id cached
        // earlier stays. The count is set to 1 in either case.
        DynamicObject tempCostAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (tempCostAccount != null) {
            this.getPageCache().put("costaccount", tempCostAccount.getString("id"));
        }
        int count = 1;
        this.getPageCache().put("count", String.valueOf(count));
    }

    //  数据导入后事件
    public void afterImportData(ImportDataEventArgs e) {
        // On import, cancels the row when another aca_proallocstd bill already uses the same cost
        // account. The bill numbers returned by the helper are put into the message.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            String billNos = ProAllocStdHelper.checkExistProAllocStd(costAccountDy.getPkValue(), pkValue, "aca_proallocstd");
            if (!CadEmptyUtils.isEmpty(billNos)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("保存失败：该成本账簿已经被单据“%s”使用，无法新增。","ProAllocStdEdit_5","macc-aca-formplugin", new Object[0]), billNos));
            }
        }
    }

    // 校验成本账簿是否已被其他已生效的分配标准使用
    private void showConfirmForm(BeforeDoOperationEventArgs e, FormOperate operate, RefObject<String> afterConfirm, String resourceID, String callBackId) {
        // Despite the name, no confirm dialog is shown. The method looks for other bills with
        // effectstatus "1" and the same cost account, and if it finds any it shows their numbers
        // and cancels the operation.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountDy.getPkValue());
            QFilter pkFilter = new QFilter("id", "!=", pkValue == null ? 0L : pkValue);
            QFilter effectStatusFilter = new QFilter("effectstatus", "=", "1");
            QFilter[] filter = {qFilter, pkFilter, effectStatusFilter};
            DynamicObjectCollection proallostds = QueryServiceHelper.query("aca_proallocstd", "billno", filter);
            if (!CollectionUtils.isEmpty(proallostds)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (DynamicObject proallocstd : proallostds) {
                    // Bill numbers are joined with a full-width comma. For example, bills B1 and
                    // B2 give "B1，B2，", which is trimmed to "B1，B2".
                    stringBuilder.append(proallocstd.getString("billno")).append("，");
                }
                int length = stringBuilder.length();
                // The list is non-empty here, so at least one separator was appended and dropping
                // the last character is safe.
                stringBuilder.setLength(length - 1);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败：该成本账簿已经被单据“%s”使用，无法新增。","ProAllocStdEdit_5","macc-aca-formplugin", new Object[0]), stringBuilder.toString()));
                e.setCancel(true);
            }
        }
    }

    private void deleteProAllocStdData() {
        // Called only after the user agrees to switch the cost account. It empties both grids.
        this.getModel().deleteEntryData("allocentry");
        this.getModel().deleteEntryData("productsubentry");
    }

    private void setElement(PropertyChangedArgs e) {
        // Reads the changed detail row itself, looks up the element for its subelement in
        // cad_elementdetail, and writes that element back to the same row. A null subelement or a
        // missing detail row leaves element unchanged.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject row = changeData.getDataEntity();
            DynamicObject subelement = row.getDynamicObject("subelement");
            if (subelement == null) {
                return;
            }
            QFilter subeleIdFilter = new QFilter("subelement", "=", subelement.getLong("id"));
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id AS element", new QFilter[]{subeleIdFilter});
            if (elementDetail != null) {
                int seq = row.getInt("seq");
                // seq is 1-based while setValue takes a 0-based index. For example, seq 3 gives
                // row index 2.
                int rowIndex = seq - 1;
                this.getModel().setValue("element", elementDetail.getLong("element"), rowIndex);
            }
        }
    }

    // 设置成本子要素过滤条件
    private QFilter getSubElementFilter() {
        // Collects the subelement keys from every detail row, so each subelement can appear on
        // only one row.
        List<Long> ids = new ArrayList();
        int rowCount = this.getModel().getEntryRowCount("productsubentry");
        for (int row = 0; row < rowCount; ++row) {
            DynamicObject subelement = (DynamicObject) this.getModel().getValue("subelement", row);
            if (subelement != null) {
                ids.add((Long) subelement.getPkValue());
            }
        }
        if (CadEmptyUtils.isEmpty(ids)) {
            return null;
        } else {
            return new QFilter("id", "not in", ids);
        }
    }

    // 设置成本中心过滤条件
    private QFilter[] getCostCenterFilter() {
        // Builds the org-based cost center filter and restricts it to the basic-product duty.
        // Centers already used on allocentry rows are excluded only when processsettings is empty,
        // so with a process setting the same center may appear on several rows.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> ids = new ArrayList();
        int rowCount = this.getModel().getEntryRowCount("allocentry");
        for (int row = 0; row < rowCount; ++row) {
            DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", row);
            if (costcenter != null) {
                ids.add((Long) costcenter.getPkValue());
            }
        }
        // This needs an org on the bill. The app id and entity id of the form are passed to the
        // helper along with it.
        QFilter orgFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
        orgFilter.and("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID);
        String processsettings = getModel().getDataEntity().getString("processsettings");
        if (StringUtils.isEmpty(processsettings)) {
            orgFilter.and("id", "not in", ids);
        }
        return new QFilter[]{orgFilter};
    }

    // 作业业务过滤条件
    private List<QFilter> getCostagentFilter() {
        // These are fixed criteria plus the form's app id. Agents must be enabled, have status
        // "C", have cost type 0, not be related work, not be linked to a resource, and have
        // allocclass COSTCENTER or COSTOBJECT.
        List<QFilter> qList = new ArrayList();
        List<String> allocclassList = new ArrayList();
        allocclassList.add("COSTCENTER");
        allocclassList.add("COSTOBJECT");
        qList.add(new QFilter("enable", "=", "1"));
        qList.add(new QFilter("status", "=", "C"));
        qList.add(new QFilter("costtype", "=", 0L));
        qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        qList.add(new QFilter("isrelatedwork", "=", "0"));
        qList.add(new QFilter("islinkresource", "=", "0"));
        qList.add(new QFilter("allocclass", "in", allocclassList));
        return qList;
    }

    // 设置成本账簿过滤条件
    private QFilter getCostAccountFilter() {
        // Offers the accounts enabled in sca_startstdcost for this org under app "aca", minus the
        // accounts already used by other aca_proallocstd bills of the org. For example, enabled
        // {10, 11, 12} with {11} used elsewhere gives id in {10, 12}.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> ids = new ArrayList();
        List<Long> costaccountIds = new ArrayList();
        // With no org, 0L is used as the org key in both queries.
        QFilter orgFilter = new QFilter("org", "=", org == null ? 0L : org.getPkValue());
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", new QFilter[]{orgFilter, isEnabledFilter, qfAppNum});
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter[] filter = {orgFilter};
        // A saved bill is left out of the used-accounts query, so its own account stays in the
        // list.
        if (pkValue != null) {
            QFilter pkFilter = new QFilter("id", "!=", pkValue);
            filter = new QFilter[]{orgFilter, pkFilter};
        }
        DynamicObjectCollection proallostds = QueryServiceHelper.query("aca_proallocstd", "costaccount.id id", filter);
        for (DynamicObject proallocstd : proallostds) {
            ids.add(proallocstd.getLong("id"));
        }
        costaccountIds.removeAll(ids);
        return new QFilter("id", "in", costaccountIds);
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is handled. Whichever grid it is added to, the detail-level
        // cells costtype, costagentdetail and calmethoddetail are disabled at its index.
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        RowDataEntity rowDataEntity = rowDataEntities[0];
        int rowIndex = rowDataEntity.getRowIndex();
        this.getView().setEnable(false, rowIndex, new String[]{"costtype"});
        this.getView().setEnable(false, rowIndex, new String[]{"costagentdetail"});
        this.getView().setEnable(false, rowIndex, new String[]{"calmethoddetail"});
        String entryProp = String.valueOf(e.getEntryProp());
        // A new allocentry row also starts with costagent and calmethod disabled, and
        // advconbaritemap2 enabled. A new detail row enables the productsubentry control only when
        // calmethod reads "0".
        if ("allocentry".equals(entryProp)) {
            this.getView().setEnable(false, rowIndex, new String[]{"costagent"});
            this.getView().setEnable(false, rowIndex, new String[]{"calmethod"});
            this.getView().setEnable(true, new String[]{"advconbaritemap2"});
        } else if ("productsubentry".equals(entryProp) && "0".equals(this.getModel().getValue("calmethod"))) {
            this.getView().setEnable(true, new String[]{"productsubentry"});
        }

    }
}
