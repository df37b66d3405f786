// Stand-in of the host platform: a data set of an AlgoX job, a plan evaluated only when the job commits.
package kd.bos.algox;

import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.IgnoreOutput;

public class DataSetX {
    final JobSession session;
    private final Supplier<DataSet> plan;

    DataSetX(JobSession session, Supplier<DataSet> plan) {
        this.session = session;
        this.plan = plan;
    }

    /** The rows of this plan, as a data set with a fresh cursor. */
    DataSet evaluate() {
        return plan.get();
    }

    public DataSetX filter(String expr) {
        return new DataSetX(session, () -> evaluate().filter(expr));
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields, new String[0]);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right);
    }

    public void output(IgnoreOutput output) {
        session.register(this);
    }
}
