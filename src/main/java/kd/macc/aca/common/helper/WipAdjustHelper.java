/*
 * Builds WIP adjustment bills from stored calculation results. getCostObjectRelInfo queries the
 * aca_calcresult entries of one cost object and folds them into quantity totals, element detail
 * rows and sub-material rows. wipAdjustBillSchemeImport picks cost objects through the adjustment
 * schemes and expands each into one bill per process given by getProcesses. It fills the header,
 * entry and sub-entry rows from that folded data, then saves all bills in one call. addSubItems
 * merges sub-item JSON during the folding, and calcAdjustSubItemAmt spreads a row's adjustment
 * over its sub items.
 */
package kd.macc.aca.common.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * WIP adjustment bills (aca_wipadjustbill): the WIP cost data they start from, and their creation from the
 * legal-entity accounts and from the adjustment schemes.
 */
public class WipAdjustHelper {

    /**
     * The WIP cost data of the cost object for the bill's org, cost account and period (the previous period for
     * an adjust type other than END) and cost centre (when the bill has one), from aca_calcresult: "pdendqty",
     * "endadjqty", "detailInfo", "subMap", "subelementSet"; an empty map when there is none.
     */
    public static Map<String, Object> getCostObjectRelInfo(Long costObjectId, DynamicObject bill, String adjustType,
                                                           boolean showSubItems) {
        // Passing null leaves out the process condition, so the rows of every process of the cost
        // object are folded together.
        return getCostObjectRelInfo(costObjectId, bill, adjustType, showSubItems, null);
    }

    /**
     * The same, restricted to the bill's process: in mode process the process-structure row (processentryid), in
     * mode costcenter the process cost centre (pccostcenter).
     */
    public static Map<String, Object> getProcessCostObjectRelInfo(Long costObjectId, DynamicObject bill,
                                                                  String adjustType, boolean showSubItems,
                                                                  ProcessCostModeEnum mode) {
        // Every mode other than process takes the cost-centre branch. In this document it is only
        // reached with a process row, and getProcesses returns those only when the mode is not
        // none.
        QFilter process = mode == ProcessCostModeEnum.process
                ? new QFilter("entryentity.processentryid", "=", bill.getLong("processentryid"))
                : new QFilter("entryentity.pccostcenter", "=", bill.getLong("pccostcenter.id"));
        return getCostObjectRelInfo(costObjectId, bill, adjustType, showSubItems, process);
    }

    private static Map<String, Object> getCostObjectRelInfo(Long costObjectId, DynamicObject bill, String adjustType,
                                                            boolean showSubItems, QFilter processFilter) {
        Map<String, Object> info = new HashMap<>();
        long periodId = bill.getLong("period.id");
        // Any type other than END reads the closing data of the previous period: a bill in period
        // P reads P-1. With no previous period the empty map comes back, and
        // wipAdjustBillSchemeImport then makes no bill for that cost object.
        if (!"END".equalsIgnoreCase(adjustType)) {
            DynamicObject previous = PeriodHelper.getPreviousPeriod(periodId);
            if (previous == null) {
                return info;
            }
            periodId = previous.getLong("id");
        }
        QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
        filter.and("costaccount", "=", bill.getLong("costaccount.id"));
        filter.and("period", "=", periodId);
        filter.and("costobject", "=", costObjectId);
        // A cost-centre id of 0 means the bill has none, and then the rows are not limited by cost
        // centre.
        if (bill.getLong("costcenter.id") != 0L) {
            filter.and("costcenter", "=", bill.getLong("costcenter.id"));
        }
        // Only detail and total rows are read. Total rows give the quantities and detail rows give
        // the amounts.
        filter.and("entryentity.type", "in", new String[]{"detail", "total"});
        if (processFilter != null) {
            filter.and(processFilter);
        }
        // The configured extra key columns of the org and account are each selected under their
        // own name. Each also becomes part of the sub-material key, so rows that differ in any key
        // column stay apart.
        Map<String, Tuple2<String, IDataEntityProperty>> keyCols = CalcKeycolHelper.getWipAdjustKeyColFieldMap(
                bill.getLong("org.id"), bill.getLong("costaccount.id"), false);
        StringBuilder keySelect = new StringBuilder();
        for (String key : keyCols.keySet()) {
            // Each key starts with a comma, so the text continues the select list below. An empty
            // map adds nothing.
            keySelect.append(", entryentity.").append(key).append(" AS ").append(key);
        }
        String select = "entryentity.type AS type, entryentity.relaproducttype AS relaproducttype,"
                + " entryentity.element AS element, entryentity.subelement AS subelement,"
                + " entryentity.submaterial AS submaterial, entryentity.submaterial.baseunit AS baseunit,"
                + " entryentity.submatversion AS submatversion, entryentity.subauxpty AS subauxpty,"
                + " entryentity.calckeycol AS calckeycol, entryentity.outsourcetype AS outsourcetype,"
                + " entryentity.pdendqty AS pdendqty, entryentity.pdendamount AS pdendamount,"
                + " entryentity.endadjqty AS endadjqty, entryentity.endadjamt AS endadjamt,"
                + " entryentity.subitemjson_tag AS subitemjson" + keySelect;
        // Sorting by id and then entry seq makes the LinkedHashMap order follow the stored entry
        // order, and that order becomes the order of the bill's entry and sub-entry rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("aca_calcresult", select, filter.toArray(),
                "id, entryentity.seq");
        // Callers read an empty map as "no WIP data" and skip the bill.
        if (rows.isEmpty()) {
            return info;
        }
        BigDecimal pdendqty = BigDecimal.ZERO;
        BigDecimal endadjqty = BigDecimal.ZERO;
        Map<String, Map<String, Object>> details = new LinkedHashMap<>();
        Map<String, Map<String, Object>> subRows = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> subMap = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // Total rows from every matched result are summed. Without a cost-centre or process
            // condition, the quantities of all matching results add up into one figure.
            if ("total".equals(row.getString("type"))) {
                pdendqty = pdendqty.add(row.getBigDecimal("pdendqty"));
                endadjqty = endadjqty.add(row.getBigDecimal("endadjqty"));
                continue;
            }
            // Detail rows whose relaproducttype is not "C" are dropped entirely, both from the
            // element amounts and from the sub-materials.
            if (!"C".equals(row.getString("relaproducttype"))) {
                continue;
            }
            String outsourcetype = row.getString("outsourcetype");
            // subKey joins sub-element and outsource type, so sub-element 7 with type "A" gives
            // "7@A". The detail key prefixes the element ("3@7@A"), while subMap is keyed by
            // subKey alone, without the element.
            String subKey = row.getLong("subelement") + "@" + outsourcetype;
            Map<String, Object> detail = details.computeIfAbsent(row.getLong("element") + "@" + subKey, k -> {
                Map<String, Object> newDetail = new HashMap<>();
                newDetail.put("element", row.getLong("element"));
                newDetail.put("subelement", row.getLong("subelement"));
                newDetail.put("outsourcetype", outsourcetype);
                newDetail.put("pdendamount", BigDecimal.ZERO);
                newDetail.put("endadjamt", BigDecimal.ZERO);
                return newDetail;
            });
            // Amounts of rows with the same element, sub-element and outsource type accumulate
            // into one detail row.
            detail.put("pdendamount", ((BigDecimal) detail.get("pdendamount")).add(row.getBigDecimal("pdendamount")));
            detail.put("endadjamt", ((BigDecimal) detail.get("endadjamt")).add(row.getBigDecimal("endadjamt")));
            // A row without a sub-material adds only to the element amounts above.
            if (row.getLong("submaterial") == 0L) {
                continue;
            }
            // For example "7@A@1001@0@0@0", followed by "@" and the value of each key column. Rows
            // with an identical key merge their quantities and amounts into one sub-material row.
            StringBuilder rowKey = new StringBuilder(subKey + "@" + row.getLong("submaterial") + "@"
                    + row.getLong("submatversion") + "@" + row.getLong("subauxpty") + "@" + row.getLong("calckeycol"));
            for (String key : keyCols.keySet()) {
                rowKey.append('@').append(row.getLong(key));
            }
            Map<String, Object> sub = subRows.get(rowKey.toString());
            // The first row of a key creates the map and appends it to the subMap list of its
            // subKey. Later rows only add to it, because the list holds the same map object.
            if (sub == null) {
                sub = new HashMap<>();
                sub.put("submaterial", row.getLong("submaterial"));
                sub.put("submatversion", row.getLong("submatversion"));
                sub.put("subauxpty", row.getLong("subauxpty"));
                sub.put("calckeycol", row.getLong("calckeycol"));
                sub.put("subelement", row.getLong("subelement"));
                sub.put("baseunit", row.getLong("baseunit"));
                sub.put("pdendqty", BigDecimal.ZERO);
                sub.put("endadjqty", BigDecimal.ZERO);
                sub.put("pdendamount", BigDecimal.ZERO);
                sub.put("endadjamt", BigDecimal.ZERO);
                for (String key : keyCols.keySet()) {
                    sub.put(key, row.getLong(key));
                }
                subRows.put(rowKey.toString(), sub);
                subMap.computeIfAbsent(subKey, k -> new ArrayList<>()).add(sub);
            }
            // All four sums are kept. The bill later takes either the closing figure alone or
            // closing plus adjustment, according to the adjust type.
            for (String amount : new String[]{"pdendqty", "endadjqty", "pdendamount", "endadjamt"}) {
                sub.put(amount, ((BigDecimal) sub.get(amount)).add(row.getBigDecimal(amount)));
            }
            // Sub-item JSON is gathered only when showSubItems is set. Otherwise the map has no
            // "subitemjson" and the sub-entry field is set to null.
            if (showSubItems) {
                sub.put("subitemjson", addSubItems((String) sub.get("subitemjson"), row.getString("subitemjson")));
            }
        }
        info.put("pdendqty", pdendqty);
        info.put("endadjqty", endadjqty);
        info.put("detailInfo", new ArrayList<>(details.values()));
        info.put("subMap", subMap);
        // These are the subKeys ("subelement@outsourcetype") that have at least one sub-material
        // row.
        info.put("subelementSet", new HashSet<>(subMap.keySet()));
        return info;
    }

    /**
     * "引用法人核算数据": copies the WIP adjustment bills of the adjust type and period (0: any) of the group
     * account's leaf accounts into new draft bills of this org and cost account, as the group helper copies them.
     */
    public static Map<String, String> importCropDataForNew(Long orgId, Long costAccountId, Long costCenterId,
                                                           Long periodId, String adjustType) {
        return GroupCostHelper.importCropDataForNew(orgId, costAccountId, costCenterId, periodId, null,
                "aca_wipadjustbill", new QFilter("adjusttype", "=", adjustType));
    }

    /**
     * Creates one draft WIP adjustment bill of the adjust type, in the cost account's current period, for each of
     * the cost objects that match at least one adjustment scheme (aca_wipadjustschemeset) of the org and cost
     * account and have WIP cost data; "count" = the bills created, or a "tip" when there is no scheme or no
     * cost object matches.
     */
    public static Map<String, String> wipAdjustBillSchemeImport(Long orgId, Long costAccountId, String adjustType,
                                                                Set<Long> costObjectIds) {
        Map<String, String> result = new HashMap<>();
        QFilter schemeFilter = new QFilter("org", "=", orgId);
        schemeFilter.and("costaccount", "=", costAccountId);
        // Only filter_tag is read. A scheme with empty text adds no condition, so it matches every
        // requested cost object of the org and account.
        DynamicObjectCollection schemes = QueryServiceHelper.query("aca_wipadjustschemeset", "filter_tag",
                schemeFilter.toArray());
        if (schemes.isEmpty()) {
            result.put("tip", ResManager.loadKDString("当前核算组织和成本账簿没有在产品调整单方案。",
                    "WipAdjustHelper_1", "macc-aca-common"));
            return result;
        }
        MainEntityType costObjectType = MetadataServiceHelper.getDataEntityType("cad_costobject");
        Set<Long> matchedIds = new LinkedHashSet<>();
        // Each scheme's condition is ANDed with the id, org and cost-account limits. The ids from
        // all schemes are joined in one set, so a cost object matched by several schemes still
        // gets only one set of bills.
        for (DynamicObject scheme : schemes) {
            QFilter filter = new QFilter("id", "in", costObjectIds);
            filter.and("org", "=", orgId);
            filter.and("costaccount", "=", costAccountId);
            String filterJson = scheme.getString("filter_tag");
            if (!CadEmptyUtils.isEmpty(filterJson)) {
                FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                // The saved condition is turned into a QFilter against the cad_costobject
                // metadata, once per scheme.
                FilterBuilder builder = new FilterBuilder(costObjectType, condition, true);
                builder.buildFilter(true);
                filter.and(builder.getQFilter());
            }
            for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id", filter.toArray(), "id")) {
                matchedIds.add(costObject.getLong("id"));
            }
        }
        if (matchedIds.isEmpty()) {
            result.put("tip", ResManager.loadKDString("所选成本对象不满足在产品调整单方案的过滤条件。",
                    "WipAdjustHelper_2", "macc-aca-common"));
            return result;
        }
        // Without a current period the result is count "0" with no tip, and nothing is saved.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period == null) {
            result.put("count", "0");
            return result;
        }
        // END takes the closing figure as it is. Other types add the period-end adjustment. For
        // example, pdendqty 100 with endadjqty -5 gives wipqty 95 for START and 100 for END.
        boolean isEnd = "END".equalsIgnoreCase(adjustType);
        Long currencyId = CurrencyHelper.getCurrency(costAccountId);
        ProcessCostModeEnum mode = ProcessCostHelper.getProcessCostType(costAccountId);
        boolean showSubItems = CostaccountHelper.getCostElementByCostAccount(costAccountId);
        // This is the same key-column map that getCostObjectRelInfo builds, so the keys read from
        // subInfo below match those it wrote. Each tuple's t1 names the sub-entry field the value
        // goes to.
        Map<String, Tuple2<String, IDataEntityProperty>> keyCols = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId,
                costAccountId, false);
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject",
                "id, costcenter, material, material.baseunit AS baseunit, auxpty, probill",
                new QFilter("id", "in", matchedIds).toArray(), "id");
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject costObject : costObjects) {
            // One bill is made per cost object and process. The single null from getProcesses
            // gives one bill without process fields, and an empty list gives none.
            for (DynamicObject process : getProcesses(mode, costObject)) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill");
                bill.set("adjusttype", adjustType);
                bill.set("org", orgId);
                bill.set("costaccount", costAccountId);
                bill.set("costcenter", costObject.getLong("costcenter"));
                bill.set("period", period.getLong("id"));
                bill.set("bookdate", period.getDate("enddate"));
                bill.set("currency", currencyId);
                bill.set("costobject", costObject.getLong("id"));
                bill.set("material", costObject.getLong("material"));
                bill.set("unit", costObject.getLong("baseunit"));
                bill.set("matauxpty", costObject.getLong("auxpty"));
                // Process sequence, operation number and structure row id are set only in mode
                // process. Both process modes set pccostcenter.
                if (process != null && mode == ProcessCostModeEnum.process) {
                    bill.set("processseq", process.getString("processseq"));
                    bill.set("oprno", process.getString("oprno"));
                    bill.set("processentryid", process.getLong("id"));
                }
                if (process != null) {
                    bill.set("pccostcenter", process.getLong("costcenter"));
                }
                // The header and process fields must be on the bill before this call, because
                // getCostObjectRelInfo reads org, cost account, cost centre, period and process
                // values from the bill itself.
                Map<String, Object> info = process == null
                        ? getCostObjectRelInfo(costObject.getLong("id"), bill, adjustType, showSubItems)
                        : getProcessCostObjectRelInfo(costObject.getLong("id"), bill, adjustType, showSubItems, mode);
                // A bill without WIP data is dropped before it is numbered, and it is not counted.
                if (info.isEmpty()) {
                    continue;
                }
                BigDecimal pdendqty = (BigDecimal) info.get("pdendqty");
                BigDecimal wipqty = isEnd ? pdendqty : pdendqty.add((BigDecimal) info.get("endadjqty"));
                bill.set("wipqty", wipqty);
                bill.set("afteradjustqty", wipqty);
                Map<String, List<Map<String, Object>>> subMap = (Map<String, List<Map<String, Object>>>) info.get("subMap");
                // One entry is made per element, sub-element and outsource-type detail. The
                // after-adjustment values start equal to the WIP values, meaning no adjustment
                // yet.
                for (Map<String, Object> detail : (List<Map<String, Object>>) info.get("detailInfo")) {
                    DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                    entry.set("element", detail.get("element"));
                    entry.set("subelement", detail.get("subelement"));
                    BigDecimal pdendamount = (BigDecimal) detail.get("pdendamount");
                    BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add((BigDecimal) detail.get("endadjamt"));
                    entry.set("wipamt", wipamt);
                    entry.set("afteradjustamt", wipamt);
                    // "sysImport" marks rows created by this import, as addSubItems does for sub
                    // items.
                    entry.set("datatype", "sysImport");
                    entry.set("outsourcetype", detail.get("outsourcetype"));
                    // The key is rebuilt in the same "subelement@outsourcetype" form as subKey. It
                    // is null when that sub-element has no sub-material rows, and then the entry
                    // has no sub-entries.
                    List<Map<String, Object>> subList = subMap.get(detail.get("subelement") + "@" + detail.get("outsourcetype"));
                    if (subList == null) {
                        continue;
                    }
                    for (Map<String, Object> subInfo : subList) {
                        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
                        sub.set("submaterial", subInfo.get("submaterial"));
                        sub.set("version", subInfo.get("submatversion"));
                        sub.set("auxpty", subInfo.get("subauxpty"));
                        sub.set("calckeycol", subInfo.get("calckeycol"));
                        BigDecimal subPdendqty = (BigDecimal) subInfo.get("pdendqty");
                        BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add((BigDecimal) subInfo.get("endadjqty"));
                        sub.set("submatqty", submatqty);
                        sub.set("aftersubmatadjqty", submatqty);
                        BigDecimal subPdendamount = (BigDecimal) subInfo.get("pdendamount");
                        BigDecimal submatamt = isEnd ? subPdendamount
                                : subPdendamount.add((BigDecimal) subInfo.get("endadjamt"));
                        sub.set("submatamt", submatamt);
                        sub.set("aftersubmatadjamt", submatamt);
                        sub.set("subsubelement", subInfo.get("subelement"));
                        sub.set("baseunit", subInfo.get("baseunit"));
                        sub.set("subdatatype", "sysImport");
                        sub.set("subitemjson_tag", subInfo.get("subitemjson"));
                        for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyCol : keyCols.entrySet()) {
                            // Copies each configured key column from the folded row into its
                            // sub-entry field.
                            sub.set(keyCol.getValue().t1, subInfo.get(keyCol.getKey()));
                        }
                    }
                }
                // The number is taken only for bills that are kept, after all their fields are
                // filled. The org id is passed as text.
                bill.set("billno", CodeRuleServiceHelper.getNumber("aca_wipadjustbill", bill, String.valueOf(orgId)));
                bill.set("billstatus", "A");
                bills.add(bill);
            }
        }
        // All bills are saved in one call. When every cost object was skipped, an empty array is
        // saved and count is "0".
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        result.put("count", String.valueOf(bills.size()));
        return result;
    }

    /**
     * The processes a bill of the cost object is made for, as the bill form takes them: none (one null) unless the
     * account costs by process and the object has a process structure; in mode process its rows that are not
     * rework, in mode costcenter one row per process cost centre.
     */
    private static List<DynamicObject> getProcesses(ProcessCostModeEnum mode, DynamicObject costObject) {
        List<DynamicObject> processes = new ArrayList<>();
        // A list holding one null keeps the caller's loop the same for objects without processes.
        if (mode == ProcessCostModeEnum.none || !ProcessCostHelper.costObjectEnableProcessCost(costObject.getLong("id"))) {
            processes.add(null);
            return processes;
        }
        Set<Long> costCenters = new HashSet<>();
        // Reads the process-structure rows of the cost object's order entry (probill), sorted by
        // processseq and oprno, so bills are made in process order.
        for (DynamicObject row : QueryServiceHelper.query("cad_processstructure",
                "id, costcenter, processseq, oprno, srcprocessid",
                new QFilter("mftorderentryid", "=", costObject.getLong("probill")).toArray(), "processseq, oprno")) {
            long srcProcessId = row.getLong("srcprocessid");
            // In mode process, a row is kept when its srcprocessid is 0 or its own id. In mode
            // costcenter, Set.add returns false for a cost centre already seen, so only the first
            // row of each cost centre, in process order, is kept.
            if (mode == ProcessCostModeEnum.process ? srcProcessId == 0L || srcProcessId == row.getLong("id")
                    : costCenters.add(row.getLong("costcenter"))) {
                processes.add(row);
            }
        }
        return processes;
    }

    /** The sub items of both JSON lists, the WIP amounts of the same element and sub-element added up. */
    private static String addSubItems(String json, String more) {
        // json is null on the first row of a sub-material. Later calls get back the text this
        // method returned for the previous row.
        List<WipAdjustSubItem> items = json == null ? new ArrayList<>() : JSON.parseArray(json, WipAdjustSubItem.class);
        if (more != null && !more.isEmpty()) {
            for (WipAdjustSubItem item : JSON.parseArray(more, WipAdjustSubItem.class)) {
                // Incoming items are matched on selement and ssubelement. An unmatched item is
                // added and marked "sysImport", and a matched one only adds its swipamt.
                WipAdjustSubItem same = items.stream().filter(i -> item.getSelement().equals(i.getSelement())
                        && item.getSsubelement().equals(i.getSsubelement())).findFirst().orElse(null);
                if (same == null) {
                    item.setDatatype("sysImport");
                    items.add(item);
                } else {
                    same.setSwipamt(same.getSwipamt().add(item.getSwipamt()));
                }
            }
        }
        // After amounts are recomputed on every item at each call, so they follow the merged WIP
        // amounts.
        items.forEach(WipAdjustSubItem::calcAfterAdjustAmt);
        return JSON.toJSONString(items);
    }

    /** null as zero; a number or numeric text as a decimal. */
    public static BigDecimal getOrZero(Object value) {
        // Empty text also counts as zero. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException, and "12.5" gives 12.5.
        if (value == null || value.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Spreads a sub-material row's adjustment over its sub items at the precision: in proportion to their
     * adjustments when any is set, else to their WIP amounts (equal shares when those are all zero), the rounding
     * difference going to the largest; a full write-off takes each item's WIP amount. Nothing changes when the
     * items already add up to the total. Each item's after amount follows.
     */
    public static void calcAdjustSubItemAmt(List<WipAdjustSubItem> items, BigDecimal totalAdjustAmt, int precision) {
        // A null total is treated as zero.
        BigDecimal total = getOrZero(totalAdjustAmt);
        BigDecimal adjusted = BigDecimal.ZERO;
        BigDecimal wip = BigDecimal.ZERO;
        for (WipAdjustSubItem item : items) {
            adjusted = adjusted.add(item.getSadjustamt());
            wip = wip.add(item.getSwipamt());
        }
        // With no items, or when the adjustments already add up to the total, only the after
        // amounts are recomputed.
        if (!items.isEmpty() && adjusted.compareTo(total) != 0) {
            // If any item already has a nonzero adjustment, the current adjustments are the
            // weights. Otherwise the WIP amounts are.
            boolean byAdjust = items.stream().anyMatch(i -> i.getSadjustamt().signum() != 0);
            BigDecimal basis = byAdjust ? adjusted : wip;
            // For a full write-off each item takes minus its own WIP amount, with no rounding. WIP
            // 30 and 70 with a total of -100 gives -30 and -70.
            if (wip.compareTo(total.negate()) == 0) {
                items.forEach(i -> i.setSadjustamt(i.getSwipamt().negate()));
            } else {
                BigDecimal rest = total;
                // The largest weight takes the rounding rest. It starts at the first item, and
                // ties keep the earlier item.
                WipAdjustSubItem largest = items.get(0);
                List<BigDecimal> weights = new ArrayList<>();
                for (WipAdjustSubItem item : items) {
                    BigDecimal weight = byAdjust ? item.getSadjustamt() : item.getSwipamt();
                    weights.add(weight);
                    if (weight.compareTo(byAdjust ? largest.getSadjustamt() : largest.getSwipamt()) > 0) {
                        largest = item;
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    // Ratios are kept to 10 places, and a zero weight sum gives equal shares of
                    // 1/n. For example, weights 30 and 70 with total 10 at precision 2 give 3.00
                    // and 7.00. Three equal items with total 10 get 3.33 each, and the 0.01 rest
                    // goes to the first item, giving 3.34.
                    BigDecimal ratio = basis.signum() == 0
                            ? BigDecimal.ONE.divide(new BigDecimal(items.size()), 10, RoundingMode.HALF_UP)
                            : weights.get(i).divide(basis, 10, RoundingMode.HALF_UP);
                    BigDecimal share = total.multiply(ratio).setScale(precision, RoundingMode.HALF_UP);
                    items.get(i).setSadjustamt(share);
                    rest = rest.subtract(share);
                }
                // Adding the rest makes the shares sum exactly to the total.
                largest.setSadjustamt(largest.getSadjustamt().add(rest));
            }
        }
        // After amounts are recomputed in every case, including when nothing was redistributed.
        items.forEach(WipAdjustSubItem::calcAfterAdjustAmt);
    }

    /** The cost accounts of the org whose initialisation has ended in the app, rows with "costaccountid". */
    public static DynamicObjectCollection getCostAccount(Long orgId, String appId) {
        return StartCostHelper.getEndInitCostAccounts(orgId, appId);
    }
}
