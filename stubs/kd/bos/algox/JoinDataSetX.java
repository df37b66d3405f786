// Stand-in of the host platform: a left join in an AlgoX job; chained on's are ANDed.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final List<String[]> keys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        List<String[]> on = new ArrayList<>(keys);
        String[] lefts = leftFields.clone();
        String[] rights = rightFields.clone();
        return new DataSetX(left.session, () -> {
            JoinDataSet join = left.evaluate().leftJoin(right.evaluate());
            for (String[] key : on) {
                join = join.on(key[0], key[1]);
            }
            return join.select(lefts, rights).finish();
        });
    }
}
