// Stand-in of the host platform: the condition of a filter grid; each row is a map with "fieldName",
// "compareType" (=, !=, >, <, >=, <=, like) and "value".
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {
    private List<Object> filterRow;

    public List<Object> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Object> filterRow) {
        this.filterRow = filterRow;
    }
}
