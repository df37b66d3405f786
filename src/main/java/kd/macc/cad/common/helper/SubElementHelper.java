/*
 * Reads an org's default cost sub-element settings from cad_subelementdefault. It returns either
 * every sub-element id set for the org, or the one element and sub-element pair set for an element
 * type.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The default cost sub-elements of the orgs (cad_subelementdefault).
 */
public class SubElementHelper {

    /** The ids of the default sub-elements set for the org. */
    public static Set<Long> getDefSubElementIds(Long orgId) {
        // A HashSet drops repeated sub-elements; the result is empty, not null, when the org has
        // none.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelementdefault", "subelement",
                new QFilter("org", "=", orgId).toArray())) {
            ids.add(row.getLong("subelement"));
        }
        return ids;
    }

    /** The org's default {element, sub-element} of the element type; null when none. */
    public static Long[] getDefSubEleAndEleId(Long orgId, String elementType) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("element.type", "=", elementType);
        DynamicObject def = QueryServiceHelper.queryOne("cad_subelementdefault", "element,subelement", filter.toArray());
        return def == null ? null : new Long[]{def.getLong("element"), def.getLong("subelement")};
    }
}
