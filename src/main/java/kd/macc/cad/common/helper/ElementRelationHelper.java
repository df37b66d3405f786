/*
 * Maps each given sub-element to the element that owns it, using one query on cad_elementdetail.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which cost element owns which sub-element (cad_elementdetail).
 */
public class ElementRelationHelper {

    /** Sub-element id to the id of the element that owns it. */
    public static Map<Long, Long> getSubElementIdAndElementIdMap(Set<Long> subElementIds) {
        Map<Long, Long> elements = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "subelement,element",
                new QFilter("subelement", "in", subElementIds).toArray())) {
            // If a sub-element has several detail rows, the last row read wins. Sub-elements
            // without a row get no key, so callers must handle a null lookup.
            elements.put(row.getLong("subelement"), row.getLong("element"));
        }
        return elements;
    }
}
