/*
 * Looks up a single field of the material cost information by its id.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The material cost information (cad_matcostinfo) of standard costing.
 */
public class MatCostHelper {

    /** The standard price of the material cost information, null when there is none. */
    public static BigDecimal getMatStdPrice(Long matCostInfoId) {
        DynamicObject info = QueryServiceHelper.queryOne("cad_matcostinfo", "standardprice",
                new QFilter("id", "=", matCostInfoId).toArray());
        // A missing row gives null, so callers must tell a missing record apart from a zero price.
        return info == null ? null : info.getBigDecimal("standardprice");
    }
}
