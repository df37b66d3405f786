// Stand-in of the host platform: builds show parameters of list forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * Only formId is used; the host's helper also applies the other three arguments.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style,
                                                       boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(formId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}
