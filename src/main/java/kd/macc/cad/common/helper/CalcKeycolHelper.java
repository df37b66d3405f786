/*
 * Builds a map from each key column to its field name and its property on aca_wipadjustbill. It
 * then narrows the map to the columns a cost account lists in keycols. getWipAdjustKeyColFieldMap
 * starts from the full map of getAllWipAdjustKeyColFieldMap and removes the keys missing from the
 * account's comma-separated list.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The key columns (calculation dimensions beyond the material) of the cost data: project and WBS. A cost
 * account enables those listed in its "keycols".
 */
public class CalcKeycolHelper {
    private static final String[] KEY_COLUMNS = {"project", "wbs"};

    /** Every key column of the WIP adjustment's sub-material entry: key in the cost data to (field, property). */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getAllWipAdjustKeyColFieldMap(boolean flag) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");
        // LinkedHashMap keeps the project-then-wbs order for callers that iterate over it.
        Map<String, Tuple2<String, IDataEntityProperty>> keyCols = new LinkedHashMap<>();
        for (String key : KEY_COLUMNS) {
            // The key doubles as the field name, and the property is looked up by that name on the
            // bill type.
            keyCols.put(key, new Tuple2<>(key, type.findProperty(key)));
        }
        return keyCols;
    }

    /** The key columns the cost account enables. */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId,
                                                                                            Long costAccountId, boolean flag) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "keycols",
                new QFilter("id", "=", costAccountId).toArray());
        // Commas on both ends make each key match only as a whole item: keycols "project,wbs"
        // becomes ",project,wbs," and contains ",wbs,". With no account found the text is empty,
        // so every key is removed.
        String enabled = account == null ? "" : "," + account.getString("keycols") + ",";
        Map<String, Tuple2<String, IDataEntityProperty>> keyCols = getAllWipAdjustKeyColFieldMap(flag);
        // Removing through the key set drops the whole entry from the map.
        keyCols.keySet().removeIf(key -> !enabled.contains("," + key + ","));
        return keyCols;
    }
}
