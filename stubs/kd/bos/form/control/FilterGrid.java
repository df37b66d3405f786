// Stand-in of the host platform: a filter grid over an entity's fields; the runner's "filter" command fills it.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import standin.Out;

public class FilterGrid extends Control {
    /** The grid's state as the user left it. */
    public static class FilterGridState {
        private final FilterCondition condition;

        FilterGridState(FilterCondition condition) {
            this.condition = condition;
        }

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    private FilterCondition condition = new FilterCondition();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The entity whose fields the grid offers; the stand-in draws no grid, so it is not kept. */
    public void setEntityNumber(String entityNumber) {
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    public void SetValue(FilterCondition value) {
        condition = value;
        Out.print("filter grid " + getKey() + " = " + (value == null ? "" : value.getFilterRow()));
    }
}
