package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The default cost sub-elements of the orgs (cad_defsubelement).
 */
public class SubElementHelper {

    /** The org's default {element id, sub-element id} for the element type; null when none. */
    public static Long[] getDefSubEleAndEleId(Long orgId, String elementType) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("element.type", "=", elementType);
        DynamicObject def = QueryServiceHelper.queryOne("cad_defsubelement", "element,subelement", filter.toArray());
        return def == null ? null : new Long[]{def.getLong("element"), def.getLong("subelement")};
    }
}
