// Stand-in of the host platform: the filter container set-up, with its live common columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private final List<FilterColumn> columns;

    public FilterContainerInitEvent(List<FilterColumn> columns) {
        this.columns = columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }
}
