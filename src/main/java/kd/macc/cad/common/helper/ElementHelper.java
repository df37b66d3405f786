/*
 * Keeps an entry row's cost element in step with its sub-element and restricts the element and
 * sub-element pickers, using the element and sub-element pairs in cad_elementdetail. setElement
 * runs from a property change, elementAndSubEleF7Setting registers picker listeners once, and
 * getDefSubEles hands out the org's default pair for each material. The picker listeners read the
 * model and the exclusion set only when a picker opens, so they see the row's current element
 * rather than its value at registration.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost elements and sub-elements of entry rows.
 */
public class ElementHelper {

    /** On a sub-element change, sets the row's element to the element that owns the sub-element (none: cleared). */
    public static void setElement(PropertyChangedArgs e, IFormView view) {
        // A change set can hold several rows, so each change writes to its own row index.
        for (ChangeData change : e.getChangeSet()) {
            DynamicObject subElement = (DynamicObject) change.getNewValue();
            // queryOne takes a single matching detail row, so if a sub-element sits under several
            // elements, whichever row comes back decides the element.
            DynamicObject detail = subElement == null ? null : QueryServiceHelper.queryOne("cad_elementdetail",
                    "element", new QFilter("subelement", "=", subElement.getPkValue()).toArray());
            // Only the element field is written, and a cleared sub-element clears the element too.
            view.getModel().setValue("element", detail == null ? null : detail.getLong("element"), change.getRowIndex());
        }
    }

    /**
     * Filters the entry's element and sub-element pickers: elements that have sub-elements; the sub-elements of
     * the row's element, without the given ones (in use on other rows).
     */
    public static void elementAndSubEleF7Setting(IDataModel model, AbstractFormPlugin plugin,
                                                 Set<Long> excludedSubElementIds) {
        BasedataEdit element = plugin.getView().getControl("element");
        // The element list is rebuilt from every detail row each time the picker opens, so an
        // element without sub-elements is never offered.
        element.addBeforeF7SelectListener(e -> {
            Set<Long> ids = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element", null)) {
                ids.add(row.getLong("element"));
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", ids));
        });
        BasedataEdit subElement = plugin.getView().getControl("subelement");
        // The row index comes from the F7 event, so each row filters by its own element. With no
        // element chosen, only the exclusion applies, and any sub-element outside
        // excludedSubElementIds can be picked.
        subElement.addBeforeF7SelectListener(e -> {
            List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            DynamicObject rowElement = (DynamicObject) model.getValue("element", e.getRow());
            if (rowElement != null) {
                Set<Long> ids = new HashSet<>();
                for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "subelement",
                        new QFilter("element", "=", rowElement.getPkValue()).toArray())) {
                    ids.add(row.getLong("subelement"));
                }
                filters.add(new QFilter("id", "in", ids));
            }
            // The lambda holds the caller's set itself, so changes the caller makes after
            // registration apply the next time the picker opens.
            filters.add(new QFilter("id", "not in", excludedSubElementIds));
        });
    }

    /** Per material its default {element, sub-element}: the org's default of the material type (001); no key when
     * the org has none. */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        Map<Long, Long[]> defaults = new HashMap<>();
        // One lookup serves every material, so every key maps to the same shared array, and
        // changing it through one key changes it for all of them.
        Long[] def = SubElementHelper.getDefSubEleAndEleId(orgId, "001");
        // With no default the map stays empty, so callers must treat a missing key as having no
        // default.
        if (def != null) {
            materialIds.forEach(id -> defaults.put(id, def));
        }
        return defaults;
    }
}
