package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost objects and their costing dimensions.
 */
public class CostObjectHelper {

    /** The materials of the set whose auxiliary property is a costing dimension (column effectpricemat). */
    public static DataSet getHasAuxptyDimMatDs(Long orgId, Long costAccountId, Set<Long> materialIds, boolean flag) {
        QFilter filter = new QFilter("id", "in", materialIds);
        filter.and("isuseauxpty", "=", Boolean.TRUE);
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        return QueryServiceHelper.queryDataSet("CostObjectHelper", "bd_material", "id as effectpricemat",
                filter.toArray(), null).distinct();
    }
}
