package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

/**
 * Process costing: the mode of the cost account, and the cost objects whose production order has a process
 * structure.
 */
public class ProcessCostHelper {

    /** The process-costing mode of the cost account; none when it has none. */
    public static ProcessCostModeEnum getProcessCostType(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "processcostmode",
                new QFilter("id", "=", costAccountId == null ? 0L : costAccountId).toArray());
        String mode = account == null ? "" : account.getString("processcostmode");
        for (ProcessCostModeEnum value : ProcessCostModeEnum.values()) {
            if (value.name().equals(mode)) {
                return value;
            }
        }
        return ProcessCostModeEnum.none;
    }

    /** Whether the cost object takes part in process costing: its production order entry has a process structure. */
    public static boolean costObjectEnableProcessCost(Long costObjectId) {
        DynamicObject costObject = QueryServiceHelper.queryOne("cad_costobject", "probill",
                new QFilter("id", "=", costObjectId).toArray());
        return costObject != null && costObject.getLong("probill") != 0L && QueryServiceHelper.exists(
                "cad_processstructure", new QFilter("mftorderentryid", "=", costObject.getLong("probill")).toArray());
    }

    /** Whether the cost account costs by process (operation). */
    public static boolean isEnableProcessCost(Long costAccountId) {
        return getProcessCostType(costAccountId) == ProcessCostModeEnum.process;
    }
}
