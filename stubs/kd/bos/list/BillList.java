// Stand-in of the host platform: the list control of a list form; its rows and selection live in the view.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import standin.FormView;

public class BillList extends Control {
    public BillList(String key, FormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((FormView) getView()).selectedRows();
    }

    public void refresh() {
        ((FormView) getView()).refreshList();
    }

    public void selectAllRows() {
        ((FormView) getView()).select(null, null);
    }

    public void clearSelection() {
        ((FormView) getView()).select(null, List.of());
    }

    /** The list row last clicked. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((FormView) getView()).currentListRow();
    }
}
