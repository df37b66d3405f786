// Stand-in of the host platform: a data set; iteration shares one cursor, so reading consumes rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    /** An independent cursor over the same rows. */
    DataSet copy();

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet filter(String expr);

    DataSet distinct();

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    RowMeta getRowMeta();

    boolean isEmpty();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
