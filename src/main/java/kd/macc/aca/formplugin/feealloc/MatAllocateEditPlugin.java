/*
 * Backs the edit form of a material-allocation bill, which splits one material's used quantity and
 * amount over cost-object entry rows in proportion to each row's allocation value. Listeners
 * narrow the lookup lists for the entry cost object, element, sub-element, process and the two
 * allocation drivers. Bind events fill defaults and set visibility from allocation status, cost
 * account settings and whether the header already names a cost object. A manual allocation path
 * computes the split here and saves it; changing a driver or the dimension instead asks the user
 * to confirm and then calls AcaMatAllocHelper.doAlloc. Page-cache keys carry state between
 * propertyChanged, confirmCallBack and the afterBindData that runs after each refresh.
 */
package kd.macc.aca.formplugin.feealloc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.MatCostHelper;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocateEditPlugin extends AbstractBillPlugIn {

	/**
     * 分配标准发生变化
     */
    private static final String COST_DRIVER_CHANGE = "0";
    /**
     * Stored under the costDriverChange page-cache key, next to COST_DRIVER_CHANGE, so the Cancel
     * branch of confirmCallBack knows whether to restore the allocation driver or the process
     * allocation driver.
     */
    private static final String PROCESS_COST_DRIVER_CHANGE = "1";

    /**
     * Set just before the Cancel branch writes an old driver back, so the propertyChanged event
     * raised by that write is skipped once instead of prompting again; propertyChanged removes the
     * key as soon as it sees it.
     */
    private static final String CONTINUE_PROPERTY_CHANGED_KEY = "continuePropertyChanged";
    private static final String CONTINUE_PROPERTY_CHANGED_VALUE = "0";

    @Override
    public void initialize() {
        super.initialize();
        // Only the form title changes, and only when the current app number is eca; every other
        // app keeps the title from the form metadata.
        if ("eca".equals(AppIdHelper.getCurAppNum(getView()))) {
            getView().setFormTitle(new LocaleString(
                    ResManager.loadKDString("材料耗用归集", "MatAllocateEditPlugin_18", "macc-aca-formplugin")));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two toolbars have to be registered here, or beforeItemClick below never receives
        // their add_row, del_row and bar_confirm clicks.
        addItemClickListeners("tbmain", "advcontoolbarap");
        addClickListeners("costdriver");//分配标准
        addClickListeners("processcostdriver");//工序分配标准

        // Every BasedataEdit listener below runs when a lookup list opens. Each one adds QFilters
        // to that list, so the user can only pick records that pass all of the filters.
        final BasedataEdit entryCostObject = (BasedataEdit) this.getControl("costobejctentry");
        entryCostObject.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

                // 1. 过滤成本核算对象为已启用 ，登记生产退料，则分录成本核算对象物料则需要与单据物料一致 并受返工自身分配参数控制
                //    而非生产退料的，过滤掉与单据物料一致的成本核算对象
                List<QFilter> filters = getEntryCostObjectFilters();
                // Return-material bills limit the list to cost objects of the bill's own material,
                // but only when the rework self-allocation parameter is on; with it off no
                // material filter is added. Other bills instead exclude the bill's material.
                // getPkVal gives 0 when the bill has no material.
                if (Boolean.TRUE.equals(getModel().getValue("isreturnitem"))) {
                    if(AcaMatAllocHelper.getIsReworkAllocSelf()){
                        filters.add(new QFilter("material", "=", getPkVal("material")));
                    }
                }else {
                    filters.add(new QFilter("material", "!=", getPkVal("material")));
                }
                //2.分录成本核算对象的所属成本中心 和当前所属成本中心一致
                filters.add(new QFilter("costcenter", "=", getPkVal("costcenter")));
                //3.分录成本核算对象生产类型一致
                filters.add(new QFilter("producttype", "=", "C"));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .getQFilters().addAll(filters);

            }
        });

        final BasedataEdit costDriver = (BasedataEdit) this.getControl("costdriver");
        costDriver.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

                // Drivers must have status C, allocation class COSTOBJECT and the same app number
                // as the form that opened them.
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("allocclass", "=", "COSTOBJECT"));
                filters.add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));

                final List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .getQFilters();
                // 材料耗用归集的分配方案要排除成本要素维度分配标准
                Set<Long> joinSideCostDriverIds = Sets.newHashSet(2249495155810073600L,2249495530143195136L, 2249492240567345152L, 2249492609573822464L);
                // These ids are added to the list's own filters as well as the status, class and
                // app filters, so the four listed drivers never show up, whatever their status.
                qFilters.add(new QFilter("id", "not in", joinSideCostDriverIds));
                qFilters.addAll(filters);
            }
        });

        final BasedataEdit processCostDriver = (BasedataEdit) this.getControl("processcostdriver");
        processCostDriver.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("status", "=", "C"));
                // Process drivers additionally need allocation class PROCESS and process setting
                // OPRNO.
                filters.add(new QFilter("allocclass", "=", "PROCESS"));
                filters.add(new QFilter("processsettings", "=", "OPRNO"));
                filters.add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));

                final List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .getQFilters();

                qFilters.addAll(filters);
            }
        });
        
        final BasedataEdit element = (BasedataEdit) this.getControl("elemententry");
        element.addBeforeF7SelectListener(evt->{
        	final List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                    .getQFilters();
        	// Both element lookups offer only elements of type 001; the sub-element lookup adds
        	// the same type filter.
        	qFilters.add(new QFilter("type", "in", new String[]{"001"}));       	    
        });

        final BasedataEdit subelement = (BasedataEdit) this.getControl("subelemententry");
        subelement.addBeforeF7SelectListener(evt->{
        	DynamicObject elementDyn = (DynamicObject)this.getModel().getValue("elemententry");
        	final List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                    .getQFilters();
        	// Without a chosen element the sub-element list is limited by type only. With one,
        	// getSubElement turns the element into its sub-element ids through cad_elementdetail.
        	if(elementDyn != null) {
                qFilters.add(new QFilter("id", "in", this.getSubElement(elementDyn.getLong("id"))));
            }
            qFilters.add(new QFilter("type", "in", new String[]{"001"}));});
        BasedataEdit processEntryId = (BasedataEdit) this.getControl("processentryid");
        processEntryId.addBeforeF7SelectListener(evt -> {
            // The cost object is read from the row whose lookup was opened, because the process
            // list depends on that row's cost object.
            final DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobejctentry", evt.getRow());
            // 未选择成本核算对象
            if (CadEmptyUtils.isEmpty(costObject)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先录入成本核算对象。", "MatAllocateEditPlugin_24",
                                "macc-aca-formplugin"));
                // Cancelling the event keeps the lookup list closed, so no process can be chosen
                // before the row has a cost object.
                evt.setCancel(true);
                return;
            }

            // 已选择本单据的工序
            Set<Long> processStructureIds = getEntryProcessStructure(costObject.getLong("id"));
            long proBill = costObject.getLong("probill");
            // Process structures are tied to the cost object through its probill value, matched
            // against mftorderentryid.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_processstructure", "id", new QFilter("mftorderentryid", "=", proBill).toArray());

            Set<Long> ids = new HashSet<>(dynamicObjectCollection.size());

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long id = dynamicObject.getLong("id");
                if (!processStructureIds.contains(id)) {
                    ids.add(id);
                }
            }

            final List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                    .getQFilters();
            // When every process is taken, ids is empty and the id-in filter gets an empty set.
            qFilters.add(new QFilter("id", "in", ids));
        });
    }

    /**
     * Returns the process-structure ids chosen on rows whose cost object has the given id. Rows
     * without a cost object or without a process are skipped, so the result is empty when nothing
     * matches.
     */
    private Set<Long> getEntryProcessStructure(long costObjectId) {

        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        HashSet<Long> processStructureIds = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {

            DynamicObject costObject = entry.getDynamicObject("costobejctentry");
            if (CadEmptyUtils.isEmpty(costObject)) {
                continue;
            }
            long id = costObject.getLong("id");
            if (id != costObjectId) {
                continue;
            }

            DynamicObject processStructure = entry.getDynamicObject("processentryid");
            if (CadEmptyUtils.isEmpty(processStructure)) {
                continue;
            }

            processStructureIds.add(processStructure.getLong("id"));
        }

        return processStructureIds;
    }

    /**
     * Looks up cad_elementdetail rows for the element and collects their sub-element ids; the
     * result is an empty set, never null, when the element has no details.
     */
    public Set<Long> getSubElement(long elementId) {
        Set<Long> subElementIds = new HashSet<>();
        QFilter qfElement = new QFilter("element", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement});
        if(elementDetail.size()==0){
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

    /**
     * Builds the filters for the entry cost-object lookup. Cost objects already used on rows are
     * excluded, together with anything not audited (billstatus C) or not enabled (bizstatus A).
     * With parallel processes enabled, a cost object may appear once per process of its production
     * order line, so it stays selectable until it fills all its processes.
     */
    private List<QFilter> getEntryCostObjectFilters() {

        // 是否启用并行工序
        boolean enableProcessCost = false;
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            enableProcessCost = ProcessCostHelper.isEnableProcessCost(costAccount.getLong("id"));
        }

        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        List<Long> costObjectIds = new ArrayList<>(entrys.size());
        Map<Long, Long> costObjectProcessStructure = new HashMap<>(entrys.size());
        Map<Long, Integer> costObjectCount = new HashMap<>(entrys.size());
        // 如果是, cad_processstructure 必然存在对应的数据，需要把存在cad_processstructure的成本核算对象排除
        if (enableProcessCost) {
            Set<Long> proBillIds = new HashSet<>(entrys.size());

            entrys.forEach(s -> {
                // Rows with no cost object, or whose cost object has no probill, are not counted;
                // the third loop below still excludes such cost objects because their probill
                // never enters proBillIds.
                if (s.getDynamicObject("costobejctentry") == null || CadEmptyUtils.isEmpty(s.getDynamicObject("costobejctentry").getLong("probill"))) {
                    return;
                }

                long proBill = s.getDynamicObject("costobejctentry").getLong("probill");
                long costObjectId = s.getDynamicObject("costobejctentry").getLong("id");
                proBillIds.add(proBill);
                costObjectProcessStructure.put(proBill, costObjectId);
                Integer count = costObjectCount.getOrDefault(costObjectId, 0);
                costObjectCount.put(costObjectId, count + 1);

            });

            DynamicObjectCollection processStructure = QueryServiceHelper.query("cad_processstructure", "id, mftorderentryid", new QFilter("mftorderentryid", "in", proBillIds).toArray());
            // proBillIds is reused. From here on it holds only the production order lines that
            // really have process structures.
            proBillIds.clear();
            processStructure.forEach(s -> {
                Long proBill = s.getLong("mftorderentryid");
                if (CadEmptyUtils.isEmpty(proBill)) {
                    return;
                }
                proBillIds.add(proBill);

                Long costObjectId = costObjectProcessStructure.get(proBill);
                // Each process-structure row removes one from the count of the cost object mapped
                // to its probill. Example: a cost object used on 2 rows whose order line has 5
                // process steps ends at 2 - 5 = -3.
                Integer count = costObjectCount.get(costObjectId);
                if (count == null) {
                    return;
                }
                costObjectCount.put(costObjectId, count - 1);
            });

            entrys.forEach(s -> {
                if (s.getDynamicObject("costobejctentry") == null) {
                    return;
                }

                // Cost objects whose order line has no process structure take one row only, so any
                // existing row excludes them.
                if (!proBillIds.contains(s.getDynamicObject("costobejctentry").getLong("probill"))) {
                    costObjectIds.add(s.getDynamicObject("costobejctentry").getLong("id"));
                }
            });

            // 考虑追加规则，例如同一个成本核算对象，加了一个工序，其他四个分录还没加，需要排除已经加了的成本核算对象
            for (Map.Entry<Long, Integer> entry : costObjectCount.entrySet()) {
                // A count of zero or more means the rows already cover all processes, so the cost
                // object is excluded. A negative count, such as -3 above, leaves it selectable for
                // the remaining processes.
                if (entry.getValue() == null || entry.getValue() < 0) {
                    continue;
                }
                costObjectIds.add(entry.getKey());
            }

        } else {
            // Without parallel processes, each cost object may appear on one row only, so every
            // cost object already used is excluded.
            entrys.forEach(s -> {
                if (s.getDynamicObject("costobejctentry") != null) {
                    costObjectIds.add(s.getDynamicObject("costobejctentry").getLong("id"));
                }
            });
        }

        List<QFilter> filters = new ArrayList<>();
        // 已加入分录的不能再次加入
        filters.add(new QFilter("id", "not in", costObjectIds));
        // 状态已审核
        filters.add(new QFilter("billstatus", "=", "C"));
        // 业务状态已启用
        filters.add(new QFilter("bizstatus", "=", "A"));
        return filters;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 计量单位为空时取物料的基本单位并回写
        DynamicObject baseunitDyn = getModel().getDataEntity().getDynamicObject("baseunit");
        // The default applies only when the bill has no base unit and its material has one; a
        // material base unit id of 0 leaves the field empty.
        if (baseunitDyn == null) {
            DynamicObject materialDyn = getModel().getDataEntity().getDynamicObject("material");
            if (materialDyn != null) {
                long baseunitId = materialDyn.getLong("baseunit.id");
                if (baseunitId != 0) {
                    getModel().setValue("baseunit", baseunitId);
                    // The model is marked unchanged so the filled default does not count as a user
                    // edit; updateBaseunit writes the same value straight to the database to keep
                    // the stored bill in step.
                    getModel().setDataChanged(false);

                    long fid = getModel().getDataEntity().getLong("id");
                    updateBaseunit(fid, baseunitId);
                }
            }
        }

        // 带出分录成本核算对象的物料和辅助属性
        DynamicObjectCollection dynObjCols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // 分录过多时不带出
        if (dynObjCols != null && dynObjCols.size() < 500) {
            // Copying each row's cost-object material and auxiliary property into display fields,
            // then clearing the changed flag, keeps the bill from looking edited on open. Bills
            // with 500 rows or more skip the copy.
            for (DynamicObject dyn : dynObjCols) {
                DynamicObject costobject = dyn.getDynamicObject("costobejctentry");
                if (costobject != null) {
                    dyn.set("costobjectmat", costobject.getDynamicObject("material"));
                    dyn.set("costobjectauxpty", costobject.getDynamicObject("auxpty"));
                    getModel().setDataChanged(false);
                }
            }
        }

        // The collection-config fields, source bill type and source audit date are shown only when
        // the direct-material-allocation parameter is on.
        if (!CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
            getView().setVisible(false, "collconfig", "srcbilltype", "nsrcauditdate");
        }
    }

    /**
     * Updates fbaseunitid of one stored bill with a direct SQL batch holding one parameter set.
     * The table name is the alias of the sca_matalloc entity and the route is cal, so no save
     * operation or its validations run.
     */
    private void updateBaseunit(long fid, long baseunitId) {
        MainEntityType mt = EntityMetadataCache.getDataEntityType("sca_matalloc");

        String updateSql = "update %s set fbaseunitid=? where fid = ?";
        List<Object[]> paramsList = new ArrayList<Object[]>(1);
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter("baseunitid", Types.BIGINT, baseunitId);
        params[1] = new SqlParameter("id", Types.BIGINT, fid);

        paramsList.add(params);

        String sql = String.format(updateSql, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 隐藏显示控制
        disableFields();

        // The visibility helpers run before the early return below, so they apply to bills with
        // and without a header cost object.
        changManuorgStatus();
        
        // 关联字段销售有显示，其他没有显示
        showProductNum();
        
        // 是否选择并行工序
        initProcessVisible();

        // 关联成本核算对象关联，不进行分配
        DynamicObject costobject = this.getModel().getDataEntity().getDynamicObject("costobject");
        // A header cost object means the material already belongs to one cost object, so the
        // driver checks below are not needed.
        if (costobject != null) {
            return;
        }

        // 关联商品成本核算对象，需要先进行分配
        DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        String newstd = getPageCache().get("newDriverId");
        String newstdName = getPageCache().get("newDriverName");
        // Bills without a saved driver and without a pending newDriverId show an error; a pending
        // newDriverId means a driver change is being processed.
        if (costdriver == null && CadEmptyUtils.isEmpty(newstd)) {
            String tips = ResManager.loadKDString("分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_0",
                    "macc-aca-formplugin");
            this.getView().showErrorNotification(tips);
            return;
        }

        String costdriverId = costdriver == null ? "" : costdriver.getString("id");
        // After a driver change is allocated and the form refreshed, a saved driver that still
        // differs from the cached new id means the allocation did not accept it. Example: cached
        // id 7, saved driver 5 gives the no-values message naming driver 7. The keys are removed
        // first so the message appears once.
        if (StringUtils.isNotEmpty(newstd) && !costdriverId.equals(newstd) && StringUtils.isNotEmpty(newstdName)) {
            getPageCache().remove("newDriverId");
            getPageCache().remove("newDriverName");
            String tips = String.format(ResManager.loadKDString("所选分配标准%s没有对应的分配标准值，请维护后再进行修改分配标准。", "MatAllocateEditPlugin_1",
                    "macc-aca-formplugin"), newstdName);
            this.getView().showErrorNotification(tips);
            return;
        }
        // 选择分配标准的同时更改了分配维度，两者又不对应，提示重新选择分配标准
        String newAllocdim = getPageCache().get("newAllocdim");
        String allocdim = this.getModel().getDataEntity().getString("allocdim");
        // A cached dimension that differs from the saved allocdim after refresh gets the same
        // treatment: the key is removed and one error is shown.
        if (StringUtils.isNotEmpty(newAllocdim) && !newAllocdim.equals(allocdim)) {
            getPageCache().remove("newAllocdim");
            String tips = ResManager.loadKDString("所选分配标准和分配维度没有对应的分配标准值，请确认分配维度。", "MatAllocateEditPlugin_20",
                    "macc-aca-formplugin");
            this.getView().showErrorNotification(tips);
        }

    }
    
    private void initProcessVisible() {
        
        
        // The process column is always hidden on bind. The process sequence, operation number and
        // process driver are also hidden when the cost account has no parallel processes.
        getView().setVisible(false, "processentryid");
        Long costAccountId = getModel().getDataEntity().getLong("costaccount.id");
        boolean enableProcessCost = ProcessCostHelper.isEnableProcessCost(costAccountId);
        if (!enableProcessCost) {
            getView().setVisible(false, "processseq", "oprno", "processcostdriver");
        }
    }
    
    private void showProductNum() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        // The product fields need org, cost account and cost center to find a cost-object rule;
        // when any of the three is empty, both fields are hidden.
        if(accountorg==null || costaccount==null || costcenter==null){
            getView().setVisible(false, "product");
            this.getView().setVisible(false, "productnum");
            return;
        }

        DynamicObject rule = CostObjectHelper.getRuleBy(accountorg.getLong("id"), costaccount.getLong("id"), costcenter.getLong("id"));
        // Only a rule whose business type is SO shows product and product number; no rule or any
        // other type hides them.
        if(rule != null && "SO".equals(rule.getString("biztype"))) {
            this.getView().setVisible(true, "product");
            this.getView().setVisible(true, "productnum");
        } else {
            this.getView().setVisible(false, "product");
            this.getView().setVisible(false, "productnum");
        }
    }

    private void disableFields() {

        DynamicObject mainData = this.getModel().getDataEntity();

        String allocStatus = mainData.getString("allocstatus");

        //已确认的不能对字段进行编辑
        boolean isConfirm = "2".equals(allocStatus);
        this.getView().setEnable(!isConfirm, "contentpanelflex", "bar_confirm");
        // 已确认（isConfirm = true）的隐藏，未确认（isConfirm = false）的显示
        this.getView().setVisible(!isConfirm, "bar_allocate");
        
        // Drivers, entry rows and dimension are editable only when the header has no cost object,
        // which isCommonMaterial reports as true.
        boolean isCommonMat = this.isCommonMaterial();
        this.getView().setEnable(isCommonMat, "costdriver", "processcostdriver", "entryentity");
        // 共耗材料可调整分配维度
        this.getView().setEnable(isCommonMat, "allocdim");


        //启用成本要素且已确认时才显示成本要素子分录
        if (!CostaccountHelper.getCostElementByCostAccount(mainData.getLong("costaccount.id")) || !"2".equals(allocStatus) ) {
            this.getView().setVisible(false, "subentryentity");
        }

    }

    /**
     * Runs before toolbar clicks. Adding or deleting rows is refused when the header has a cost
     * object. Confirm on shared-use bills must first pass check with allocation values and
     * sub-elements required.
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        String tips = null;
        switch (e.getItemKey()) {
            case "add_row":
                if (!isCommonMaterial()) {
                    tips = ResManager.loadKDString("不能增行。不是共耗材料。", "MatAllocateEditPlugin_2", "macc-aca-formplugin");
                }
                break;
            case "del_row":
                if (!isCommonMaterial()) {
                    tips = ResManager.loadKDString("不能删行。不是共耗材料。", "MatAllocateEditPlugin_3", "macc-aca-formplugin");
                }
                break;
            case "bar_confirm":
                String useType = (String) this.getModel().getValue("usetype");
                // Bills whose use type is direct belong to one cost object already, so confirm
                // skips the entry checks.
                boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
                // 专属归集不需要分配，直接确认
                if (isDirMat) {
                    break;
                }
                if (!this.check(ResManager.loadKDString("不能确认。", "MatAllocateEditPlugin_4", "macc-aca-formplugin"), true, true)) {
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
        // Only the row buttons set tips; a failed check on confirm cancels the click itself after
        // showing its own error.
        if (StringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }

    }

    /**
     * True when the header cost object is empty, meaning the material is shared and must be split
     * across rows; false when the bill already has a cost object.
     */
    private boolean isCommonMaterial() {

        DynamicObject costObject =  (DynamicObject)this.getModel().getValue("costobject");
        if (costObject == null) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "op_confirm":
                // Editing and then confirming marks the allocation type manual, because the user
                // changed what the automatic allocation produced.
                if (this.getModel().getDataChanged()) {
                    this.getModel().setValue("alloctype", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
                }
                break;
            case "op_allocate":
                // Manual allocation is done in this plugin and saved by manualAlloc, so the
                // platform operation is cancelled and does not run.
                this.manualAlloc();
                e.setCancel(true);
                break;
            default:
                break;
        }

    }

    /**
     * Validates in a fixed order and stops at the first failure with one error message: driver
     * present, process driver present when required, rows present, then per row cost object,
     * optional sub-element and optional non-zero allocation value. opTypeErr is put in front of
     * most messages.
     */
    private boolean check(String opTypeErr, boolean checkAllocValue, boolean checkSubelement) {
        DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        if (costdriver == null) {
            String str = String.format(ResManager.loadKDString("%s分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_15",
                    "macc-aca-formplugin"), opTypeErr);
            this.getView().showErrorNotification(str);
            return false;
        }

        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (costAccount != null) {
            DynamicObject processCostDriver = this.getModel().getDataEntity().getDynamicObject("processcostdriver");
            // A missing process driver counts as an error only when the cost account uses parallel
            // processes and checkProcessInfo finds process structures for a row's production order
            // line.
            boolean processInfoError = processCostDriver == null && ProcessCostHelper.isEnableProcessCost(costAccount.getLong("id"));
            if (processInfoError) {
                DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                processInfoError = checkProcessInfo(entryEntity);
            }

            if (processInfoError) {
                String str = String.format(ResManager.loadKDString("%s工序分配标准为空，请先选择工序分配标准。", "MatAllocateEditPlugin_14",
                        "macc-aca-formplugin"), opTypeErr);
                this.getView().showErrorNotification(str);
                return false;
            }
        }

        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entrys)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s没有符合的分配标准值。", "MatAllocateEditPlugin_16",
                    "macc-aca-formplugin"), opTypeErr));
            return false;
        }

        for (DynamicObject row : entrys) {

            if (row.getDynamicObject("costobejctentry") == null) {// 验证分配明细行的成本核算对象是否为空
                String str = String.format(ResManager.loadKDString("%s存在分配明细行的所属成本核算对象为空。", "MatAllocateEditPlugin_17",
                        "macc-aca-formplugin"), opTypeErr);
                this.getView().showErrorNotification(str);
                return false;
            }

            if (checkSubelement) {
                if (row.getDynamicObject("subelemententry") == null) {// 验证分配明细行的成本子要素是否为空
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("存在分配明细行的成本子要素为空。", "MatAllocateEditPlugin_7", "macc-aca-formplugin"));
                    return false;
                }
            }

            if (checkAllocValue) {
                if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {// 验证分录的明细数据分配标准值是否为空

                    String str = String.format(
                            ResManager.loadKDString("存在分配明细行的分配标准值为空或者为0。", "MatAllocateEditPlugin_8", "macc-aca-formplugin"),
                            opTypeErr);
                    this.getView().showErrorNotification(str);

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 分录成本核算对象的生产单据是否在cad_processstructure中存在工序数据
     *
     * @param entryEntity 分配明细分录
     * @return true（存在工序数据），false（不存在工序数据）
     */
    private boolean checkProcessInfo(DynamicObjectCollection entryEntity) {

        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return false;
        }

        HashSet<Long> costObjectIds = new HashSet<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("costobejctentry.id");
            costObjectIds.add(id);
        }

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_costobject", "probill", new QFilter("id", "in", costObjectIds).toArray());
        if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            return false;
        }

        HashSet<Long> proBillIds = new HashSet<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            proBillIds.add(dynamicObject.getLong("probill"));
        }

        return QueryServiceHelper.exists("cad_processstructure", new QFilter("mftorderentryid", "in", proBillIds).toArray());
    }

    /**
     * Splits useqty and useamount over the rows in proportion to allocvalue, puts any rounding
     * difference on the row with the largest value, fills missing elements from the material
     * defaults, then saves the bill and refreshes the form.
     */
    private void manualAlloc() {

        String useType = (String) this.getModel().getValue("usetype");
        boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
        //专属归集不需要分配
        if (isDirMat) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单据已找到所属成本核算对象，无需再次分配。", "MatAllocateEditPlugin_9",
                    "macc-aca-formplugin"));
            return;
        }
        //验证分配标准、工序分配标准是否为空，验证成本核算对象是否为空
        if (!this.check(ResManager.loadKDString("不能分配。", "MatAllocateEditPlugin_10", "macc-aca-formplugin"), false, false)) {
            return;
        }

        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

        for (DynamicObject row : entrys) {
            //分配标准值为空的行，确认后删除再分配
            if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {

                String tips = ResManager.loadKDString("存在分配明细行的分配标准值为空或者为0，不能进行分配。确认删除数据再进行分配？",
                        "MatAllocateEditPlugin_11", "macc-aca-formplugin");
                // The method stops here; a Yes answer reaches confirmCallBack, which removes the
                // empty rows and calls manualAlloc again.
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("manualAlloc"));
                return;
            }

        }

        // Quantities are rounded to the material base unit precision (0 when the material has no
        // base unit) and amounts to the currency amount precision.
        int amtPrecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
        BigDecimal useAmount = this.getModel().getDataEntity().getBigDecimal("useamount");
        BigDecimal useQty = this.getModel().getDataEntity().getBigDecimal("useqty");
        int matUnitPrecision = 0;
        DynamicObject materialDyn = this.getModel().getDataEntity().getDynamicObject("material");
        if (materialDyn == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("物料为空，不能进行手工分配。", "MatAllocateEditPlugin_19", "macc-aca-formplugin"));
            return;
        }
        if (materialDyn.getDynamicObject("baseunit") != null) {
            matUnitPrecision = materialDyn.getDynamicObject("baseunit").getInt("precision");
        }
        final DynamicObject mainItem = this.getModel().getDataEntity(true);

        // Every return after this point first calls endInit, so the model never stays in init
        // mode.
        this.getModel().beginInit();

        BigDecimal totalAllocVal = BigDecimal.ZERO;
        BigDecimal maxVal = null;
        for (DynamicObject row : entrys) {
            BigDecimal val = row.getBigDecimal("allocvalue");
            // maxVal becomes the largest allocation value; totalAllocVal is the divisor for every
            // row's rate.
            if (maxVal == null || maxVal.compareTo(val) < 0) {
                maxVal = val;
            }
            totalAllocVal = totalAllocVal.add(val);
        }

        // 验证总分配系数不能小于或等于0
        if (totalAllocVal.compareTo(BigDecimal.ZERO) <= 0) {
            String str = ResManager.loadKDString("分配失败，分配标准值总和不能小于或等于0，请确认数据。", "MatAllocateEditPlugin_23",
                    "macc-aca-formplugin");
            this.getView().showErrorNotification(str);
            this.getModel().endInit();
            return;
        }

        int maxIndex = -1;
        int index = 0;
        BigDecimal maxQty = BigDecimal.ZERO;
        BigDecimal maxAmount = BigDecimal.ZERO;

        BigDecimal amountDiff = useAmount;
        BigDecimal qtyDiff = useQty;
        // 获取该物料及业务组织的默认子要素
        Long materialId = materialDyn.getLong("id");
        Set<Long> materials = new HashSet<Long>();
        materials.add(materialId);
        Long orgId = getModel().getDataEntity().getLong("org.id");
        Map<Long, Long[]> matSubEleMap = ElementHelper.getDefSubEles(orgId, new HashSet<>(materials));
        Long[] matEleArr = matSubEleMap.get(materialId);
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            if (subentryentity != null) {
                subentryentity.clear();
            }
            // Rates carry 12 decimals before rounding to unit or amount precision. Example: values
            // 1, 1, 1 and useqty 10 at precision 2 give a rate of 0.333333333333 and 3.33 per row,
            // leaving qtyDiff at 0.01.
            BigDecimal rate = entry.getBigDecimal("allocvalue").divide(totalAllocVal, 12, BigDecimal.ROUND_HALF_UP); // 分配系数/横总（分配系数）
            BigDecimal qty = useQty.multiply(rate).setScale(matUnitPrecision, BigDecimal.ROUND_HALF_UP); // 数量
            BigDecimal amount = useAmount.multiply(rate).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);// 金额
            entry.set("qty", qty);
            entry.set("amount", amount);
            // Rows that tie for the largest value keep overwriting maxIndex, so the last of them
            // takes the remainder. In the example the third row ends at 3.33 + 0.01 = 3.34, and
            // the rows again sum to 10.
            if (entry.getBigDecimal("allocvalue").compareTo(maxVal) == 0) {
                maxIndex = index;
                maxQty = qty;
                maxAmount = amount;
            }
            qtyDiff = qtyDiff.subtract(qty);
            amountDiff = amountDiff.subtract(amount);
            index++;

            // 成本要素或子要素为空时，取物料的默认要素和子要素
            if(matEleArr != null
                    && (entry.getDynamicObject("subelemententry") == null || entry.getDynamicObject("elemententry") == null)) {
                entry.set("subelemententry_id", matEleArr[1]);
                entry.set("elemententry_id", matEleArr[0]);
            }
        }

        // maxIndex is -1 only when there are no rows, and check rules that out before this point.
        if (maxIndex >= 0) {
            this.getModel().setValue("qty", maxQty.add(qtyDiff), maxIndex);
            this.getModel().setValue("amount", maxAmount.add(amountDiff), maxIndex);
        }

        mainItem.set("alloctype", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
        mainItem.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        mainItem.set("allocatedate", new Date());
        mainItem.set("alloctor", RequestContext.get().getCurrUserId());
        // After a manual split the bill counts as allocated and shared-use, with the current user
        // and time recorded as allocator and allocation date.
        mainItem.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());

        this.getModel().endInit();
        // The bill is saved at once, so the split is stored without a separate save; the refresh
        // then reloads it and runs afterBindData again.
        SaveServiceHelper.save(new DynamicObject[]{mainItem});

        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。",
                "MatAllocateEditPlugin_13", "macc-aca-formplugin"));
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Failed or result-less operations leave the form as it is; successful confirm and
        // unconfirm reload it so status-driven enabling and visibility are applied again.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(final PropertyChangedArgs e) {

        // Only the first entry of the change set is read, so its row index is used as the entry
        // row for the qty, amount and element cases.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        int index = e.getChangeSet()[0].getRowIndex();

        String tips = ResManager.loadKDString("调整分配标准或分配维度时会重新分配。确认调整？", "MatAllocateEditPlugin_21", "macc-aca-formplugin");


        switch (e.getProperty().getName()) {
            case "costdriver"://分配标准
                // The flag left by a Cancel restore means this change is the old driver being
                // written back, so it is swallowed without a prompt.
                String value = getPageCache().get(CONTINUE_PROPERTY_CHANGED_KEY);
                if (CONTINUE_PROPERTY_CHANGED_VALUE.equals(value)) {
                    getPageCache().remove(CONTINUE_PROPERTY_CHANGED_KEY);
                    break;
                }
                // Clearing the driver clears every row's allocation value instead of asking to
                // reallocate.
                if (newValue == null) {
                    this.cleanAllocValue();
                    return;
                }

                // 指定分配标准，但是指定过后，点击其他字段，无意改变，不应该触发该事件
                String id = ((DynamicObject) newValue).getString("id");
                // A driver whose id equals the cached previous driver id does not prompt again.
                if (kd.bos.dataentity.utils.StringUtils.equals(id, getPageCache().get("oldCostDriverId"))) {
                    return;
                }

                // The old id and the change kind are cached only when a driver was set before; the
                // Cancel branch needs both to restore it and returns early when the old id is
                // missing.
                if (oldValue != null) {
                    String oldId = ((DynamicObject)oldValue).getString(("id"));
                    getPageCache().put("oldCostDriverId", oldId);
                    getPageCache().put("costDriverChange", COST_DRIVER_CHANGE);
                }

                getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));
                // These are read in afterBindData after the refresh that follows allocation. If
                // the saved driver still differs from this id, the user is told the new driver had
                // no values. The keys are removed at that point, or on Cancel.
                getPageCache().put("newDriverName", ((DynamicObject) newValue).getString("name"));
                getPageCache().put("newDriverId", id);


                break;
            case "processcostdriver":// 工序分配标准
                String continueValue = getPageCache().get(CONTINUE_PROPERTY_CHANGED_KEY);
                if (CONTINUE_PROPERTY_CHANGED_VALUE.equals(continueValue)) {
                    getPageCache().remove(CONTINUE_PROPERTY_CHANGED_KEY);
                    break;
                }

                // Handled like the allocation driver, but without the same-id check and without
                // caching the new driver for afterBindData.
                if (newValue == null) {
                    this.cleanAllocValue();
                    return;
                }


                if (oldValue != null) {
                    String idStr = ((DynamicObject) oldValue).getString("id");
                    getPageCache().put("oldProcessCostDriverId", idStr);
                    getPageCache().put("costDriverChange", PROCESS_COST_DRIVER_CHANGE);
                }

                getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));
                break;
            case "allocdim"://分配维度
                // Clearing the dimension does nothing; any other value asks whether to reallocate.
                if(newValue==null){
                    return;
                }
                getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));
                // afterBindData compares this with the saved allocdim after the refresh and warns
                // if the allocation did not take the new dimension. Cancel removes it.
                getPageCache().put("newAllocdim", newValue.toString());
                break;
            case "qty"://数量
                // Amount follows from quantity times the row price. Example: qty 4 at price 2.5
                // gives 10, which in turn raises the amount case below.
                BigDecimal qty = (BigDecimal) newValue;
                this.getModel().setValue("amount", qty.multiply((BigDecimal) this.getModel().getValue("price", index)),
                        index);
                break;
            case "amount"://金额
                DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
                int priceprecision = currency.getInt("priceprecision");

                BigDecimal amount = (BigDecimal) newValue;
                BigDecimal quantity = (BigDecimal) this.getModel().getValue("qty", index);

                // Price follows from amount divided by quantity at the currency price precision,
                // and is 0 when quantity is 0. Example: amount 10, qty 3, precision 2 gives 3.33.
                this.getModel().setValue("price",
                        quantity.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : amount.divide(quantity, priceprecision, BigDecimal.ROUND_HALF_UP),
                        index);
                break;
            case "elemententry":// 成本要素
                // A flag of false means the element was last set by writeBackElement, so a later
                // change by the user clears the now mismatched sub-element once and sets the flag
                // back to true.
                if ("false".equals(getPageCache().get("isRemove"))){
                    this.getModel().setValue("subelemententry", null, index);
                    getPageCache().put("isRemove", "true");
                }
                if (newValue == null){
                    this.getModel().setValue("subelemententry", null, index);
                }
                break;
            case "subelemententry":// 成本子要素
                // Choosing a sub-element fills an empty element from the element the sub-element
                // belongs to.
                this.writeBackElement((DynamicObject) newValue, index);
                break;
            case "costobejctentry":// 成本核算对象
                if (newValue == null) {

                    // The cost-object material and auxiliary-property display fields follow the
                    // cost object and are emptied with it.
                    this.getModel().setValue("costobjectmat", null, index);
                    this.getModel().setValue("costobjectauxpty", null, index);
                } else {
                    DynamicObject costobject = (DynamicObject) newValue;
                    this.getModel().setValue("costobjectmat", costobject.getDynamicObject("material"), index);
                    this.getModel().setValue("costobjectauxpty", costobject.getDynamicObject("auxpty"), index);
                }

                // 成本核算对象变更后清空工序
                this.getModel().setValue("processentryid", null, index);

                break;
            case "org":
                changManuorgStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 校验成本核算对象probill是否不存在于cad_processstructure
     *
     * @param proBillId 生产单据分录id
     * @return true（不存在），false（存在）
     */
    private boolean notExistInProcessStructure(long proBillId) {
        return !QueryServiceHelper.exists("cad_processstructure", new QFilter("mftorderentryid", "=", proBillId).toArray());
    }

    /**
     * 成本要素为空时，根据成本子要素回写成本要素
     *
     * @param subEle 成本子要素
     * @param rowIndex 分录行号
     */
    private void writeBackElement(DynamicObject subEle, int rowIndex) {
        // Nothing changes when the sub-element is cleared or the row already has an element, so an
        // element the user chose is never replaced.
        if (subEle == null || getModel().getValue("elemententry", rowIndex) != null) {
            return;
        }

        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        // queryOne uses one cad_elementdetail row for the sub-element; no row means the element
        // stays empty.
        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
        if (elementDetail != null) {
            // A flag left by an earlier write-back is dropped first, and the flag is set only after
            // setValue returns. The elemententry event raised by that setValue therefore finds no
            // flag and leaves the sub-element just chosen in place.
            getPageCache().remove("isRemove");
            this.getModel().setValue("elemententry", elementDetail.getLong("element"), rowIndex);
            getPageCache().put("isRemove", "false");
        }
    }

    /**
     * 清空分录分配标准值
     */
    private void cleanAllocValue() {
        // Setting allocvalue to null on every row leaves nothing to allocate until new values are
        // entered.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue("allocvalue", (Object) null, i);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // On Yes the cached old-driver keys are dropped, doAlloc runs on the current form data and
        // the form refreshes even when the report has errors. The new-driver and new-dimension
        // keys stay for afterBindData to compare.
        if ("allocConfim".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) {
            getPageCache().remove("oldCostDriverId");
            getPageCache().remove("oldProcessCostDriverId");
            getPageCache().remove("costDriverChange");
            DynamicObject mainData = this.getModel().getDataEntity();
            AllocResult result = AcaMatAllocHelper.doAlloc(mainData);
            if (result.isReportContainError()) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("分配失败，请查看分配报告。", "MatAllocateEditPlugin_22",
                                "macc-aca-formplugin"));
            }
            this.getView().invokeOperation("refresh");
        } else if ("manualAlloc".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) {
            // Rows with a null or zero allocation value are removed, so the second manualAlloc
            // call passes its empty-value check and goes straight on to the split.
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            List<DynamicObject> removeEntrys = Lists.newArrayList();
            for (DynamicObject row : entrys) {
                if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
                    removeEntrys.add(row);
                }
            }
            entrys.removeAll(removeEntrys);
            this.manualAlloc();
        } else if ("allocConfim".equalsIgnoreCase(e.getCallBackId()) && "Cancel".equalsIgnoreCase(e.getResultValue())) {
            // 点击取消之后，从pageCache取原分配标准或工序分配标准的id回写
            String costDriverChange = getPageCache().get("costDriverChange");
            String idStr = null;
            Long id = 0L;

            // The flag is set before setValue because setValue raises propertyChanged again, and
            // that event must restore quietly instead of showing a new prompt.
            if (COST_DRIVER_CHANGE.equals(costDriverChange)) {
                idStr = getPageCache().get("oldCostDriverId");

                if (CadEmptyUtils.isEmpty(idStr)) {
                    return;
                }
                getPageCache().put(CONTINUE_PROPERTY_CHANGED_KEY, CONTINUE_PROPERTY_CHANGED_VALUE);
                id = Long.valueOf(idStr);
                getModel().setValue("costdriver", id);

            } else if (PROCESS_COST_DRIVER_CHANGE.equals(costDriverChange)) {
                idStr = getPageCache().get("oldProcessCostDriverId");
                if (CadEmptyUtils.isEmpty(idStr)) {
                    return;
                }
                getPageCache().put(CONTINUE_PROPERTY_CHANGED_KEY, CONTINUE_PROPERTY_CHANGED_VALUE);
                id = Long.valueOf(idStr);
                getModel().setValue("processcostdriver", id);
            }
            // Clearing all six keys ends the pending change, so a later bind does not compare
            // against a driver or dimension the user rejected.
            getPageCache().remove("oldCostDriverId");
            getPageCache().remove("oldProcessCostDriverId");
            getPageCache().remove("costDriverChange");
            getPageCache().remove("newDriverId");
            getPageCache().remove("newDriverName");
            getPageCache().remove("newAllocdim");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row takes the standard price from the bill's material cost info. The last row is
        // treated as the new one, and with no rows the price is not set.
        Long matCostInfoId = this.getModel().getDataEntity().getLong("matcostinfo");
        BigDecimal price = MatCostHelper.getMatStdPrice(matCostInfoId);
        int index = this.getModel().getEntryRowCount("entryentity") - 1;
        if (index > -1) {
            this.getModel().setValue("price", price, index);
        }
    }

    /**
     * Returns the id of the header base-data field, or 0 when the field is empty; the lookup
     * filters above use it as the value to compare.
     */
    private long getPkVal(final String field) {
        final DynamicObject mainItem = this.getModel().getDataEntity();
        final DynamicObject item = mainItem.getDynamicObject(field);
        return Optional.ofNullable(item).map(s -> s.getLong("id")).orElse(0L);
    }
    
    
    private void setEleSubEntry() {

        final DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (final DynamicObject entry : entries) {
            final DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");

            final DynamicObject subEntry = subEntries.addNew();
            subEntry.set("element", entry.get("elemententry"));
            subEntry.set("subelement", entry.get("subelemententry"));
            subEntry.set("standardcost", entry.get("price"));
            subEntry.set("standardamt", entry.get("amount"));
        }
     }
    
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // The manufacturing-org field is shown only when the org is set and has multi-factory
        // enabled; it runs on bind and whenever org changes.
        if(accountorg!=null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())){
            getView().setVisible(true, "manuorg");
        }else {
            getView().setVisible(false, "manuorg");
        }
    }

}
