// Stand-in of the host platform: a data set given as the input of an AlgoX job.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
