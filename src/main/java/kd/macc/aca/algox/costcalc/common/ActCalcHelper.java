/*
 * Runs batched SQL on a chosen database route for the cost calculation.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Database helpers of the cost calculation.
 */
public class ActCalcHelper {

    /**
     * Runs the parameterised SQL once for each parameter row, as one batch on the route. Nothing runs for no rows.
     */
    public static void doExecuteBatch(List<Object[]> params, DBRoute route, String sql) {
        // Returning early means an empty batch is never sent to the database.
        if (params == null || params.isEmpty()) {
            return;
        }
        DB.executeBatch(route, sql, params);
    }
}
