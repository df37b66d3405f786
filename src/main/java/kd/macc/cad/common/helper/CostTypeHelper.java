/*
 * Returns the ids of the enabled cad_costtype rows that the org's base-data filter lets it use,
 * ordered by cost type number.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Cost types.
 */
public class CostTypeHelper {

    /** The enabled cost types the accounting org may use. */
    public static List<Long> getCostTypeIdsByOrg(Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("cad_costtype", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        List<Long> ids = new ArrayList<>();
        // Each call runs one query; an org with no usable cost types gets an empty list, never
        // null.
        for (DynamicObject costType : QueryServiceHelper.query("cad_costtype", "id", filter.toArray(), "number")) {
            ids.add(costType.getLong("id"));
        }
        return ids;
    }
}
