/*
 * Backs the edit form of a work-in-process cost adjustment bill, for either the opening or the
 * closing side, chosen by the "adjustType" show parameter. registerListener routes row clicks,
 * toolbar clicks and picker openings to this plugin, and beforeF7Select narrows each picker by the
 * org, cost account, cost center or cost object already chosen. Picking a cost object loads the
 * header quantity and a three-level tree: cost-element rows, sub-material rows under each, and
 * sub-item details. The sub-item details are stored as JSON in each sub-material row's
 * "subitemjson_tag" and unpacked into the "subitemdetail" grid for editing. propertyChanged keeps
 * every after-adjust value equal to the original plus the adjustment, and moves amounts up and
 * down between levels. The page cache carries the accounting org id and the selected sub-material
 * row index from one event to the next.
 */
package kd.macc.aca.formplugin.wipadjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 期末/期初在产品成本调整单
 *
 */
public class WipAdjustBillEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
    RowClickEventListener,
    SelectRowsEventListener {

    /**
     * 确认框回调id
     */
    private static final String CONFIRMBACK_ADJUSTZERO = "adjust_zero";

    /**
     * Subscribes this plugin to row clicks on both grids, to item clicks on the listed toolbars,
     * and to pre-selection on the nine base-data pickers that beforeF7Select handles. A picker
     * that is not registered here never reaches that switch and opens with no extra filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        SubEntryGrid subentryGrid = this.getView().getControl("subentryentity");
        subentryGrid.addRowClickListener(this);

        this.addItemClickListeners("bar_new");
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "tbmain");
        BasedataEdit costCenter = this.getControl("costcenter");
        costCenter.addBeforeF7SelectListener(this);
        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit costObject = this.getControl("costobject");
        costObject.addBeforeF7SelectListener(this);
        BasedataEdit subElementCtrl = this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(this);
        BasedataEdit sSubElementCtrl = this.getControl("ssubelement");
        sSubElementCtrl.addBeforeF7SelectListener(this);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit wbs = this.getControl("wbs");
        wbs.addBeforeF7SelectListener(this);

        BasedataEdit processCostCenter = this.getControl("pccostcenter");
        processCostCenter.addBeforeF7SelectListener(this);
    }

    /**
     * Adds filters to the list a picker is about to open, chosen by the field name. The filters
     * are appended to the list parameter's existing QFilter list, so they combine with any filters
     * the form already applies. Cancelling the event keeps the list from opening at all.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
            .getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (name) {
            case "costcenter":
                // The org id may sit in the page cache, where beforeBindData puts it when the form
                // is opened with an "orgId" parameter, or only on the bill's "org" field. With
                // neither set, the picker is cancelled without any message.
                String org = this.getPageCache().get("org");
                DynamicObject orgObject = this.getModel().getDataEntity().getDynamicObject("org");
                if(org == null && orgObject == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // This org-duty condition is added on every path that lets the picker open. The
                // choice between the two filters below depends on the bill's org field and the
                // cost account.
                qFilters.add(new QFilter("orgduty.number", "=", "4"));
                DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
                // When GroupCostHelper.isEliminPrice flags the chosen cost account, the group
                // filter is used. Otherwise the list is limited to cost centers under the
                // production orgs that the current user has permission on for this accounting org.
                // Both branches need the org object from the bill, not just the cached id.
                if (orgObject != null && costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(orgObject.getLong("id"),
                            costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId(),
                            this.getBillEntityId());
                    qFilters.add(grpFilter);
                } else if (orgObject != null) {
                    // 获取核算组织下，当前用户有权限的生产组织
                    List<Long> manuOrgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                            orgObject.getLong("id"), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(orgObject.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(),
                            this.getBillEntityId());
                    qFilters.add(costCenterIdFilter);
                }else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择核算组织。", "WipAdjustBillEditPlugin_10", "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case "manuorg":
                String orgForManuOrg = this.getPageCache().get("org");
                DynamicObject orgObjectForManuOrg = this.getModel().getDataEntity().getDynamicObject("org");
                if(orgForManuOrg == null && orgObjectForManuOrg == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //获取核算组织下，当前用户有权限的生产组织
                Long acctOrgId = orgForManuOrg == null ? orgObjectForManuOrg.getLong("id") : Long.parseLong("" + orgForManuOrg);
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                        acctOrgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                // Only the production orgs that the current user may use under this accounting org
                // are listed.
                QFilter orgfilter = new QFilter("id", "in", manuorgList);
                qFilters.add(orgfilter);
                break;
            case "costaccount":
                String orgForCostAccount = this.getPageCache().get("org");
                DynamicObject orgObjectForCostAccount = this.getModel().getDataEntity().getDynamicObject("org");
                if(orgForCostAccount == null && orgObjectForCostAccount == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //按核算组织过滤可选的成本账簿
                Long acctOrgIdForCostAccount = orgForCostAccount == null ? orgObjectForCostAccount.getLong("id") : Long.parseLong("" + orgForCostAccount);
                // The cost accounts on offer come from StartCostHelper's filter for this
                // accounting org and the form's app id.
                qFilters.add(StartCostHelper.getEndInitCostAccountIdsFilter(acctOrgIdForCostAccount,
                    this.getView().getFormShowParameter().getAppId()));
                break;
            case "costobject":
                // A cost object can be picked only after both a cost center and a cost account are
                // chosen. Each missing field gets its own error message and cancels the picker.
                DynamicObject costcenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
                if (costcenter == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择成本中心。", "WipAdjustBillEditPlugin_0", "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costAccountForCostObject = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccountForCostObject == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择成本账簿。", "WipAdjustBillEditPlugin_1", "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                String orgForCostObject = this.getPageCache().get("org");
                // When the cache has no org id, the org is read from the bill, and that read needs
                // the org field to be set.
                Long acctOrgIdForCostObject = orgForCostObject == null ? this.getModel().getDataEntity().getDynamicObject("org").getLong("id")
                    : Long.parseLong("" + orgForCostObject);
                // The cost-object list is narrowed to this cost center, product type "C" and bill
                // status "C", and is combined with the group org and cost-account filter.
                QFilter costCenterFilter = new QFilter("costcenter", "=", costcenter.getPkValue());
                QFilter orgCostAccountFilter = GroupCostHelper.getGroupCropOrgCostaccountQFilter(acctOrgIdForCostObject,
                    costAccountForCostObject.getLong("id"), this.getBillEntityId(), Boolean.FALSE);
                costCenterFilter.and(new QFilter("producttype", "=", "C"));
                costCenterFilter.and(new QFilter("billstatus", "=", "C"));
                // The production-org condition is added only when the org runs several factories
                // and a production org has already been picked on the bill.
                if (OrgHelper.isOrgEnableMultiFactory(acctOrgIdForCostObject)) {
                    DynamicObject manuorg = this.getModel().getDataEntity().getDynamicObject("manuorg");
                    if (manuorg != null)
                        costCenterFilter.and(new QFilter("manuorg", "=", manuorg.getPkValue()));
                }
                qFilters.add(orgCostAccountFilter);
                qFilters.add(costCenterFilter);
                break;
            case "subelement":
                // Keeps each sub-element on at most one cost-element row. Values used on the other
                // rows are excluded, while the current row is skipped by reference so that its own
                // value stays selectable. Example: rows holding A and B plus the current row
                // holding C give a filter of "not in {A, B}".
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                if (entries != null && entries.size() > 0) {
                    int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                    DynamicObject currentEntry = entries.get(index);
                    Set<Long> subElementIdSet = new HashSet<>(16);
                    for (DynamicObject entrie : entries) {
                        if (entrie == currentEntry || entrie.get("subelement") == null) {
                            continue;
                        }
                        subElementIdSet.add((Long)((DynamicObject)entrie.get("subelement")).getPkValue());
                    }
                    qFilters.add(new QFilter("id", "not in", subElementIdSet));
                }
                break;
            case "ssubelement":
                DynamicObjectCollection subItemEntries = this.getModel().getEntryEntity("subitemdetail");
                if (subItemEntries != null && !subItemEntries.isEmpty()) {
                    // Does the same for sub-item details, but matches the current row by position.
                    // The counter i is advanced on both paths so that it stays equal to each row's
                    // index.
                    int index = this.getModel().getEntryCurrentRowIndex("subitemdetail");
                    Set<Long> subElementIdSet = new HashSet<>(16);
                    int i = 0;
                    for (DynamicObject entrie : subItemEntries) {
                        if (i == index || entrie.get("ssubelement") == null) {
                            i++;
                            continue;
                        }
                        subElementIdSet.add((Long)((DynamicObject)entrie.get("ssubelement")).getPkValue());
                        i++;
                    }
                    qFilters.add(new QFilter("id", "not in", subElementIdSet));
                }
                break;
            case "project":
                // Projects are limited to bd_project data visible to the bill's org and having
                // status 'C'. When the bill has no org, no filter is added here.
                DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgDy != null) {
                    Long orgId = orgDy.getLong("id");
                    if (CadEmptyUtils.isEmpty(orgId)) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "WipAdjustBillEditPlugin_10", "macc-aca-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    QFilter qfProject = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
                    qfProject.and(new QFilter("status", "=", 'C'));
                    qFilters.add(qfProject);
                }
                break;
            case "wbs":
                DynamicObject orgDyForWbs = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgDyForWbs != null) {
                    Long orgId = orgDyForWbs.getLong("id");
                    if (CadEmptyUtils.isEmpty(orgId)) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "WipAdjustBillEditPlugin_10", "macc-aca-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }

                    // Reads the sub-material row that currently has focus. If that row already
                    // holds a project, the WBS list is limited to that project. Otherwise only the
                    // org and status conditions apply.
                    int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");

                    DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
                    DynamicObject subObj = subEntrys.get(subIndex);

                    if (subObj == null) {
                        return;
                    }
                    Long projectId = subObj.getLong("project.id");

                    QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs", orgId);
                    if (!CadEmptyUtils.isEmpty(projectId)) {
                        qfWbs.and(new QFilter("project", "=", projectId));
                    }
                    qfWbs.and(new QFilter("status", "=", 'C'));
                    qFilters.add(qfWbs);
                }
                break;
            case "pccostcenter":
                DynamicObject costObjectDy = (DynamicObject)this.getModel().getValue("costobject");
                if (costObjectDy == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择成本核算对象。", "WipAdjustBillEditPlugin_16", "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The cost centers on offer are those on the process-structure rows of the cost
                // object's "probill" order entry. Collecting them into a set removes repeats.
                long proBillId = costObjectDy.getLong("probill");
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_processstructure", "costcenter"
                                , new QFilter("mftorderentryid", "=", proBillId).toArray());
                Set<Long> costCenterIdSet = new HashSet<>(dynamicObjectCollection.size());
                for(DynamicObject dynamicObject : dynamicObjectCollection) {
                    costCenterIdSet.add(dynamicObject.getLong("costcenter"));
                }
                qFilters.add(new QFilter("id","in",costCenterIdSet));
                break;
        }
    }

    /**
     * Returns the entity type name of the bound model. Helpers use it as the bill identifier for
     * permission and filter lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Chooses the form caption before the form opens. The closing-period title is the default, and
     * the opening title is used only when adjustType equals "START", ignoring case. Any other
     * value, including null, keeps the closing title.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        String adjustType = (String)formShowParameter.getCustomParam("adjustType");
        String billTitle =
            ResManager.loadKDString("期末在产品成本调整单", "WipAdjustBillEditPlugin_2", "macc-aca-formplugin", new Object[0]);
        if ("START".equalsIgnoreCase(adjustType)) {
            billTitle =
                ResManager.loadKDString("期初在产品成本调整单", "WipAdjustBillEditPlugin_3", "macc-aca-formplugin", new Object[0]);
        }
        formShowParameter.setCaption(ResManager.loadKDString(billTitle, "AcaAllocEnum_1", "WipAdjustBillEditPlugin_4",
            new Object[0]));
    }

    /**
     * Applies the parameters of a form opened with "orgId". It sets the adjust type, fills and
     * locks the org, and caches the org id for beforeF7Select. Without "orgId" none of this runs,
     * including the sub-item panel setup.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String acctOrg = (String)formShowParameter.getCustomParam("orgId");
        if (acctOrg == null) {
            return;
        }
        String costCenter = (String)formShowParameter.getCustomParam("costcenter");
        String manuOrg = (String)formShowParameter.getCustomParam("manuorg");
        String adjustType = (String)formShowParameter.getCustomParam("adjustType");

        this.getModel().setValue("adjusttype", adjustType);

        this.getView().setEnable(Boolean.FALSE, new String[] {"org"});
        this.getModel().setValue("org", acctOrg);
        this.getPageCache().put("org",acctOrg);

        boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(acctOrg));
        // For the manuorg parameter, a real id fills and locks the field, "0" clears it and leaves
        // it editable, and an empty value leaves it as it is. Separately, the field is hidden
        // whenever the org does not run multiple factories.
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"manuorg"});
            this.getModel().setValue("manuorg", manuOrg);
        }
        if ("0".equals(manuOrg)) {
            this.getModel().setValue("manuorg", null);
        }
        if (!isMultiFactory)
            this.getView().setVisible(Boolean.FALSE, new String[] {"manuorg"});
        // A cost center passed in by the caller is filled in and locked, so the user cannot move
        // the bill to another center.
        if (!StringUtils.isEmpty(costCenter)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"costcenter"});
            this.getModel().setValue("costcenter", costCenter);
        }

        setViewSubItem();
        // The preset values above count as the form's starting state, so clearing the changed flag
        // keeps them from being treated as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    private void setViewSubItem() {
        /* 根据成本账簿要素规则判断是否显示子项信息 */
        boolean isViewSubItem = false;
        // Without a cost account, the account's element rule is never asked and both sub-item
        // panels stay hidden.
        Long costaccountId = this.getModel().getDataEntity().getLong("costaccount.id");
        if (!CadEmptyUtils.isEmpty(costaccountId)) {
            isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        }
        /* 控制子项信息sub entry控件显示 */
        if (isViewSubItem) {
            // Loads the sub-item details of the first sub-material row, or clears the grid when
            // there is no such row.
            showSubItemView(0);
        } else {
            this.getView().setVisible(false, new String[] {"subitementryadvconap"});
        }
        // 暂存状态的单据不显示子项面板
        String billstatus = this.getView().getModel().getDataEntity().getString("billstatus");
        this.getView().setVisible(isViewSubItem && !"A".equals(billstatus), new String[] {"subitemadvconap"});
    }

    /**
     * Runs after data is bound to the form. The process-field rules are applied whenever a cost
     * account exists, and "processentryid" is always hidden. The remaining steps run only for a
     * bill that has a cost object: the after-adjust header quantity and amounts are recomputed,
     * and only status "A" bills get the per-row lock rules re-applied and the changed flag
     * cleared.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccount != null) {
            setEnableProcess(ProcessCostHelper.getProcessCostType(costAccount.getLong("id")));
        }
        this.getView().setVisible(false, new String[] {"processentryid"});
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
        if (costObject == null)
            return;
        setAfterAdjustQty();
        setEntryentity();
        String billStatus = (String)this.getModel().getValue("billstatus");
        if (!"A".equals(billStatus))
            return;
        setEnableCostObjectRel(costObject);
        this.getModel().setDataChanged(false);
    }

    /**
     * Hides the process fields that the cost account's mode does not use. The fields it keeps
     * become mandatory only when the cost object's production order has a process structure.
     * Example: in costcenter mode with a structure, processseq and oprno are hidden and
     * pccostcenter is required. With no cost object, exists stays false and nothing is required.
     * This method only hides fields and never makes any visible.
     */
    private void setEnableProcess(ProcessCostModeEnum mode) {
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
        FieldEdit processSeq = this.getView().getControl("processseq");
        FieldEdit oprNo = this.getView().getControl("oprno");
        FieldEdit processCostCenter = this.getView().getControl("pccostcenter");
        boolean exists = false;
        if (!CadEmptyUtils.isEmpty(costObject)) {
            exists = QueryServiceHelper.exists("cad_processstructure",
                new QFilter("mftorderentryid", "=", costObject.getLong("probill")).toArray());
        }
        switch (mode) {
            case process:
                this.getView().setVisible(false, new String[] {"pccostcenter"});
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(exists);
                oprNo.setMustInput(exists);
                break;
            case costcenter:
                this.getView().setVisible(false, new String[] {"processseq", "oprno"});
                processCostCenter.setMustInput(exists);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
                break;
            default:
                this.getView().setVisible(false, new String[] {"pccostcenter", "processseq", "oprno"});
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
                break;
        }
    }

    /**
     * When the form is opened with a "costaccount" parameter, presets the account, the current
     * period and book date, the sub-item visibility and the currency. The account is set first
     * because setViewSubItem reads "costaccount.id" from the model.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costAccountId = (String)fsp.getCustomParam("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", Long.parseLong(costAccountId));
            setPeriodAndBookdate(Long.parseLong(costAccountId));
            setViewSubItem();
            this.getModel().setValue("currency", CurrencyHelper.getCurrency(Long.parseLong(costAccountId)));
        }
    }

    /**
     * For save and submit, the operation is cancelled without a message here when the cost
     * object's production order has a process structure and the field required by the account's
     * mode is empty. Example: in process mode with a structure and processentryid null,
     * checkProcess stays true and the operation is cancelled. In mode none the check never
     * cancels.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
                if (costObject == null) {
                    return;
                }

                boolean checkProcess =
                    QueryServiceHelper.exists("cad_processstructure",
                        new QFilter("mftorderentryid", "=", costObject.getLong("probill"))
                            .toArray());

                ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(
                        ((DynamicObject)this.getModel().getValue("costaccount")).getLong("id"));
                if (processCostType == ProcessCostModeEnum.process) {
                    checkProcess &= this.getModel().getValue("processentryid") == null;
                } else if (processCostType == ProcessCostModeEnum.costcenter) {
                    checkProcess &= this.getModel().getValue("pccostcenter") == null;
                } else {
                    checkProcess = false;
                }

                if (checkProcess)
                    args.setCancel(true);
                break;
            // A new cost-element row gets its outsource type editable only when the bill's cost
            // object is flagged "isoutsource".
            case "newentry":
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject billCostObject = (DynamicObject)this.getModel().getValue("costobject");
                if (billCostObject != null) {
                    boolean isOutSourType = billCostObject.getBoolean("isoutsource");
                    this.getView().setEnable(isOutSourType, rowIndex,
                        new String[] {"outsourcetype"});
                }
                break;
            // Rows brought in from the cost object carry datatype "sysImport" and cannot be
            // deleted. Rows the user added can be deleted.
            case "deleteentry":
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                String dataType = (String)this.getModel().getValue("datatype", index);
                if ("sysImport".equals(dataType)) {
                    args.setCancel(true);
                    String msg = String.format(
                        ResManager.loadKDString("不能删除系统携带的数据行。", "WipAdjustBillEditPlugin_5", "macc-aca-formplugin", new Object[0]));
                    this.getView().showErrorNotification(msg);
                }
                break;
            // Applies the same "sysImport" rule to sub-material rows, read from the row that
            // currently has focus in the sub grid.
            case "subdeleteentry":
                int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
                DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
                DynamicObject subObj = subEntrys.get(subIndex);
                String subDataType = subObj.getString("subdatatype");
                if ("sysImport".equals(subDataType)) {
                    args.setCancel(true);
                    String msg = String.format(
                        ResManager.loadKDString("不能删除系统携带的数据行。", "WipAdjustBillEditPlugin_5", "macc-aca-formplugin", new Object[0]));
                    this.getView().showErrorNotification(msg);
                }
                break;
            // A sub-material can be added only under a cost-element row whose sub-element is set
            // and whose type is in WipAdjustConstants.MAT_SUBELE_TYPES. Either failure cancels the
            // operation with its own message.
            case "subnewentry":
                int indexNew = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject ele = (DynamicObject)this.getModel().getValue("subelement", indexNew);
                if (this.getModel().getValue("subelement", indexNew) == null) {
                    args.setCancel(true);
                    String msg = String.format(ResManager.loadKDString(
                        "不能新增子项物料，对应的成本信息中成本子要素不能为空。", "WipAdjustBillEditPlugin_6", "macc-aca-formplugin", new Object[0]));
                    this.getView().showErrorNotification(msg);
                    return;
                }
                if (!WipAdjustConstants.MAT_SUBELE_TYPES.contains(ele.getString("type"))) {
                    String msg = String.format(ResManager.loadKDString(
                        "当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。", "WipAdjustBillEditPlugin_7", "macc-aca-formplugin", new Object[0]));
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                }
                break;
            // Applies the same "sysImport" rule to sub-item detail rows, using their "sdatatype".
            case "subitemdeleteentry":
                int ssubIndex = this.getModel().getEntryCurrentRowIndex("subitemdetail");
                DynamicObjectCollection ssubEntrys = this.getModel().getEntryEntity("subitemdetail");
                DynamicObject ssubObj = ssubEntrys.get(ssubIndex);
                String sDataType = ssubObj.getString("sdatatype");
                if ("sysImport".equals(sDataType)) {
                    args.setCancel(true);
                    String msg = String.format(
                        ResManager.loadKDString("不能删除系统携带的数据行。", "WipAdjustBillEditPlugin_5", "macc-aca-formplugin", new Object[0]));
                    this.getView().showErrorNotification(msg);
                }
                break;
            // The operation itself is cancelled, and the zeroing is done on the form's model by
            // adjustZeroOper.
            case CONFIRMBACK_ADJUSTZERO:
                args.setCancel(true);
                adjustZeroOper();
                break;
            default:
                break;
        }
    }

    /**
     * 单据体调整金额调零
     */
    private void adjustZeroOper() {
        // Sets every adjustment to minus its original value, so that each after-adjust value
        // becomes zero. This covers the header quantity, every cost-element row, every
        // sub-material row and every sub-item inside their JSON. It is allowed only when the
        // status is neither "B" nor "C". Example: wipamt 120 gives adjustamt -120 and
        // afteradjustamt 0.
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        DynamicObject costobjectDyn = this.getModel().getDataEntity().getDynamicObject("costobject");
        if (!("B").equals(billstatus) && !("C").equals(billstatus)) {
            if (costobjectDyn == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入成本对象。", "WipAdjustBillEditPlugin_12", "macc-aca-formplugin", new Object[0]));
                return;
            }
            DynamicObject dyn = this.getModel().getDataEntity(false);
            // 调整数量调零，调整后数量为0
            dyn.set("adjustqty", dyn.getBigDecimal("wipqty").negate());
            dyn.set("afteradjustqty", BigDecimal.ZERO);
            // Unlike the handlers that work on the focused row, this loop walks every cost-element
            // row and reads its nested sub-material collection directly.
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 调整金额取原始金额的相反数，使单据体及子物料、子项的调整后金额为0

            for (DynamicObject entry : entryentity) {

                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                if (subentryentity != null && !subentryentity.isEmpty()) {
                    for (DynamicObject subentry : subentryentity) {
                        // An empty or missing JSON gives an empty list, which is written back as
                        // an empty JSON array.
                        String json = subentry.getString("subitemjson_tag");
                        List<WipAdjustSubItem> subItems = new ArrayList<>(10);
                        if (!StringUtils.isEmpty(json)) {
                            subItems = JSON.parseArray(json, WipAdjustSubItem.class);
                        }

                        BigDecimal submatamt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatamt"));
                        BigDecimal submatqty = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatqty"));

                        // Example: submatamt 50 and submatqty 4 become an adjustment of -50 and
                        // -4, with both after-adjust values at 0.
                        subentry.set("submatadjamt", submatamt.negate());
                        subentry.set("aftersubmatadjamt", submatamt.add(submatamt.negate()));
                        subentry.set("submatadjqty", submatqty.negate());
                        subentry.set("aftersubmatadjqty", BigDecimal.ZERO);

                        // 清零子项金额
                        if (!CadEmptyUtils.isEmpty(subItems)) {
                            subItems.forEach(subitem -> {
                                // Each sub-item's adjustment becomes minus its work-in-process
                                // amount, and its after-adjust amount is that amount plus its
                                // negation, which is zero.
                                BigDecimal swipamt = subitem.getSwipamt();
                                subitem.setSadjustamt(swipamt.negate());
                                subitem.setSafteradjustamt(swipamt.add(swipamt.negate()));
                            });
                        }
                        subentry.set("subitemjson_tag", JSONObject.toJSONString(subItems));
                    }
                }

                BigDecimal wipAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("wipamt"));
                entry.set("adjustamt", wipAmt.negate());
                entry.set("afteradjustamt", wipAmt.add(wipAmt.negate()));
            }
            this.getView().showSuccessNotification(
                ResManager.loadKDString("操作成功。", "WipAdjustBillEditPlugin_13", "macc-aca-formplugin", new Object[0]));
            // The values were written with set on the data objects, not through the model's
            // setValue, so no recalculation handlers ran. The grids and header fields are
            // refreshed explicitly.
            this.getView().updateView("entryentity");
            this.getView().updateView("subentryentity");
            this.getView().updateView("adjustqty");
            this.getView().updateView("afteradjustqty");
            // The selected sub-material row's JSON has just changed, so its detail grid is rebuilt
            // from the new values.
            int index = this.getModel().getEntryCurrentRowIndex("subentryentity");
            if (index >= 0) {
                showSubItemView(index);
            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("只有暂存的数据才允许调零。", "WipAdjustBillEditPlugin_11", "macc-aca-formplugin", new Object[0]));
        }
    }

    /**
     * Does follow-up work after operations. A new sub-material row copies its parent row's
     * sub-element into "subsubelement". Batch fills cover the adjustment columns of each grid.
     * Unaudit and save re-apply the row locks. Save, submit and unsubmit refresh the form only
     * when they succeed, while adjust_zero refreshes in every case.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "subnewentry":
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
                this.getModel().setValue("subsubelement", this.getModel().getValue("subelement", index), subIndex);
                break;
            case "batchfillentry":
                FillBatchHelper.batchFill(getView(), "entryentity", new String[] {"adjustamt"});
                break;
            case "subbatchfillentry":
                FillBatchHelper.batchFill(getView(), "subentryentity", new String[] {"submatadjqty", "submatadjamt"});
                break;
            case "unaudit":
                DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
                setEnableCostObjectRel(costObject);
                break;
            case "save":
                setEnableCostObjectRel((DynamicObject)this.getModel().getValue("costobject"));
                if (evt.getOperationResult().isSuccess())
                  this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "submit":
                if (evt.getOperationResult().isSuccess())
                    this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "unsubmit":
                if (evt.getOperationResult().isSuccess())
                    this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case CONFIRMBACK_ADJUSTZERO:
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            default:
                break;
        }
    }

    /**
     * Clicking a cost-element row makes the sub grid show that row's children. Each child is then
     * locked or unlocked by its data type, and its after-adjust amount and quantity are
     * recomputed. The sub-item details of the first child are loaded afterwards. Clicking a
     * sub-material row only loads that row's sub-items.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        if (!(evt.getSource() instanceof EntryGrid)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if ("entryentity".equals(entryGrid.getEntryKey())) {
            DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
            if (costObject != null) {
                Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap =
                    CalcKeycolHelper.getAllWipAdjustKeyColFieldMap(false);
                DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
                for (int index = 0; index < subEntrys.size(); index++) {
                    DynamicObject subEntry = subEntrys.get(index);
                    if ("sysImport".equals(subEntry.getString("subdatatype"))) {
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {"submaterial"});
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {"submatqty"});
                        // On an imported row, the adjustment quantity stays editable only when a
                        // sub-material is present.
                        if (subEntry.getDynamicObject("submaterial") == null) {
                            this.getView().setEnable(Boolean.FALSE, index, new String[] {"submatadjqty"});
                        }
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {"version"});
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {"auxpty"});
                        for (Tuple2<String, IDataEntityProperty> tuple : keycolFieldMap.values()) {
                            this.getView().setEnable(Boolean.FALSE, index, new String[] {tuple.t1});
                        }
                    }else{
                        this.getView().setEnable(Boolean.TRUE, index, new String[] {"submatadjqty"});
                        this.getView().setEnable(Boolean.TRUE, index, new String[] {"submaterial"});
                        this.getView().setEnable(Boolean.TRUE, index, new String[] {"submatqty"});
                        this.getView().setEnable(Boolean.TRUE, index, new String[] {"version"});
                        this.getView().setEnable(Boolean.TRUE, index, new String[] {"auxpty"});
                        for (Tuple2<String, IDataEntityProperty> tuple : keycolFieldMap.values()) {
                            this.getView().setEnable(Boolean.TRUE, index, new String[] {tuple.t1});
                        }
                    }
                    // setAfterSubMatAdjAmt also sets the parent row's adjustamt to the sum of its
                    // children's adjustments. A row click can therefore change the cost-element
                    // amount shown.
                    setAfterSubMatAdjAmt(index);
                    setAfterSubMatAdjQty(index);
                }
                showSubItemView(0);
                this.getView().updateView("subentryentity");
            }

        } else if ("subentryentity".equals(entryGrid.getEntryKey())) {
            showSubItemView(evt.getRow());
        }
    }

    /**
     * Rebuilds the "subitemdetail" grid from the JSON of the chosen sub-material row. It records
     * that row index in the page cache as "subIndex", which updateSubItemInfo later writes back
     * to. An index past the end of the sub grid disables the add and delete buttons and clears the
     * grid. Example: with two sub rows, selectRow 3 takes that path.
     */
    private void showSubItemView(int selectRow) {
        /* 根据成本账簿要素规则判断是否显示子项信息 */
        Long costaccountId = this.getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView().setVisible(false, new String[] {"subitementryadvconap"});
            return;
        }
        boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        if (!isViewSubItem) {
            this.getView().setVisible(false, new String[] {"subitementryadvconap"});
            return;
        }
        /* 控制子项信息sub entry控件显示 */
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        if (subEntrys == null) {
            this.getView().setVisible(false, new String[] {"subitementryadvconap"});
            return;
        }

        if (subEntrys.size() <= selectRow) {
            disableSubItemView();
            return;
        }

        this.getPageCache().put("subIndex", String.valueOf(selectRow));
        this.getView().setVisible(true, new String[] {"subitementryadvconap"});
        this.getView().setEnable(true, new String[] {"subitemdel", "subitemadd"});
        DynamicObjectCollection subitemdetail =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
        // The grid is cleared before loading, so a row with empty JSON shows an empty grid while
        // its add and delete buttons stay enabled.
        subitemdetail.clear();

        DynamicObject selectdyn = subEntrys.get(selectRow);
        String json = selectdyn.getString("subitemjson_tag");
        List<WipAdjustSubItem> subitems = null;
        if (!StringUtils.isEmpty(json)) {
            subitems = JSON.parseArray(json, WipAdjustSubItem.class);
            // Rows are added between beginInit and endInit and numbered from 0. The "_id" fields
            // hold only ids until loadRefence fills in the referenced base data.
            subitemdetail.beginInit();
            int i = 0;
            for (WipAdjustSubItem subitem : subitems) {
                DynamicObject dyn = subitemdetail.addNew();
                dyn.set("selement_id", subitem.getSelement());
                dyn.set("seq", i++);
                dyn.set("ssubelement_id", subitem.getSsubelement());
                dyn.set("swipamt", subitem.getSwipamt());
                dyn.set("sadjustamt", subitem.getSadjustamt());
                dyn.set("safteradjustamt", subitem.getSafteradjustamt());
                dyn.set("sdatatype", subitem.getDatatype());
            }
            subitemdetail.endInit();
            BusinessDataServiceHelper.loadRefence(
                subitemdetail.toArray(new DynamicObject[] {}), subitemdetail.getDynamicObjectType());
        }
        this.getView().updateView("subitemdetail");
    }

    /**
     * Leaves the sub-item grid empty and read-only for add and delete, used when no sub-material
     * row matches the requested index.
     */
    private void disableSubItemView() {
        this.getView().setEnable(false, new String[] {"subitemdel", "subitemadd"});
        DynamicObjectCollection subitemdetail =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
        subitemdetail.clear();
        this.getView().updateView("subitemdetail");
    }

    /**
     * Writes the edited sub-item grid back to its sub-material row. The target row is the
     * "subIndex" cached by showSubItemView, and the focused row is used only when the cache has no
     * entry. The sub-item adjustments are summed into submatadjamt, and the after-adjust amount is
     * that sum plus submatamt. Example: adjustments of 10 and -4 with submatamt 50 give
     * submatadjamt 6 and aftersubmatadjamt 56.
     */
    private void updateSubItemInfo() {
        int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        if (this.getPageCache().get("subIndex") != null) {
            subIndex = Integer.parseInt(this.getPageCache().get("subIndex"));
        }

        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        DynamicObject subObj = subEntrys.get(subIndex);
        BigDecimal totalAmt = BigDecimal.ZERO;
        List<WipAdjustSubItem> subItems = new ArrayList<>(10);
        DynamicObjectCollection subitemdetail = this.getModel().getEntryEntity("subitemdetail");
        for (DynamicObject dyn : subitemdetail) {
            WipAdjustSubItem subItem = new WipAdjustSubItem();
            subItem.setDatatype(dyn.getString("sdatatype"));
            subItem.setSelement(dyn.getLong("selement.id"));
            subItem.setSsubelement(dyn.getLong("ssubelement.id"));
            subItem.setSwipamt(dyn.getBigDecimal("swipamt"));
            subItem.setSadjustamt(dyn.getBigDecimal("sadjustamt"));
            subItem.calcAfterAdjustAmt();
            totalAmt = totalAmt.add(subItem.getSadjustamt());
            subItems.add(subItem);
        }
        // The JSON and amounts are written between beginInit and endInit. setAfterSubMatAdjAmt
        // then recomputes from the model and rolls the total up into the cost-element row.
        subEntrys.beginInit();
        subObj.set("subitemjson_tag", JSONObject.toJSONString(subItems));
        subObj.set("submatadjamt", totalAmt);
        BigDecimal wipAmt = BigDecimalUtil.getOrZero(subObj.getBigDecimal("submatamt"));
        subObj.set("aftersubmatadjamt", totalAmt.add(wipAmt));
        setAfterSubMatAdjAmt(subIndex);
        subEntrys.endInit();
        this.getView().updateView("subentryentity");
    }

    /**
     * Dispatches on the changed field name and reads only the first entry of the change set for
     * the row index and new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            // Changing the cost center, production org or cost account clears the cost object,
            // because those fields decide which cost objects beforeF7Select offers.
            case "costcenter":
                this.getModel().setValue("costobject", null);
                break;
            case "manuorg":
                this.getModel().setValue("costobject", null);
                break;
            // Copies the new cost account into the period and book date, the sub-item panels and
            // the currency. A cleared account passes 0, which clears the period and book date.
            case "costaccount":
                this.getModel().setValue("costobject", null);
                DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                Long costAccountId = 0L;
                if (costAccount != null) {
                    costAccountId = costAccount.getLong("id");
                }
                setPeriodAndBookdate(costAccountId);
                //根据成本账簿控制子项信息显示
                setViewSubItem();
                //设置币别
                this.getModel().setValue("currency",CurrencyHelper.getCurrency(costAccount));

                break;
            // Loads rows right away only when process costing does not apply: there is no cost
            // object, the mode is none, or the cost object is not process-enabled. Otherwise
            // loading waits until processentryid or pccostcenter is filled, in the case further
            // below. setProcessInfo runs on every path and clears the process fields.
            case "costobject":
                costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (costAccount == null)
                    break;
                ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccount.getLong("id"));
                DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
                if(costObject == null || ProcessCostModeEnum.none.equals(processCostType) ||
                        !ProcessCostHelper.costObjectEnableProcessCost(costObject.getLong("id"))) {
                    setCostObjectRel(costObject);
                    setEnableCostObjectRel(costObject);
                    showSubItemView(0);
                }
                setProcessInfo((DynamicObject)newValue);
                break;
            case "submaterial":
                setSubMatInfo(rowIndex);
                break;
            case "adjustqty":
                setAfterAdjustQty();
                break;
            case "wipqty":
                setAfterAdjustQty();
                break;
            // A new cost-element adjustment updates the row's after-adjust amount and is then
            // spread over its sub-material rows at the currency's precision.
            case "adjustamt":
                setAfterAdjustAmt(rowIndex);
                updateSubMatAmt(rowIndex, getCurrencyPrecision());
                break;
            case "wipamt":
                setAfterAdjustAmt(rowIndex);
                break;
            case "submatadjamt":
                setAfterSubMatAdjAmt(rowIndex);
                break;
            case "submatamt":
                setAfterSubMatAdjAmt(rowIndex);
                break;
            case "submatadjqty":
                setAfterSubMatAdjQty(rowIndex);
                break;
            case "submatqty":
                setAfterSubMatAdjQty(rowIndex);
                break;
            // ElementHelper handles the element side of the change. The current row's
            // sub-materials are then deleted, because they belonged to the previous sub-element.
            case "subelement":
                ElementHelper.setElement(e,this.getView());
                this.getModel().deleteEntryData("subentryentity");
                break;
            // Looks up the cost element that owns the chosen sub-element in cad_elementdetail and
            // writes it into "selement". The grid is then saved back into the JSON.
            case "ssubelement":
                DynamicObject subEle = (DynamicObject)this.getView().getModel().getValue("ssubelement", rowIndex);
                if (subEle == null) {
                    return;
                }
                long subElementId = subEle.getLong("id");
                QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
                DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] {qfSubElement});
                if (elementDetail != null) {
                    // 设置成本要素
                    this.getView().getModel().setValue("selement", elementDetail.getLong("element"), rowIndex);
                }
                updateSubItemInfo();
                break;
            // Recomputes this sub-item's after-adjust amount, then writes the grid back so that
            // the sub-material and cost-element totals follow.
            case "sadjustamt":
                setAfterSubItemAdjAmt(rowIndex);
                updateSubItemInfo();
                break;
            // A new project clears the WBS, which may belong to another project.
            case "project":
                this.getModel().setValue("wbs", null);
                break;
            // Fills the project from the WBS's own project. It is written with set on the changed
            // row rather than setValue, so the "project" case above, which would clear the WBS,
            // does not run. The project cell is then refreshed.
            case "wbs":
                if (newValue == null) {
                    return;
                }
                DynamicObject row = e.getChangeSet()[0].getDataEntity();
                if (CadEmptyUtils.isEmpty(row)) {
                    return;
                }
                Long wbsId = ((DynamicObject)newValue).getLong("id");
                QFilter qFilter = new QFilter("id", "=", wbsId);
                DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                Long projectId = wbs.getLong("project");
                if(CadEmptyUtils.isEmpty(projectId)){
                    return;
                }
                row.set("project",BusinessDataServiceHelper.loadSingleFromCache(projectId,"bd_project"));
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
                this.getView().updateView("project",entryCurrentRowIndex);
                break;
            // Both the process sequence and the operation number are needed to find a
            // process-structure row. If either is empty, processentryid and pccostcenter are
            // cleared.
            case "processseq":
            case "oprno":
                DynamicObject costObjectDy = (DynamicObject)this.getModel().getValue("costobject");
                if (costObjectDy == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入成本对象。", "WipAdjustBillEditPlugin_12", "macc-aca-formplugin", new Object[0]));
                    return;
                }

                String processSeq = null;
                String oprNo = null;
                if ("processseq".equals(name)) {
                    processSeq = (String)newValue;
                    oprNo = (String)this.getModel().getValue("oprno");
                } else {
                    processSeq = (String)this.getModel().getValue("processseq");
                    oprNo = (String)newValue;
                }

                if (CadEmptyUtils.isEmpty(processSeq) || CadEmptyUtils.isEmpty(oprNo)) {
                    this.getModel().setValue("processentryid", null);
                    this.getModel().setValue("pccostcenter", null);
                    return;
                }

                // A row counts as rework when its srcprocessid is set and differs from its own id.
                // Example: id 100 with srcprocessid 100 or empty is accepted, and id 100 with
                // srcprocessid 90 is rejected. An accepted row fills processentryid and
                // pccostcenter.
                boolean reworkProcess = false;
                DynamicObject processEntry = getProcessEntry(costObjectDy.getLong("probill"), processSeq, oprNo);
                if (processEntry != null) {
                    Long processEntryId = processEntry.getLong("id");
                    Long processCostCenter = processEntry.getLong("costcenter");
                    Long srcProcessId = processEntry.getLong("srcprocessid");
                    reworkProcess =  !CadEmptyUtils.isEmpty(srcProcessId) && !srcProcessId.equals(processEntryId);

                    if (!CadEmptyUtils.isEmpty(processEntryId) && !reworkProcess) {
                        this.getModel().setValue("processentryid",processEntryId);
                        this.getModel().setValue("pccostcenter",processCostCenter);
                        return;
                    }
                }

                // On rejection, the value just entered is cleared. The other half of the pair is
                // kept.
                if ("processseq".equals(name)) {
                    this.getModel().setValue("processseq", null);
                } else {
                    this.getModel().setValue("oprno", null);
                }
                // The "does not exist" message, with the cost object's billno, sequence and
                // operation number, covers a missing row and a found row with an empty id. The
                // rework message is shown only for a found rework row.
                if (processEntry == null || !reworkProcess) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s序列号：%2$s、工序号：%3$s不存在。",
                            "WipAdjustBillEditPlugin_14", "macc-aca-formplugin", new Object[0]), costObjectDy.getString("billno"), processSeq, oprNo));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前工序为返工工序，不允许录入。", "WipAdjustBillEditPlugin_15", "macc-aca-formplugin", new Object[0]));
                }
                break;
            // Once a process row or process cost center is set, a process-enabled cost object
            // under process or costcenter mode gets its rows reloaded and relocked, and the first
            // sub-material's details are shown.
            case "pccostcenter":
            case "processentryid":
                if (newValue == null) {
                    break;
                }

                costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                costObject = (DynamicObject)this.getModel().getValue("costobject");
                if (costAccount == null || costObject == null || !ProcessCostHelper.costObjectEnableProcessCost(costObject.getLong("id"))) {
                    break;
                }
                processCostType = ProcessCostHelper.getProcessCostType(costAccount.getLong("id"));
                if (ProcessCostModeEnum.process.equals(processCostType) || ProcessCostModeEnum.costcenter.equals(processCostType)) {
                    setCostObjectRel(costObject);
                    setEnableCostObjectRel(costObject);
                    showSubItemView(0);
                }
                break;
            default:
                break;
        }
    }

    /** 设置工序序列、工序号和工序成本中心是否必填 **/
    private void setProcessInfo(DynamicObject newValue) {
        // 清空相关控件信息
        this.getModel().setValue("pccostcenter",null);
        // Clearing the four process fields first keeps a new cost object from inheriting the
        // previous one's process data. The mandatory flags then follow the same mode rule as
        // setEnableProcess, but visibility is left unchanged.
        this.getModel().setValue("processentryid",null);
        this.getModel().setValue("processseq",null);
        this.getModel().setValue("oprno",null);
        FieldEdit processSeq = this.getView().getControl("processseq");
        FieldEdit oprNo = this.getView().getControl("oprno");
        FieldEdit processCostCenter = this.getView().getControl("pccostcenter");

        if (newValue == null) {
            processCostCenter.setMustInput(false);
            processSeq.setMustInput(false);
            oprNo.setMustInput(false);
            return;
        }

        // 成本对象的生产订单不存在工序结构时，工序信息均非必填
        boolean exists = QueryServiceHelper.exists("cad_processstructure",
            new QFilter("mftorderentryid", "=", newValue.getLong("probill")).toArray());
        // Without a process structure for the order, none of the process fields can be filled
        // meaningfully, so none are required.
        if (!exists) {
            processCostCenter.setMustInput(false);
            processSeq.setMustInput(false);
            oprNo.setMustInput(false);
            return;
        }

        // The cost account is always set here, because the "costobject" case returns before
        // calling this method when it is missing.
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(((DynamicObject)this.getModel().getValue("costaccount")).getLong("id"));
        switch (processCostType) {
            case process: // 工序
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(true);
                oprNo.setMustInput(true);
                break;
            case costcenter:
                processCostCenter.setMustInput(true);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
                break;
            default: // 无工序
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
                break;
        }
    }

    /** 根据工序序列号、工序号、生产订单ID获取工序结构行 **/
    private DynamicObject getProcessEntry(long proBillId, String processSeq, String oprNo) {
        // Matches on process sequence, operation number and production order entry. Null is
        // returned when no row matches.
        return QueryServiceHelper.queryOne("cad_processstructure", "id, costcenter, srcprocessid",
                new QFilter[]{new QFilter("processseq", "=", processSeq), new QFilter("oprno", "=", oprNo),
                        new QFilter("mftorderentryid", "=", proBillId)});
    }

    /**
     * 更新子物料调整金额
     */
    private void updateSubMatAmt(int rowIndex, int pricise) {
        // Spreads a cost-element row's adjustamt over its sub-material rows. Nothing changes when
        // the sub-row adjustments already sum to the target. The weights are the existing
        // adjustments if any is non-zero, and the original amounts otherwise. Example: target 100,
        // original amounts 30 and 70, no adjustments yet: the ratios are 0.3 and 0.7, giving 30.00
        // and 70.00.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        DynamicObject entryObj = entrys.get(rowIndex);
        if (entryObj == null) {
            return;
        }
        DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
        if (CadEmptyUtils.isEmpty(subentryentity)) {
            return;
        }

        BigDecimal adjamt = entryObj.getBigDecimal("adjustamt");

        // 子项调整金额汇总
        BigDecimal totalAmt = BigDecimal.ZERO;
        // 子项金额汇总
        BigDecimal tatalInAmt = BigDecimal.ZERO;
        boolean isHasAdj = false;
        for (DynamicObject dyn : subentryentity) {
            BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatadjamt"));
            BigDecimal subinamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt"));
            tatalInAmt = tatalInAmt.add(subinamt);
            totalAmt = totalAmt.add(subadjamt);
            if(subadjamt.compareTo(BigDecimal.ZERO) != 0){
                isHasAdj = true;
            }
        }

        // This early return also stops the loop when setAfterSubMatAdjAmt writes the children's
        // sum back into adjustamt, because that sum already matches.
        if (adjamt.compareTo(totalAmt) == 0) {
            return;
        }

        totalAmt = BigDecimal.ZERO;
        DynamicObject maxDyn = null;
        // maxDyn is the first row with the largest weight, since a tie does not replace it. That
        // row later absorbs any rounding remainder.
        for (DynamicObject dyn : subentryentity) {
            BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal(isHasAdj ? "submatadjamt" : "submatamt"));
            totalAmt = totalAmt.add(subadjamt);
            if (maxDyn == null
                || subadjamt.compareTo(BigDecimalUtil.getOrZero(maxDyn.getBigDecimal(isHasAdj ? "submatadjamt" : "submatamt")))
                    > 0) {
                maxDyn = dyn;
            }
        }
        // When the target exactly cancels the total original amount, each sub row gets minus its
        // own amount. Every sub-material is zeroed this way with no rounding step.
        if (tatalInAmt.compareTo(adjamt.negate()) == 0) {
            for (DynamicObject dyn : subentryentity) {
                dyn.set("submatadjamt", BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt")).negate());
            }
            this.getView().updateView("entryentity");
            return;
        }

        // 计算各子项占比
        Map<DynamicObject, BigDecimal> dynRadioMap = Maps.newHashMapWithExpectedSize(10);
        // 子项金额为0时平均分摊
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            // When all weights are zero, each row gets an equal ratio of 1/n at ten decimals.
            // Example: three rows each get 0.3333333333.
            BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subentryentity.size()), 10, RoundingMode.HALF_UP);
            for (DynamicObject dyn : subentryentity) {
                dynRadioMap.put(dyn, radio);
            }
        } else {
            for (DynamicObject dyn : subentryentity) {
                BigDecimal subadjamt =  BigDecimalUtil.getOrZero(dyn.getBigDecimal(isHasAdj ? "submatadjamt" : "submatamt"));
                dynRadioMap.put(dyn, subadjamt.divide(totalAmt, 10, RoundingMode.HALF_UP));
            }
        }
        // 按比例更新调整金额
        BigDecimal diffAmt = adjamt;
        for (DynamicObject dyn : subentryentity) {
            BigDecimal radio = dynRadioMap.get(dyn);
            if (radio == null) {
                continue;
            }
            // Each share is rounded to the currency precision, and the remainder goes to maxDyn.
            // Example: target 10 over three equal weights gives 3.33 each, leaving 0.01, which is
            // added to the first row for 3.34.
            BigDecimal subAdjAmt = adjamt.multiply(radio).setScale(pricise, RoundingMode.HALF_UP);
            dyn.set("submatadjamt", subAdjAmt);
            diffAmt = diffAmt.subtract(subAdjAmt);
        }
        // 尾差计入金额最大的子物料行
        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxDyn != null) {
            maxDyn.set("submatadjamt", maxDyn.getBigDecimal("submatadjamt").add(diffAmt));
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Fills the new sub-material's base unit and copies its parent cost-element row's sub-element.
     * The version and auxiliary-property cells then follow what the material enables.
     */
    private void setSubMatInfo(int rowIndex) {
        // 更新子物料单位
        DynamicObject submaterial = (DynamicObject)this.getModel().getValue("submaterial");
        if (submaterial != null) {
            this.getModel().setValue("baseunit", submaterial.getLong("baseunit.id"), rowIndex);
        }

        // 子物料的成本子要素取当前成本信息行的子要素
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue("subsubelement", this.getModel().getValue("subelement", index), rowIndex);

        setVersionAndAuxpty(submaterial, rowIndex);
    }

    /** 根据子物料是否启用版本、辅助属性控制对应字段是否可编辑 **/
    private void setVersionAndAuxpty(DynamicObject submaterial, int rowIndex) {
        // With no material both cells are disabled. Otherwise each follows the material's
        // "isenablematerialversion" and "isuseauxpty" flags.
        Boolean isenablematerialversion = false;
        Boolean isuseauxptyFlag = false;
        if (submaterial != null) {
            isenablematerialversion = submaterial.getBoolean("isenablematerialversion");
            isuseauxptyFlag = submaterial.getBoolean("isuseauxpty");
        }
        this.getView().setEnable(isenablematerialversion, rowIndex, new String[] {"version"});
        this.getView().setEnable(isuseauxptyFlag, rowIndex, new String[] {"auxpty"});
    }

    /**
     * For the "bar_new" button, checks the given permission item for aca_wipadjustbill on the
     * bill's org, which must be set. Without the permission, the click is cancelled with a tip.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        switch (e.getItemKey()) {
            case "bar_new":
                this.getModel().setDataChanged(false);
                Long orgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
                if (!PermItemCheckHelper.isPerm("aca_wipadjustbill", "47156aff000000ac", orgId)) {
                    String tips = ResManager.loadKDString("你没有该核算组织下新增权限，请联系管理员。",
                        "WipAdjustBillEditPlugin_8", "macc-aca-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the after-adjust amount of every cost-element row. Sub-material after-adjust
     * values are written here only for the children of row 0, addressed by their index. The
     * children of other rows are recomputed when their parent row is clicked.
     */
    private void setEntryentity() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entries.size(); index++) {
            setAfterAdjustAmt(index);
            if (index == 0) {
                DynamicObjectCollection subEntrys = entries.get(index).getDynamicObjectCollection("subentryentity");
                for (int subIndex = 0; subIndex < subEntrys.size(); subIndex++) {
                    DynamicObject subObj = subEntrys.get(subIndex);
                    BigDecimal submatadjamt = WipAdjustHelper.getOrZero(subObj.get("submatadjamt"));
                    BigDecimal submatamt = WipAdjustHelper.getOrZero(subObj.get("submatamt"));
                    this.getModel().setValue("aftersubmatadjamt", submatadjamt.add(submatamt), subIndex);
                    BigDecimal submatadjqty = WipAdjustHelper.getOrZero(subObj.get("submatadjqty"));
                    BigDecimal submatqty = WipAdjustHelper.getOrZero(subObj.get("submatqty"));
                    this.getModel().setValue("aftersubmatadjqty", submatadjqty.add(submatqty), subIndex);
                }
            }
        }
    }

    /**
     * The after-adjust quantity is the adjustment plus the original, with null read as zero.
     * Example: 5 plus -2 gives 3.
     */
    private void setAfterSubMatAdjQty(int index) {
        BigDecimal submatadjqty = WipAdjustHelper.getOrZero(this.getModel().getValue("submatadjqty", index));
        BigDecimal submatqty = WipAdjustHelper.getOrZero(this.getModel().getValue("submatqty", index));
        this.getModel().setValue("aftersubmatadjqty", submatadjqty.add(submatqty), index);
    }

    /**
     * Sets the sub row's after-adjust amount. If the row has sub-item JSON, the row's adjustment
     * is passed to WipAdjustHelper.calcAdjustSubItemAmt at currency precision, the result is
     * written back and the detail grid is reloaded. Finally the focused cost-element row's
     * adjustamt becomes the sum of its children's adjustments.
     */
    private void setAfterSubMatAdjAmt(int index) {
        BigDecimal submatadjamt = WipAdjustHelper.getOrZero(this.getModel().getValue("submatadjamt", index));
        BigDecimal submatamt = WipAdjustHelper.getOrZero(this.getModel().getValue("submatamt", index));
        this.getModel().setValue("aftersubmatadjamt", submatadjamt.add(submatamt), index);

        // 子项汇总
        Object json = this.getModel().getValue("subitemjson_tag", index);
        if (json != null && !StringUtils.isEmpty(json.toString())) {
            List<WipAdjustSubItem> subitems = JSON.parseArray(json.toString(), WipAdjustSubItem.class);
            WipAdjustHelper.calcAdjustSubItemAmt(subitems, submatadjamt, getCurrencyPrecision());

            this.getModel().setValue("subitemjson_tag", JSON.toJSONString(subitems), index);
            showSubItemView(index);
        }

        int entryindex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        DynamicObject entryObj = entrys.get(entryindex);
        if (entryObj == null) {
            return;
        }
        DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
        if (CadEmptyUtils.isEmpty(subentryentity)) {
            return;
        }
        // 子项调整金额汇总
        BigDecimal totalAmt = BigDecimal.ZERO;

        for (DynamicObject dyn : subentryentity) {
            BigDecimal adjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatadjamt"));
            totalAmt = totalAmt.add(adjamt);
        }
        // This setValue goes through the "adjustamt" case, whose spreading step returns early
        // because the total already equals the new amount.
        this.getModel().setValue("adjustamt",totalAmt,entryindex);
    }

    /** 返回币别精度。 **/
    private int getCurrencyPrecision() {
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        if (currency == null) {
            return 2;
        }
        return currency.getInt("amtprecision");
    }

    /**
     * Example: a work-in-process amount of 80 with an adjustment of -30 gives 50.
     */
    private void setAfterSubItemAdjAmt(int index) {
        // 子项调整后金额 = 在产金额 + 调整金额
        BigDecimal swipamt = WipAdjustHelper.getOrZero(this.getModel().getValue("swipamt", index));
        BigDecimal sadjustamt = WipAdjustHelper.getOrZero(this.getModel().getValue("sadjustamt", index));
        this.getModel().setValue("safteradjustamt", swipamt.add(sadjustamt), index);
    }

    /**
     * The after-adjust amount is adjustamt plus wipamt, with null read as zero. Example: 200 plus
     * 15 gives 215.
     */
    private void setAfterAdjustAmt(int index) {
        BigDecimal adjustamt = WipAdjustHelper.getOrZero(this.getModel().getValue("adjustamt", index));
        BigDecimal wipamt = WipAdjustHelper.getOrZero(this.getModel().getValue("wipamt", index));
        this.getModel().setValue("afteradjustamt", adjustamt.add(wipamt), index);
    }

    /**
     * The header's after-adjust quantity is adjustqty plus wipqty, with null read as zero.
     * Example: 100 plus -100 gives 0.
     */
    private void setAfterAdjustQty() {
        BigDecimal adjustqty = WipAdjustHelper.getOrZero(this.getModel().getValue("adjustqty"));
        BigDecimal wipqty = WipAdjustHelper.getOrZero(this.getModel().getValue("wipqty"));
        this.getModel().setValue("afteradjustqty", adjustqty.add(wipqty));
    }

    /**
     * Applies the edit locks. Imported cost-element rows get their sub-element locked. Imported
     * sub-material rows get their outsource type, material, quantity, version, auxiliary property
     * and key-column fields locked. Manually added sub rows are unlocked, with version and
     * auxiliary property following the material. A null cost object or an empty grid leaves
     * everything as it is.
     */
    private void setEnableCostObjectRel(DynamicObject costObject) {
        if (costObject == null) {
            return;
        }
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        Long costAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
        Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap =
            CalcKeycolHelper.getAllWipAdjustKeyColFieldMap(false);
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        if (entries.isEmpty()) {
            return;
        }
        for (int row = 0; row < entries.size(); row++) {
            String dataType = entries.get(row).getString("datatype");
            if ("sysImport".equals(dataType)) {
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"subelement"});
            }

            DynamicObjectCollection subEntrys = entries.get(row).getDynamicObjectCollection("subentryentity");
            for (int index = 0; index < subEntrys.size(); index++) {
                DynamicObject subEntry = subEntrys.get(index);
                String subDataType = subEntry.getString("subdatatype");
                if ("sysImport".equals(subDataType)) {
                    this.getView().setEnable(Boolean.FALSE, index, new String[] {"outsourcetype"});
                    this.getView().setEnable(Boolean.FALSE, index, new String[] {"submaterial"});
                    // On an imported row, the adjustment quantity stays editable only when a
                    // sub-material is present.
                    if (subEntry.getDynamicObject("submaterial") == null) {
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {"submatadjqty"});
                    }
                    this.getView().setEnable(Boolean.FALSE, index, new String[] {"submatqty"});
                    this.getView().setEnable(Boolean.FALSE, index, new String[] {"version"});
                    this.getView().setEnable(Boolean.FALSE, index, new String[] {"auxpty"});
                    for (Tuple2<String, IDataEntityProperty> tuple : keycolFieldMap.values()) {
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {tuple.t1});
                    }
                }else{
                    this.getView().setEnable(Boolean.TRUE, index, new String[] {"outsourcetype"});
                    this.getView().setEnable(Boolean.TRUE, index, new String[] {"submaterial"});
                    this.getView().setEnable(Boolean.TRUE, index, new String[] {"submatadjqty"});
                    this.getView().setEnable(Boolean.TRUE, index, new String[] {"submatqty"});
                    DynamicObject submaterial = subEntry.getDynamicObject("submaterial");
                    setVersionAndAuxpty(submaterial, index);
                    for (Tuple2<String, IDataEntityProperty> tuple : keycolFieldMap.values()) {
                        this.getView().setEnable(Boolean.TRUE, index, new String[] {tuple.t1});
                    }
                }
            }
        }
        this.getView().updateView("subentryentity");
        this.getView().updateView("entryentity");
    }

    /**
     * Rebuilds the bill from the cost object. It always clears the quantities and both grids
     * first. With no cost object, the material, unit and auxiliary property are cleared as well.
     * Otherwise it needs org, cost account, period and cost center on the bill, copies the
     * material, unit and auxiliary property, and loads the rows from getCostObjectRelInfo. It
     * returns true in every case.
     */
    private boolean setCostObjectRel(DynamicObject costObject) {
        this.getModel().setValue("wipqty", null);
        this.getModel().setValue("adjustqty", null);
        if (this.getModel().getValue("entryentity") != null) {
            this.getModel().deleteEntryData("entryentity");
        }
        if (this.getModel().getValue("subentryentity") != null) {
            this.getModel().deleteEntryData("subentryentity");
        }
        if (costObject == null) {
            this.getModel().setValue("wipqty", null);
            this.getModel().setValue("material", null);
            this.getModel().setValue("unit", null);
            this.getModel().setValue("matauxpty", null);
        } else {
            String adjustType = (String)this.getView().getFormShowParameter().getCustomParam("adjustType");
            boolean isEnd = "END".equalsIgnoreCase(adjustType);

            Long orgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
            Long costAccountId = this.getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
            Long periodId = this.getModel().getDataEntity().getDynamicObject("period").getLong("id");
            Long costCenterId =
                this.getModel().getDataEntity().getDynamicObject("costcenter").getLong("id");
            String billNo = this.getModel().getDataEntity().getString("billno");
            this.getModel().setValue("material", costObject.get("material"));
            DynamicObject material = (DynamicObject)this.getModel().getValue("material");
            if (material != null) {
                Object baseunit = material.get("baseunit");
                if (baseunit != null)
                    this.getModel().setValue("unit", baseunit);
            }
            Object auxpty = costObject.get("auxpty");
            if (auxpty != null)
                this.getModel().setValue("matauxpty", auxpty);
            Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap =
                CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costAccountId, false);
            Map<String, Object> map = getCostObjectRelInfo(costObject.getLong("id"), this.getModel().getDataEntity(), adjustType,
                    CostaccountHelper.getCostElementByCostAccount(costAccountId));
            if (!map.isEmpty()) {
                BigDecimal pdendqty = WipAdjustHelper.getOrZero(map.get("pdendqty"));
                BigDecimal endadjqty = WipAdjustHelper.getOrZero(map.get("endadjqty"));
                // The closing side uses pdendqty as is, and the opening side adds endadjqty.
                // Example: an opening bill with pdendqty 100 and endadjqty -10 gets wipqty 90.
                this.getModel().setValue("wipqty", isEnd ? pdendqty : pdendqty.add(endadjqty));
                if (map.get("detailInfo") != null) {
                    List<Map<String, Object>> detailList =
                        (List<Map<String, Object>>)map.get("detailInfo");
                    Map<String, List<Map<String, Object>>> subMapInfo =
                        (Map<String, List<Map<String, Object>>>)map.get("subMap");

                    DynamicObjectCollection entryEntity =
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    for (Map<String, Object> detailMap : detailList) {
                        DynamicObject entry = entryEntity.addNew();
                        entry.set("element_id", detailMap.get("element"));
                        entry.set("subelement_id", detailMap.get("subelement"));
                        BigDecimal pdendamount = WipAdjustHelper.getOrZero(detailMap.get("pdendamount"));
                        BigDecimal endadjamt = WipAdjustHelper.getOrZero(detailMap.get("endadjamt"));
                        // Row amounts follow the same rule as the quantity, and the after-adjust
                        // amount starts equal to the original because no adjustment exists yet.
                        BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add(endadjamt);
                        entry.set("wipamt", wipamt);
                        entry.set("afteradjustamt", wipamt);
                        entry.set("datatype", "sysImport");
                        entry.set("outsourcetype", detailMap.get("outsourcetype"));// 外包类型
                        // Sub-material lists are grouped under "subelement@outsourcetype". A
                        // cost-element row whose key has no list gets no children.
                        String keyStr = String.format("%s@%s", detailMap.get("subelement"),
                            detailMap.get("outsourcetype"));
                        List<Map<String, Object>> subList = subMapInfo.get(keyStr);

                        if (subList == null)
                            continue;
                        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                        for (Map<String, Object> subMap : subList) {
                            DynamicObject subEntry = subEntrys.addNew();
                            subEntry.set("submaterial_id", subMap.get("submaterial"));
                            subEntry.set("version_id", subMap.get("submatversion"));
                            subEntry.set("auxpty_id", subMap.get("subauxpty"));
                            subEntry.set("calckeycol_id", subMap.get("calckeycol"));
                            for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap
                                .entrySet()) {
                                // Base-data key columns are written through their "_id" property,
                                // so only the id is stored until loadRefence runs. Other columns
                                // take the raw value.
                                if (keyEntry.getValue().t2 instanceof BasedataProp) {
                                    subEntry.set(keyEntry.getValue().t1 + "_id", subMap.get(keyEntry.getKey()));
                                } else {
                                    subEntry.set(keyEntry.getValue().t1, subMap.get(keyEntry.getKey()));
                                }
                            }
                            BigDecimal subPdendqty = WipAdjustHelper.getOrZero(subMap.get("pdendqty"));
                            BigDecimal subEndadjqty = WipAdjustHelper.getOrZero(subMap.get("endadjqty"));
                            // Sub-material quantity and amount use the same closing-or-opening
                            // rule as the header, and each sub row is marked "sysImport" and gets
                            // its sub-item JSON.
                            BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add(subEndadjqty);
                            subEntry.set("submatqty", submatqty);
                            subEntry.set("aftersubmatadjqty", submatqty);
                            subEntry.set("subsubelement_id", subMap.get("subelement"));
                            BigDecimal subPdendamount = WipAdjustHelper.getOrZero(subMap.get("pdendamount"));
                            BigDecimal subEndadjamt = WipAdjustHelper.getOrZero(subMap.get("endadjamt"));
                            BigDecimal submatamt = isEnd ? subPdendamount : subPdendamount.add(subEndadjamt);
                            subEntry.set("submatamt", submatamt);
                            subEntry.set("aftersubmatadjamt", submatamt);
                            subEntry.set("baseunit_id", subMap.get("baseunit"));
                            subEntry.set("subdatatype", "sysImport");
                            subEntry.set("subitemjson_tag", subMap.get("subitemjson"));
                        }
                        // Fills the referenced objects for this row's children from the ids just
                        // set, before the sub grid is refreshed.
                        BusinessDataServiceHelper.loadRefence(
                            subEntrys.toArray(new DynamicObject[] {}), subEntrys.getDynamicObjectType());
                        this.getView().updateView("subentryentity");
                    }
                    BusinessDataServiceHelper.loadRefence(
                        entryEntity.toArray(new DynamicObject[] {}), entryEntity.getDynamicObjectType());
                    this.getView().updateView("entryentity");
                }
            }
        }

        return true;
    }

    /**
     * The process-specific helper is used only when the mode is process or costcenter and the cost
     * object is process-enabled. Every other combination uses the plain helper.
     */
    private Map<String, Object> getCostObjectRelInfo(long costObjectId, DynamicObject dataEntity,
        String adjustType, boolean costElementByCostAccount) {
        Map<String, Object> map = null;
        long costAccountId = dataEntity.getDynamicObject("costaccount").getLong("id");
        boolean costObjectEnableProcessCost = ProcessCostHelper.costObjectEnableProcessCost(costObjectId);
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
        switch (processCostType) {
            case process:
            case costcenter:
                if (!costObjectEnableProcessCost) {
                    map = WipAdjustHelper.getCostObjectRelInfo(costObjectId, dataEntity, adjustType, costElementByCostAccount);
                } else {
                    map = WipAdjustHelper.getProcessCostObjectRelInfo(costObjectId, dataEntity,adjustType, costElementByCostAccount, processCostType);
                }
                break;
            default:
                map = WipAdjustHelper.getCostObjectRelInfo(costObjectId, dataEntity, adjustType, costElementByCostAccount);
                break;
        }
        return map;
    }

    /**
     * Marks existing rows as "sysImport" when their keys appear in the sets the helper returns.
     * Cost-element rows match on "subelement@outsourcetype", and sub rows match on
     * getSubelementSetKey. Rows that do not match keep their current flag, so the flag is never
     * cleared here.
     */
    private void reloadCostObjectRel(DynamicObject costObject) {
        String adjustType = (String)this.getView().getFormShowParameter().getCustomParam("adjustType");

        Long costAccountId = this.getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
        Map<String, Object> map =
            WipAdjustHelper.getCostObjectRelInfo(costObject.getLong("id"), this.getModel().getDataEntity(), adjustType,
                CostaccountHelper.getCostElementByCostAccount(costAccountId));

        if (!map.isEmpty()) {
            Set<String> subelementSet = (Set<String>)map.get("subelementSet");
            if (CadEmptyUtils.isEmpty(subelementSet)) {
                return;
            }
            Set<String> subSubelementSet = (Set<String>)map.get("subSubelementSet");
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            if (entries.isEmpty()) {
                return;
            }
            for (DynamicObject entry : entries) {
                Long subelementId = entry.getLong("subelement.id");
                String outSourceType = entry.getString("outsourcetype");
                if (subelementSet.contains(String.format("%s@%s", subelementId, outSourceType))) {
                    entry.set("datatype", "sysImport");
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subEntry : subEntrys) {
                        String subKey = getSubelementSetKey(subEntry, outSourceType);
                        if (subSubelementSet != null && subSubelementSet.contains(subKey)) {
                            subEntry.set("subdatatype", "sysImport");
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the adjust_zero operation only when the user answers Yes to that confirmation.
     * beforeDoOperation then cancels the operation and does the zeroing. Other answers and other
     * callback ids are ignored.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        if (e.getResult() == MessageBoxResult.Yes) {

            if (CONFIRMBACK_ADJUSTZERO.equals(e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                operationOption.setVariableValue(CONFIRMBACK_ADJUSTZERO, "true");
                this.getView().invokeOperation(CONFIRMBACK_ADJUSTZERO, operationOption);
            }

        }
    }

    /**
     * Builds a five-part key of sub-element, material, version, auxiliary property and outsource
     * type, with each missing reference written as 0. Example: sub-element 12 and material 34 with
     * no version or auxiliary property, and outsource type X, give "12@34@0@0@X".
     */
    private String getSubelementSetKey(DynamicObject subEntry, String outSourceType) {
        DynamicObject subsubelement = subEntry.getDynamicObject("subsubelement");
        Long subsubelementId = subsubelement == null ? 0 : subsubelement.getLong("id");
        DynamicObject submaterial = subEntry.getDynamicObject("submaterial");
        Long submaterialId = submaterial == null ? 0 : submaterial.getLong("id");
        DynamicObject version = subEntry.getDynamicObject("version");
        Long versionId = version == null ? 0 : version.getLong("id");
        DynamicObject auxpty = subEntry.getDynamicObject("auxpty");
        Long auxptyId = auxpty == null ? 0 : auxpty.getLong("id");
        return String.format("%s@%s@%s@%s@%s", subsubelementId, submaterialId, versionId, auxptyId, outSourceType);
    }

    /**
     * A non-zero account fills the current period and that period's end date as the book date.
     * Zero clears both. Callers pass 0 rather than null, since the argument is unboxed for the
     * comparison.
     */
    private void setPeriodAndBookdate(Long costAccountId) {
        if (costAccountId != 0) {
            // 设置期间参数
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            this.getModel().setValue("period", curPeriod);
            // 设置业务日期
            Date date = PeriodHelper.getCurrentPeriodenddate(costAccountId);
            this.getModel().setValue("bookdate", date);
        } else {
            this.getModel().setValue("period", null);
            this.getModel().setValue("bookdate", null);
        }
    }

    /**
     * Fills the cost account only when exactly one account is returned for the org. None or
     * several leave the field unchanged.
     */
    private void setCostAccount(Long orgId) {
        DynamicObjectCollection costAccounts = WipAdjustHelper.getCostAccount(orgId, this.getView().getFormShowParameter().getAppId());
        if (costAccounts != null && costAccounts.size() == 1) {
            this.getModel().setValue("costaccount", costAccounts.get(0).getLong("costaccountid"));
        }
    }
}
