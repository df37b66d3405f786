/*
 * Copies chosen field values from one entry row down into every later row of the same entry.
 */
package kd.macc.cad.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * Batch fill of entry columns: the values of the selected row (else the current row) go into the rows below it.
 */
public class FillBatchHelper {

    public static void batchFill(IFormView view, String entryKey, String[] fieldKeys) {
        IDataModel model = view.getModel();
        int[] selected = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
        // Only the first selected row is the source. For example, selecting rows 2 and 5 of 8
        // copies row 2 into rows 3 to 7.
        int from = selected.length > 0 ? selected[0] : model.getEntryCurrentRowIndex(entryKey);
        int count = model.getEntryEntity(entryKey).size();
        for (String field : fieldKeys) {
            Object value = model.getValue(field, from);
            // Rows above the source keep their values, and choosing the last row as the source
            // copies nothing.
            for (int row = from + 1; row < count; row++) {
                model.setValue(field, value, row);
            }
        }
    }
}
