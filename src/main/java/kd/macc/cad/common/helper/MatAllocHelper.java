/*
 * Runs material import and allocation for one group cost account through
 * AcaMatAllocHelper.importAndAlloc, supplying a callback that gathers material use lines from
 * every leaf account. The outcome is turned into a response map. The bills list is handed to
 * importAndAlloc and read afterwards for the imported count, so it starts empty.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.business.matalloc.MatAllocBiz;

/**
 * Material allocation of group cost accounts in "eliminate mark-up" mode.
 */
public class MatAllocHelper {

    /** Imports the period's material usage of the group account's leaf accounts into bills of the group account and
     * allocates them; "type" success or fail, "msg", and an "error" text per bill that was not imported or
     * allocated. */
    public static Map<String, String> toAEcaAlloc(Map<String, Object> costAccountMap, String progressId) {
        List<DynamicObject> bills = new ArrayList<>();
        // The callback receives the cost account map; costaccountId must hold a Long, or the cast
        // fails.
        Map<String, String> skipped = AcaMatAllocHelper.importAndAlloc(List.of(costAccountMap), costAccount -> {
            List<DynamicObject> lines = new ArrayList<>();
            for (Map.Entry<Long, Long> leaf : GroupCostHelper.getGroupCostAccountLeafMap(
                    (Long) costAccount.get("costaccountId")).entrySet()) {
                // Each leaf works on a copy of the map, with the leaf's org in place of org and no
                // manuorg, so the caller's map is unchanged from one leaf to the next.
                Map<String, Object> leafMap = new HashMap<>(costAccount);
                leafMap.put("org", leaf.getValue());
                leafMap.remove("manuorg");
                lines.addAll(MatAllocBiz.getMatUseLines(leafMap, leaf.getKey()));
            }
            return lines;
        }, bills).getReasonMap();
        Map<String, String> response = new HashMap<>();
        // Any skipped bill sets the type to fail, even when other bills were imported.
        response.put("type", skipped.isEmpty() ? "success" : "fail");
        response.put("msg", String.format(ResManager.loadKDString("引入%1$s张单据，%2$s张未能引入或分配。",
                "MatAllocHelper_0", "macc-cad-common"), bills.size(), skipped.size()));
        // Each key is "error" plus the bill number; for example, bill CB-001 goes under
        // "errorCB-001" with the text "CB-001: " followed by the reason.
        skipped.forEach((billno, reason) -> response.put("error" + billno, billno + ": " + reason));
        return response;
    }
}
