/*
 * Backs an entry form for work-in-process count quantities. The user picks an accounting
 * organization, a cost account, an optional manufacturing organization and cost centers, and the
 * plugin fills the "entryentity" grid with book quantities from WipCostCheckService merged with
 * counts already saved in aca_wipcostchecksave. beforeF7Select narrows each picker, and
 * propertyChanged recomputes derived columns row by row. Toolbar items and form operations are
 * checked against permissions before they refresh, import or save. afterBindData, the refresh
 * item, the refresh operation, refreshCheckNum and the import close callback all rebuild the grid
 * through loadDataByCondition, which stores the filters it used in the page cache so
 * buildSaveParam can pass exactly those to the save operation.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.business.wipcostcheck.WipCostCheckService;
import kd.macc.aca.common.vo.WipCostCheckSave;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 在产品盘点录入
 */
public class WipCostCheckPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(WipCostCheckPlugin.class);

    /**
     * Hooks the toolbar clicks and routes the F7 selection of the four header basedata fields back
     * to this plugin, so beforeF7Select can narrow each popup list before it opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        BasedataEdit orgBaseData = this.getControl("org");
        orgBaseData.addBeforeF7SelectListener(this);
        BasedataEdit manuorgf = this.getControl("manuorgf");
        manuorgf.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenterf = this.getControl("costcenterf");
        costcenterf.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the field key; any other field opens its F7 list with no extra filter
        // added here.
        String key = evt.getProperty().getName();
        switch (key) {
            case "org":
                this.filterOrg(evt);
                break;
            case "manuorgf":
                this.filterManuorgf(evt);
                break;
            case "costaccount":
                this.filterCostaccount(evt);
                break;
            case "costcenterf":
                this.filterCostcenterf(evt);
                break;
        }
    }

    /**
     * 核算组织有权限的组织字段过滤
     **/
    private void filterOrg(BeforeF7SelectEvent evt){
        // The cast assumes the F7 opens as a list; filters added to the list filter parameter's
        // own QFilter collection are applied to the popup.
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // Limits the accounting organization list to the organization ids the helper reports the
        // user has permission on for the view type passed here.
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
        qFilters.add(new QFilter("id", QCP.in, hasPermOrgIdsByOrgViewType));
    }

    /**
     * 制造组织有权限的组织字段过滤
     **/
    private void filterManuorgf(BeforeF7SelectEvent evt){
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // Manufacturing organizations depend on the accounting organization, so the filter cannot
        // be built until one is chosen.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            // Asks for the production organizations the user may use under this accounting
            // organization, scoped by this form's entity name and the app id of the form show
            // parameter.
            List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            DynamicObject manuorg = (DynamicObject)this.getModel().getValue("manuorgf");
            // The manufacturing organization already in the header is removed from the candidate
            // ids, so the popup offers only the other permitted ones; the removal is skipped when
            // nothing is selected or the list is empty.
            if (!ObjectUtils.isEmpty(manuorg)&&!CollectionUtils.isEmpty(manuOrgIds)) {
                manuOrgIds.remove((Long)manuorg.getPkValue());
            }
            qFilters.add(new QFilter("id", QCP.in, manuOrgIds));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostCheckPlugin_1", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 核算组织下的成本账簿字段过滤
     **/
    private void filterCostaccount(BeforeF7SelectEvent evt){
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            // Restricts cost accounts to the filter StartCostHelper builds for this accounting
            // organization and the "aca" app.
            qFilters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "aca"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostCheckPlugin_1", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 成本中心字段过滤
     *
     */
    private void filterCostcenterf(BeforeF7SelectEvent evt){
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        // An accounting organization is required; the cost account is optional and only chooses
        // which cost-center filter is used.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostCheckPlugin_1", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Starting from an always-true filter lets either branch below be and-ed on in the same
        // way.
        QFilter filter = QFilter.of("1=1");
        // When a cost account is chosen and GroupCostHelper reports markup elimination for it, the
        // group-cost cost-center filter for org and account applies; otherwise CostCenterHelper's
        // per-organization filter is built with no cost account.
        if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))){
            QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"),this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
            filter.and(grpFilter);
        } else {
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"),null,this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
            filter.and(costCenterFilter);
        }
        // Only cost centers whose organization duty equals DutyIdConstants.BASIC_PRODUCT_ID are
        // kept.
        filter.and(new QFilter("orgduty", QCP.equals, DutyIdConstants.BASIC_PRODUCT_ID));
        Set<Long> ids = new HashSet<>(10);
        // The combined filter is run against bos_costcenter to get concrete ids, because the
        // data-rule intersection below works on id sets.
        DataSet ds = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter", "id", filter.toArray(), null);
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }

        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(org.getLong("id"));
        // Fetches the cost centers the user's dynamic data rule allows on aca_wipcostchecksave for
        // this organization; the same call is used as the fallback in
        // getDynamicObjectCollectionValueId.
        Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "aca_wipcostchecksave", "47150e89000000ac", orgIds);
        // An empty rule result leaves the query ids unchanged; otherwise only ids in both sets
        // remain, e.g. query ids {1,2,3} and rule ids {2,4} give {2}.
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            ids.retainAll(dyDataRuleCostCenterIds);
        }
        qFilters.add(new QFilter("id", QCP.in, ids));
    }

    /**
     * Returns the entity type name of the bound model; filterManuorgf passes it as the form number
     * when asking for permitted production organizations.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // orgId keeps the request-context organization even when that organization fails the
        // function check and is not written to the field, so the permission check below then uses
        // it.
        Long orgId = 0L;
        Object org = this.getModel().getValue("org");
        if (org == null) {
            orgId = RequestContext.get().getOrgId();
            // The context organization is defaulted into the header only when OrgUnitServiceHelper
            // confirms it has the organization function code passed here.
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        } else {
            orgId = ((DynamicObject) org).getLong("id");
        }

        Object costaccount = this.getModel().getValue("costaccount");
        // A cost account is defaulted only when none is bound; the current period of the control
        // entity for org and account is then written to periodf.
        if (costaccount == null) {
            Long costAccountByAccoutOrg = this.getCostAccountByAccoutOrg();
            this.getModel().setValue("costaccount", costAccountByAccoutOrg);
            DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountByAccoutOrg);
            if (sysCtrlPeriod != null) {
                this.getModel().setValue("periodf", sysCtrlPeriod.getLong("currentperiod"));
                this.getView().updateView("periodf");
            }
            this.getView().updateView("costaccount");
        }

        // Hides the manufacturing organization header field and grid columns when the organization
        // does not use multiple factories, and clears the header value.
        this.changeManuorgStatus(true);

        // These are read after the defaults above so the initial query uses them; with no cost
        // centers selected the data-rule cost centers are used instead.
        Long manuorgfId = this.getDynamicObjectValueId("manuorgf");
        Long costaccountId = this.getDynamicObjectValueId("costaccount");
        Set<Long> costcenterfIds = this.getDynamicObjectCollectionValueId("costcenterf");
        //【刷新】权限控制（无权限不默认查询）
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, "aca", "aca_wipcostcheck", "1MA5KNE0EUUA") == 1;
        // Without the refresh permission the grid stays empty instead of being queried on open.
        if (!hasPerm) {
            return;
        }
        // The background parameter wipCostCheckDefQuery, read with "1" as its default, decides
        // whether the grid loads automatically; saved entries are merged in because isLoadUserData
        // is true.
        boolean isBindSearch = "1".equals(CadBgParamUtils.getCadBgParamForString("wipCostCheckDefQuery", "1"));
        if (isBindSearch) {
            loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfIds, true);
        }
    }

    private Set<Long> getDynamicObjectCollectionValueId(String fieldName) {
        // Cost centers are a multi-select basedata field, so each selected entry's id is read
        // through fbasedataid.id.
        DynamicObjectCollection value = this.getModel().getDataEntity().getDynamicObjectCollection(fieldName);
        if (value != null && !value.isEmpty()) {
            return value.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }
        // With no selection, falls back to the cost centers the user's data rule allows for the
        // header organization, which is 0 when none is set.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(this.getDynamicObjectValueId("org"));
        return ImportServiceHelper.getDyDataRuleCostCenter(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "aca_wipcostchecksave", "47150e89000000ac", orgIds);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; its row index addresses the entry row
        // for the grid fields.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 当前物料，用于取数量精度
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        switch (e.getProperty().getName()) {
            case "checknum":
                //实盘数量
                BigDecimal newCheckNum = (BigDecimal) newValue;
                // A cleared value is ignored; a negative count is rejected and the old value is
                // written back inside beginInit and endInit so the write-back does not fire this
                // handler again.
                if (newValue == null) {
                    return;
                } else if (newCheckNum.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("实盘数量必须大于或者等于零，请检查。", "WipCostCheckPlugin_2", "macc-aca-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("checknum", oldValue, rowIndex);
                    this.getModel().endInit();
                    return;
                }
                // Rounds half up to the base unit precision of the material, e.g. precision 2
                // turns 3.456 into 3.46; without a material the precision stays 0 and 3.5 becomes
                // 4.
                int precision = 0;
                if (material != null) {
                    precision = material.getInt("baseunit.precision");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到当前产品编码的单位精度，默认精度取0，请注意。", "WipCostCheckPlugin_3", "macc-aca-formplugin", new Object[0]));
                }
                newCheckNum = newCheckNum.setScale(precision, BigDecimal.ROUND_HALF_UP);
                // The rounded value is written silently, then profitnum, user and optime are
                // recomputed for the same row.
                this.getModel().beginInit();
                this.getModel().setValue("checknum", newCheckNum, rowIndex);
                this.getModel().endInit();
                this.changeValueBychecknum(newCheckNum, rowIndex);
                break;
            case "org":
                // Passing false limits the visibility change to the header field; the grid columns
                // are left until the next load.
                this.changeManuorgStatus(false);
                // Changing the accounting organization resets the cost account to its default and
                // re-derives the period, because both belong to the organization.
                this.getModel().setValue("periodf", null);
                Long costAccountByAccoutOrg = this.getCostAccountByAccoutOrg();
                this.getModel().setValue("costaccount", costAccountByAccoutOrg);
                // The period lookup is skipped when the organization was cleared or no default
                // cost account was found, leaving periodf empty.
                if (newValue != null && !CadEmptyUtils.isEmpty(costAccountByAccoutOrg)) {
                    Long orgId = ((DynamicObject) newValue).getLong("id");

                    DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountByAccoutOrg);
                    if (sysCtrlPeriod != null) {
                        this.getModel().setValue("periodf", sysCtrlPeriod.getLong("currentperiod"));
                        this.getView().updateView("periodf");
                    }
                }
                // Manufacturing organization and cost centers are cleared because their valid
                // choices depend on the accounting organization.
                this.getModel().setValue("manuorgf",null);
                this.getModel().setValue("costcenterf",null);
                break;

            case "costaccount":
                Object org = this.getModel().getValue("org");
                // The period is cleared first, so a cost account with no control-entity row for
                // this organization leaves periodf empty.
                this.getModel().setValue("periodf", null);
                if (newValue != null && org != null) {
                    Long orgId = ((DynamicObject) org).getLong("id");
                    Long costAccountId = ((DynamicObject) newValue).getLong("id");

                    DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountId);
                    if (sysCtrlPeriod != null) {
                        this.getModel().setValue("periodf", sysCtrlPeriod.getLong("currentperiod"));
                        this.getView().updateView("periodf");
                    }
                }
                break;

            // A completion adjustment changes completed quantity, book work in process and counted
            // quantity together. Example: currentfinish 80 and adjustment -10 give fincheckqty 70;
            // startnum 50, startchangenum 0 and currentinput 40 give endproducting 50 + 0 + 40 -
            // 70 = 20; with endproductchange 5, checknum becomes 25.
            case "finadjustqty":
                //完工调整数量
                BigDecimal finAdjustQty = (BigDecimal) newValue;
                if (finAdjustQty == null) {
                    return;
                }
                int finAdjustPrecision = 0;
                if (material != null) {
                    finAdjustPrecision = material.getInt("baseunit.precision");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到当前产品编码的单位精度，默认精度取0，请注意。", "WipCostCheckPlugin_3", "macc-aca-formplugin", new Object[0]));
                }
                // Rounded half up to the base unit precision of the material, or to 0 places
                // without a material, before it is used in the sums below.
                finAdjustQty = finAdjustQty.setScale(finAdjustPrecision, BigDecimal.ROUND_HALF_UP);
                if (newValue != null) {
                    Object currentfinish = this.getModel().getValue("currentfinish", rowIndex);
                    // Without a completed quantity on the row nothing can be derived, so the
                    // handler stops.
                    if (currentfinish == null) {
                        return;
                    }
                    BigDecimal finQty = new BigDecimal(currentfinish.toString());
                    BigDecimal finCheckQty = finAdjustQty.add(finQty);

                    // Rejects an adjustment that would make completed quantity negative, e.g.
                    // currentfinish 80 and adjustment -90 give -10, and restores the previous
                    // adjustment silently.
                    if (BigDecimal.ZERO.compareTo(finCheckQty) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能将完工数量调整为小于零，请检查。", "WipCostCheckPlugin_20", "macc-aca-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("finadjustqty", oldValue, rowIndex);
                        this.getModel().endInit();
                        return;
                    }

                    // Rows built by loadDataByCondition carry zero instead of null for these four
                    // quantities.
                    BigDecimal startnum = (BigDecimal) this.getModel().getValue("startnum", rowIndex);
                    BigDecimal startchangenum = (BigDecimal) this.getModel().getValue("startchangenum", rowIndex);
                    BigDecimal currentinput = (BigDecimal) this.getModel().getValue("currentinput", rowIndex);
                    BigDecimal endproductchange = (BigDecimal) this.getModel().getValue("endproductchange", rowIndex);

                    // Book work in process equals opening plus opening adjustment plus input minus
                    // adjusted completion; the counted quantity adds the ending adjustment to it.
                    BigDecimal endproducting = startnum.add(startchangenum).add(currentinput).subtract(finCheckQty);
                    BigDecimal checkNum = endproducting.add(endproductchange);

                    // An adjustment that pushes book work in process below zero is refused and the
                    // previous value restored, e.g. startnum 10, input 5, adjusted completion 20
                    // gives -5.
                    if (BigDecimal.ZERO.compareTo(endproducting) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能将期末在产品账存数调整为小于零,请检查。", "WipCostCheckPlugin_18", "macc-aca-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("finadjustqty", oldValue, rowIndex);
                        this.getModel().endInit();
                        return;
                    }
                    // Also refused when the derived count goes negative, e.g. book 2 with ending
                    // adjustment -3 gives -1.
                    if (BigDecimal.ZERO.compareTo(checkNum) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能将在产品实盘数量调整为小于零,请检查。", "WipCostCheckPlugin_19", "macc-aca-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("finadjustqty", oldValue, rowIndex);
                        this.getModel().endInit();
                        return;
                    }

                    // These writes are not wrapped in beginInit, so setting checknum runs the
                    // checknum case above, which rounds it and recomputes profitnum, user and
                    // optime.
                    this.getModel().setValue("fincheckqty", finCheckQty, rowIndex);
                    this.getModel().setValue("endproducting", endproducting, rowIndex);
                    this.getModel().setValue("checknum", checkNum, rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Each guarded toolbar item checks one permission item for the current user and header
        // organization, which is 0 when none is set; a denial shows the matching error message and
        // cancels the click, and items not listed pass through.
        super.beforeItemClick(evt);
        //操作权限控制
        boolean hasPerm = false;
        Long currUserId = RequestContext.get().getCurrUserId();
        Long orgId = this.getDynamicObjectValueId("org");
        switch (evt.getItemKey()) {
            // Export requires the permission the message calls query.
            case "exportentry":
                hasPerm = PermissionServiceHelper.checkPermission(currUserId, orgId, "aca", "aca_wipcostcheck", "47150e89000000ac") == 1;
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“查询”权限，请联系管理员。", "WipCostCheckPlugin_22", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "showImportstart":
            // Opening the import and viewing the import log both require the permission the
            // message calls save.
            case "importdetails":
                hasPerm = PermissionServiceHelper.checkPermission(currUserId, orgId, "aca", "aca_wipcostcheck", "0=KX5+QVF5+R") == 1;
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“保存”权限，请联系管理员。", "WipCostCheckPlugin_23", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "refreshsavehand":
            // Both refresh items require the permission the message calls refresh, the same one
            // afterBindData checks before loading.
            case "refreshchecknum":
                hasPerm = PermissionServiceHelper.checkPermission(currUserId, orgId, "aca", "aca_wipcostcheck", "1MA5KNE0EUUA") == 1;
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“刷新”权限，请联系管理员。", "WipCostCheckPlugin_24", "macc-aca-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Clicks without an item key are ignored.
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        Long orgId = this.getDynamicObjectValueId("org");
        switch (itemKey) {
            case "refreshsavehand":
                Long manuorgfId = this.getDynamicObjectValueId("manuorgf");
                Long costaccountId = this.getDynamicObjectValueId("costaccount");
                Set<Long> costcenterfId = this.getDynamicObjectCollectionValueId("costcenterf");
                // The flag expression is true inside this case, so saved entries are merged into
                // the grid; a "Y" result means success and any other result is the message text to
                // show.
                String tip = loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId, "refreshsavehand".equals(itemKey));
                if ("Y".equals(tip)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新数据成功。", "WipCostCheckPlugin_4", "macc-aca-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(tip);
                }
                // Re-applied after the load so grid column visibility matches the organization's
                // multi-factory setting.
                this.changeManuorgStatus(true);
                break;
            case "refreshchecknum":
                this.refreshCheckNum();
                break;
            case "showImportstart":
                this.showImportstart();
                break;
            case "importdetails":
                // Opens the import log list in a new main tab, limited to imports into
                // aca_wipcostchecksave by the current user.
                ListShowParameter parameter = new ListShowParameter();
                parameter.setCaption(ResManager.loadKDString("在产品盘点录入导入结果表", "WipCostCheckPlugin_5", "macc-aca-formplugin", new Object[0]));
                parameter.setBillFormId("bos_importlog");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setHasRight(true);
                ArrayList<QFilter> qFilters = new ArrayList<>();

                qFilters.add(new QFilter("sourceobj", QCP.equals, "aca_wipcostchecksave")
                        .and(new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId())));

                // Both modified and created times must fall between the start and end of the
                // current day as returned by DateUtils, so only today's imports are listed.
                Date date = new Date();
                Date dayStartTime = DateUtils.getDayStartTime(date);
                Date dayEndTime = DateUtils.getDayEndTime(date);
                qFilters.add(new QFilter("modifytime", QCP.large_equals, dayStartTime)
                        .and(new QFilter("modifytime", QCP.less_equals, dayEndTime)));
                qFilters.add(new QFilter("createtime", QCP.large_equals, dayStartTime)
                        .and(new QFilter("createtime", QCP.less_equals, dayEndTime)));
                parameter.getListFilterParameter().setQFilters(qFilters);
                this.getView().showForm(parameter);
                break;
        }
    }


    /**
     * 将本期关闭工单的在产品实盘数量刷新为零
     */
    private void refreshCheckNum() {
        //核算组织
        Long orgId = this.getDynamicObjectValueId("org");
        // Sets checknum to zero for work in process whose production, outsourcing or other order
        // closed by the end of the current period. An accounting organization is required;
        // getDynamicObjectValueId returns 0 when the field is empty.
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织。", "WipCostCheckPlugin_12", "macc-aca-formplugin", new Object[0]));
            return;
        }
        // Held as a primitive, which is safe because getDynamicObjectValueId returns 0 rather than
        // null for an empty field.
        long costAccountId = this.getDynamicObjectValueId("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "WipCostCheckPlugin_13", "macc-aca-formplugin", new Object[0]));
            return;
        }
        // 成本中心
        Set<Long> costCenterIds = this.getDynamicObjectCollectionValueId("costcenterf");
        // 制造组织
        Long manuOrg = this.getDynamicObjectValueId("manuorgf");
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        // Without a current period in the control entity the method returns without any message.
        DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costAccountId);
        if (sysCtrlPeriod == null) {
            return;
        }
        DataSet fullDataSet = null;
        // Group mode applies only when the account is a group or corporate group cost account and
        // markup elimination is on; the same test is repeated in loadDataByCondition and
        // validateSave.
        boolean isElimpGroupCost = ((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId)) && GroupCostHelper.isEliminPrice(costAccountId));
        // 集团成本剔除加价时，按末级账簿及其组织汇总数据
        if (isElimpGroupCost){
            // The leaf map pairs each leaf cost account with its organization; each pair is loaded
            // with its own organization and the results are unioned, while manufacturing
            // organization and cost centers still come from the header.
            Map<Long, Long> accountLeafMap = GroupCostHelper.getGroupCostAccountLeafMap(costAccountId);
            for (Map.Entry<Long, Long> entry : accountLeafMap.entrySet()) {
                Long costAccount = entry.getKey();
                Long org = entry.getValue();
                DataSet dataSet = new WipCostCheckService().loadDataByCondition(org, manuOrg, costAccount, costCenterIds,sysCtrlPeriod);
                if (fullDataSet == null) {
                    fullDataSet = dataSet;
                } else {
                    fullDataSet = fullDataSet.union(dataSet);
                }
            }
        } else {
            fullDataSet = new WipCostCheckService().loadDataByCondition(orgId, manuOrg, costAccountId, costCenterIds, sysCtrlPeriod);
        }
        // 获取当前核算组织，制造组织，成本中心所有成本对象
        DataSet costObjectDs = fullDataSet.copy().select("costobject").distinct();
        // Looked up below with keys of the form manuorg@costcenter@costobject to see which cost
        // objects already report a zero count.
        Map<String, BigDecimal> checkNumMap = wipCostCheckService.loadDataDataSetConvertMap(fullDataSet);
        Set<Long> costObjectIds = new HashSet<>(16);
        // 所有的成本对象集合
        for (Row row : costObjectDs) {
            costObjectIds.add(row.getLong("costobject"));
        }
        QFilter idQFilter = new QFilter("id", QCP.in, costObjectIds);
        // 查询成本对象信息
        idQFilter.and("biztype", QCP.equals, "RO");
        DataSet costObjectResult = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getCostObject",
                "cad_costobject", "id,probill,manuorg,costcenter,isoutsource,sotype", new QFilter[]{idQFilter}, null);
        Set<Long> proBillIds = new HashSet<>(16);
        Set<Long> omBillIds = new HashSet<>(16);
        Set<Long> propBillIds = new HashSet<>(16);
        // Sorts order ids into three sets: sotype "PPB" goes to prop_mftorder, outsourced objects
        // to om_mftorder, and all others to pom_mftorder.
        for (Row row : costObjectResult.copy()) {
            String sotype = row.getString("sotype");
            if ("PPB".equals(sotype)) {
                propBillIds.add(row.getLong("probill"));
            } else if (row.getBoolean("isoutsource")) {
                omBillIds.add(row.getLong("probill"));
            } else {
                proBillIds.add(row.getLong("probill"));
            }
        }
        // 获取在选期间关闭的生产订单数据
        QFilter pomQFilter = new QFilter("treeentryentity.id", QCP.in, proBillIds);
        // An order counts as closed when its entry bizstatus is "C" and its close book date is no
        // later than the last moment of the period end date; the same filter object is shared by
        // all three order queries.
        QFilter closeFilter = new QFilter("treeentryentity.bizstatus", QCP.equals, "C");
        closeFilter.and("treeentryentity.closebookdate", QCP.less_equals, DateUtils.getDayEndTime(sysCtrlPeriod.getDate("enddate")));
        DataSet closePomDs = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getMftOrder",
                "pom_mftorder", "treeentryentity.id as probill", new QFilter[]{pomQFilter, closeFilter}, null);

        // The outsourcing and other order queries run only when their id sets are non-empty, and
        // their rows are unioned onto the production order result.
        if (!CadEmptyUtils.isEmpty(omBillIds)) {
            QFilter omQFilter = new QFilter("treeentryentity.id", QCP.in, omBillIds);
            DataSet closeOmDs = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getMftOrder",
                    "om_mftorder", "treeentryentity.id as probill", new QFilter[]{omQFilter, closeFilter}, null);
            closePomDs = closePomDs.union(closeOmDs);
        }
        if (!CadEmptyUtils.isEmpty(propBillIds)) {
            QFilter propQFilter = new QFilter("treeentryentity.id", QCP.in, propBillIds);
            DataSet closePropDs = QueryServiceHelper.queryDataSet("WipCostCheckPlugin.getMftOrder",
                    "prop_mftorder", "treeentryentity.id as probill", new QFilter[]{propQFilter, closeFilter}, null);
            closePomDs = closePomDs.union(closePropDs);
        }
        // 获取期间关闭的生产订单的成本对象
        DataSet dealCostObjectDs = costObjectResult.join(closePomDs, JoinType.INNER).on("probill", "probill")
                .select(new String[]{"id", "manuorg", "costcenter"}).finish();
        // The id set is reused and now holds only cost objects of closed orders, each mapped to a
        // manuorg@costcenter@id string for building new records later.
        costObjectIds.clear();
        // 加工最终核算组织、成本中心所有的成本对象
        Map<Long, String> costObjectInfoMap = new HashMap<>(16);
        for (Row row : dealCostObjectDs) {
            long costObjectId = row.getLong("id");
            costObjectIds.add(costObjectId);
            costObjectInfoMap.put(costObjectId, String.format("%s@%s@%s", row.getLong("manuorg"),
                    row.getLong("costcenter"), costObjectId));
        }
        // No closed orders means nothing to reset; the success tip says so and the method ends.
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("无本期关闭工单的期末在产品数据，不需要刷新。", "WipCostCheckPlugin_21", "macc-aca-formplugin", new Object[0]));
            return;
        }
        long currentPeriodId = sysCtrlPeriod.getLong("currentperiod");
        DynamicObject[] wipCostChecks = null;
        List<Long> ids = new ArrayList<>(10);
        // In group mode the ids of saved records are gathered per leaf account and organization,
        // then loaded in one call with the fields needed for the update.
        if(isElimpGroupCost){
            Map<Long, Long> accountLeafMap = GroupCostHelper.getGroupCostAccountLeafMap(costAccountId);
            for (Map.Entry<Long, Long> entry : accountLeafMap.entrySet()) {
                Long costAccount = entry.getKey();
                Long org = entry.getValue();
                QFilter orgQf = new QFilter("org", QCP.equals, org);
                QFilter costAccountQf = new QFilter("costaccount", QCP.equals, costAccount);
                // The cost-center condition is and-ed onto the organization filter only when cost
                // centers are known; otherwise all cost centers of the organization match.
                if (!CadEmptyUtils.isEmpty(costCenterIds)) {
                    orgQf.and(new QFilter("costcenter", QCP.in, costCenterIds));
                }
                QFilter costObjectFilter = new QFilter("costobject", QCP.in, costObjectIds);
                QFilter periodQf = new QFilter("period", QCP.equals, currentPeriodId);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aca_wipcostchecksave", "id", new QFilter[]{orgQf, costAccountQf, periodQf, costObjectFilter});
                ids.addAll(DynamicObjectHelper.getIdList(dynamicObjects, "id"));
            }
            wipCostChecks = BusinessDataServiceHelper.load("aca_wipcostchecksave", "id,costobject,manuorg,costcenter,checknum,modifier,modifytime", new QFilter[]{new QFilter("id", QCP.in, ids)});
        }else {
            QFilter orgQf = new QFilter("org", QCP.equals, orgId);
            QFilter costAccountQf = new QFilter("costaccount", QCP.equals, costAccountId);
            if (!CadEmptyUtils.isEmpty(costCenterIds)) {
                orgQf.and(new QFilter("costcenter", QCP.in, costCenterIds));
            }
            QFilter costObjectFilter = new QFilter("costobject", QCP.in, costObjectIds);
            QFilter periodQf = new QFilter("period", QCP.equals, currentPeriodId);
            wipCostChecks = BusinessDataServiceHelper.load("aca_wipcostchecksave", "id,costobject,manuorg,costcenter,checknum,modifier,modifytime", new QFilter[]{orgQf, costAccountQf, periodQf, costObjectFilter});

        }

        // 更新成本对象
        Set<Long> updateCostObjectIds = new HashSet<>(16);
        long userId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();

        List<DynamicObject> addWipCostChecks = new ArrayList<>(costObjectIds.size());
        List<DynamicObject> updateWipCostChecks = new ArrayList<>(wipCostChecks.length);

        // When the organization does not use multiple factories the manufacturing organization
        // part of each key is 0, matching the keys in checkNumMap.
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        for (DynamicObject wipCost : wipCostChecks) {
            long costObjectId = wipCost.getLong("costobject.id");
            updateCostObjectIds.add(costObjectId);
            // 如果没有启用多工厂，制造组织为 0；
            long manuOrgId = orgEnableMultiFactory ? wipCost.getLong("manuorg.id") : 0L;
            String infoKey = String.format("%s@%s@%s", manuOrgId, wipCost.getLong("costcenter.id"), costObjectId);
            // A saved record is reset to zero and restamped unless the service already reports
            // zero for its key, e.g. a reported count of 12 is reset, while 0 is left untouched; a
            // missing key also triggers the reset.
            if (checkNumMap.get(infoKey) == null || BigDecimal.ZERO.compareTo(checkNumMap.get(infoKey)) != 0) {
                wipCost.set("checknum", 0);
                wipCost.set("modifier", userId);
                wipCost.set("modifytime", modifyTime);
                updateWipCostChecks.add(wipCost);
            }
        }

        // Whatever remains has no saved record in the current period and gets a new one.
        costObjectIds.removeAll(updateCostObjectIds);

        // 新增在产品盘点记录
        for (Long costObjectId : costObjectIds) {
            // Manufacturing organization and cost center come from the info string; the
            // manufacturing organization stays 0 without multiple factories, and both stay 0 if no
            // info string exists.
            long manuOrgId = 0L;
            long costCenterId = 0L;
            String costObjectInfo = costObjectInfoMap.get(costObjectId);
            if (!CadEmptyUtils.isEmpty(costObjectInfo)) {
                String[] split = costObjectInfo.split("@");
                if (orgEnableMultiFactory) {
                    manuOrgId = Long.parseLong(split[0]);
                }
                costCenterId = Long.parseLong(split[1]);
            }
            String infoKey = String.format("%s@%s@%s", manuOrgId, costCenterId, costObjectId);
            // No record is created when the service already reports a zero count for this key.
            if (checkNumMap.get(infoKey) != null && BigDecimal.ZERO.compareTo(checkNumMap.get(infoKey)) == 0) {
                continue;
            }
            // New records belong to the header organization and cost account with zero completion
            // adjustment and zero count, stamped with the current user and time.
            DynamicObject addWipCost = BusinessDataServiceHelper.newDynamicObject("aca_wipcostchecksave");
            addWipCost.set("org", orgId);
            addWipCost.set("costaccount", costAccountId);
            addWipCost.set("period", currentPeriodId);
            addWipCost.set("manuorg", manuOrgId);
            addWipCost.set("costcenter", costCenterId);
            addWipCost.set("costobject", costObjectId);
            addWipCost.set("finadjustqty", 0);
            addWipCost.set("checknum", 0);
            addWipCost.set("modifier", userId);
            addWipCost.set("modifytime", modifyTime);
            addWipCostChecks.add(addWipCost);
        }

        // When every closed-order object already shows zero, nothing is written and the same tip
        // as the empty case is shown.
        if (CadEmptyUtils.isEmpty(addWipCostChecks) && CadEmptyUtils.isEmpty(updateWipCostChecks)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("无本期关闭工单的期末在产品数据，不需要刷新。", "WipCostCheckPlugin_21", "macc-aca-formplugin", new Object[0]));
            return;
        }

        // Existing records are updated and new ones saved in separate calls; each call runs only
        // when its list is non-empty.
        if (!CadEmptyUtils.isEmpty(updateWipCostChecks)) {
            SaveServiceHelper.update(updateWipCostChecks.toArray(new DynamicObject[0]));
        }
        if (!CadEmptyUtils.isEmpty(addWipCostChecks)) {
            SaveServiceHelper.save(addWipCostChecks.toArray(new DynamicObject[0]));
        }
        // 重新查询界面数据，刷新所有的值
        loadDataByCondition(orgId, manuOrg, costAccountId, costCenterIds, true);
        this.getView().showSuccessNotification(ResManager.loadKDString("刷新数据成功。", "WipCostCheckPlugin_4", "macc-aca-formplugin", new Object[0]));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String operateKey = source.getOperateKey();
        // handsave continues only after validateSave and carries the cached filters of the last
        // load; any failed check cancels the operation.
        switch (operateKey) {
            case "handsave":
                if (this.validateSave()) {
                    this.buildSaveParam(source);
                } else {
                    e.setCancel(true);
                }
                break;
            case "refresh":
                // The short circuit runs refresh() only after the permission check passes;
                // refresh() reloads the grid without saved entries before the operation proceeds,
                // and a failed reload cancels it.
                if (this.validateRefresh() && this.refresh()) {
                    this.buildRefreshParam(source);
                } else {
                    e.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("handsave".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            // An empty result message is replaced by a generic success or failure text depending
            // on the operation result.
            String message = operationResult.getMessage();
            if (CadEmptyUtils.isEmpty(message)) {
                message = operationResult.isSuccess() ? ResManager.loadKDString("保存成功。", "WipCostCheckPlugin_26", "macc-aca-formplugin", new Object[0])
                        : ResManager.loadKDString("保存失败。", "WipCostCheckPlugin_27", "macc-aca-formplugin", new Object[0]);
            }
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(message);
            } else {
                this.getView().showErrorNotification(message);
            }
        }
    }

    /**
     * 校验保存权限
     *
     * @return Boolean
     */
    private boolean validateSave() {
        Long currUserId = RequestContext.get().getCurrUserId();
        Long orgId = this.getDynamicObjectValueId("org");
        // Uses the same permission item as the import toolbar items, whose message names the save
        // permission.
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, orgId, "aca", "aca_wipcostcheck", "0=KX5+QVF5+R") == 1;
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“保存”权限，请联系管理员。", "WipCostCheckPlugin_23", "macc-aca-formplugin", new Object[0]));
            return false;
        }
        Long costAccountId = this.getDynamicObjectValueId("costaccount");
        // Saving is refused for group or corporate group cost accounts in markup-elimination mode,
        // the same case in which loadDataByCondition makes the grid read-only.
        if((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId)) && GroupCostHelper.isEliminPrice(costAccountId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许保存。", "WipCostCheckPlugin_25", "macc-aca-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验刷新权限
     *
     * @return Boolean
     */
    private boolean validateRefresh() {
        Long currUserId = RequestContext.get().getCurrUserId();
        Long orgId = this.getDynamicObjectValueId("org");
        // Uses the same permission item as the refresh toolbar items and the automatic load in
        // afterBindData.
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, orgId, "aca", "aca_wipcostcheck", "1MA5KNE0EUUA") == 1;
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“在产品盘点录入”的“刷新”权限，请联系管理员。", "WipCostCheckPlugin_24", "macc-aca-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 刷新
     *
     * @return Boolean
     */
    private boolean refresh() {
        Long orgId = this.getDynamicObjectValueId("org");
        Long manuorgfId = this.getDynamicObjectValueId("manuorgf");
        Long costaccountId = this.getDynamicObjectValueId("costaccount");
        Set<Long> costcenterfId = this.getDynamicObjectCollectionValueId("costcenterf");
        // Passing false ignores saved entries, so every counted quantity is reset to book balance
        // plus ending adjustment; only a "Y" result counts as success.
        String tip = loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId, false);
        if ("Y".equals(tip)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新数据成功。", "WipCostCheckPlugin_4", "macc-aca-formplugin", new Object[0]));
            // Column visibility is re-applied only after a successful reload.
            this.changeManuorgStatus(true);
            return true;
        }
        this.getView().showTipNotification(tip);
        return false;
    }

    private void buildRefreshParam(FormOperate formOperate) {
        Long orgId = this.getDynamicObjectValueId("org");
        Long manuorgfId = this.getDynamicObjectValueId("manuorgf");
        Long costaccountId = this.getDynamicObjectValueId("costaccount");
        Set<Long> costcenterfId = this.getDynamicObjectCollectionValueId("costcenterf");

        // Option variables are strings, so empty header fields are sent as "0" and the cost-center
        // ids as JSON.
        formOperate.getOption().setVariableValue("org", orgId.toString());
        formOperate.getOption().setVariableValue("manuorgf", manuorgfId.toString());
        formOperate.getOption().setVariableValue("costaccount", costaccountId.toString());
        formOperate.getOption().setVariableValue("costcenterf", SerializationUtils.toJsonString(costcenterfId));
    }

    private void buildSaveParam(FormOperate formOperate) {
        // Reads the values loadDataByCondition cached after its last successful load, so the save
        // uses the filters that produced the grid and not header values changed since.
        String org = this.getView().getPageCache().get("org");
        String costaccount = this.getView().getPageCache().get("costaccount");
        String manuorgf = this.getView().getPageCache().get("manuorgf");
        String costcenterf = this.getView().getPageCache().get("costcenterf");
        String period = this.getView().getPageCache().get("period");

        formOperate.getOption().setVariableValue("org", org);
        formOperate.getOption().setVariableValue("costaccount", costaccount);
        formOperate.getOption().setVariableValue("manuorgf", manuorgf);
        formOperate.getOption().setVariableValue("costcenterf", costcenterf);
        formOperate.getOption().setVariableValue("period", period);
    }

    private String getTipStr(StringBuilder tipsBuilder) {
        // Drops the final character of the builder before formatting the row list, e.g. "3,5,"
        // becomes "3,5"; an empty builder yields an empty string.
        if (tipsBuilder.length() > 0) {
            tipsBuilder.setLength(tipsBuilder.length() - 1);
            return String.format(ResManager.loadKDString("第 %s 行数据，您录入的实盘数量与计算一致，无需手工录入。", "WipCostCheckPlugin_11", "macc-aca-formplugin", new Object[0]), tipsBuilder.toString());
        }
        return "";
    }

    private void changeValueBychecknum(BigDecimal newCheckNum, int rowIndex) {
        BigDecimal endproducting = (BigDecimal) this.getModel().getValue("endproducting", rowIndex);
        BigDecimal endproductchange = (BigDecimal) this.getModel().getValue("endproductchange", rowIndex);

        // Gain or loss equals counted minus book work in process minus ending adjustment, with
        // nulls taken as zero, e.g. 30 - 20 - 5 = 5.
        BigDecimal profitnum = newCheckNum.subtract(this.getBigDecimalValue(endproducting)).subtract(this.getBigDecimalValue(endproductchange));

        this.getModel().setValue("profitnum", profitnum, rowIndex);
        // Each count change stamps the row with the current user and time, which
        // loadDataByCondition otherwise takes from the saved entry.
        this.getModel().setValue("user", RequestContext.get().getCurrUserId(), rowIndex);
        this.getModel().setValue("optime", new Date(), rowIndex);

        // Only the profitnum cell of this row is pushed to the view.
        this.getView().updateView("profitnum", rowIndex);
    }

    private TableValueSetter getTableValueSetter() {
        // The field order here must match the order in which loadDataByCondition fills each row
        // container, because values are assigned by position across all eighteen fields.
        TableValueSetter vs = new TableValueSetter();
        // 会计期间
        vs.addField("period");
        // 制造组织
        vs.addField("manuorg");
        // 成本中心
        vs.addField("costcenter");
        // 成本对象
        vs.addField("costobject");
        // 上期在产品
        vs.addField("startnum");
        // 上期在产品调整
        vs.addField("startchangenum");
        // 本期投入
        vs.addField("currentinput");
        // 本期完工
        vs.addField("currentfinish");
        // 完工调整数量
        vs.addField("finadjustqty");
        // 完工盘点数量
        vs.addField("fincheckqty");
        // 期末在产品调整
        vs.addField("endproductchange");
        // 期末在产品账存数
        vs.addField("endproducting");
        // 物料
        vs.addField("material");
        //辅助属性
        vs.addField("auxpty");
        // 维护人
        vs.addField("user");
        // 维护时间
        vs.addField("optime");
        // 实盘数量
        vs.addField("checknum");
        // 盘盈盘亏数量
        vs.addField("profitnum");
        return vs;
    }


    /**
     * Rebuilds the grid and returns "Y" on success or a localized message describing the first
     * failed precondition; callers show that message as a tip.
     */
    private String loadDataByCondition(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, Boolean isLoadUserData) {
        DataSet fullDataSet;
        if (CadEmptyUtils.isEmpty(orgId)) {
            return ResManager.loadKDString("请填写核算组织。", "WipCostCheckPlugin_12", "macc-aca-formplugin", new Object[0]);
        }

        if (CadEmptyUtils.isEmpty(costaccountId)) {
            return ResManager.loadKDString("请填写“成本账簿”。", "WipCostCheckPlugin_13", "macc-aca-formplugin", new Object[0]);
        }

        // The current period and its dates come from the control entity for this organization and
        // cost account; every row is stamped with that period.
        DynamicObject sysCtrlPeriod = this.getSysCtrlPeriod(orgId, costaccountId);

        if (sysCtrlPeriod == null) {
            return ResManager.loadKDString("通过核算组织和成本账簿,在“启用标准核算”中未找到当前期间,请维护启用标准核算数据。", "WipCostCheckPlugin_14", "macc-aca-formplugin", new Object[0]);
        }

        Date begindate = sysCtrlPeriod.getDate("begindate");
        Date enddate = sysCtrlPeriod.getDate("enddate");
        if (begindate == null || enddate == null) {
            return ResManager.loadKDString("通过核算组织和成本账簿,在“启用标准核算”中的当前期间未维护开始日期和结束日期,请维护会计期间数据。", "WipCostCheckPlugin_15", "macc-aca-formplugin", new Object[0]);
        }
        Map<String, WipCostCheckSave> userDataMap = null;
        // In group mode with markup elimination, each leaf cost account is loaded with the header
        // organization and the results are unioned, while saved entries are not merged.
        boolean isElimpGroupCost = ((GroupCostHelper.isGroupCostAccount(costaccountId) || GroupCostHelper.isCropGroupCostAccount(costaccountId)) && GroupCostHelper.isEliminPrice(costaccountId));
        // 集团成本剔除加价时，按末级账簿汇总数据，不加载用户录入数据
        if (isElimpGroupCost) {
            fullDataSet = null;
            List<Long> accountLeafList = GroupCostHelper.getGroupCostAccountLeafList(costaccountId);
            for(Long account : accountLeafList){
                // Each part is sorted by manufacturing organization, cost center and cost object
                // before the union.
                DataSet dataSet = new WipCostCheckService().loadDataByCondition(orgId, manuorgfId, account, costcenterfId , sysCtrlPeriod).orderBy(new String[]{"manuorg", "costcenter", "costobject"});
                if (fullDataSet == null) {
                    fullDataSet = dataSet;
                } else {
                    fullDataSet = fullDataSet.union(dataSet);
                }
            }
            userDataMap = new HashMap<>();
        }else {
            fullDataSet = new WipCostCheckService().loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId , sysCtrlPeriod).orderBy(new String[]{"manuorg", "costcenter", "costobject"});
            // When isLoadUserData is false (the refresh operation), saved entries are ignored and
            // every counted quantity starts at the book balance plus the ending adjustment.
            if (isLoadUserData) {
                userDataMap = getUserDataByHang(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod);
            } else {
                userDataMap = new HashMap<>();
            }
        }
        // 手动加载单据数据，按 TableValueSetter 批量赋值
        // 制造组织、成本中心、成本对象拼成key，匹配用户录入数据
        StringBuilder keyBuilder = new StringBuilder();

        // Existing rows are deleted so the grid holds only this load's rows.
        this.getModel().deleteEntryData("entryentity");
        TableValueSetter vs = this.getTableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created inside beginInit so the batch creation does not run propertyChanged
        // handlers such as the checknum rounding and restamping.
        this.getModel().beginInit();
        while (fullDataSet.hasNext()) {
            // Cleared at the start of each row; it is also cleared after the row, so a skipped row
            // cannot leave text behind.
            keyBuilder.setLength(0);
            Row row = fullDataSet.next();
            // 空值按零处理
            BigDecimal startnum = getBigDecimalValue(row.getBigDecimal("startnum"));
            BigDecimal endproductchange = getBigDecimalValue(row.getBigDecimal("endproductchange"));
            BigDecimal currentinput = getBigDecimalValue(row.getBigDecimal("currentinput"));
            BigDecimal currentfinish = getBigDecimalValue(row.getBigDecimal("currentfinish"));
            BigDecimal startchangenum = getBigDecimalValue(row.getBigDecimal("startchangenum"));

            Long manuorg = row.getLong("manuorg");
            Long costcenter = row.getLong("costcenter");
            Long costobject = row.getLong("costobject");
            // The key format must match the one built in getUserDataByHang, or saved entries are
            // not found.
            String key = keyBuilder.append(manuorg).append("@").append(costcenter)
                    .append("@").append(costobject).toString();
            WipCostCheckSave userData = userDataMap.get(key);
            // A row is skipped when all five quantities are empty by CadEmptyUtils and no saved
            // entry exists for it.
            if (CadEmptyUtils.isEmpty(startnum) && CadEmptyUtils.isEmpty(endproductchange)
                    && CadEmptyUtils.isEmpty(currentinput) && CadEmptyUtils.isEmpty(currentfinish)
                    && CadEmptyUtils.isEmpty(startchangenum) && userData == null) {
                continue;
            }
            // Sized from the setter's field count so each row fills exactly one slot per field.
            Object[] container = new Object[vs.getFields().size()];
            int index = 0;
            // 期间
            container[index++] = sysCtrlPeriod.getLong("currentperiod");
            // 制造组织
            container[index++] = manuorg;
            // 成本中心
            container[index++] = costcenter;
            // 成本对象
            container[index++] = costobject;
            // 上期在产品
            container[index++] = startnum;
            // 上期在产品调整
            container[index++] = startchangenum;
            // 本期投入
            container[index++] = currentinput;
            // 本期完工
            container[index++] = currentfinish;
            // 完工调整数量
            BigDecimal finAdjustQty = BigDecimal.ZERO;
            // Without a saved entry the adjustment is zero and completion stays the book value;
            // with one, e.g. finish 80 and saved adjustment -10 give 70.
            BigDecimal finCheckQty = currentfinish;
            if (userData != null) {
                finAdjustQty = userData.getFinAdjustQty();
                finCheckQty = currentfinish.add(finAdjustQty);
            }
            container[index++] = finAdjustQty;
            // 完工盘点数量
            container[index++] = finCheckQty;
            // 期末在产品调整
            container[index++] = endproductchange;
            // 期末在产品账存数
            BigDecimal endproducting = startnum.add(startchangenum).add(currentinput).subtract(finCheckQty);
            container[index++] = endproducting;
            // 物料
            container[index++] = row.getLong("material");
            //辅助属性
            container[index++] = row.getLong("auxpty");
            // 维护人，维护时间，
            BigDecimal checknum;
            // Without a saved entry the counted quantity defaults to the book balance plus the
            // ending adjustment, so no gain or loss shows: 100 − 105 − (−5) = 0. With a saved
            // entry, its checknum is shown as it was saved.
            if (userData == null) {
                checknum = endproducting.add(endproductchange);
                container[index++] = null;
                container[index++] = null;
            } else {
                checknum = userData.getCheckQty();
                container[index++] = userData.getOperatorId();
                container[index++] = userData.getOperateTime();
            }
            // 实盘数量
            container[index++] = checknum;
            // 盘盈盘亏数量
            container[index++] = checknum.subtract(endproducting).subtract(endproductchange);
            keyBuilder.setLength(0);
            // 封装值
            vs.addRow(container);
            // Rows are pushed to the grid in batches of 1000 and a fresh setter is started, which
            // keeps each batch call bounded.
            if (vs.getCount() >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = this.getTableValueSetter();
            }
        }
        // Pushes the final partial batch; an empty result adds no rows.
        if (vs.getCount() > 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        // endInit closes the silent section before the view is refreshed with the new rows.
        this.getModel().endInit();
        this.getView().updateView("entryentity");

        // 记录原值
        this.getView().getPageCache().put("org", String.valueOf(orgId));
        this.getView().getPageCache().put("costaccount", String.valueOf(costaccountId));
        this.getView().getPageCache().put("period", String.valueOf(sysCtrlPeriod.getLong("currentperiod")));
        this.getView().getPageCache().put("manuorgf", CadEmptyUtils.isEmpty(manuorgfId) ? "" : String.valueOf(manuorgfId));
        this.getView().getPageCache().put("costcenterf", SerializationUtils.toJsonString(costcenterfId));

        // Without multiple factories the header manufacturing organization is cleared and its
        // header field and grid columns are hidden.
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (!enableMulFactory) {
            this.getModel().setValue("manuorgf", null);
        }
        this.getView().setVisible(enableMulFactory, new String[]{"manuorgf", "manuorg", "manuorgname"});
        this.getView().updateView("entryentity");

        //集团成本剔除加价时，单据体行不可改
        if (isElimpGroupCost) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"entryentity"});
        }
        return "Y";
    }

    // 查询已存在的数据，存到手动的key
    private Map<String, WipCostCheckSave> getUserDataByHang(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, DynamicObject period) {
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);
        QFilter periodQf = new QFilter("period", QCP.equals, period.getLong("currentperiod"));
        QFilter costaccountQf = new QFilter("costaccount", QCP.equals, costaccountId);
        // 制造组织过滤
        QFilter manuorgQf = CadEmptyUtils.isEmpty(manuorgfId) ? null : new QFilter("manuorg", QCP.equals, manuorgfId);
        // 成本中心过滤条件
        QFilter costcenterQf = CadEmptyUtils.isEmpty(costcenterfId) ? null : new QFilter("costcenter", QCP.in, costcenterfId);
        // Rows come back ordered by modifytime ascending, so when two records share a key the
        // later put keeps the most recently modified one.
        DataSet rows = QueryServiceHelper.queryDataSet("getUserDataByHang", "aca_wipcostchecksave", "manuorg,costcenter,costobject,finadjustqty,checknum,modifier,modifytime",
                new QFilter[]{orgQf, costaccountQf, costcenterQf, manuorgQf, periodQf},
                "modifytime");
        HashMap<String, WipCostCheckSave> userDataMap = new HashMap<>(8);
        StringBuilder keyBuilder = new StringBuilder();
        while (rows.hasNext()) {
            Row row = rows.next();
            Long manuorg = row.getLong("manuorg");
            Long costcenter = row.getLong("costcenter");
            Long costobject = row.getLong("costobject");

            BigDecimal finAdjustQty = row.getBigDecimal("finadjustqty");
            BigDecimal checknum = row.getBigDecimal("checknum");
            Long modifier = row.getLong("modifier");
            Date modifytime = row.getDate("modifytime");
            String key = keyBuilder.append(manuorg).append("@").append(costcenter).append("@").append(costobject).toString();
            WipCostCheckSave wipCostCheckSave = new WipCostCheckSave(finAdjustQty, checknum, modifier, modifytime);
            userDataMap.put(key, wipCostCheckSave);
            // The builder is cleared after every row so each key is built from scratch.
            keyBuilder.setLength(0);
        }
        return userDataMap;
    }

    // 空值按零处理
    private BigDecimal getBigDecimalValue(BigDecimal value) {
        // Keeps the quantity arithmetic in loadDataByCondition and changeValueBychecknum free of
        // null checks.
        return CadEmptyUtils.isEmpty(value) ? BigDecimal.ZERO : value;
    }

    /**
     * 查询当前会计期间
     */
    private DynamicObject getSysCtrlPeriod(Long orgId, Long costaccountId) {
        // Matches control-entity rows on organization and entry cost account and returns the first
        // one, carrying currentperiod, begindate and enddate; null means no current period is set
        // up.
        QFilter periodfilter = new QFilter("org", QCP.equals, orgId);
        periodfilter.and(new QFilter("entry.costaccount", QCP.equals, costaccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {
            return cal_sysctrlentity.get(0);
        }
        return null;
    }

    /**
     * 基础资料字段取id，为空时取0
     */
    private Long getDynamicObjectValueId(String fieldName) {
        // Callers treat 0 as "not set" and test it with CadEmptyUtils before querying.
        DynamicObject fieldValue = (DynamicObject) this.getModel().getValue(fieldName);
        return fieldValue == null ? 0L : fieldValue.getLong("id");
    }

    /**
     * 根据核算组织是否启用多工厂控制制造组织的显示
     *
     * @param refreshEntry 是否同时控制单据体的制造组织列
     */
    private void changeManuorgStatus(Boolean refreshEntry) {
        Object org = this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            DynamicObject orgData = (DynamicObject) org;
            // refreshEntry true also toggles the grid's manufacturing organization columns; false
            // touches only the header field.
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) orgData.getPkValue());
            if (!enableMulFactory) {
                this.getModel().setValue("manuorgf", null);
            }
            if (refreshEntry) {
                this.getView().setVisible(enableMulFactory, new String[]{"manuorgf", "manuorg", "manuorgname"});
            } else {
                this.getView().setVisible(enableMulFactory, new String[]{"manuorgf"});
            }
        } else {
            // With no accounting organization the manufacturing organization is always hidden and
            // cleared.
            if (refreshEntry) {
                this.getView().setVisible(false, new String[]{"manuorgf", "manuorg", "manuorgname"});
            } else {
                this.getView().setVisible(false, new String[]{"manuorgf"});
            }
            this.getModel().setValue("manuorgf", null);
        }
    }

    /**
     * 通过核算组织获取成本账簿
     */
    private Long getCostAccountByAccoutOrg() {
        // Returns 0 without an organization and null when no matching cost account is found, or
        // when several match and none is the main account.
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return 0L;
        }
        Long accountOrgId = ((DynamicObject) org).getLong("id");
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", QCP.equals, accountOrgId);
        // Only enabled and initialized entries whose cost account is enabled, for the form's app
        // id or "aca" when it is empty, are considered.
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
        String appId = this.getView().getFormShowParameter().getAppId();
        if ((kd.bos.util.StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()))) {
            appId = "aca";
        }
        QFilter appNumQF = new QFilter("appnum", QCP.equals, appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if (result == null || result.size() == 0) {
            return null;
        } else if (result.size() == 1) {
            DynamicObject costaccount = result.get(0);
            return costaccount.getLong("id");
        } else {
            for (DynamicObject res : result) {
                if (res.getBoolean("ismainaccount")) {
                    return res.getLong("id");
                }
            }
            return null;
        }

    }

    /**
     * 在产品盘点—导入
     */
    private void showImportstart() {
        // Opens the platform import form as a modal dialog that targets aca_wipcostchecksave with
        // the import plugin class and service app given in the custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bos_importstart");
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("BillFormId", "aca_wipcostchecksave");
        customParam.put("ListName", ResManager.loadKDString("在产品盘点录入列表", "WipCostCheckPlugin_0", "macc-aca-formplugin", new Object[0]));
        customParam.put("ImportPlugin", "kd.macc.aca.opplugin.wipcostcheck.WipCostCheckImportPlugin");
        customParam.put("ServiceAppId", "aca");
        formShowParameter.setCustomParams(customParam);
        // The "importstart" callback id makes closedCallBack reload the grid when the dialog
        // closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importstart"));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // After the import dialog closes, the grid is reloaded with saved entries merged, whatever
        // the import outcome, and column visibility is reapplied.
        switch (e.getActionId()) {
            case "importstart":
                //核算组织
                Long orgId = this.getDynamicObjectValueId("org");
                Long manuorgfId = this.getDynamicObjectValueId("manuorgf");
                Long costaccountId = this.getDynamicObjectValueId("costaccount");
                Set<Long> costcenterfId = this.getDynamicObjectCollectionValueId("costcenterf");
                loadDataByCondition(orgId, manuorgfId, costaccountId, costcenterfId, true);
                this.changeManuorgStatus(true);
                break;
        }
    }
}
