package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost objects and the rules they are made by (cad_costobjectrule).
 */
public class CostObjectHelper {

    /** The audited cost-object rule of the org for the cost centre (a rule of that cost centre before one of the
     * whole org), with its biztype; null when none. */
    public static DynamicObject getRuleBy(Long orgId, Long costAccountId, Long costCenterId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("status", "=", "C");
        filter.and(new QFilter("costcenter", "=", costCenterId).or("costcenter", "=", 0L));
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule", "id, biztype, costcenter",
                new QFilter[]{filter}, "costcenter desc");
        return rules.isEmpty() ? null : rules.get(0);
    }
}
