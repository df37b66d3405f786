package kd.macc.cad.common.helper;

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
}
