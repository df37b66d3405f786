// Stand-in of the host platform: a row of an AlgoX job, read by index.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.Values;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object[] values() {
        return values;
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
