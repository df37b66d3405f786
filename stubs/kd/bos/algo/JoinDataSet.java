// Stand-in of the host platform: a join of two data sets; chained on's are ANDed, repeated names kept once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public class JoinDataSet {
    private final SqlDataSet left;
    private final SqlDataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(SqlDataSet left, SqlDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        String[] lefts = leftFields != null ? leftFields : left.getRowMeta().getFieldNames();
        String[] rights = rightFields != null ? rightFields : right.getRowMeta().getFieldNames();
        StringJoiner items = new StringJoiner(", ");
        Set<String> seen = new HashSet<>();
        add(items, lefts, "L.", seen);
        add(items, rights, "R.", seen);
        StringJoiner on = new StringJoiner(" AND ");
        for (String[] key : keys) {
            on.add("L." + SqlDataSet.quote(key[0]) + " = R." + SqlDataSet.quote(key[1]));
        }
        List<Object> params = new ArrayList<>(left.getParams());
        params.addAll(right.getParams());
        return new SqlDataSet("SELECT " + items + " FROM (" + left.getSql() + ") L "
                + (type == JoinType.LEFT ? "LEFT" : "INNER") + " JOIN (" + right.getSql() + ") R ON "
                + (keys.isEmpty() ? "1=1" : on), params);
    }

    private static void add(StringJoiner items, String[] fields, String qualifier, Set<String> seen) {
        for (String field : fields) {
            String item = SqlDataSet.selectItem(field, qualifier, seen);
            if (item != null) {
                items.add(item);
            }
        }
    }
}
