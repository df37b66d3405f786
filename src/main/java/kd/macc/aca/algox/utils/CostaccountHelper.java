/*
 * Reads a cost account flag with an existence query.
 */
package kd.macc.aca.algox.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of the cost accounts used by the cost calculation.
 */
public class CostaccountHelper {

    /** Whether the cost account keeps amounts by cost element and sub-element (sub items); false for none. */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        // A null id is queried as 0 rather than passing null into the filter; only an account with
        // issubitem set returns true.
        QFilter filter = new QFilter("id", "=", costAccountId == null ? 0L : costAccountId);
        filter.and("issubitem", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
