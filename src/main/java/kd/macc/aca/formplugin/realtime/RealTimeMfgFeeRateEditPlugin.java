/*
 * Drives the edit form of a real-time manufacturing fee rate bill. It narrows the F7 pickers for
 * cost account, cost center, expense item, sub-elements and material, fills linked element fields
 * when an expense item or element changes, and locks fields and toolbar buttons according to
 * effect status. registerListener routes every picker through beforeF7Select, which dispatches by
 * field name to a filter method that adds to or replaces the list filters. afterCreateNewData
 * seeds org, cost account, currency and cost center from custom show parameters and then picks an
 * effect date. beforeDoOperation stores a data-changed flag in the page cache, and
 * afterDoOperation reads it after a successful save to reset status to "A" and clear the expiry
 * date.
 */
package kd.macc.aca.formplugin.realtime;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 实时核算制造费用费率 -编辑页插件
 */
public class RealTimeMfgFeeRateEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Keys of the toolbar items whose visibility initOrgAndCostcenter, innitVisible and
     * afterDoOperation switch according to effect status and operation results.
     */
    private static final String KEY_BARITEM_NEW = "bar_new";
    private static final String KEY_BARITEM_SAVE = "bar_save";
    private static final String KEY_BARITEM_COPY = "bar_copy";
    private static final String KEY_BARITEM_EFFECT = "bar_effect";
    private static final String KEY_BARITEM_DELETE = "bar_delete";


    @Override
    public void registerListener(EventObject e) {
        // The plugin registers itself as the before-F7 listener on six basedata fields. Each of
        // them ends up in beforeF7Select, so a field added here also needs a matching case there.
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit costCenterEdit = this.getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(this);
        //费用项目
        BasedataEdit expenseItem = this.getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(this);
        //本体费用要素
        BasedataEdit subElementCtrl = this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(this);
        //附属费用要素
        BasedataEdit attaSubElementCtrl = this.getControl("attsubelement");
        attaSubElementCtrl.addBeforeF7SelectListener(this);

        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Dispatches on the property name. A name without a case leaves the picker's filters
        // untouched.
        switch (fieldName) {
            case "costaccount":
                filterCostAccount(evt);
                break;
            case "costcenter":
                filterCostCenter(evt);
                break;
            case "expenseitem":
                filterExpenseItem(evt);
                break;
            case "subelement":
                filterSubElement(evt);
                break;
            case "attsubelement":
                filterAttSubElement(evt);
                break;
            case "material":
                filterMaterial(evt);
                break;
            default:
                break;

        }

    }

    /**
     * Limits the cost account picker to the standard cost accounts that the selected accounting
     * org uses in the current app. With no org, it shows a tip and cancels the event so no picker
     * opens.
     */
    private void filterCostAccount(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        // The filter is appended to the list taken from the show parameter, so it applies together
        // with any filters already on that list.
        List<QFilter> qFilters = filterParameter.getQFilters();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            QFilter costAccountFilter = getCostAccountFilter(org.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
            qFilters.add(costAccountFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeMfgFeeRateEditPlugin_0", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    /**
     * Uses the same org precondition as the cost account picker. The cost center filter, however,
     * is built from the form's own app id and entity id rather than from AppIdHelper's current app
     * number.
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        //获取表单加载参数
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 获取过滤条件对象
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();//数据过滤

        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("org");
        if (accountOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeMfgFeeRateEditPlugin_0", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 成本中心过滤
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountOrg.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
        qList.add(costCenterIdFilter);

    }

    /**
     * 费用项目，限制选择末级费用项目
     */
    private void filterExpenseItem(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        filterParameter.getQFilters().add(new QFilter("isleaf", "=", true));//只查询末级的费用项目
    }

    /**
     * 本体费用要素，根据选择的费用要素过滤
     */
    private void filterSubElement(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The element is read from the same entry row as the picker (evt.getRow()). Only
        // sub-elements listed under that element in cad_elementdetail are offered. For example,
        // detail rows 7 and 9 under element 100 give "id in {7, 9}".
        DynamicObject element = (DynamicObject) this.getModel().getValue("element", evt.getRow());
        if (element != null) {
            // setFilter replaces the list's main filter. When no element is chosen, no restriction
            // is set; when the element has no detail rows, the id set is empty.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
        }
    }

    /**
     * 附属费用要素，根据选择的附属要素过滤，并排除已选择的附属费用要素
     */
    private void filterAttSubElement(BeforeF7SelectEvent evt) {
        // Applies the same element-based restriction to the attached sub-element. It then also
        // excludes every sub-element already present in attentryentity rows, including the current
        // row's own value.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject attElement = (DynamicObject) this.getModel().getValue("attelement", evt.getRow());
        if (attElement != null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getSubElement(attElement.getLong("id"))));
        }
        DynamicObjectCollection attEntry = this.getModel().getEntryEntity("attentryentity");
        Set<Long> attSubElementIds = new HashSet<>(16);
        // Collects the attached sub-element ids of every row. For example, rows holding 5 and 8
        // add "id not in {5, 8}" next to the element filter.
        attEntry.forEach(s -> attSubElementIds.add(s.getLong("attsubelement.id")));
        if (!CadEmptyUtils.isEmpty(attSubElementIds)) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", attSubElementIds));
        }
    }

    /**
     * Reads the org from the data entity rather than through getValue. It blocks the picker
     * without an org, otherwise adding the material base-data filter built for that single org.
     */
    private void filterMaterial(BeforeF7SelectEvent evt) {
        // 获取核算组织
        DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
        if (orgObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeMfgFeeRateEditPlugin_1", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long orgId = orgObj.getLong("id");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
    }

    /**
     * Fills a new bill from custom show parameters. Org must be set before setEffectDate, which
     * returns early without one and filters on org, cost account and cost center.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        Object orgId = fsp.getCustomParam("orgId");
        if (orgId != null) {
            this.getModel().setValue("org", orgId);

        }

        Object costAccountId = fsp.getCustomParam("costaccount");
        if (costAccountId != null) {
            this.getModel().setValue("costaccount", costAccountId);
            // If the passed cost account id cannot be loaded, the method returns here. Currency,
            // cost center and the effect date are then never set.
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
            if (costAccount == null) {
                return;
            }
            // The currency follows from the loaded cost account via CalcRptHelper, so it stays
            // consistent with the account chosen by the caller.
            Long currency = CalcRptHelper.getCurrency(costAccount);
            this.getModel().setValue("currency", currency);
        }

        Object costCenterId = fsp.getCustomParam("costcenter");
        // Set even when the parameter is absent, in which case a null value is written.
        this.getModel().setValue("costcenter", costCenterId);

        setEffectDate();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "calctype":
                innitVisible();
                break;
            case "expenseitem":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Only the first change-set entry is read. Its row index places the derived
                // sub-element and element on the row that changed.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (org != null && newValue != null) {
                    DynamicObject expenseItem = (DynamicObject) newValue;
                    int rowIndex = e.getChangeSet()[0].getRowIndex();
                    QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                    qFilter.and("expenseitem", "=", expenseItem.getLong("id"));
                    // Looks up the sub-element mapped to this expense item for the bill's org.
                    // With no mapping, or with no org or a cleared item, the row is left
                    // unchanged.
                    DynamicObject subElementExpense = BusinessDataServiceHelper.loadSingle("cad_subelementexpense", "subelement", qFilter.toArray());
                    if (subElementExpense != null) {
                        // 设置费用项目关联的费用要素
                        long subElementId = subElementExpense.getLong("subelement.id");
                        this.getModel().setValue("subelement", subElementId, rowIndex);
                        QFilter subElementIdFilter = new QFilter("subelement", "=", subElementId);
                        // Resolves the element that owns the mapped sub-element through
                        // cad_elementdetail and writes it into the same row.
                        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail",
                                "element", new QFilter[]{subElementIdFilter});
                        if (elementDetail != null) {
                            this.getModel().setValue("element", elementDetail.getLong("element"), rowIndex);
                        }
                    }
                }
                break;
            case "element":
                setDefaultSubElement(e, false);
                break;
            case "subelement":
                setElement(e, false);
                break;
            case "attelement":
                setDefaultSubElement(e, true);
                break;
            case "attsubelement":
                setElement(e, true);
                break;
            default:
                break;
        }
    }

    /**
     * Derives the parent element from a chosen sub-element by querying cad_elementdetail. The flag
     * picks "attelement" or "element" as the target field. Clearing the sub-element returns early,
     * so the element keeps its value.
     */
    private void setElement(PropertyChangedArgs e, boolean isAttElement) {
        String elementFiled = isAttElement ? "attelement" : "element";
        //获取费用要素变动
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue == null) {
            return;
        }
        DynamicObject subEle = (DynamicObject) newValue;
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail",
                "element", new QFilter[]{qfSubElement});
        if (elementDetail != null) {
            this.getModel().setValue(elementFiled, elementDetail.getLong("element"), rowIndex);
        }

    }


    /**
     * 修改费用要素、附属费用要素时，自动带出默认的费用子要素
     * 规则：费用要素不为空且类型没有变化，不修改
     */
    private void setDefaultSubElement(PropertyChangedArgs e, boolean isAttSubElement) {
        String subElementField = isAttSubElement ? "attsubelement" : "subelement";
        //获取费用要素变动
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue == null) {
            return;
        }
        DynamicObject ele = (DynamicObject) newValue;
        long elementId = ele.getLong("id");
        DynamicObject subElement = (DynamicObject) this.getModel().getValue(subElementField, rowIndex);

        //如果子要素不为空且类型没有变化，不进行处理
        if (subElement != null) {
            String type = ele.getString("type");
            String subtype = subElement.getString("type");
            // Matching types mean the current sub-element still fits, so the user's choice is
            // preserved instead of being overwritten by the default.
            if (type.equalsIgnoreCase(subtype)) {
                return;
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long[] defIds = SubElementHelper.getDefSubEleAndEleId(org.getLong("id"), ele.getString("type"));
        // For example, defaults {12, 34} and a new element 12 lead to the check on 34. A default
        // belonging to another element, or an empty sub-element id, leaves the field as it is.
        if (defIds != null && !CadEmptyUtils.isEmpty(defIds[1]) && defIds[0] == elementId) {
            // The duplicate check reads attentryentity rows whichever field is being filled. If
            // sub-element 34 is already used there, the field is cleared instead of set.
            DynamicObjectCollection attEntry = this.getModel().getEntryEntity("attentryentity");
            Set<Long> attSubElementIds = new HashSet<>(16);
            attEntry.forEach(s -> attSubElementIds.add(s.getLong("attsubelement.id")));
            long attSubElementId = defIds[1];
            //默认费用子要素不能和已选重复，重复时清空
            if (!attSubElementIds.contains(attSubElementId)) {
                this.getModel().setValue(subElementField, defIds[1], rowIndex);
            } else {
                this.getModel().setValue(subElementField, null, rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every data bind. initOrgAndCostcenter runs first and innitVisible second, so
        // innitVisible's hiding of the effect button wins over the status-based visibility.
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        initOrgAndCostcenter(os);
        innitVisible();
    }

    /**
     * 设置生效日期，默认取默认生效日期，启用生效且存在已生效数据时为当前日期。
     */
    private void setEffectDate() {
        // Without an org, no effect date is set at all.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // The default effect date is written first and is kept unless the later check replaces it.
        this.getModel().setValue("effectdate", DateUtils.getDefaultEffectDate());
        long orgId = org.getLong("id");
        // The org-level "enable effect" parameter is checked for aca_mfgplanfeerate under the
        // current app number.
        Boolean isEnableEffect = SysParamHelper.getEnableEffectByOrg(orgId, AppIdHelper.getCurAppNum(this.getView()), "aca_mfgplanfeerate");
        if (isEnableEffect) {
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
            String calcType = (String) this.getModel().getValue("calctype");
            QFilter qFilter = new QFilter("org", "=", orgId);
            // A missing cost account or cost center is matched as id 0, so the lookup only finds
            // effective rates saved without that value.
            qFilter.and("costaccount", "=", costAccount == null ? 0L : costAccount.getLong("id"));
            qFilter.and("costcenter", "=", costCenter == null ? 0L : costCenter.getLong("id"));
            qFilter.and("calctype", "=", calcType);
            qFilter.and("effectstatus", "=", "E");
            // If an effective ("E") rate already exists for the same org, cost account, cost
            // center and calc type, today's date replaces the default.
            if (QueryServiceHelper.exists("aca_mfgplanfeerate", qFilter.toArray())) {
                this.getModel().setValue("effectdate", new Date());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        // New bills store nothing. afterDoOperation then finds either a value cached earlier on
        // this page or none, and only the exact string "true" triggers the status reset.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean dataChanged = this.getModel().getDataChanged();
            //记录数据是否变更
            this.getPageCache().put("dataChanged", String.valueOf(dataChanged));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }

        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if ("save".equals(args.getOperateKey())) {
            //数据有变更时，重置生效状态并清空失效日期
            String dataChanged = this.getPageCache().get("dataChanged");
            // A save that changed data sends the bill back to status "A" and clears its expiry
            // date. This is written straight to the database with SaveServiceHelper.update, and
            // expdate is refreshed on screen.
            if (StringUtils.equals("true", dataChanged)) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                dataEntity.set("effectstatus", "A");
                dataEntity.set("expdate", null);
                SaveServiceHelper.update(dataEntity);
                this.getView().updateView("expdate");
            }
            initOrgAndCostcenter(os);
            innitVisible();
            // innitVisible has just hidden the effect button, so it is shown again here after a
            // save. setDataChanged(false) then keeps the direct database update from leaving the
            // form marked as dirty.
            this.getView().setVisible(true, KEY_BARITEM_EFFECT);
            this.getModel().setDataChanged(false);
        } else if ("effect".equals(args.getOperateKey())) {
            // After a successful effect, field states are recomputed and the form is refreshed to
            // load the new status before the success tip is shown.
            initOrgAndCostcenter(os);
            this.getView().invokeOperation("refresh");
            if (args.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("生效成功。", "RealTimeMfgFeeRateEditPlugin_2", "macc-aca-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Recomputes which fields and buttons are editable and visible. The effect date can be edited
     * only when the org enables effect and the status is "A". New bills re-apply the cost account
     * and cost center parameters and open all header and entry fields. Saved bills branch on
     * effect status.
     */
    private void initOrgAndCostcenter(OperationStatus os) {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean isEnableEffect = org == null ? false : isEnableEffectByOrg(org.getLong("id"));
        String effectStatus = (String) this.getModel().getValue("effectstatus");
        boolean isUnEffect = "A".equals(effectStatus);
        this.getView().setEnable(isEnableEffect && isUnEffect, "effectdate");
        //如果是新增状态，设置默认值
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // The cost account parameter is cast to String and parsed as a Long. Blank values are
            // skipped, and so are cost center values whose string form is empty.
            String costAccountId = (String) fsp.getCustomParam("costaccount");
            if (StringUtils.isNotBlank(costAccountId)) {
                this.getModel().setValue("costaccount", Long.parseLong(costAccountId));
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
            }
            this.getView().setEnable(true, "remark", "calctype", "costcenter",
                    "entryentity", "bar_newentry", "bar_deleteentry",
                    "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
            this.getView().setVisible(true, KEY_BARITEM_SAVE);
        } else {
            // Each status sets its own locks. "A" is editable, with save, effect and delete shown
            // and copy hidden. "E" with effect enabled locks the bill and offers copy. "E" without
            // it leaves the entries editable and shows save. "F" locks everything and hides all
            // four buttons. Any other value changes nothing.
            switch (effectStatus) {
                case "A":
                    this.getView().setEnable(true, "remark", "calctype", "costcenter",
                            "entryentity", "bar_newentry", "bar_deleteentry",
                            "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
                    this.getView().setVisible(true, KEY_BARITEM_SAVE, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    this.getView().setVisible(false, KEY_BARITEM_COPY);
                    break;
                case "E":
                    if (isEnableEffect) {
                        //启用生效的组织，已生效的费率不能修改
                        setEnable(false);
                        this.getView().setVisible(true, KEY_BARITEM_COPY);
                    } else {
                        //未启用生效的组织，可修改分录
                        this.getView().setEnable(true, "entryentity", "bar_newentry", "bar_deleteentry",
                                "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
                        this.getView().setVisible(false, KEY_BARITEM_COPY);
                    }
                    this.getView().setEnable(false, "billno", "remark", "calctype", "costcenter");
                    // The save button stays visible for an effective bill only when the org does
                    // not enable effect, because only then can its entries still be changed.
                    this.getView().setVisible(!isEnableEffect, KEY_BARITEM_SAVE);
                    this.getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    break;
                case "F":
                    setEnable(false);
                    this.getView().setEnable(false, "remark", "calctype", "costcenter");
                    this.getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE, KEY_BARITEM_SAVE, KEY_BARITEM_COPY);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Toggles bill number, remark, both entry grids, their add and delete buttons and
     * bar_configure together. Callers that also need calc type or cost center locked set those
     * separately.
     */
    private void setEnable(Boolean enable) {
        this.getView().setEnable(enable, "billno", "remark", "entryentity", "bar_newentry",
                "bar_deleteentry", "bar_configure", "attentryentity", "att_bar_newentry", "att_bar_deleteentry");
    }

    /**
     * 获取当前组织是否启用生效
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "aca_mfgplanfeerate");
    }


    /*
     * 按计算类型设置资源、物料及费用项目字段的显示隐藏
     */
    private void innitVisible() {
        String calcType = (String) this.getModel().getValue("calctype");
        boolean isShowByResource = "R".equals(calcType);
        this.getView().setVisible(isShowByResource, "resource", "resourcename", "unit");
        this.getView().setVisible(!isShowByResource, "material", "materialname", "expenseitem", "expenseitemname");

        String effectStatus = (String) this.getModel().getValue("effectstatus");
        boolean isNotEffect = "A".equals(effectStatus);
        // The cost center can be edited only while the status is "A". Because this runs after
        // initOrgAndCostcenter, it overrides that method's cost center setting.
        this.getView().setEnable(isNotEffect, "costcenter");
        //设置必录
        BasedataEdit resource = this.getView().getControl("resource");
        resource.setMustInput(isShowByResource);
        BasedataEdit material = this.getView().getControl("material");
        material.setMustInput(!isShowByResource);
        // The effect button is hidden on every call. Only the save branch of afterDoOperation
        // shows it again afterwards.
        this.getView().setVisible(false, KEY_BARITEM_EFFECT);

    }


    protected String getBillEntityId() {
        // Returns the name of the model's data entity type, which identifies the bill form this
        // plugin is attached to.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取构成要素的费用子要素Id集合
     */
    private Set<Long> getSubElement(long elementId) {
        // Returns the distinct sub-element ids that cad_elementdetail lists under the element. The
        // set is empty when no detail rows exist, and callers turn it into an "id in" filter.
        Set<Long> subElementIds = new HashSet<>();
        QFilter qfElement = new QFilter("element", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement});
        if (CadEmptyUtils.isEmpty(elementDetail)) {
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }


    private QFilter getCostAccountFilter(Long orgId, String appId) {
        // The org's standard cost account ids for the app become an "id in" filter, so an empty
        // list leaves the picker with nothing to choose.
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(orgId, appId);
        return new QFilter("id", "in", orgUseCostAccountIds.toArray());

    }
}
