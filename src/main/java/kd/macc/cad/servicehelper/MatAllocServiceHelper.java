/*
 * Imports direct material usage for one org's cost account. It assembles the costAccount parameter
 * map that MatAllocBiz receives, collects the usage lines, turns them into bills and returns the
 * report map.
 */
package kd.macc.cad.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.aca.business.matalloc.MatAllocBiz;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Direct material allocation: the material usage is imported into bills without allocating them (the common bills
 * are allocated afterwards by common allocation).
 */
public class MatAllocServiceHelper {

    /** Imports the current period's material usage of the org's cost account into bills of the entity; the response
     * as {@link MatAllocBiz#reportImport}. */
    public static Map<String, String> importMatAlloc(Long orgId, Long costAccountId, String appId, String billEntityId,
                                                     String progressId) {
        Map<String, Object> costAccount = new HashMap<>();
        costAccount.put("org", orgId);
        costAccount.put("costaccountId", costAccountId);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        // With no current period, the map gets period id 0 rather than null.
        costAccount.put("currentperiodId", period == null ? 0L : period.getLong("id"));
        costAccount.put("currencyId", CurrencyHelper.getCurrency(costAccountId));
        costAccount.put("appnum", appId);
        // Passed empty to importBills, and then the same map is passed to reportImport.
        Map<String, String> skipped = new HashMap<>();
        List<DynamicObject> bills = MatAllocBiz.importBills(costAccount,
                MatAllocBiz.getMatUseLines(costAccount, costAccountId), skipped);
        return MatAllocBiz.reportImport(costAccount, bills, skipped);
    }
}
