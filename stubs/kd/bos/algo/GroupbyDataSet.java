// Stand-in of the host platform: a grouping of a data set; summed columns keep their names.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class GroupbyDataSet {
    private final SqlDataSet input;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(SqlDataSet input, String[] fields) {
        this.input = input;
        this.fields = fields.clone();
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        StringJoiner items = new StringJoiner(", ");
        StringJoiner keys = new StringJoiner(", ");
        for (String field : fields) {
            items.add(SqlDataSet.quote(field) + " AS " + SqlDataSet.quote(field));
            keys.add(SqlDataSet.quote(field));
        }
        for (String field : sums) {
            items.add("SUM(" + SqlDataSet.quote(field) + ") AS " + SqlDataSet.quote(field));
        }
        return new SqlDataSet("SELECT " + items + " FROM (" + input.getSql() + ") G"
                + (fields.length == 0 ? "" : " GROUP BY " + keys), input.getParams());
    }
}
