// Stand-in of the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** One row per bill (the list shows bill rows only here). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        for (ListSelectedRow row : this) {
            if (bills.stream().noneMatch(b -> b.getPrimaryKeyValue().equals(row.getPrimaryKeyValue()))) {
                bills.add(row);
            }
        }
        return bills;
    }
}
