/*
 * Looks up the base unit of each material with one query on bd_material.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Materials.
 */
public class MatHelper {

    /** Material id to its base unit id. */
    public static Map<Long, Long> getMatBaseUnit(Set<Long> materialIds) {
        Map<Long, Long> units = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit",
                new QFilter("id", "in", materialIds).toArray())) {
            // Materials not found get no key, so a lookup returns null for them.
            units.put(row.getLong("id"), row.getLong("baseunit"));
        }
        return units;
    }
}
