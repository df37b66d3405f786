// Stand-in of the host platform: the columns a list is about to create; plugins fix them or take them out.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> columns;

    public BeforeCreateListColumnsArgs(List<IListColumn> columns) {
        this.columns = columns;
    }

    public List<IListColumn> getListColumns() {
        return columns;
    }
}
