// Stand-in of the host platform: turns a filter grid's condition over an entity into a QFilter (rows ANDed).
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean flag) {
        this.condition = condition;
    }

    public void buildFilter(boolean flag) {
        filter = QFilter.of("1=1");
        if (condition.getFilterRow() != null) {
            for (Object row : condition.getFilterRow()) {
                Map<?, ?> map = (Map<?, ?>) row;
                filter.and(new QFilter((String) map.get("fieldName"), (String) map.get("compareType"), map.get("value")));
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
