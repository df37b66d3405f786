// Stand-in of the host platform: a function called once per group of rows by reduceGroup.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    protected RowMeta sourceRowMeta;

    public GroupReduceFunction() {
    }

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    /** The layout of the collected rows; by default that of the input. */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
