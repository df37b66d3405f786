/*
 * Drives a bill form for entering cost amounts per cost element, each main entry row carrying
 * sub-material rows and sub-item detail rows. Lookup lists for header and row fields are narrowed
 * by the accounting org, cost account, cost center or project already chosen, and a lookup is
 * cancelled with a tip when its prerequisite is missing. Property changes keep dependent values in
 * step: currency, default sub-elements, base units, material versions, WBS projects, and amounts
 * rolled up from sub-items to sub-material rows and then to the main row. Operations are also
 * checked before they run: save fills empty elements from their sub-elements, and adding
 * sub-material rows is blocked unless the current sub-element's type is allowed. Two page-cache
 * keys are shared between handlers: subIndex selects the sub-material row that receives summed
 * item amounts, and isFromSubMatVersionChanged marks a material change caused by picking a
 * version.
 */
package kd.macc.aca.formplugin.calc;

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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.common.constants.WipInitSubItem;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Acts as its own row-click listener for both entry grids and its own before-F7 listener for the
 * header and row lookups; registerListener attaches both roles when the form registers listeners.
 */
public class EwipEnterPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
    private final static String MATTYPE = "001";
    private final static String MATCOST = "002";
    /**
     * Sub-element type codes for which adding sub-material rows is allowed; disableEditSubEntry
     * checks the current main row's sub-element type against this list.
     */
    private final static List<String> CAN_EDIT_SUB_ENTRY_ENTITY_TYPES = new ArrayList<String>(10) {{
        add(MATTYPE);
        add(MATCOST);
    }};

    /**
     * The model's entity type name serves as the bill number passed to the permission and
     * cost-center filter helpers below.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both entry grids report row clicks to entryRowClick, which acts only on clicks in the
        // main entry grid.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);

        EntryGrid subentryentity = this.getView().getControl("subentryentity");
        subentryentity.addRowClickListener(this);

        // Each lookup registered from here on is filtered in beforeF7Select under its property
        // name; submatversion gets its own listener in subMatVersionF7Setting instead.
        BasedataEdit manuOrgEdit = this.getControl("manuorg");
        manuOrgEdit.addBeforeF7SelectListener(this);

        BasedataEdit costAccountEdit = this.getControl("costaccount");
        costAccountEdit.addBeforeF7SelectListener(this);

        BasedataEdit costCenterEdit = this.getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(this);

        BasedataEdit costObjectEdit = this.getControl("costobject");
        costObjectEdit.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);

        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);

        BasedataEdit wbs = this.getControl("wbs");
        wbs.addBeforeF7SelectListener(this);

        // 查询已经选择的成本要素
        Set<Long> selectedSubElementIds = this.getSelectedSubElementIds();
        // 委外成本对象不排除已选的成本子要素
        DynamicObject costobjectDyn = this.getModel().getDataEntity().getDynamicObject("costobject");
        if (costobjectDyn != null && costobjectDyn.getBoolean("isoutsource")) {
            selectedSubElementIds.clear();
        }
        // 设置成本要素与成本子要素F7
        ElementHelper.elementAndSubEleF7Setting(this.getModel(), this, selectedSubElementIds);
        // 子物料版本F7
        subMatVersionF7Setting();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the branch; every branch appends conditions to the list's
        // existing QFilters instead of replacing them, and branches that cancel the lookup also
        // show a tip naming the missing prerequisite.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // The header accounting org and cost account are read once here and shared by several
        // branches below; either may be null.
        DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");

        switch (name) {
            case "manuorg":
                // Without an accounting org no permission filter is added, so the manufacturing
                // org list is not narrowed by user permission.
                if (acctOrg != null) {
                    // 有权限的生产组织
                    List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrg.getLong("id"),
                            this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    qFilters.add(new QFilter("id", QCP.in, manuOrgIds));
                }
                break;
            case "costaccount":
                // Without an accounting org, no cost account is listed.
                Object orgId = acctOrg == null ? 0L : acctOrg.getPkValue();
                String curAppNum = AppIdHelper.getCurAppNum(this.getView());
                // The enabled cost accounts are filtered by the org id together with the current
                // app number; an org id of 0 stands for no accounting org.
                QFilter costAccountIdFilter = StartCostHelper.getEnableQfilterByOrg((Long)orgId, null, curAppNum);
                qFilters.add(costAccountIdFilter);
                break;
            case "costcenter":

                // Three cases: with both org and cost account the group-cost filter is used; with
                // only the org the cost-center helper is called with a null second argument; with
                // neither, the list is limited to accountorg equal to 0.
                if (acctOrg != null && costAccount != null) {
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(acctOrg.getLong("id"), costAccount.getLong("id"),
                            this.getView().getFormShowParameter().getAppId(), getBillEntityId());
                    qFilters.add(grpFilter);
                } else if (acctOrg != null) {
                    qFilters.add(CostCenterHelper.getCostCenterFilter(acctOrg.getLong("id"), null, this.getView().getFormShowParameter().getAppId(),
                            getBillEntityId()));
                } else {
                    // 没有核算组织的情况下,不显示任何成本中心
                    qFilters.add(new QFilter("accountorg", QCP.equals, 0L));
                }
                // Whichever branch ran above, cost centers are further limited to the org duty
                // held in BASIC_PRODUCT_ID.
                qFilters.add(new QFilter("orgduty", QCP.equals, DutyIdConstants.BASIC_PRODUCT_ID));
                break;
            case "costobject":
                DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
                // A cost object is chosen within a cost center, so this lookup is cancelled until
                // a cost center is set on the header.
                if (costCenter == null) {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入成本中心。", "EwipEnterPlugin_0", "macc-aca-formplugin",
                            new Object[0]));
                    return;
                }
   
                // The group filter needs both ids; otherwise the list is limited to the header
                // org, or to org 0 when no org is set.
                if (acctOrg != null && costAccount != null) {
                    qFilters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(acctOrg.getLong("id"), costAccount.getLong("id"), "cad_costobject"));
                } else {
                    qFilters.add(new QFilter("org", QCP.equals, acctOrg == null ? 0L : acctOrg.getPkValue()));
                }
                
                qFilters.add(new QFilter("costcenter", QCP.equals, costCenter.getPkValue()));
                // On top of the org and cost-center conditions, only cost objects whose
                // producttype is C are listed.
                qFilters.add(new QFilter("producttype", QCP.equals, "C"));
                break;
            case "period":
                DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
                // Periods are filtered by the cost account's period type, so the lookup cannot
                // open without a cost account.
                if (CadEmptyUtils.isEmpty(costAccountObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "EwipEnterPlugin_2",
                            "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                        costAccountObj.getLong("id")));
                // Adjustment periods are never offered for entry.
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                break;
            case "project":
                // Both a missing org and an empty org id cancel the project lookup with the same
                // tip that the wbs branch uses.
                if (acctOrg == null || CadEmptyUtils.isEmpty(acctOrg.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EwipEnterPlugin_3",
                            "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter pjFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", acctOrg.getLong("id"));
                // Base-data sharing for the accounting org is combined with status C, so only
                // projects in that status are listed.
                pjFilter.and(new QFilter("status",QCP.equals,'C'));
                qFilters.add(pjFilter);
                break;
            case "wbs":
                if (acctOrg == null || CadEmptyUtils.isEmpty(acctOrg.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EwipEnterPlugin_3",
                            "macc-aca-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long orgid = acctOrg.getLong("id");
                // The WBS list depends on the project of the current sub-material row, so that row
                // is read before the filter is built.
                int subIndex = getModel().getEntryCurrentRowIndex("subentryentity");
                DynamicObjectCollection subEntrys =
                        getModel().getEntryEntity("subentryentity");
                DynamicObject subObj = subEntrys.get(subIndex);
                // With no row object the method returns before any WBS condition is added, and the
                // list opens with its existing filters only.
                if (subObj == null)
                    return;
                Long projectId = subObj.getLong("project.id");

                QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs",orgid);
                // The project condition is added only when the row has a project; the org sharing
                // and status C conditions apply in every case.
                if (!CadEmptyUtils.isEmpty(projectId))
                    qfWbs.and(new QFilter("project","=",projectId)) ;
                qfWbs.and(new QFilter("status",QCP.equals,'C'));
                qFilters.add(qfWbs);
                break;
        }
    }

    /**
     * 查询已经选择的成本要素
     */
    private Set<Long> getSelectedSubElementIds() {
        // Scans the main entry rows and keeps the primary key of each chosen sub-element; rows
        // without one are skipped and repeated ids collapse in the set.
        Set<Long> selectedSubElementIds = new HashSet<>(16);
        // 获取分录信息
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject rowObject = entryEntity.get(index);
            DynamicObject subElement = rowObject.getDynamicObject("subelement");
            if (subElement != null) {
                selectedSubElementIds.add((Long)subElement.getPkValue());
            }
        }

        return selectedSubElementIds;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A multi-factory org makes manuorg mandatory; any other org locks it, and
        // changManuorgStatus below also hides it. With no org, neither is done here.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                BasedataEdit manuOrg = this.getControl("manuorg");
                manuOrg.setMustInput(true);
            } else {
                this.getView().setEnable(false, new String[] {"manuorg"});
            }
        }
        // Currency is derived from the bound header data before the custom params from the list
        // may overwrite cost account and period.
        CurrencyHelper.setCurrency(this.getModel(), this.getView());
        this.setCostAccountFromList();
        this.setProductDetailInfo();
        // initamt is always read-only on this form.
        this.getView().setEnable(false, new String[] {"initamt"});

        this.changManuorgStatus();

        // Sub-material rows loaded with the data get their version and auxiliary-property cells
        // enabled according to each material's flags.
        this.changeSonEntryEnable();
    }

    /**
     * Works on the sub-entry row stored under "subIndex" in the page cache if there is one,
     * otherwise on the current row. When isUpdateAmt is true, that row's subamount is written as
     * the sum of the items' samount in init mode, and the grid is refreshed by hand afterwards.
     */
    private void updateSubItemInfo(boolean isUpdateAmt) {
        // A row index kept in the page cache under subIndex takes precedence over the grid's
        // current row; an index outside the collection makes the method return without changes.
        int subIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        if (this.getPageCache().get("subIndex") != null) {
            subIndex = Integer.parseInt(this.getPageCache().get("subIndex"));
        }
        DynamicObjectCollection subEntrys =
                getModel().getEntryEntity("subentryentity");
        // Without a sub-material row to work on, there is no subamount to write.
        if (subIndex < 0 || subIndex >= subEntrys.size()) {
            return;
        }
        DynamicObject subObj = subEntrys.get(subIndex);

        // The total is the plain sum of samount over all sub-item detail rows; for example 10.00,
        // 5.50 and -2.00 give 13.50.
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (DynamicObject dyn : getModel().getEntryEntity("subitemdetail")) {
            totalAmt = totalAmt.add(dyn.getBigDecimal("samount"));
        }
        // The value is set on the row object rather than through the model, which is why the grid
        // is refreshed by hand after endInit.
        subEntrys.beginInit();

        // With isUpdateAmt false nothing is written, and only the refresh below takes place.
        if (isUpdateAmt)
            subObj.set("subamount", totalAmt);

        subEntrys.endInit();
        getView().updateView("subentryentity");
    }

    /**
     * Splits adjAmt over the sub-items by ratio in the field chosen by propertyName: subamount
     * uses samount, matyearinputamt uses syearinamt, and any other name uses syearcomamt. A single
     * item gets ratio 1, a zero adjAmt gives every item ratio 0, and otherwise each item's ratio
     * is its current amount over the total of all items.
     */
    private void calcWipInitSubItemAmt(List<WipInitSubItem> subitems, String propertyName, BigDecimal adjAmt) {
        if (adjAmt == null)
            adjAmt = BigDecimal.ZERO;
        if (subitems.size() == 1) {
            setSubitemRadio(subitems, BigDecimal.ONE);
        } else if (adjAmt.compareTo(BigDecimal.ZERO) == 0) {
            setSubitemRadio(subitems, BigDecimal.ZERO);
        } else {
            BigDecimal totalAmt = BigDecimal.ZERO;
            BigDecimal absMaxAmt = null;
            for (WipInitSubItem subitem : subitems) {
                BigDecimal dAmt = null;
                if ("subamount".equals(propertyName))
                    dAmt = subitem.getSamount();
                else if ("matyearinputamt".equals(propertyName))
                    dAmt = subitem.getSyearinamt();
                else
                    dAmt = subitem.getSyearcomamt();
                totalAmt = totalAmt.add(dAmt);
                if (absMaxAmt == null || dAmt.abs().compareTo(absMaxAmt.abs()) > 0) {
                    absMaxAmt = dAmt;
                }
            }
            // When the amounts cancel out, the one with the largest absolute value becomes the
            // divisor, and the first such item wins ties. Example: 30 and -30 sum to 0, the
            // divisor is 30, and the ratios are 1 and -1.
            if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                totalAmt = absMaxAmt;
            }
            // If even the largest amount is zero, all items share equally at ten decimals; three
            // items get 0.3333333333 each.
            if (totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subitems.size()), 10, RoundingMode.HALF_UP);
                setSubitemRadio(subitems, radio);
            } else {
                for (WipInitSubItem subitem : subitems) {
                    BigDecimal dAmt = null;
                    if ("subamount".equals(propertyName))
                        dAmt = subitem.getSamount();
                    else if ("matyearinputamt".equals(propertyName))
                        dAmt = subitem.getSyearinamt();
                    else
                        dAmt = subitem.getSyearcomamt();
                    // Example: amounts 20 and 60 with total 80 give ratios 0.2500000000 and
                    // 0.7500000000.
                    subitem.setRadio(dAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                }
            }
        }

        BigDecimal diffAmt = adjAmt;
        WipInitSubItem maxSubItem = null;
        // Each share is rounded half-up to the header currency's amount precision, or to 2
        // decimals when no currency is set.
        int precise = getCurrencyPrecision();

        for (WipInitSubItem subitem : subitems) {

            // The item with the largest ratio is kept, the first one winning ties, so it can
            // absorb the rounding remainder below.
            if (maxSubItem == null || maxSubItem.getRadio().compareTo(subitem.getRadio()) < 0) {
                maxSubItem = subitem;
            }
            if ("subamount".equals(propertyName)) {
                subitem.setSamount(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSamount());
            } else if ("matyearinputamt".equals(propertyName)) {
                subitem.setSyearinamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearinamt());
            } else {
                subitem.setSyearcomamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
                diffAmt = diffAmt.subtract(subitem.getSyearcomamt());
            }
        }
        // The leftover from rounding goes to the largest-ratio item, so the items sum exactly to
        // adjAmt. Example: 100.00 over three equal ratios gives 33.33 each, and the remaining 0.01
        // makes the first item 33.34.
        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxSubItem != null) {
            if ("subamount".equals(propertyName))
                maxSubItem.setSamount(maxSubItem.getSamount().add(diffAmt));
            else if ("matyearinputamt".equals(propertyName))
                maxSubItem.setSyearinamt(maxSubItem.getSyearinamt().add(diffAmt));
            else
                maxSubItem.setSyearcomamt(maxSubItem.getSyearcomamt().add(diffAmt));
        }
    }

    private void setSubitemRadio(List<WipInitSubItem> subitems, BigDecimal radio) {
        for (WipInitSubItem subitem : subitems) {
            subitem.setRadio(radio);
        }
    }

    private int getCurrencyPrecision() {
        DynamicObject currency = getModel().getDataEntity().getDynamicObject("currency");
        if (currency == null) {
            // No currency on the header means 2 decimals.
            return 2;
        }
        return currency.getInt("amtprecision");
    }

    /**
     * 设置成本账簿
     */
    private void setCostAccountFromList() {
        FormShowParameter fsp = getView().getFormShowParameter();
        // Both params arrive as string ids in the form's show parameters; an empty or absent param
        // leaves the field as bound.
        String costAccountId = (String) fsp.getCustomParam("costaccountId");
        String periodId = (String) fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
        }
        if (!CadEmptyUtils.isEmpty(periodId)) {
            this.getModel().setValue("period", periodId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Row index and new value come from the first change only; the cases below that use them
        // act on that one row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            // A new cost account or period recomputes the header currency.
            case "costaccount":
                CurrencyHelper.setCurrency(this.getModel(), this.getView());
                break;
            case "period":
                CurrencyHelper.setCurrency(this.getModel(), this.getView());
                break;
            case "element":
                //设置默认的成本子要素
                getModel().beginInit();
                this.setDefaultSubElement(changeSet[0]);
                getModel().endInit();
                // 清除录入子物料清单数据
                this.clearSubEntryEntity(changeSet[0]);
                this.getView().updateView("entryentity");
                break;
            case "subelement":
                getModel().beginInit();
                ElementHelper.setElement(e, this.getView());
                getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            case "submateriel":
                // A new sub-material refreshes the row's base unit and the enabled state of its
                // version and auxiliary-property cells.
                this.setSubBaseUnit(changeSet[0]);
                this.changeSonEntryEnable(rowIndex);
                // When the material change came from picking a version in setSubMat, the version
                // just picked must not be cleared.
                if(this.getPageCache().get("isFromSubMatVersionChanged") != null)
                    return;
                this.clearSubMatVersion();
                break;
            case "submatversion":
                // Picking a version writes the version's material into submateriel, which runs the
                // submateriel case above inside that call.
                this.setSubMat();
                break;
            case "costobject":
                this.setProductDetailInfo();
                break;
            case "org":
                this.changManuorgStatus();
                break;
            case "ssubelement":
                // The element of a sub-item detail row follows from its sub-element through
                // cad_elementdetail; when no detail row matches, selement keeps its value.
                DynamicObject subEle=  (DynamicObject) this.getView().getModel().getValue("ssubelement",rowIndex);
                if(subEle == null)
                    return;
                long subElementId = subEle.getLong("id");
                QFilter qfSubElement = new QFilter("subelement","=",subElementId);
                DynamicObject elementDetail =  QueryServiceHelper.queryOne("cad_elementdetail","element",new QFilter[]{qfSubElement});
                if(elementDetail!=null)
                    this.getView().getModel().setValue("selement",elementDetail.getLong("element"),rowIndex);
                // Only the sub-material grid is refreshed here; the subamount is not recomputed.
                updateSubItemInfo(false);
                break;
            case "samount":
            case "syearinamt":
            case "syearcomamt":
                // All three item amount fields trigger the same call, which sums samount into the
                // target row's subamount.
                updateSubItemInfo(true);
                break;
            case "subamount":
                // A changed subamount rolls up into the amount of the current main entry row.
                this.setAfterSubAmount(rowIndex);
                break;
            case "project":
                // A new project empties wbs, since WBS choices are filtered by project.
                this.getModel().setValue("wbs",null);
                break;
            case "wbs":
                if (newValue != null) {
                    // Picking a WBS fills the row's project from the WBS record, and an empty WBS
                    // leaves the project unchanged.
                    DynamicObject row = changeSet[0].getDataEntity();
                    if (CadEmptyUtils.isEmpty(row)){
                        return;
                    }
                    Long wbsId = ((DynamicObject) newValue).getLong("id");
                    QFilter qFilter = new QFilter("id", QCP.equals, wbsId);
                    DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                    Long projectId = wbs.getLong("project");
                    if (CadEmptyUtils.isEmpty(projectId)){
                        return;
                    }
                    // The project is set on the row object instead of through setValue, which
                    // would otherwise run the project case and empty the WBS just picked.
                    row.set("project",BusinessDataServiceHelper.loadSingleFromCache(projectId,"bd_project"));
                    int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
                    getView().updateView("project",entryCurrentRowIndex);
                }
                break;
            default:
                break;
        }
    }

    private void setAfterSubAmount(int index) {
        // Sums subamount over the current main row's sub-material rows, with null counting as
        // zero, and writes the sum to that row's amount. Example: 12.50, null and 7.50 give 20.00;
        // an empty sub-collection leaves amount as it was.
        int entryindex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entrys =
                getModel().getEntryEntity("entryentity");
        DynamicObject entryObj = entrys.get(entryindex);
        if (entryObj != null) {
            DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
            if (CadEmptyUtils.isEmpty(subentryentity)) {
                return;
            }
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (DynamicObject dyn : subentryentity) {
                BigDecimal subamount = BigDecimalUtil.getOrZero(dyn.getBigDecimal("subamount"));
                totalAmt = totalAmt.add(subamount);
            }
            getModel().setValue("amount", totalAmt, entryindex);
        }

    }

    /**
     * 设置子物料
     */
    private void setSubMat() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject subMatVersionObj = (DynamicObject) getModel().getValue("submatversion", entryCurrentRowIndex);
        // No version, or a version without a material, leaves the sub-material row unchanged.
        if (subMatVersionObj == null) {
            return;
        }
        DynamicObject material = subMatVersionObj.getDynamicObject("material");
        if (material == null) {
            return;
        }
        // The flag lives only for the duration of the setValue call, so the submateriel handler
        // that runs inside it skips clearing the version; removing it afterwards makes later
        // manual material changes clear the version again.
        this.getPageCache().put("isFromSubMatVersionChanged","true");
        getModel().setValue("submateriel", material, entryCurrentRowIndex);
        this.getPageCache().remove("isFromSubMatVersionChanged");
        getView().updateView("submateriel", entryCurrentRowIndex);
    }

    /**
     * 清除子物料版本的值
     */
    private void clearSubMatVersion() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        // The version is cleared in init mode, and the cell is refreshed explicitly afterwards.
        this.getModel().beginInit();
        getModel().setValue("submatversion", null, entryCurrentRowIndex);
        this.getModel().endInit();
        getView().updateView("submatversion", entryCurrentRowIndex);
    }

    /**
     * 操作之前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Every operation except close passes through checkCostAccountInit before the save and
        // newsubentry handling below.
        switch (operateKey) {
            case "close":
                break;
            default:
                checkCostAccountInit(args);
                break;
        }

        if ("save".equals(operateKey)) {
            // 保存前设置成本要素
            this.setElementBySubElementForElementEmptyRow();
        } else if("newsubentry".equals(operateKey)) {// 成本子要素不是物料或者物料费用属性时,不允许编辑子物料信息
            // Adding a sub-material row may be cancelled here when the current main row's
            // sub-element type is not allowed.
            this.disableEditSubEntry(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "newsubentry":
                // A newly added sub-material row has no material yet, so its version and
                // auxiliary-property cells are set to disabled.
                this.changeSonEntryEnable();
                break;
            case "subitemdeleteentry":
                // After a sub-item row is deleted, the subamount of the row targeted by
                // updateSubItemInfo is summed again from the items left.
                this.updateSubItemInfo(true);
                break;
            case "audit":
                // After an audit the form runs its refresh operation to reload the bill.
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
        }
    }

    private void checkCostAccountInit(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");

        if(!CadEmptyUtils.isEmpty(org) && !CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }

    }

    /**
     * 如果当前成本信息·成本子要素不是物料或者物料费用属性，那么不允许编辑子物料清单
     */
    private void disableEditSubEntry(BeforeDoOperationEventArgs args) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject subElement = entryRowEntity.getDynamicObject("subelement");

        // A missing sub-element and a type code outside CAN_EDIT_SUB_ENTRY_ENTITY_TYPES both show
        // an error and cancel the operation.
        if (subElement == null
                || (subElement != null && !CAN_EDIT_SUB_ENTRY_ENTITY_TYPES.contains(subElement.getString("type")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。", "EwipEnterPlugin_1", "macc-aca-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 设置成本要素空行的成本要素
     */
    private void setElementBySubElementForElementEmptyRow() {
        // 获取分录信息
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // 需要查询成本要素的子要素ID
        Set<Long> subElementIdsForElementEmptyRow = new HashSet<>(16);
        // 成本子要素对应的序号, keyed by the row's seq: rows may share a sub-element
        Map<Integer, Long> seqAndSubElementIdMap = new HashMap<>(16);
        // Only rows with an empty element but a chosen sub-element are gathered, and the mapping
        // service is queried once for all of their sub-elements.
        for (DynamicObject row : entryEntity) {
            DynamicObject subElement = row.getDynamicObject("subelement");
            DynamicObject element = row.getDynamicObject("element");
            if (element == null && subElement != null) {
                Long subElementId = (Long)subElement.getPkValue();
                int seq = row.getInt("seq");

                subElementIdsForElementEmptyRow.add(subElementId);
                seqAndSubElementIdMap.put(seq, subElementId);
            }
        }

        Map<Long, Long> subElementIdAndElementIdMap = new HashMap<>(16);
        if (subElementIdsForElementEmptyRow.size() > 0) {
            subElementIdAndElementIdMap =
                    ElementRelationHelper.getSubElementIdAndElementIdMap(subElementIdsForElementEmptyRow);

            // The elements are written in init mode, just before the save continues.
            getModel().beginInit();
            for (Map.Entry<Integer, Long> entry : seqAndSubElementIdMap.entrySet()) {
                // The row's seq starts at 1, so seq - 1 is used as the model row index; a
                // sub-element without a mapped element writes null.
                this.getModel().setValue("element", subElementIdAndElementIdMap.get(entry.getValue()),
                        entry.getKey() - 1);
            }
            getModel().endInit();
        }
    }

    /**
     * 设置生产明细基本信息
     */
    private void setProductDetailInfo() {
        DynamicObject costObject = this.getModel().getDataEntity().getDynamicObject("costobject");
        if (CadEmptyUtils.isEmpty(costObject)) {
            return;
        }

        DynamicObject material = costObject.getDynamicObject("material");
        // The base-unit map is keyed by material id; a null or empty map leaves baseunit
        // unchanged.
        Map<Long, Long> matBaseUnit = MatHelper.getMatBaseUnit(Collections.singleton((Long)material.getPkValue()));
        if (matBaseUnit != null && matBaseUnit.size() > 0) {
            this.getModel().setValue("baseunit", matBaseUnit.get(material.getPkValue()));
        }

        // 成本对象物料辅助属性
        this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"));
        // 物料
        this.getModel().setValue("assignedproduct", material);
        // 清除实体是否发生变动的标记信息，防止因上述设置导致的实体变动，而出现保存时的提示
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取子物料的基本单位
     *
     * @param changeData 改变数据
     */
    private void setSubBaseUnit(ChangeData changeData) {
        // Takes the base unit through the submateriel reference on the changed row, stores it on
        // that row, and then refreshes the cell at the current sub-material row index.
        DynamicObject row = changeData.getDataEntity();
        if (CadEmptyUtils.isEmpty(row)) {
            return;
        }
        DynamicObject baseUnit = row.getDynamicObject("submateriel.baseunit");
        row.set("subbaseunit", baseUnit);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        getView().updateView("subbaseunit", entryCurrentRowIndex);
    }

    /**
     * 成本要素类型发生改变时,清空"录入子物料清单"标签页的数据
     */
    private void clearSubEntryEntity(ChangeData changeData) {
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
        // Setting an element from or to empty leaves the sub-material rows as they are.
        if (newValue == null || oldValue == null) {
            return;
        }
        String oldValueType = oldValue.getString("type");
        String newValueType = newValue.getString("type");

        if (!oldValueType.equals(newValueType)) {
            changeData.getDataEntity().getDynamicObjectCollection("subentryentity").clear();
            this.getView().updateView("subentryentity");
        }

    }

    /**
     * 设置默认的成本子要素
     */
    private void setDefaultSubElement(ChangeData changeData) {
        DynamicObject row = changeData.getDataEntity();
        DynamicObject element = row.getDynamicObject("element");
        // Without an element the row's sub-element is cleared; without an accounting org an
        // existing sub-element is kept.
        if (CadEmptyUtils.isEmpty(element)) {
            row.set("subelement", null);
            return;
        }
        // 设置成本要素的默认子要素
        DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
        if (acctOrg == null) {
            return;
        }

        // Index 0 is compared with the element id and index 1 is used as the sub-element id, per
        // the check below; the lookup uses the org and the element's type.
        Long[] defIds = SubElementHelper.getDefSubEleAndEleId(acctOrg.getLong("id"), element.getString("type"));
        // 查询已经选择的成本要素
        Set<Long> selectedSubElementIds = this.getSelectedSubElementIds();

        // 默认子要素不为空,默认子要素所属要素为当前成本要素,并且当前默认子要素未被选择
        if (defIds != null && !CadEmptyUtils.isEmpty(defIds[1])
                && defIds[0] == element.getLong("id")
                && !selectedSubElementIds.contains(defIds[1])) {

            // The default is set only when it belongs to this element and no main row already uses
            // it; otherwise the sub-element is cleared.
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("subelement", defIds[1], rowIndex);
        } else {
            row.set("subelement", null);
        }
    }

    /**
     * 子物料版本的F7配置
     */
    private void subMatVersionF7Setting() {
        BasedataEdit subMatVersionEdit = this.getControl("submatversion");
        // Each time the version list opens, the offered versions are the bd_bomversion records of
        // the current row's sub-material; with no material, no extra filter is added.
        subMatVersionEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
            DynamicObject subMaterial= (DynamicObject) this.getModel().getValue("submateriel",entryCurrentRowIndex);
            if(subMaterial!=null){
                Object subMatId = subMaterial.getPkValue();
                QFilter subMatIdFilter = new QFilter("material",QCP.equals,subMatId);
                // The matching version ids are fetched by primary key and added to the list as an
                // id IN condition.
                List<Object> versionIds = QueryServiceHelper.queryPrimaryKeys("bd_bomversion",new QFilter[]{subMatIdFilter},null,-1);
                QFilter versionIdsFilter = new QFilter("id",QCP.in,versionIds);
                filterParameter.getQFilters().add(versionIdsFilter);
            }

        });
    }

    private void changManuorgStatus() {
        DynamicObject accountorg= (DynamicObject) this.getModel().getValue("org");
        // manuorg is shown only for an accounting org with multi-factory enabled; this runs on
        // bind and whenever org changes.
        if(accountorg!=null&& OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())){
            getView().setVisible(true,new String[] {"manuorg"});
        }else{
            getView().setVisible(false,new String[] {"manuorg"});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Clicks on the sub-material grid are ignored; a main-row click re-applies the enabled
        // states to the sub-material rows then in the model.
        if ("entryentity".equals(entryGrid.getEntryKey())) {
            changeSonEntryEnable();
        }
    }
    private void changeSonEntryEnable() {
        // For each sub-material row the version cell is editable only if its material enables
        // versions, and the auxiliary property only if the material uses one; rows without a
        // material get both cells locked.
        int rowCount = this.getModel().getEntryRowCount("subentryentity");
        if (rowCount >= 0) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material= (DynamicObject) this.getModel().getValue("submateriel",i);
                Boolean isenablematerialversion = false;
                Boolean isuseauxptyFlag = false;
                if (material != null) {
                    isenablematerialversion = material.getBoolean("isenablematerialversion");
                    isuseauxptyFlag = material.getBoolean("isuseauxpty");
                }
                getView().setEnable(isenablematerialversion, i, "submatversion");
                getView().setEnable(isuseauxptyFlag, i, "subauxpty");
            }

        }
    }

    private void changeSonEntryEnable(int rowIndex) {

        // Applies the same rule as the loop above to one row only, when that row's material
        // changes.
        DynamicObject material = (DynamicObject) this.getModel().getValue("submateriel", rowIndex);
        Boolean isenablematerialversion = false;
        Boolean isuseauxptyFlag = false;
        if (material != null) {
            isenablematerialversion = material.getBoolean("isenablematerialversion");
            isuseauxptyFlag = material.getBoolean("isuseauxpty");
        }
        getView().setEnable(isenablematerialversion, rowIndex, "submatversion");
        getView().setEnable(isuseauxptyFlag, rowIndex, "subauxpty");
    }

}
