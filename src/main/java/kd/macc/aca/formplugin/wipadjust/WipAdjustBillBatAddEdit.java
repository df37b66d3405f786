/*
 * Lets the user pick cost objects from a list built out of cost calculation results, then hands
 * their ids back to the opening form. On a new form, the org, cost account and currency are copied
 * from the show parameters and the entry grid is filled. The scope-filter button opens a modal
 * filter form, and its close callback refills the grid with only the matching cost objects. Both
 * fills go through fillEntryFromCalcResult, which reads org, cost account and adjust type from the
 * show parameters rather than from the model. The confirm button returns the de-duplicated cost
 * object ids of the checked rows and closes the form.
 */
package kd.macc.aca.formplugin.wipadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在制品调整单批量新增界面插件
 *
 * 支持以下操作：
 *   1. 在成本对象分录中勾选分录后按【确定】按钮，将所选分录的成本对象返回给父界面；
 *   2. 按【范围过滤】设置成本对象过滤条件后，重新加载成本对象分录
 */
public class WipAdjustBillBatAddEdit  extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(WipAdjustBillBatAddEdit.class);

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String OP_BATADD = "btnok";
    private static final String OP_FILTER = "scopfilter";
    /**
     * Action id that links the close callback registered in showFilterForm to the check in
     * closedCallBack; both must use the same value or the filter result is ignored.
     */
    private static final String ACTION_FILTER = "filter";

    /**
     * Holds one grouped result row for each cost object, material, base unit and auxiliary
     * property combination. Rows are collected inside the query block and written to the grid
     * after the DataSet is closed.
     */
    private static class CostObjectData {
        final Long costObjectId;
        final BigDecimal wipQty;
        final BigDecimal wipAmt;
        final Long materialId;
        final Long baseUnitId;
        final Long matAuxPtyId;

        CostObjectData(Long costObjectId, BigDecimal wipQty, BigDecimal wipAmt,
            Long materialId, Long baseUnitId, Long matAuxPtyId) {
            this.costObjectId = costObjectId;
            this.wipQty = wipQty;
            this.wipAmt = wipAmt;
            this.materialId = materialId;
            this.baseUnitId = baseUnitId;
            this.matAuxPtyId = matAuxPtyId;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both buttons must get click listeners here, or click never receives their events.
        super.registerListener(e);

        Button confirm = (Button)this.getView().getControl(OP_BATADD);
        confirm.addClickListener(this);

        Button filter = (Button)this.getView().getControl(OP_FILTER);
        filter.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // getParamLong returns null for a missing or non-numeric parameter, so each field below is
        // set only when its value parsed.
        Long orgId = getParamLong(fsp, "org");
        Long costAccountId = getParamLong(fsp, "costaccount");
        Long currencyId = getParamLong(fsp, "currency");
        String adjustType = (String)fsp.getCustomParam("adjustType");

        // 将父界面传入的参数设置到表单
        if (!CadEmptyUtils.isEmpty(orgId)) {
            this.getModel().setValue("org", orgId);
        }
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
        }
        // Currency falls back to the cost account's currency from CurrencyHelper only when no
        // currency parameter is given; if neither is available the field stays unset.
        if (!CadEmptyUtils.isEmpty(currencyId)) {
            this.getModel().setValue("currency", currencyId);
        } else if (!CadEmptyUtils.isEmpty(costAccountId)) {
            // 如果没有 currency 参数，则从成本核算维度中取本位币
            Long resolvedCurrency = CurrencyHelper.getCurrency(costAccountId);
            if (!CadEmptyUtils.isEmpty(resolvedCurrency)) {
                this.getModel().setValue("currency", resolvedCurrency);
            }
        }

        // 如果有 orgId 和 costAccountId，则初始化成本对象明细
        if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costAccountId)) {
            // The grid is filled only when both org and cost account parsed. A null filter means
            // no restriction on cost objects.
            fillEntryFromCalcResult(orgId, costAccountId, adjustType, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();

        if (OP_FILTER.equals(key)) {
            showFilterForm();
            return;
        }

        // Any other control is ignored.
        if (!OP_BATADD.equals(key)) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        // Selected row indexes from the grid are looked up in the model's entry collection.
        int[] selectRows = entryGrid.getSelectRows();
        if (CadEmptyUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请至少勾选一条分录。",
                    "WipAdjustBillBatAddEdit_0", "macc-aca-formplugin"));
            return;
        }

        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // A set, so two checked rows holding the same cost object give one id; rows 0 and 2 both
        // holding 1001 return {1001}.
        Set<Long> selectedIds = new HashSet<>();
        for (int i : selectRows) {
            DynamicObject entry = entries.get(i);
            if (entry != null) {
                selectedIds.add(entry.getLong("costobject.id"));
            }
        }
        // Reached when every selected index mapped to a null entry; the same tip as for an empty
        // selection is shown.
        if (selectedIds.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请至少勾选一条分录。",
                    "WipAdjustBillBatAddEdit_0", "macc-aca-formplugin"));
            return;
        }

        // The parent receives a Set<Long> of cost object ids as return data.
        this.getView().returnDataToParent(selectedIds);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Only the close callback from the scope filter form is handled here.
        if (!ACTION_FILTER.equals(e.getActionId())) {
            return;
        }

        String filterJson = (String)e.getReturnData();
        // A null or empty JSON leaves the current rows untouched. The filter form returns null
        // when it could not read its condition.
        if (CadEmptyUtils.isEmpty(filterJson)) {
            return;
        }

        FilterCondition condition = SerializationUtils.fromJsonString(
            filterJson, FilterCondition.class);
        // A condition without filter rows also leaves the grid as it is.
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }

        MainEntityType entityType = MetadataServiceHelper
            .getDataEntityType("cad_costobject");
        // The condition is built against cad_costobject metadata, the same entity the filter
        // form's grid is bound to, so the resulting QFilter uses cost object fields.
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition, true);
        filterBuilder.buildFilter(true);
        QFilter costObjectQFilter = filterBuilder.getQFilter();

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Org and cost account are read again from the show parameters, not the model, so the
        // refill uses the same scope as the initial fill.
        Long orgId = getParamLong(fsp, "org");
        Long costAccountId = getParamLong(fsp, "costaccount");
        String adjustType = (String)fsp.getCustomParam("adjustType");

        if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costAccountId)) {
            fillEntryFromCalcResult(orgId, costAccountId, adjustType, costObjectQFilter);
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 打开范围过滤表单
     */
    private void showFilterForm() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("aca_wipadjustbillfilter");
        param.getOpenStyle().setShowType(ShowType.Modal);

        // 传递 adjustType 参数用于保存/回显过滤配置
        FormShowParameter parentFsp = this.getView().getFormShowParameter();
        String adjustType = (String)parentFsp.getCustomParam("adjustType");
        param.getCustomParams().put("adjustType", adjustType);

        param.setCloseCallBack(new CloseCallBack(this, ACTION_FILTER));
        this.getView().showForm(param);
    }

    /**
     * 根据组织、成本核算维度、核算期间，依据 aca_calcresult 分录.分录类型 = 明细数据，
     * 汇总在制品数量与在制品金额，以及成本对象的材料、基本单位和辅助属性，回显到成本对象分录中。
     *
     * @param orgId          组织id
     * @param costAccountId  成本核算维度id
     * @param adjustType     调整单类型：END-期末，其他按期初处理
     * @param costObjectQFilter 成本对象过滤条件（为null时不过滤）
     */
    private void fillEntryFromCalcResult(Long orgId, Long costAccountId,
        String adjustType, QFilter costObjectQFilter) {

        // 获取当前核算期间
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // Without a current period nothing changes, and the grid keeps its previous rows.
        if (currentPeriod == null) {
            logger.info("批量新增动态表单：未获取到当前核算期间，orgId={}, costAccountId={}",
                orgId, costAccountId);
            return;
        }
        Long periodId = currentPeriod.getLong("id");

        // 非期末调整时，查询的核算结果所属期间为当前核算期间的上一期间
        if (!"END".equalsIgnoreCase(adjustType)) {
            DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
            // With no previous period the method returns without clearing the grid.
            if (prePeriod == null) {
                return;
            }
            periodId = prePeriod.getLong("id");
        }

        // 按数量维度从 aca_calcresult 汇总在制品数量与在制品金额
        // 按成本对象从 cad_costobject 中获取材料、基本单位和材料辅助属性
        String selectFields =
            "costobject," +
            "costobject.material AS material," +
            "costobject.material.baseunit AS baseunit," +
            "costobject.auxpty AS auxpty," +
            "entryentity.pdendqty AS pdendqty," +
            "entryentity.pdendamount AS pdendamount";

        // 构建查询条件
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "=", orgId));
        filterList.add(new QFilter("costaccount", "=", costAccountId));
        filterList.add(new QFilter("period", "=", periodId));
        // Only calc result entries of type detail with related product type C are summed.
        filterList.add(new QFilter("entryentity.type", "=", "detail"));
        filterList.add(new QFilter("entryentity.relaproducttype", "=", "C"));

        // 如果有范围过滤条件，则增加成本对象in过滤
        if (costObjectQFilter != null) {
            // 先查出满足过滤条件的成本对象id
            List<Object> costObjectIds = queryCostObjectIds(orgId, costAccountId, costObjectQFilter);
            filterList.add(new QFilter("costobject", "in", costObjectIds));
        }

        List<CostObjectData> dataList = new ArrayList<>(16);
        // try-with-resources closes the DataSet. Any exception during the query, filter or
        // grouping is logged, and the method returns with the existing rows unchanged.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("WipAdjustBillBatAddEdit_calcResult",
            "aca_calcresult", selectFields, filterList.toArray(new QFilter[0]), null)) {

            // 过滤掉 pdendqty 和 pdendamount 都为 0 的数据
            DataSet filteredDs = dataSet.filter("pdendqty<>0 or pdendamount<>0");
            // Sums per cost object, material, base unit and auxiliary property. Two rows for cost
            // object 1001, with quantities 5 and 3 and amounts 50 and 30, become one row with 8
            // and 80. A cost object with two different auxiliary properties yields two grid rows.
            DataSet groupedDs = filteredDs.groupBy(
                new String[]{"costobject", "material", "baseunit", "auxpty"})
                .sum("pdendqty").sum("pdendamount").finish();
            Iterator<Row> it = groupedDs.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                Long costObjectId = row.getLong("costobject");
                // Rows without a cost object id, or with id 0, are skipped.
                if (CadEmptyUtils.isEmpty(costObjectId) || costObjectId == 0L) {
                    continue;
                }
                // 统计计算在制品数量与在制品金额
                BigDecimal wipQty = toBigDecimal(row.get("pdendqty"));
                BigDecimal wipAmt = toBigDecimal(row.get("pdendamount"));

                Long materialId = row.getLong("material");
                Long baseUnitId = row.getLong("baseunit");
                Long matAuxPtyId = row.getLong("auxpty");

                dataList.add(new CostObjectData(costObjectId, wipQty, wipAmt,
                    materialId, baseUnitId, matAuxPtyId));
            }
        } catch (Exception ex) {
            logger.error("批量新增动态表单：查询计算结果单异常", ex);
            return;
        }

        // 如果没有查询到数据，清除分录并返回
        if (dataList.isEmpty()) {
            // When nothing is found the grid is emptied and refreshed, so a filter that matches
            // nothing shows an empty list instead of the previous rows.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }

        // 清除原有分录数据
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        // 回显到成本对象分录
        for (CostObjectData data : dataList) {
            // Existing rows were deleted just before this loop, so repeated filtering replaces
            // rows instead of appending duplicates. The returned index addresses every setValue
            // for this row.
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);

            // 成本对象
            this.getModel().setValue("costobject", data.costObjectId, rowIndex);

            // 在制品数量与在制品金额
            this.getModel().setValue("wipqty", data.wipQty, rowIndex);
            this.getModel().setValue("wipamt", data.wipAmt, rowIndex);

            // 材料
            if (!CadEmptyUtils.isEmpty(data.materialId)) {
                this.getModel().setValue("material", data.materialId, rowIndex);
                // The unit is set only when a material is present, because it is that material's
                // base unit.
                if (!CadEmptyUtils.isEmpty(data.baseUnitId)) {
                    this.getModel().setValue("unit", data.baseUnitId, rowIndex);
                }
            }

            // 材料辅助属性
            if (!CadEmptyUtils.isEmpty(data.matAuxPtyId)) {
                this.getModel().setValue("auxpty", data.matAuxPtyId, rowIndex);
            }
        }

        // A single refresh after all rows are written.
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 查询满足成本对象过滤条件的成本对象id列表
     */
    private List<Object> queryCostObjectIds(Long orgId, Long costAccountId, QFilter costObjectQFilter) {
        // The user's condition is combined with the same org and cost account used for the calc
        // result query.
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "=", orgId));
        filterList.add(new QFilter("costaccount", "=", costAccountId));
        filterList.add(costObjectQFilter);

        return QueryServiceHelper.queryPrimaryKeys(
            "cad_costobject", filterList.toArray(new QFilter[0]), null, -1);
    }

    /**
     * 从表单参数中获取Long型参数值（支持多种类型转换）
     */
    private Long getParamLong(FormShowParameter fsp, String key) {
        // Accepts any parameter type by parsing its string form. An Integer 5 and the string "5"
        // both give 5L, while "abc" is logged and gives null.
        Object val = fsp.getCustomParam(key);
        if (val == null) {
            return null;
        }
        try {
            return Long.parseLong(val.toString());
        } catch (NumberFormatException ex) {
            logger.info("批量新增动态表单：参数 {} 转换Long失败，原始值={}", key, val);
            return null;
        }
    }

    /**
     * Converts a DataSet value through its string form; null, or a value BigDecimal cannot parse,
     * becomes zero instead of failing the fill.
     */
    private static BigDecimal toBigDecimal(Object val) {
        if (val == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(val.toString());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
