// Stand-in of the host platform: a grouping in an AlgoX job; as a data set it is the grouped, summed rows.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlDataSet;

public class GroupbyDataSetX extends DataSetX {
    private final DataSetX input;
    private final String[] fields;
    private final String[] sums;

    GroupbyDataSetX(DataSetX input, String[] fields, String[] sums) {
        super(input.session, null);
        this.input = input;
        this.fields = fields.clone();
        this.sums = sums;
    }

    public GroupbyDataSetX sum(String field) {
        String[] more = Arrays.copyOf(sums, sums.length + 1);
        more[sums.length] = field;
        return new GroupbyDataSetX(input, fields, more);
    }

    @Override
    DataSet evaluate() {
        GroupbyDataSet grouped = input.evaluate().groupBy(fields);
        for (String field : sums) {
            grouped = grouped.sum(field);
        }
        return grouped.finish();
    }

    /** Calls the function once per group of equal keys; the result is what it collects. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        DataSet[] done = new DataSet[1];
        return new DataSetX(session, () -> {
            if (done[0] == null) {
                done[0] = reduce(fn);
            }
            return done[0].copy();
        });
    }

    private DataSet reduce(GroupReduceFunction fn) {
        DataSet in = input.evaluate().orderBy(fields);
        RowMeta meta = in.getRowMeta();
        int[] keys = new int[fields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(fields[i]);
        }
        fn.setSourceRowMeta(meta);
        List<Object[]> collected = new ArrayList<>();
        Collector collector = row -> collected.add(row.values().clone());
        List<RowX> group = new ArrayList<>();
        for (Row row : in) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            RowX rowX = new RowX(values);
            if (!group.isEmpty() && !sameKey(group.get(0), rowX, keys)) {
                fn.reduce(group, collector);
                group = new ArrayList<>();
            }
            group.add(rowX);
        }
        if (!group.isEmpty()) {
            fn.reduce(group, collector);
        }
        in.close();
        return SqlDataSet.of(fn.getResultRowMeta().getFieldNames(), collected);
    }

    private static boolean sameKey(RowX a, RowX b, int[] keys) {
        for (int key : keys) {
            Object x = a.get(key);
            Object y = b.get(key);
            boolean same = x instanceof BigDecimal && y instanceof BigDecimal
                    ? ((BigDecimal) x).compareTo((BigDecimal) y) == 0 : Objects.equals(x, y);
            if (!same) {
                return false;
            }
        }
        return true;
    }
}
