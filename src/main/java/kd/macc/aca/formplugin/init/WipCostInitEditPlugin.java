/*
 * Drives the edit form of a work-in-process opening cost record: it narrows the lookup lists of
 * header and entry fields, fills defaults when data is bound, reacts to field edits, and checks
 * operations before and after they run. Each cost-element row owns sub-material rows, and each
 * sub-material row keeps its per-sub-element breakdown as JSON text in subitemjson_tag. The
 * subitemdetail grid only displays that text: showSubItemView loads it, and updateSubItemInfo
 * writes it back to the row stored under the page cache key subIndex. Totals typed on a
 * sub-material row are spread over its sub-items by ratio, and any rounding remainder goes to the
 * largest share.
 */
package kd.macc.aca.formplugin.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipInitSubItem;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 月初在制成本初始化-编辑插件
 */
public class WipCostInitEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * 物料成本要素编码
     */
    private static final String MATTYPE = "001";
    /**
     * 物料费用成本要素
     */
    private static final String MATCOST = "002";

    /**
     * 支持子物料信息编辑的要素类别
     */
    private static final List<String> CAN_EDIT_SUB_ENTRY_ENTITY_TYPES = new ArrayList<String>(10) {
        {
            // Sub-material rows may be added only under a sub-element whose type is one of these
            // two codes; disableEditSubEntry checks the focused cost row's sub-element type
            // against this list before the newsubentry operation runs.
            add(MATTYPE);
            add(MATCOST);
        }
    };

    /**
     * Returns the entity name of the bound model; filterManuorg passes it, with the form's app id,
     * when asking for the production orgs allowed under the accounting org.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Routes row clicks on both grids and the F7 lookups of the base-data fields back to this
     * plugin, so entryRowClick and beforeF7Select receive every such event. The element lookups
     * are set up from the sub-elements already present on the cost rows when the listeners are
     * registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);

        EntryGrid subentryentity = getView().getControl("subentryentity");
        subentryentity.addRowClickListener(this);

        BasedataEdit manuOrgEdit = (BasedataEdit) getControl("manuorg");
        manuOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit costAccountEdit = (BasedataEdit) getControl("costaccount");
        costAccountEdit.addBeforeF7SelectListener(this);
        BasedataEdit costCenterEdit = (BasedataEdit) getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(this);
        BasedataEdit costObjectInput = (BasedataEdit) getControl("costobject");
        costObjectInput.addBeforeF7SelectListener(this);

        // Sub-elements already used on cost rows are collected once here and handed to the element
        // F7 setup below.
        Set<Long> selectedSubElementIds = getSelectedSubElementIds();

        // 根据成本核算对象判断是否委外生产订单，委外生产订单需要有所有要素行
        DynamicObject costobjectDyn = getModel().getDataEntity().getDynamicObject("costobject");
        // For an outsourced cost object the set is emptied, so the helper receives no existing
        // sub-elements and the outsourced order can hold all element rows.
        if (costobjectDyn != null && costobjectDyn.getBoolean("isoutsource")) {
            selectedSubElementIds.clear();
        }
        ElementHelper.elementAndSubEleF7Setting(getModel(), this, selectedSubElementIds);

        // 子物料版本的数据过滤
        subMatVersionF7Setting();

        BasedataEdit sSubElementCtrl = getControl("ssubelement");
        sSubElementCtrl.addBeforeF7SelectListener(this);

        // 项目、wbs、工序成本中心的过滤
        BasedataEdit project = getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit wbs = getControl("wbs");
        wbs.addBeforeF7SelectListener(this);
        BasedataEdit processCostCenter = getControl("processcostcenter");
        processCostCenter.addBeforeF7SelectListener(this);
    }

    /**
     * 获取已经存在成本要素分录中的所有成本子要素ID
     *
     * @return 成本子要素ID集合
     */
    private Set<Long> getSelectedSubElementIds() {
        Set<Long> selectedSubElementIds = new HashSet<>(16);
        // Walks every cost row and keeps the primary key of each sub-element found. Rows without a
        // sub-element are skipped, duplicates collapse because the result is a set, and an empty
        // entry gives an empty set.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject rowObject = entryEntity.get(index);
            // 判断是否有成本子要素
            DynamicObject subElement = rowObject.getDynamicObject("subelement");
            if (subElement != null) {
                // The key is cast to Long, matching the Long ids that setDefaultSubElement looks
                // up in this set.
                selectedSubElementIds.add((Long) subElement.getPkValue());
            }
        }
        return selectedSubElementIds;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the field whose lookup is about to open. filterManuorg and
        // filterCostcenter replace the list's existing filters through setQFilters, while the
        // other handlers append to the list returned by getQFilters.
        String key = evt.getProperty().getName();
        switch (key) {
            case "manuorg":
                // 生产组织过滤设置
                filterManuorg(evt);
                break;
            case "costaccount":
                // 成本账簿过滤设置
                filterCostaccount(evt);
                break;
            case "costcenter":
                // 成本中心过滤设置
                filterCostcenter(evt);
                break;
            case "costobject":
                // 成本核算对象过滤
                filterCostobject(evt);
                break;
            case "ssubelement":
                // 子物料信息-子成本要素多分组处理
                filterSsubelement(evt);
                break;
            case "project":
                //项目过滤设置
                filterProject(evt);
                break;
            case "wbs":
                //wbs过滤设置
                filterWbs(evt);
                break;
            case "processcostcenter":
                filterProcesscostcenter(evt);
                break;
            case "submatversion":
                filterSubmatversion(evt);
            default:
                break;
        }
    }

    /**
     * 生产组织过滤设置
     *
     * @param evt
     */
    private void filterManuorg(BeforeF7SelectEvent evt) {
        // With no accounting org set, the production org lookup opens without any added filter.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            // 仅限制核算组织下的工厂
            List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", manuOrgIds));
            filterParameter.setQFilters(filters);
        }
    }

    /**
     * 成本账簿过滤设置
     *
     * @param evt
     */
    private void filterCostaccount(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Without an accounting org, no cost account is listed.
        Object orgId = org == null ? 0L : org.getPkValue();

        // The filter is built from the org id and the current app number, with the Boolean
        // argument passed as false, and is appended to the list's existing filters rather than
        // replacing them.
        String curAppNum = AppIdHelper.getCurAppNum(this.getView());
        QFilter costAccountIdFilter = StartCostHelper.getEnableQfilterByOrg(
                (Long) orgId, Boolean.FALSE, curAppNum);
        filterParameter.getQFilters().add(costAccountIdFilter);
    }

    /**
     * 成本中心过滤设置
     *
     * @param evt
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();

        DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
        if (acctOrg != null) {
            // The org-based filter is added only when an org is set; the duty filter below is
            // added in every case, so even without an org the list is limited to cost centers
            // whose org duty is basic production.
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter((Long) acctOrg.getPkValue(), (Long) null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            filters.add(costCenterFilter);
        }

        // 基本生产的成本中心
        filters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
        filterParameter.setQFilters(filters);
    }

    /**
     * 成本核算对象过滤
     *
     * @param evt
     */
    private void filterCostobject(BeforeF7SelectEvent evt) {
        // The two status filters are appended first, but a missing cost account or cost center
        // cancels the lookup with a tip, so they take effect only when both are filled. Only then
        // are the cost-center and group filters added as well.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qf = filterParameter.getQFilters();
        qf.add(new QFilter("bizstatus", "=", "A"));
        qf.add(new QFilter("billstatus", "=", "C"));
        if (costAccount == null) {
            evt.setCancel(true);
            // 请先填写成本账簿
            this.getView().showTipNotification(ResManager.loadKDString("请先填写成本账簿。", "WipCostInitEditPlugin_3", "macc-aca-formplugin", new Object[0]));
            return;
        }
        if (costCenter == null) {
            evt.setCancel(true);
            // 请先填写成本中心
            this.getView().showTipNotification(ResManager.loadKDString("请先填写成本中心。", "WipCostInitEditPlugin_0", "macc-aca-formplugin", new Object[0]));
            return;
        }
        qf.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
        // The org's id is read here without a null check, so an org must be set whenever a cost
        // account and cost center are; the helper builds its filter for the cad_costobject entity
        // from the org and the cost account.
        qf.add(GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costAccount.getLong("id"), "cad_costobject"));
    }

    /**
     * 子物料信息-子成本要素多分组处理
     *
     * @param evt
     */
    private void filterSsubelement(BeforeF7SelectEvent evt) {
        // Keeps each sub-element to at most one row in the breakdown grid: the list excludes
        // sub-elements chosen on the other grid rows, while the current row is skipped so its own
        // value stays selectable. An empty grid adds no filter.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        DynamicObjectCollection entries = this.getModel().getEntryEntity("subitemdetail");
        if (entries != null && !entries.isEmpty()) {
            int index = this.getModel().getEntryCurrentRowIndex("subitemdetail");
            Set<Long> subElementIdSet = new HashSet<>(16);
            // Example: grid rows 0, 1 and 2 hold sub-elements A, none and B, with the cursor on
            // row 2; the loop skips row 1 (no value) and row 2 (current), the set becomes {A}, and
            // B is still offered.
            int i = 0;
            for (DynamicObject entrie : entries) {
                if (i == index || entrie.get("ssubelement") == null) {
                    ++i;
                    continue;
                }
                subElementIdSet.add((Long) ((DynamicObject) entrie.get("ssubelement")).getPkValue());
                ++i;
            }
            qList.add(new QFilter("id", "not in", subElementIdSet));
        }
    }

    /**
     * 项目过滤设置
     *
     * @param evt
     */
    private void filterProject(BeforeF7SelectEvent evt) {
        // The project list is narrowed only when an org is set; an org whose id is empty cancels
        // the lookup with a tip, otherwise the list shows projects that the org may use as base
        // data and whose status is C.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null) {
            Long orgId = org.getLong("id");
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitEditPlugin_6", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                QFilter qfProject = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
                qfProject.and(new QFilter("status", "=", 'C'));
                filters.add(qfProject);
            }
        }

    }

    /**
     * wbs过滤设置
     *
     * @param evt
     */
    private void filterWbs(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null) {
            Long orgId = org.getLong("id");
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitEditPlugin_6", "macc-aca-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                // The WBS list follows the focused sub-material row: if that row has a project,
                // only WBS nodes of that project are listed, otherwise every WBS node the org may
                // use with status C. With no org set the lookup opens unfiltered.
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
                filters.add(qfWbs);
            }
        }
    }

    /**
     * 工序成本中心过滤设置
     *
     * @param evt
     */
    private void filterProcesscostcenter(BeforeF7SelectEvent evt) {
        // Lists only the cost centers named on the process structure rows of the cost object's
        // production order entry, found through its probill value. Without a cost object the
        // lookup is cancelled with a tip.
        DynamicObject costObject = getModel().getDataEntity().getDynamicObject("costobject");
        if (CadEmptyUtils.isEmpty(costObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本核算对象。", "WipCostInitEditPlugin_7", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The production order entry id is the link between the cost object and
        // cad_processstructure; the same link is used by setProcessInfoVisible, setProcessInfo,
        // getProcessEntry and beforeDoOperation.
        long proBillId = costObject.getLong("probill");
        DynamicObjectCollection processStructures = QueryServiceHelper.query("cad_processstructure", "costcenter",
                new QFilter("mftorderentryid", "=", proBillId).toArray());
        HashSet<Long> processCostCenterIds = new HashSet<>(processStructures.size());
        for (DynamicObject processStructure : processStructures) {
            processCostCenterIds.add(processStructure.getLong("costcenter"));
        }
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter())
                .getListFilterParameter().getQFilters();
        filters.add(new QFilter("id", "in", processCostCenterIds));
    }

    /**
     * 子物料版本过滤
     *
     * @param evt
     */
    private void filterSubmatversion(BeforeF7SelectEvent evt) {

        // Limits the version lookup to versions whose material is the sub-material of the focused
        // sub-material row; with no sub-material chosen on that row the lookup opens unfiltered.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();

        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject subMaterial = (DynamicObject) getModel().getValue("submateriel", entryCurrentRowIndex);

        if (subMaterial == null) {
            return;
        }

        Object subMatId = subMaterial.getPkValue();

        QFilter subMatIdFilter = new QFilter("material", "=", subMatId);

        // The primary keys of all bd_bomversion records for that material are fetched without
        // ordering and become an in-filter appended to the existing filters.
        List<Object> versionIds = QueryServiceHelper.queryPrimaryKeys(
                "bd_bomversion",
                new QFilter[]{subMatIdFilter},
                null, -1);

        QFilter versionIdsFilter = new QFilter("id", "in", versionIds);

        filterParameter.getQFilters().add(versionIdsFilter);
    }

    /**
     * Runs after data is bound to the form, both for new and for opened bills, and rebuilds the
     * derived field states in a fixed order: org-dependent factory field, currency, a cost account
     * passed from the list, production data, default element rows, locking, then the visibility of
     * the factory field, sub-material cells, breakdown panel and process fields.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // A multi-factory org makes the production org required; otherwise the field is
            // locked. With no org neither happens, and changManuorgStatus below then hides the
            // field.
            if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                BasedataEdit manuOrg = (BasedataEdit) getControl("manuorg");
                manuOrg.setMustInput(true);
            } else {
                this.getView().setEnable(false, new String[]{"manuorg"});
            }
        }
        //设置币别及精度
        CurrencyHelper.setCurrency(getModel(), getView());
        // 设置成本账簿
        setCostAccountFromList();
        // 设置生产信息
        setProductDetailInfo();
        // 绑定要素大类信息
        bindElementInfo();
        // 控制单据是否可编辑
        disableBill();
        // 设置期初金额录入不可编辑
        this.getView().setEnable(false, new String[]{"initamt"});
        // changManuorgStatus controls visibility of the same field, so for a single-factory org
        // the field ends both disabled and hidden.
        changManuorgStatus();
        // changeSonEntryEnable loads row 0 into the breakdown panel, and setViewSubItem loads it
        // again when the cost account shows sub-items, so the panel always starts on the first
        // sub-material row.
        changeSonEntryEnable();
        setViewSubItem();
        setProcessInfoVisible();
    }

    /**
     * 根据当前成本核算对象和成本账簿，设置工序信息字段是否可见和是否必录
     */
    private void setProcessInfoVisible() {
        // All four process fields start hidden; processentryid is never revealed here, and the
        // account's process mode then shows either sequence and operation number or the process
        // cost center.
        this.getView().setVisible(false, new String[]{"processentryid", "processseq", "oprno", "processcostcenter"});
        FieldEdit processSeq = this.getView().getControl("processseq");
        FieldEdit oprNo = this.getView().getControl("oprno");
        FieldEdit processCostCenter = this.getView().getControl("processcostcenter");

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }
        Long costAccountId = costAccount.getLong("id");

        // The process mode of the cost account decides which fields appear; the required flags are
        // applied in the switch below.
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);

        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject");
        // Fields are required only when a cost object is set and its production order entry has
        // process structure rows; the lookup is made only for the process and cost-center modes.
        // With an empty cost account the method returns earlier, leaving all four fields hidden
        // and required flags untouched.
        boolean exists = false;
        if (CadEmptyUtils.isEmpty(costObject)) {
            exists = false;
        } else {
            if (processCostType.equals(ProcessCostModeEnum.process) || processCostType.equals(ProcessCostModeEnum.costcenter)) {
                exists = QueryServiceHelper.exists("cad_processstructure",
                        new QFilter("mftorderentryid", "=", costObject.getLong("probill")).toArray());
            }
        }

        switch (processCostType) {
            case process:
                // 按工序
                this.getView().setVisible(true, new String[]{"processseq", "oprno"});
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(exists);
                oprNo.setMustInput(exists);
                break;
            case costcenter:
                // 按成本中心
                this.getView().setVisible(true, new String[]{"processcostcenter"});
                processCostCenter.setMustInput(exists);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
                break;
            default:
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
        }


    }

    /**
     * 设置子物料信息是否可见
     */
    private void setViewSubItem() {
        // The breakdown panel is shown only when the cost account is set and its element setting
        // returns true; in that case row 0 of the sub-material grid is loaded into the panel
        // first.
        boolean isViewSubItem = false;
        Long costaccountId = getModel().getDataEntity().getLong("costaccount.id");
        if (!CadEmptyUtils.isEmpty(costaccountId)) {
            isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        }
        if (isViewSubItem) {
            this.showSubItemView(0);
            this.getView().setVisible(true, new String[]{"subitementryadvconap"});
        } else {
            this.getView().setVisible(false, new String[]{"subitementryadvconap"});
        }
    }

    /**
     * 子物料信息-显示/隐藏
     */
    private void showSubItemView(int selectRow) {
        // Rebuilds the subitemdetail grid from the JSON of sub-material row selectRow. Each early
        // return hides the panel: no cost account, a cost account whose element setting is false,
        // or no sub-material collection.
        Long costaccountId = getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView().setVisible(false, new String[]{"subitementryadvconap"});
            return;
        }

        boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        if (!isViewSubItem) {
            this.getView().setVisible(false, new String[]{"subitementryadvconap"});
            return;
        }

        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        if (subEntrys == null) {
            this.getView().setVisible(false, new String[]{"subitementryadvconap"});
            return;
        }

        // A selectRow past the end, for example 0 when there are no sub-material rows, disables
        // add and delete and empties the grid, but keeps the panel's visibility and the previously
        // cached subIndex.
        if (subEntrys.size() <= selectRow) {
            disableSubItemView();
            return;
        }

        // From here on, updateSubItemInfo writes grid edits back to this row, whichever grid row
        // is focused later.
        this.getPageCache().put("subIndex", String.valueOf(selectRow));//记录当前子物料选中行

        this.getView().setVisible(true, new String[]{"subitementryadvconap"});
        this.getView().setEnable(true, new String[]{"subitemdel", "subitemadd"});

        // The grid is cleared before loading, so a sub-material row with empty JSON shows an empty
        // breakdown.
        DynamicObjectCollection subitemdetail = this.getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
        subitemdetail.clear();

        DynamicObject selectdyn = subEntrys.get(selectRow);
        String json = selectdyn.getString("subitemjson_tag");

        List<WipInitSubItem> subitems = null;
        if (!StringUtils.isEmpty(json)) {
            subitems = JSON.parseArray(json, WipInitSubItem.class);
            // Rows are added between beginInit and endInit of the collection, numbered from seq 0
            // in JSON order; only the _id fields are set, so loadRefence then loads the referenced
            // element and sub-element records from those ids.
            subitemdetail.beginInit();

            int i = 0;
            for (WipInitSubItem subitem : subitems) {
                DynamicObject dyn = subitemdetail.addNew();
                dyn.set("selement_id", subitem.getSelement());
                dyn.set("seq", i++);
                dyn.set("ssubelement_id", subitem.getSsubelement());
                dyn.set("samount", subitem.getSamount());
                dyn.set("syearinamt", subitem.getSyearinamt());
                dyn.set("syearcomamt", subitem.getSyearcomamt());
            }

            subitemdetail.endInit();
            BusinessDataServiceHelper.loadRefence(subitemdetail.toArray(new DynamicObject[0]), subitemdetail.getDynamicObjectType());
        }
        this.getView().updateView("subitemdetail");
    }

    /**
     * 禁用成本子要素相关操作
     */
    private void disableSubItemView() {
        // Disables breakdown add and delete and empties the grid without hiding the panel;
        // showSubItemView uses it when the requested sub-material row does not exist.
        this.getView().setEnable(false, new String[]{"subitemdel", "subitemadd"});
        DynamicObjectCollection subitemdetail = this.getModel().getDataEntity(true).getDynamicObjectCollection("subitemdetail");
        subitemdetail.clear();
        this.getView().updateView("subitemdetail");
    }

    /**
     * 更新子物料信息成本要素金额
     *
     * @param isUpdateAmt 是否更新金额
     */
    private void updateSubItemInfo(boolean isUpdateAmt) {
        // Writes the breakdown grid back into the JSON of the sub-material row it was loaded from.
        // The cached subIndex takes precedence over the grid's focused row, because
        // showSubItemView may have loaded a different row than the one currently focused.
        int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        if ((this.getPageCache().get("subIndex")) != null) {
            subIndex = Integer.parseInt(this.getPageCache().get("subIndex"));
        }
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        DynamicObject subObj = subEntrys.get(subIndex);
        BigDecimal totalAmt = BigDecimal.ZERO;//总金额
        BigDecimal inTotalAmt = BigDecimal.ZERO;//全年录入数量
        BigDecimal comTotalAmt = BigDecimal.ZERO;//全年完工数量

        // Every grid row becomes one WipInitSubItem, and the three amounts are summed while the
        // list is built.
        List<WipInitSubItem> subItems = new ArrayList<>(10);
        DynamicObjectCollection subitemdetail = this.getModel().getEntryEntity("subitemdetail");
        for (DynamicObject dyn : subitemdetail) {
            WipInitSubItem subItem = new WipInitSubItem();
            subItem.setSelement(dyn.getLong("selement.id"));
            subItem.setSsubelement(dyn.getLong("ssubelement.id"));
            subItem.setSamount(dyn.getBigDecimal("samount"));
            subItem.setSyearinamt(dyn.getBigDecimal("syearinamt"));
            subItem.setSyearcomamt(dyn.getBigDecimal("syearcomamt"));
            totalAmt = totalAmt.add(subItem.getSamount());
            inTotalAmt = inTotalAmt.add(subItem.getSyearinamt());
            comTotalAmt = comTotalAmt.add(subItem.getSyearcomamt());
            subItems.add(subItem);
        }
        // The JSON is always rewritten; what happens to the row totals depends on isUpdateAmt
        // below.
        subEntrys.beginInit();
        subObj.set("subitemjson_tag", JSONObject.toJSONString(subItems));
        // With true, when a breakdown amount changed or a breakdown row was deleted, the three row
        // totals become the grid sums, e.g. grid amounts 30 and 70 set subamount to 100. With
        // false, when a sub-element was chosen, the row totals stay and are spread back over the
        // new set of sub-items by updateSubItemAmt.
        if (isUpdateAmt) {
            subObj.set("subamount", totalAmt);
            subObj.set("matyearinputamt", inTotalAmt);
            subObj.set("matyearfinishamt", comTotalAmt);
        } else {
            updateSubItemAmt("subamount", subIndex);
            updateSubItemAmt("matyearinputamt", subIndex);
            updateSubItemAmt("matyearfinishamt", subIndex);

        }
        subEntrys.endInit();
        this.getView().updateView("subentryentity");
    }

    /**
     * 当期发生额修改，子要素期初金额自动重新计算
     *
     * @param propertyName
     * @param subIndex 子物料行
     */
    private void updateSubItemAmt(String propertyName, int subIndex) {
        // Spreads the value of propertyName of sub-material row subIndex over the sub-items stored
        // in its JSON, then reloads the panel. Nothing changes when the row has no JSON or the list
        // is empty.
        DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("subentryentity");
        DynamicObject subObj = subEntrys.get(subIndex);
        BigDecimal amt = subObj.getBigDecimal(propertyName);

        String subitemjson = subObj.getString("subitemjson_tag");
        if (StringUtils.isEmpty(subitemjson)) {
            return;
        }

        List<WipInitSubItem> subitems = null;

        if (!StringUtils.isEmpty(subitemjson)) {
            subitems = JSON.parseArray(subitemjson, WipInitSubItem.class);
        }

        if (CadEmptyUtils.isEmpty(subitems)) {
            return;
        }

        // Ratios and new amounts are computed in place on the parsed list, the list is serialized
        // back, and the panel is reloaded for this row, which also caches this row as subIndex.
        this.calcWipInitSubItemAmt(subitems, propertyName, amt);

        subObj.set("subitemjson_tag", JSON.toJSONString(subitems));
        this.showSubItemView(subIndex);//更新面板
    }

    /**
     * 写入本月发生额，期初金额自动重新计算
     *
     * @param subitems
     * @param adjAmt
     */
    private void calcWipInitSubItemAmt(List<WipInitSubItem> subitems, String propertyName, BigDecimal adjAmt) {

        // Computes each sub-item's ratio of the edited field, then sets that field to ratio times
        // the target. A null target counts as zero, which gives every sub-item ratio 0 and amount
        // 0 unless there is a single sub-item.
        if (adjAmt == null) {
            adjAmt = BigDecimal.ZERO;
        }

        //只有一条子要素
        if (subitems.size() == 1) {
            // The ratio rules are checked in this order: a single sub-item takes the whole target
            // with ratio 1, a zero target gives ratio 0 to every sub-item, and otherwise each
            // ratio follows the sub-item's current share.
            this.setSubitemRadio(subitems, BigDecimal.ONE);
        }
        //调整金额为0
        else if (adjAmt.compareTo(BigDecimal.ZERO) == 0) {
            this.setSubitemRadio(subitems, BigDecimal.ZERO);
        }
        //按原金额占比分摊
        else {
            // Example: current amounts 20, 30 and 50 of the edited field give a total of 100 and
            // ratios 0.2, 0.3 and 0.5, each rounded to ten decimals.
            BigDecimal totalAmt = BigDecimal.ZERO;
            BigDecimal absMaxAmt = null;
            for (WipInitSubItem subitem : subitems) {

                BigDecimal dAmt = null;

                if ("subamount".equals(propertyName)) {
                    dAmt = subitem.getSamount();
                } else if ("matyearinputamt".equals(propertyName)) {
                    dAmt = subitem.getSyearinamt();
                } else {
                    dAmt = subitem.getSyearcomamt();
                }

                totalAmt = totalAmt.add(dAmt);

                //绝对值最大
                if (absMaxAmt == null || dAmt.abs().compareTo(absMaxAmt) > 0) {
                    absMaxAmt = dAmt;
                }
            }

            // When the amounts cancel out, e.g. 40 and -40, the total is 0 and the amount with the
            // largest absolute value becomes the divisor; ties keep the first one met, so the
            // ratios become 1 and -1.
            if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                totalAmt = absMaxAmt;
            }

            //求占比
            if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                // Reached only when every amount is zero; the target is then split evenly, three
                // sub-items each getting ratio 0.3333333333.
                BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subitems.size()), 10, RoundingMode.HALF_UP);
                this.setSubitemRadio(subitems, radio);
            } else {
                for (WipInitSubItem subitem : subitems) {

                    BigDecimal dAmt = null;

                    if ("subamount".equals(propertyName)) {
                        dAmt = subitem.getSamount();
                    } else if ("matyearinputamt".equals(propertyName)) {
                        dAmt = subitem.getSyearinamt();
                    } else {
                        dAmt = subitem.getSyearcomamt();
                    }

                    subitem.setRadio(dAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                }
            }
        }

        // Each share is ratio times target rounded half-up to the currency precision, and diffAmt
        // keeps what is left after all rounded shares are subtracted. Example: target 100.00 with
        // three ratios of 0.3333333333 gives 33.33 each, leaving 0.01.
        BigDecimal diffAmt = adjAmt;
        //占比最大的为扣减
        WipInitSubItem maxSubItem = null;
        int precise = getCurrencyPrecision();
        for (WipInitSubItem subitem : subitems) {

            // The sub-item with the highest ratio, the first one on ties, is remembered so that it
            // absorbs the remainder; in the example above the first sub-item becomes 33.34 and the
            // shares again sum to 100.00.
            if (maxSubItem == null || maxSubItem.getRadio().compareTo(subitem.getRadio()) < 0) {
                maxSubItem = subitem;
            }

            //期初
            int scale = precise;
            if ("subamount".equals(propertyName)) {
                subitem.setSamount(subitem.getRadio().multiply(adjAmt).setScale(scale, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSamount());
            }
            //录入量
            else if ("matyearinputamt".equals(propertyName)) {
                subitem.setSyearinamt(subitem.getRadio().multiply(adjAmt).setScale(scale, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearinamt());
            }
            //完工量
            else {
                subitem.setSyearcomamt(subitem.getRadio().multiply(adjAmt).setScale(scale, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearcomamt());
            }
        }

        //扣减
        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxSubItem != null) {
            //期初
            if ("subamount".equals(propertyName)) {
                // Adding the remainder to the largest share keeps the sub-item amounts summing
                // exactly to the target.
                maxSubItem.setSamount(maxSubItem.getSamount().add(diffAmt));
            }
            //录入量
            else if ("matyearinputamt".equals(propertyName)) {
                maxSubItem.setSyearinamt(maxSubItem.getSyearinamt().add(diffAmt));
            }
            //完工量
            else {
                maxSubItem.setSyearcomamt(maxSubItem.getSyearcomamt().add(diffAmt));
            }
        }

    }

    /**
     * Gives every sub-item the same ratio; used for a single sub-item (1) and for a zero target
     * (0).
     */
    private void setSubitemRadio(List<WipInitSubItem> subitems, BigDecimal radio) {
        for (WipInitSubItem subitem : subitems) {
            subitem.setRadio(radio);
        }
    }

    /**
     * Returns the amount precision of the header currency, or 2 decimals while no currency is set;
     * calcWipInitSubItemAmt rounds every share to it.
     */
    private int getCurrencyPrecision() {
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        if (currency == null) {
            return 2;
        }
        return currency.getInt("amtprecision");
    }

    /**
     * 控制工具栏按钮是否可编辑
     */
    private void disableBill() {
        // Applies only in edit status: once the cost account has finished initialization, the
        // cost, sub-material and base-info field sets are locked and the new, save, delete and
        // audit buttons hidden. The cost account is read without a null check, so an edited bill
        // must carry one.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        if (OperationStatus.EDIT.equals(status)) {
            long costAccountId = this.getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
            if (AcaCostAccountHelper.isInited(costAccountId, AppIdHelper.getCurAppNum(this.getView()))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fs_costinfo"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"fs_submatinfo"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_del"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            }
        }
    }

    /**
     * 绑定要素大类
     */
    private void bindElementInfo() {
        // Runs only for a new bill with an org: the org's default sub-elements are looked up in
        // the element detail table, ordered by element number, and the cost entry is replaced by
        // one row per distinct sub-element. If no detail row matches, the existing rows are kept.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(os)) {
            return;
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // 获取默认成本子要素
        Set<Long> defElementIds = SubElementHelper.getDefSubElementIds(org.getLong("id"));

        QFilter qfSubElement = new QFilter("subelement", "in", defElementIds);

        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail",
                "element.id,subelement.id",
                new QFilter[]{qfSubElement}, "element.number");
        if (elementDetail.size() == 0) {
            return;
        }
        this.getModel().deleteEntryData("entryentity");
        // A sub-element mapped to several elements keeps only its first row in element-number
        // order; later rows for it are skipped.
        Set<Long> subEle = new HashSet<>();
        for (DynamicObject ele : elementDetail) {
            if (subEle.contains(ele.getLong("subelement.id"))) {
                continue;
            }
            subEle.add(ele.getLong("subelement.id"));

            int index = this.getModel().createNewEntryRow("entryentity");
            // Element and sub-element are set between beginInit and endInit, and the model is then
            // marked unchanged, so filling these defaults does not leave the new bill flagged as
            // modified.
            this.getModel().beginInit();
            this.getModel().setValue("element", ele.getLong("element.id"), index);
            this.getModel().setValue("subelement", ele.getLong("subelement.id"), index);
            this.getModel().endInit();
            this.getModel().setDataChanged(false);

        }
        this.getView().updateView("entryentity");
    }

    private void setCostAccountFromList() {
        // When the form is opened with a costaccountId custom parameter, that value becomes the
        // cost account; an empty or missing parameter leaves the field as it is.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costAccountId = (String) fsp.getCustomParam("costaccountId");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Row index and new value are taken from the first change only, so each case handles a
        // single edited cell.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "costaccount":
                // 设置币别及精度
                CurrencyHelper.setCurrency(getModel(), getView());
                setViewSubItem();
                break;
            case "element":
                // The default sub-element is written between beginInit and endInit; sub-material
                // rows are then dropped when the element type changed.
                this.getModel().beginInit();
                setDefaultSubElement(changeSet[0]);
                this.getModel().endInit();

                clearSubEntryEntity(changeSet[0]);
                this.getView().updateView("entryentity");
                break;
            case "subelement":
                getModel().beginInit();
                ElementHelper.setElement(e, this.getView());
                getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            case "submateriel":
                // The sub-material's base unit is copied and the row's version and aux-property
                // cells are enabled by the new material. The version is then cleared, except when
                // setSubMat caused this change, which it marks with the page cache flag.
                setSubBaseUnit(changeSet[0]);
                changeSonEntryEnable(rowIndex);
                if (this.getPageCache().get("isFromSubMatVersionChanged") != null) {
                    return;
                }
                clearSubMatVersion();
                break;
            case "submatversion":
                // Choosing a version sets the row's sub-material to the version's material.
                setSubMat();
                break;
            case "costobject":
                setProductDetailInfo();
                this.setProcessInfo((DynamicObject) newValue);
                break;
            case "amount":// 选择期初金额，直接相加
                // initamt is recomputed as the sum of amount over every cost row on each change.
                setInitAmount();
                break;
            case "org":
                changManuorgStatus();
                break;
            case "ssubelement":
                // Choosing a sub-element in the breakdown fills its element from the element
                // detail table, then updateSubItemInfo(false) stores the grid in the JSON and
                // spreads the row's three totals over the new set of sub-items.
                DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("ssubelement", rowIndex);
                if (subEle == null) {
                    return;
                }
                long subElementId = subEle.getLong("id");
                QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
                DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
                if (elementDetail != null) {
                    this.getView().getModel().setValue("selement", elementDetail.getLong("element"), rowIndex);
                }

                this.updateSubItemInfo(false);//更新子要素成本金额
                break;
            case "samount"://本期累计发生额
            case "syearinamt"://本期累计入库量
            case "syearcomamt"://本期累计完工量
                // Editing a breakdown amount goes the other way: the sub-material row totals
                // become the sums of the grid.
                this.updateSubItemInfo(true);//更新子要素成本金额
                break;
            case "subamount"://本期发生额
            case "matyearinputamt"://全年录入量
            case "matyearfinishamt"://全年完工量
                // Editing a sub-material row total spreads the new value over that row's sub-items
                // by their current shares.
                this.updateSubItemAmt(propertyName, rowIndex);//更新子要素本期发生额
                break;
            case "project":
                // 设置项目，清空wbs，不改变工序成本中心
                this.getModel().setValue("wbs", null);
                break;
            case "wbs":
                // 设置wbs，项目自动带出，不改变工序成本中心
                if (newValue != null) {
                    // The WBS record's project is written into the row object directly instead of
                    // through the model's setValue, so the project case above, which clears the
                    // WBS, is not reached for this change.
                    DynamicObject row = changeSet[0].getDataEntity();
                    if (CadEmptyUtils.isEmpty(row)) {
                        return;
                    }
                    Long wbsId = ((DynamicObject) newValue).getLong("id");
                    QFilter qFilter = new QFilter("id", "=", wbsId);
                    DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                    Long projectId = wbs.getLong("project");
                    if (CadEmptyUtils.isEmpty(projectId)) {
                        return;
                    }
                    row.set("project", BusinessDataServiceHelper.loadSingleFromCache(projectId, "bd_project"));

                    int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
                    this.getView().updateView("project", entryCurrentRowIndex);
                }
                break;

            case "processseq":
            case "oprno":
                // Sequence and operation number together identify a process structure row of the
                // cost object's production order entry; while either is empty, processentryid is
                // cleared.
                DynamicObject costObjectDy = (DynamicObject) this.getModel().getValue("costobject");
                if (costObjectDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本核算对象。", "WipCostInitEditPlugin_7", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                String processSeq = null;
                String oprNo = null;
                if ("processseq".equals(propertyName)) {
                    processSeq = (String) newValue;
                    oprNo = (String) this.getModel().getValue("oprno");
                } else {
                    processSeq = (String) this.getModel().getValue("processseq");
                    oprNo = (String) newValue;
                }
                boolean reworkProcess = false;
                if (CadEmptyUtils.isEmpty(processSeq) || CadEmptyUtils.isEmpty(oprNo)) {
                    this.getModel().setValue("processentryid", null);
                    break;
                }
                // A match that is not a rework process sets processentryid and the process cost
                // center; otherwise the value just typed is cleared and a tip tells whether the
                // process is a rework one or does not exist.
                DynamicObject processEntry = this.getProcessEntry(costObjectDy.getLong("probill"), processSeq, oprNo);
                Long processEntryId = null;
                if (processEntry != null) {
                    processEntryId = processEntry.getLong("id");
                    Long processCostCenter = processEntry.getLong("costcenter");
                    Long srcProcessId = processEntry.getLong("srcprocessid");
                    // A rework process has a srcprocessid that is set and differs from its own id:
                    // id 5 with srcprocessid 3 is rework, id 5 with srcprocessid 5 or with none is
                    // accepted.
                    reworkProcess = !CadEmptyUtils.isEmpty(srcProcessId) && !srcProcessId.equals(processEntryId);
                    if (!CadEmptyUtils.isEmpty(processEntryId) && !reworkProcess) {
                        this.getModel().setValue("processentryid", processEntryId);
                        this.getModel().setValue("processcostcenter", processCostCenter);
                        return;
                    }
                }
                if ("processseq".equals(propertyName)) {
                    this.getModel().setValue("processseq", null);
                } else {
                    this.getModel().setValue("oprno", null);
                }
                if (reworkProcess) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前工序为返工工序，不允许录入。", "WipCostInitEditPlugin_4", "macc-aca-formplugin", new Object[0]));
                    return;
                }
                this.getView().showTipNotification(ResManager.loadKDString("不存在对应的工序信息。", "WipCostInitEditPlugin_8", "macc-aca-formplugin", new Object[0]));
                break;
        }

    }

    /**
     * A new cost object clears sequence, operation number and process cost center, then sets the
     * required flags: none without a cost object or without process structure rows for its
     * production order entry, otherwise according to the account's process mode.
     */
    private void setProcessInfo(DynamicObject newValue) {
        this.getModel().setValue("processseq", null);
        this.getModel().setValue("oprno", null);
        this.getModel().setValue("processcostcenter", null);

        FieldEdit processSeq = this.getView().getControl("processseq");
        FieldEdit oprNo = this.getView().getControl("oprno");
        FieldEdit processCostCenter = this.getView().getControl("processcostcenter");
        if (newValue == null) {
            processCostCenter.setMustInput(false);
            processSeq.setMustInput(false);
            oprNo.setMustInput(false);
            return;
        }

        boolean exists = QueryServiceHelper.exists("cad_processstructure",
                new QFilter("mftorderentryid", "=", newValue.getLong("probill")).toArray());
        if (!exists) {
            processCostCenter.setMustInput(false);
            processSeq.setMustInput(false);
            oprNo.setMustInput(false);
            return;
        }

        // The cost account is read without a null check, so this point expects a cost account to
        // be set whenever the cost object has process structure rows.
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(((DynamicObject) this.getModel().getValue("costaccount")).getLong("id"));
        switch (processCostType) {
            case process:
                // 按工序
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(true);
                oprNo.setMustInput(true);
                break;
            case costcenter:
                // 按成本中心
                processCostCenter.setMustInput(true);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
                break;
            default:
                processCostCenter.setMustInput(false);
                processSeq.setMustInput(false);
                oprNo.setMustInput(false);
        }
    }

    /**
     * Returns the one process structure row whose sequence, operation number and production order
     * entry all match, with its id, cost center and srcprocessid, or null when none matches.
     */
    private DynamicObject getProcessEntry(long proBillId, String processSeq, String oprNo) {
        return QueryServiceHelper.queryOne("cad_processstructure",
                "id, costcenter, srcprocessid",
                new QFilter[]{new QFilter("processseq", "=", processSeq),
                        new QFilter("oprno", "=", oprNo),
                        new QFilter("mftorderentryid", "=", proBillId)});
    }

    /**
     * Sums amount across every cost row into initamt; an empty entry gives zero.
     */
    private void setInitAmount() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject row = entryEntity.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
        }
        this.getModel().setValue("initamt", totalAmount);
    }

    /**
     * Sets the focused sub-material row's material from the chosen version; nothing changes when
     * the version or its material is empty.
     */
    private void setSubMat() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject subMatVersionObj = (DynamicObject) this.getModel().getValue("submatversion", entryCurrentRowIndex);
        if (subMatVersionObj == null) {
            return;
        }

        DynamicObject material = subMatVersionObj.getDynamicObject("material");

        if (material == null) {
            return;
        }

        // The flag is present only during this setValue, so the submateriel case of
        // propertyChanged skips clearSubMatVersion and keeps the version just chosen.
        this.getPageCache().put("isFromSubMatVersionChanged", "true");
        this.getModel().setValue("submateriel", material, entryCurrentRowIndex);
        this.getPageCache().remove("isFromSubMatVersionChanged");

        this.getView().updateView("submateriel", entryCurrentRowIndex);
    }

    /**
     * 子物料改变的话，清空子物料版本
     */
    private void clearSubMatVersion() {
        // Empties the version of the focused sub-material row between beginInit and endInit and
        // refreshes that cell.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        this.getModel().beginInit();
        this.getModel().setValue("submatversion", null, entryCurrentRowIndex);
        this.getModel().endInit();
        this.getView().updateView("submatversion", entryCurrentRowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation except close is first checked against the cost account's initialization
        // state; closing a finished account's bill is never blocked.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "close":
                return;
            default:
                checkCostAccountInit(args);
        }
        // checkProcess ends true only when a cost object is set, its production order entry has
        // process structure rows, and the account collects cost by process.
        boolean checkProcess = false;
        // Save and submit, which check the cost object's process below, are cancelled while no
        // cost object is chosen; other operations go on without one.
        if (this.getModel().getValue("costobject") == null) {
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写成本核算对象。", "WipCostInitEditPlugin_5", "macc-aca-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else {
            checkProcess = QueryServiceHelper.exists("cad_processstructure",
                    new QFilter("mftorderentryid", "=", ((DynamicObject) this.getModel().getValue("costobject")).getLong("probill")).toArray());

            // A process entry is required only when the production order entry has a process
            // structure and the account collects cost by process. Cost-center mode does not
            // require it here.
            // A cleared cost account reads as no process costing.
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccount == null ? null : costAccount.getLong("id"));
            // 要满足工序条件，还要满足按工序成本归集
            checkProcess &= processCostType == ProcessCostModeEnum.process;
        }
        // Save first fills missing elements from their sub-elements, then is cancelled, without a
        // tip, when a process entry is required but processentryid is empty; submit runs the same
        // check without the fill.
        if ("save".equals(operateKey)) {
            this.setElementBySubElementForElementEmptyRow();
            if (!checkProcess) {
                return;

            }
            if (this.getModel().getValue("processentryid") == null) {
                args.setCancel(true);
            }
            return;
        }

        if ("submit".equals(operateKey)) {
            if (!checkProcess) {
                return;

            }
            if (this.getModel().getValue("processentryid") == null) {
                args.setCancel(true);
            }
            return;

        }

        // Adding a sub-material row is allowed only under a cost row whose sub-element is of a
        // material or material-cost type.
        if ("newsubentry".equals(operateKey)) {


            this.disableEditSubEntry(args);
            return;

        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After newsubentry the version and aux-property cells of every sub-material row are
        // refreshed and row 0 is reloaded into the panel; after a breakdown row is deleted the
        // sub-material totals are re-summed; after audit the whole form is refreshed.
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "newsubentry":
                this.changeSonEntryEnable();
                break;
            case "subitemdeleteentry":
                //更新子要素成本金额，主物料期初金额也一并计算
                this.updateSubItemInfo(true);
                break;
            case "audit":
                this.getView().invokeOperation("refresh", OperateOption.create());//刷新面板
                break;
        }
    }

    /**
     * 判断当前成本账簿是否已经初始化
     *
     * @param args
     */
    private void checkCostAccountInit(BeforeDoOperationEventArgs args) {
        // Nothing is checked until both org and cost account are set; after that, an account that
        // has finished initialization cancels the operation with an error.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }
        if (AcaCostAccountHelper.isInited(costAccount.getLong("id"), AppIdHelper.getCurAppNum(this.getView()))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本账簿已经结束初始化，不允许当前操作。", "WipCostInitEditPlugin_1", "macc-aca-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 清空所有本期期初金额、本期累计录入量、本期完工数量均为0的行
     */
    private void clearEmptyAmountRow() {
        // Finds cost rows whose amount, year input and year finish values are all zero, nulls
        // counting as zero, and deletes them in one call.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        List<Integer> rowsForRemove = new ArrayList<>(10);
        for (DynamicObject row : entryEntity) {
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
            BigDecimal yearInputAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearinputamt"));
            BigDecimal yearFinishAmount = BigDecimalUtil.getOrZero(row.getBigDecimal("yearfinishamt"));
            if (amount.compareTo(BigDecimal.ZERO) == 0
                    && yearInputAmount.compareTo(BigDecimal.ZERO) == 0
                    && yearFinishAmount.compareTo(BigDecimal.ZERO) == 0) {
                // The row index is taken as seq minus one, so a row with seq 3 is removed at index
                // 2.
                rowsForRemove.add(row.getInt("seq") - 1);
            }
        }
        if (!CadEmptyUtils.isEmpty(rowsForRemove)) {
            int[] rowIndexForRemove = new int[rowsForRemove.size()];
            for (int index = 0; index < rowsForRemove.size(); index++) {
                rowIndexForRemove[index] = rowsForRemove.get(index);
            }
            this.getModel().deleteEntryRows("entryentity", rowIndexForRemove);
        }

    }

    /**
     * 判断当前成本信息-成本要素的成本子要素的要素类别，非物料/物料费用类型不能新增子物料信息
     *
     * @param args
     */
    private void disableEditSubEntry(BeforeDoOperationEventArgs args) {
        // Cancels newsubentry with an error when the focused cost row has no sub-element, or when
        // its sub-element's type is neither of the two codes in CAN_EDIT_SUB_ENTRY_ENTITY_TYPES.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject subElement = entryRowEntity.getDynamicObject("subelement");
        if (subElement == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。", "WipCostInitEditPlugin_2", "macc-aca-formplugin", new Object[0]));
            args.setCancel(true);

        } else if (subElement != null && !CAN_EDIT_SUB_ENTRY_ENTITY_TYPES.contains(subElement.getString("type"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。", "WipCostInitEditPlugin_2", "macc-aca-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 为当前成本要素信息中成本要素项为空的行执行数据回写
     */
    private void setElementBySubElementForElementEmptyRow() {
        // Fills the element of rows that have a sub-element but no element; the element ids for
        // all such sub-elements are fetched in a single helper call.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        Set<Long> subElementIdsForElementEmptyRow = new HashSet<>(16);
        // keyed by the row's seq: rows may share a sub-element
        Map<Integer, Long> rowIndexAndSubElementIdMap = new HashMap<>(16);
        for (DynamicObject row : entryEntity) {
            DynamicObject subElement = row.getDynamicObject("subelement");
            DynamicObject element = row.getDynamicObject("element");
            if (element == null && subElement != null) {
                Long subElementId = (Long) subElement.getPkValue();
                int rowIndex = row.getInt("seq");
                subElementIdsForElementEmptyRow.add(subElementId);
                rowIndexAndSubElementIdMap.put(rowIndex, subElementId);
            }
        }

        Map<Long, Long> subElementIdAndElementIdMap = new HashMap<>(16);
        if (subElementIdsForElementEmptyRow.size() > 0) {
            subElementIdAndElementIdMap = ElementRelationHelper.getSubElementIdAndElementIdMap(subElementIdsForElementEmptyRow);
            this.getModel().beginInit();
            for (Map.Entry<Integer, Long> entrySet : rowIndexAndSubElementIdMap.entrySet()) {
                // Each value goes to index seq minus one; a sub-element without a mapping in the
                // helper's result leaves that row's element null.
                this.getModel().setValue("element", subElementIdAndElementIdMap.get(entrySet.getValue()), entrySet.getKey() - 1);
            }
            this.getModel().endInit();
        }
    }

    /**
     * 设置生产信息
     */
    private void setProductDetailInfo() {
        // Copies from the cost object its material's base unit, its aux property and its material
        // as assigned product, then marks the model unchanged so these derived values alone do not
        // count as an edit. The material is read without a null check, so a cost object must carry
        // one.
        DynamicObject costObject = this.getModel().getDataEntity().getDynamicObject("costobject");
        if (CadEmptyUtils.isEmpty(costObject)) {
            return;
        }
        DynamicObject material = costObject.getDynamicObject("material");
        Map<Long, Long> matBaseUnit = MatHelper.getMatBaseUnit(Collections.singleton((Long) material.getPkValue()));
        if (matBaseUnit != null && matBaseUnit.size() > 0) {
            this.getModel().setValue("baseunit", matBaseUnit.get(material.getPkValue()));
        }

        this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"));//设置辅助属性
        this.getModel().setValue("assignedproduct", material);
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置子物料主基本单位
     *
     * @param changeData
     */
    private void setSubBaseUnit(ChangeData changeData) {
        // Reads the base unit through the changed row's submateriel reference and stores it on
        // that same row, then refreshes the unit cell of the focused sub-material row.
        DynamicObject row = changeData.getDataEntity();
        if (CadEmptyUtils.isEmpty(row)) {
            return;
        }
        // 子物料主基本单位
        DynamicObject baseUnit = row.getDynamicObject("submateriel.baseunit");
        row.set("subbaseunit", baseUnit);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        this.getView().updateView("subbaseunit", entryCurrentRowIndex);
    }

    /**
     * 清空子成本要素分录数据
     *
     * @param changeData 变更数据
     */
    private void clearSubEntryEntity(ChangeData changeData) {
        // Sub-material rows of the changed cost row are dropped only when both the old and the new
        // element exist and their type codes differ; choosing a first element or clearing it keeps
        // them, as does switching between two elements of the same type.
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        if (newValue == null || oldValue == null) {
            return;
        }
        String oldValueType = oldValue.getString("type");
        String newValueType = newValue.getString("type");
        if (!oldValueType.equals(newValueType)) {
            //只有要素类型发生改变的时候，才去掉子成本-子要素分录数据
            DynamicObjectCollection subentryentity = changeData.getDataEntity().getDynamicObjectCollection("subentryentity");
            subentryentity.clear();
            this.getView().updateView("subentryentity");
        }
    }

    /**
     * 选择成本要素后，设置成本子要素
     *
     * @param changeData
     */
    private void setDefaultSubElement(ChangeData changeData) {
        // An empty element also clears the sub-element. Otherwise the org's default pair for the
        // element's type is used only if its element id equals the chosen element, its sub-element
        // is set and that sub-element is not already on any cost row; in every other case the
        // sub-element is cleared.
        DynamicObject row = changeData.getDataEntity();
        DynamicObject element = row.getDynamicObject("element");
        if (CadEmptyUtils.isEmpty(element)) {
            // 成本要素空不应设置子要素
            row.set("subelement", null);
            return;
        }
        // 核算组织
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg == null) {
            return;
        }
        // 获取默认子要素id+成本要素ID
        Long[] defIds = SubElementHelper.getDefSubEleAndEleId(accountorg.getLong("id"), element.getString("type"));
        Set<Long> selectedSubElementIds = getSelectedSubElementIds();
        if (defIds != null && !CadEmptyUtils.isEmpty(defIds[1])
                && defIds[0] == element.getLong("id")
                && !(selectedSubElementIds.contains(defIds[1]))) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("subelement", defIds[1], rowIndex);
        } else {
            // 无对应配置默认成本子要素或成本子要素、存在相同的子要素
            row.set("subelement", null);
        }
    }

    /**
     * 子物料版本设置
     */
    private void subMatVersionF7Setting() {
        // Registers the version lookup so that filterSubmatversion narrows it to versions of the
        // row's sub-material.
        BasedataEdit subMatVersionEdit = (BasedataEdit) getControl("submatversion");
        subMatVersionEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Shows the production org field only for an org that runs multiple factories, and hides it
     * when there is no org.
     */
    private void changManuorgStatus() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null && OrgHelper.isOrgEnableMultiFactory((Long) org.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicking a cost row refreshes sub-material cell enablement and loads sub-material row 0
        // into the panel; clicking a sub-material row loads that row's breakdown.
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if ("entryentity".equals(entryGrid.getEntryKey())) {
            changeSonEntryEnable();
        } else if ("subentryentity".equals(entryGrid.getEntryKey())) {
            showSubItemView(evt.getRow());//显示子要素成本信息
        }
    }

    /**
     * 根据子物料设置各行子物料版本和子物料辅助属性是否可编辑
     */
    private void changeSonEntryEnable() {
        // Each sub-material row's version and aux-property cells are enabled only when its
        // material enables versions or aux properties; afterwards row 0 is loaded into the panel,
        // which, when the panel is shown and there are no rows, disables breakdown add and delete
        // and empties the grid.
        int rowCount = getModel().getEntryRowCount("subentryentity");
        if (rowCount >= 0) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material = (DynamicObject) getModel().getValue("submateriel", i);
                Boolean isenablematerialversion = false;
                Boolean isuseauxptyFlag = false;
                if (material != null) {
                    isenablematerialversion = material.getBoolean("isenablematerialversion");
                    isuseauxptyFlag = material.getBoolean("isuseauxpty");
                }
                this.getView().setEnable(isenablematerialversion, i, new String[]{"submatversion"});
                this.getView().setEnable(isuseauxptyFlag, i, new String[]{"subauxpty"});
            }
            this.showSubItemView(0);
        }
    }

    /**
     * 根据子物料设置指定行子物料版本和子物料辅助属性是否可编辑
     */
    private void changeSonEntryEnable(int rowIndex) {
        // Same enablement rule as above for a single sub-material row, without reloading the
        // panel.
        DynamicObject material = (DynamicObject) getModel().getValue("submateriel", rowIndex);
        Boolean isenablematerialversion = false;
        Boolean isuseauxptyFlag = false;
        if (material != null) {
            isenablematerialversion = material.getBoolean("isenablematerialversion");
            isuseauxptyFlag = material.getBoolean("isuseauxpty");
        }
        this.getView().setEnable(isenablematerialversion, rowIndex, new String[]{"submatversion"});
        this.getView().setEnable(isuseauxptyFlag, rowIndex, new String[]{"subauxpty"});
    }

    /**
     * 排除当前成本账簿下已有在制成本初始化单据的成本核算对象
     *
     * @return 成本核算对象过滤条件
     */
    private QFilter getCostAccountQF() {
        // Builds a filter that leaves out cost objects already used by an aca_wipcostinit record
        // of the same cost account; with no cost account, or no such record, it returns a filter
        // on id not equal to 0.
        DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
        if (costAccount != null) {
            QFilter costAccountQF = new QFilter("costaccount", "=", costAccount.getLong("id"));
            QFilter[] checkQf = new QFilter[]{costAccountQF};
            DynamicObjectCollection res = QueryServiceHelper.query("aca_wipcostinit", "costobject", checkQf);
            if(!CadEmptyUtils.isEmpty(res)){
                List<Long> costObjectList = DynamicObjectHelper.getIdList(res, "costobject");
                return new QFilter("id", "not in", costObjectList);
            }
        }
        return new QFilter("id", "!=", 0L);
    }
}
