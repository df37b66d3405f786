// Stand-in of the host platform: an AlgoX job; the data sets given an output are evaluated at commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;

public class JobSession {
    private final List<DataSetX> outputs = new ArrayList<>();

    JobSession() {
    }

    public DataSetX fromInput(DataSetInput input) {
        return new DataSetX(this, input.getDataSet()::copy);
    }

    void register(DataSetX output) {
        outputs.add(output);
    }

    /** Runs the job: every output is evaluated and its rows dropped. */
    public void commit(long timeout, TimeUnit unit) {
        // The timeout is ignored in this stub and every output runs at once on the calling thread,
        // whereas the platform's commit waits at most that long for the job to finish.
        List<DataSetX> jobs = new ArrayList<>(outputs);
        outputs.clear();
        for (DataSetX job : jobs) {
            DataSet dataSet = job.evaluate();
            while (dataSet.hasNext()) {
                dataSet.next();
            }
            dataSet.close();
        }
    }
}
