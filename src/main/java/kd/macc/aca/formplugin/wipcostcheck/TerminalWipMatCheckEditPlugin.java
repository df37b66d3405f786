/*
 * Drives the edit form of a period-end work-in-process material count bill. Before any lookup list
 * opens, beforeF7Select routes by field name to a helper that narrows the list using values
 * already on the header or the current entry row. If a value the filter needs is missing, the
 * helper shows a tip and cancels the lookup. On load, org, cost center and cost account come from
 * the opener's custom parameters, and currency, current period and book date are then derived from
 * the cost account. After binding, the required field and per-row editability are set, and
 * propertyChanged keeps dependent fields and the row source in step as the user edits.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 期末在产品材料盘点的编辑界面插件
 */
public class TerminalWipMatCheckEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Registers this plugin as the before-lookup listener on six base data fields, so every one of
     * their lookups passes through beforeF7Select.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // 成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        // 成本中心
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);

        // 成本对象
        BasedataEdit costobject = this.getControl("costobject");
        costobject.addBeforeF7SelectListener(this);

        // 材料编号
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);

        // 材料版本
        BasedataEdit matVersion = this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(this);

        // 批号
        BasedataEdit lot = this.getControl("lot");
        lot.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the property name. A field not listed here reaches the default branch, and
        // its lookup opens with no extra filter.
        String key = evt.getProperty().getName();
        switch (key) {
            case "costaccount":
                // 过滤可用的成本账簿
                this.filterCostaccount(evt);
                break;
            case "costcenter":
                // 过滤可用的成本中心
                this.filterCostcenter(evt);
                break;
            case "costobject":
                // 过滤可用的成本对象
                this.filterCostobject(evt);
                break;
            case "material":
                // 过滤可用的材料编号
                this.filterMaterial(evt);
                break;
            case "matversion":
                // 过滤可用的材料版本
                this.filterMatversion(evt);
                break;
            case "lot":
                // 过滤可用的批号
                this.filterLot(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤可用的成本账簿
     */
    private void filterCostaccount(BeforeF7SelectEvent evt) {
        // The filter helpers add to the QFilter list held by the lookup's list show parameter.
        // They change that list in place rather than building a new one.
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        // 设置核算组织过滤条件
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Cost accounts are scoped by org, so without an org there is nothing to filter by and the
        // lookup is cancelled.
        if (org != null) {

            // 过滤相关组织的成本账簿
            QFilter costAccountFilter = this.getCostAccountFilter(org);
            qFilters.add(costAccountFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckEditPlugin_0", "macc-aca-formplugin", new Object[0]));
            // setCancel stops the lookup list from opening, so the user sees only the tip.
            evt.setCancel(true);
        }
    }

    /**
     * 过滤可用的成本中心
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        // 设置核算组织过滤条件
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            // Besides the org-based cost center filter, only records whose org duty equals the
            // basic product duty constant are offered.
            QFilter showorgduty = new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID);
            // 基于核算组织取成本中心
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter((Long)org.getPkValue(),
                    null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());

            // Both filters are added, so a cost center must pass the duty check and the org-based
            // check.
            qFilters.add(showorgduty);
            qFilters.add(costCenterFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckEditPlugin_0", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 过滤可用的成本对象
     */
    private void filterCostobject(BeforeF7SelectEvent evt) {

        // 成本中心
        DynamicObject costcenterData = (DynamicObject)this.getModel().getValue("costcenter");
        // Cost center is checked before org, account and period are read, so a missing cost center
        // gets its own message.
        if ( costcenterData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。", "TerminalWipMatCheckEditPlugin_1", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();

        DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

        // Period is normally filled from the cost account's current period by
        // setCurrPeriodEndDate. A missing period is therefore handled like a missing org or
        // account, which is why the message asks to maintain the account's current period.
        if (orgDy != null && costaccountDy != null && periodDy != null) {
            // Fetches the cost object ids in the calculation range for this org, cost account and
            // period. The last argument is passed as 0L.
            Set<Long> calcCurPeriodCostobjectRange = AcaCalcRangeHelper.getCalResultAndPlanCostObject(orgDy.getLong("id"),
                    costaccountDy.getLong("id"), periodDy.getLong("id"), 0L);

            List<QFilter> qFilters = filterParameter.getQFilters();
            // 计算范围取值
            if(!CadEmptyUtils.isEmpty(calcCurPeriodCostobjectRange)){
                QFilter idQf = new QFilter("id", "in", calcCurPeriodCostobjectRange);
                qFilters.add(idQf);
            }
            // The org filter uses the id read from the header org. It applies whether or not the
            // range filter was added.
            qFilters.add(new QFilter("org", "=", orgDy.getLong("id")));
            // 成本中心
            QFilter costcenterQf = new QFilter("costcenter", "=", costcenterData.getPkValue());
            // 产品类型=在产品
            QFilter producttypeQf = new QFilter("producttype", "=", "C");

            qFilters.add(costcenterQf);
            qFilters.add(producttypeQf);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织和成本账簿，并维护成本账簿的当前期间。",
                    "TerminalWipMatCheckEditPlugin_2", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 过滤可用的材料编号
     */
    private void filterMaterial(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        // 按核算组织取物料基础资料的控制策略
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {

            // 过滤物料
            QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
            qFilters.add(qfMat);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckEditPlugin_0", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 过滤可用的材料版本
     */
    private void filterMatversion(BeforeF7SelectEvent evt) {
        // The lookup is for the entry row currently focused, so the material is read from that
        // same row index.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject mat = (DynamicObject)this.getModel().getValue("material", rowIndex);

        if (mat != null) {
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            // 添加查询条件
            qList.add(new QFilter("material", "=", mat.getPkValue()));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择材料编号。", "TerminalWipMatCheckEditPlugin_3", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Works like filterMatversion: offers only lots of the material on the current entry row, and
     * cancels the lookup with a tip when that row has no material.
     */
    private void filterLot(BeforeF7SelectEvent evt) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject mat = (DynamicObject)this.getModel().getValue("material", rowIndex);

        if (mat != null) {
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            // 添加查询条件
            qList.add(new QFilter("material", "=", mat.getPkValue()));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择材料编号。", "TerminalWipMatCheckEditPlugin_3", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Custom parameters arrive as strings and are passed straight to setValue as the base data
        // id.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 核算组织不允许改,通过创建页面传入
        String acctOrg = (String)formShowParameter.getCustomParam("orgId");
        // Fills org only when the model has none, so an existing bill keeps its org. The org field
        // is locked only when it was filled here.
        if (!StringUtils.isEmpty(acctOrg) && this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", acctOrg);
            this.getView().setEnable(false, new String[] {"org"});
        }

        // 成本账簿,成本中心,通过创建页面传入
        String costcenter = (String)formShowParameter.getCustomParam("costcenter");
        // Cost center and cost account follow the same rule: a value passed by the opener fills
        // the field only when it is empty.
        if (!StringUtils.isEmpty(costcenter) && this.getModel().getValue("costcenter") == null) {
            this.getModel().setValue("costcenter", costcenter);
        }

        String costaccount = (String)formShowParameter.getCustomParam("costaccount");
        if (!StringUtils.isEmpty(costaccount) && this.getModel().getValue("costaccount") == null) {
            this.getModel().setValue("costaccount", costaccount);
        }

        // 设置币别
        this.setCurrency();

        // 设置当前期间和会计日期
        this.setCurrPeriodEndDate(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置必填字段
        this.setMustFileName();

        // 设置各行字段可编辑性
        this.setEnableFileName(-1);

        // The setValue calls made while loading would otherwise mark the bill dirty. Resetting the
        // flag here lets a freshly opened bill close without a save prompt.
        this.getModel().setDataChanged(false);
        // Applies bill permissions keyed by the bound cost account id. It runs after binding so
        // the id is available.
        PermissionHelper.setBillPermission(this.getView(), "costaccount", this.getModel().getDataEntity().getString("costaccount.id"));
    }

    /**
     * Marks exactly one of qty and amount as required, based on the org's check setting. For
     * example, with no org, no check setting, or a check type other than the amount value, qty is
     * marked. Neither field is ever unmarked here.
     */
    private void setMustFileName(){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String fieldName="qty";
        if (org != null) {
            DynamicObject checkSetting = BusinessDataServiceHelper.loadSingle("aca_checksetting",
                    "checktype", new QFilter[] {new QFilter("org", "=", org.getPkValue())});
            // A check setting is used only when one exists for the org; otherwise fieldName keeps
            // its default of qty.
            if(!CadEmptyUtils.isEmpty(checkSetting)){
                String checktype = checkSetting.getString("checktype");
                fieldName = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype) ? "amount" : "qty";
            }
        }
        DecimalEdit control = getView().getControl(fieldName);
        control.setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is read. For header fields rowIndex is unused;
        // the entry cases use it to address the changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 当修改选择菜单的字段
        String fieldName = e.getProperty().getName();

        switch (fieldName) {
            case "org":
                // Cost center and cost account lookups are filtered by org, so values chosen under
                // the old org are cleared.
                this.getModel().setValue("costcenter", null);
                this.getModel().setValue("costaccount", null);
                break;
            case "costaccount":
                this.setCurrency();

                // 设置当前期间和会计日期
                this.setCurrPeriodEndDate(false);
                break;
            case "material":
                // Recomputes editability for all rows, but clears material version and auxiliary
                // property only on the changed row, since they belonged to the previous material.
                this.setEnableFileName(rowIndex);
                // 设置来源
                this.getModel().setValue("source", TerminalWipMatEnum.SOURCE_HAND.getValue(), rowIndex);

                DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
                if (material != null) {
                    // The unit defaults to the material's base unit. When the material is cleared,
                    // the old unit is left in place.
                    this.getModel().setValue("unit", material.get("baseunit"), rowIndex);
                }
                break;
            case "costobject":
                // Copies material, auxiliary property and source bill row from the chosen cost
                // object into the row, and clears all three when the cost object is removed.
                if (newValue != null) {
                    DynamicObject costObj = (DynamicObject)newValue;
                    this.getModel().setValue("costmaterial", costObj.get("material"), rowIndex);
                    this.getModel().setValue("costauxpty", costObj.get("auxpty"), rowIndex);
                    this.getModel().setValue("srcbillrow", costObj.getInt("srcbillrow"), rowIndex);
                } else {
                    this.getModel().setValue("costmaterial", null, rowIndex);
                    this.getModel().setValue("costauxpty", null, rowIndex);
                    this.getModel().setValue("srcbillrow", null, rowIndex);
                }
                break;
            case "matversion":
            case "auxpty":
            case "lot":
            case "unit":
            case "qty":
            case "amount":
                // Any hand edit of these fields marks the row source as manual. Because source
                // itself is not among the cases, this setValue does not re-trigger the same
                // branch.
                this.getModel().setValue("source", TerminalWipMatEnum.SOURCE_HAND.getValue(), rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * @desc:设置明细行 材料版本、批号和辅助属性是否可编辑
     */
    private void setEnableFileName(int changeIndex) {

        // Each of the three flags starts false for every row, so a row without material gets
        // material version, lot and auxiliary property locked.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            Boolean isenablematerialversion = false;
            Boolean isuseauxptyFlag = false;
            Boolean isenablelotFlag = false;
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", i);
            if (material != null) {

                isenablematerialversion = material.getBoolean("isenablematerialversion");

                // Lot enabling comes from the material's inventory record, looked up by master id
                // once per row that has a material. If no record is found, lot stays locked.
                DynamicObject inventoryInfo = QueryServiceHelper.queryOne("bd_materialinventoryinfo",
                        "enablelot", new QFilter[]{new QFilter("masterid", "=", material.getLong("masterid"))});
                if (inventoryInfo != null) {
                    isenablelotFlag = inventoryInfo.getBoolean("enablelot");
                }

                isuseauxptyFlag = material.getBoolean("isuseauxpty");
            }

            // 设置可编辑性
            this.getView().setEnable(isenablematerialversion, i, new String[] {"matversion"});
            this.getView().setEnable(isenablelotFlag, i, new String[] {"lot"});
            this.getView().setEnable(isuseauxptyFlag, i, new String[] {"auxpty"});

            // 当前改变行的字段清空
            if (changeIndex == i) {
                this.getModel().setValue("matversion", null, i);
                this.getModel().setValue("auxpty", null, i);
            }
            // Source bill row is reset for every row from that row's cost object, and cleared
            // where the row has none.
            DynamicObject costobjectDy = (DynamicObject) getModel().getValue("costobject", i);
            if (costobjectDy != null) {
                this.getModel().setValue("srcbillrow", costobjectDy.getInt("srcbillrow"), i);
            }else{
                this.getModel().setValue("srcbillrow" , null , i);
            }
        }
    }

    private void setCurrency(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        // Without a cost account there is no calculation policy to read, so currency is cleared.
        if (costAccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        // Currency is the currency of the cost account's calculation policy, queried by the
        // account id.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[] {new QFilter("id", "=", costAccount.get("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * isinits selects the mode. With true (initial binding), only an empty book date or period is
     * filled. With false (cost account changed), both are overwritten. For example, an existing
     * bill opened with a book date keeps it, but picking another account replaces it with that
     * account's current period end date.
     */
    private void setCurrPeriodEndDate(Boolean isinits){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");

        // 组织过滤
        QFilter qfOrg = new QFilter("org", "=", orgId);

        // 成本账簿过滤
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

        // 是否启用
        QFilter isEnabledFilter = new QFilter("entry.isenabled", "=", '1');

        // Looks up the enabled system control entry for this org and cost account. Its current
        // period and that period's end date supply the period and book date.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
            "entry.currentperiod as currentperiod,entry.currentperiod.enddate enddate",
            new QFilter[] {qfOrg, qfCostAccount, isEnabledFilter});
        // When no enabled entry matches, book date and period are left unchanged.
        if (res == null) {
            return;
        }

        // 会计日期
        Object bookdate = this.getModel().getValue("bookdate");
        if(bookdate == null || !isinits){
            this.getModel().setValue("bookdate", res.getDate("enddate"));
        }

        // 对应期间
        Object period = this.getModel().getValue("period");
        if(period == null || !isinits){
            this.getModel().setValue("period", res.get("currentperiod"));
        }
    }

    /**
     * @desc 验证核算组织和账簿是否匹配
     */
    private boolean checkCostAccount(String acctOrg, String costaccount) {
        // A null org, or a null or empty cost account, returns false without querying.
        if (acctOrg == null || costaccount == null || "".equals(costaccount)) {
            return false;
        }

        // Both ids are parsed as longs, so a non-numeric string throws NumberFormatException.
        QFilter costAccountIdFilter = new QFilter("id", "=", Long.parseLong(costaccount));// 成本账簿过滤

        DynamicObject costAccountData = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg.id as calorgid",
                new QFilter[]{ costAccountIdFilter });
        if (costAccountData != null) {
            Long calorgid = costAccountData.getLong("calorgid");
            // Returns true only when the cost account's calculation org id equals the given org
            // id. A missing account or a missing org on it returns false.
            if (calorgid != null && calorgid == Long.parseLong(acctOrg)) {
				return true;
            }
        }
        return false;
    }

    /**
     * 根据核算组织获取成本账簿过滤条件
     */
    private QFilter getCostAccountFilter(DynamicObject org) {

        // Builds an id-in filter from the cost accounts recorded in sca_startstdcost for this org.
        // Only entries that are enabled, belong to application code aca and are initialized are
        // included.
        List<Long> costaccountIds = new ArrayList<>();

        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());// 核算组织
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);// 是否启用
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");// 应用编码
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true); // 是否初始化

        DynamicObjectCollection costaccounts = QueryServiceHelper.query(
                "sca_startstdcost", "entryentity.costaccount.id id",
                new QFilter[] {orgFilter, isEnabledFilter, qfAppNum, isinitFilter});
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }
        return new QFilter("id", "in", costaccountIds);
    }
}
