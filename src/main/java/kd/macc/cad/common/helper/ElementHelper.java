package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost elements and sub-elements of entry rows.
 */
public class ElementHelper {

    /** On a sub-element change, sets the row's element to the element that owns the sub-element (none: cleared). */
    public static void setElement(PropertyChangedArgs e, IFormView view) {
        for (ChangeData change : e.getChangeSet()) {
            DynamicObject subElement = (DynamicObject) change.getNewValue();
            DynamicObject detail = subElement == null ? null : QueryServiceHelper.queryOne("cad_elementdetail",
                    "element", new QFilter("subelement", "=", subElement.getPkValue()).toArray());
            view.getModel().setValue("element", detail == null ? null : detail.getLong("element"), change.getRowIndex());
        }
    }

    /** Per material its default {element, sub-element}: the material sub-element (type 001) and the element it
     * belongs to, the same for every org and material here; empty when there is none. */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        Map<Long, Long[]> defaults = new HashMap<>();
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element, subelement",
                new QFilter("subelement.type", "=", "001").toArray());
        if (detail != null) {
            materialIds.forEach(id -> defaults.put(id, new Long[]{detail.getLong("element"), detail.getLong("subelement")}));
        }
        return defaults;
    }
}
