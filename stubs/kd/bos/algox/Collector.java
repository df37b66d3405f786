// Stand-in of the host platform: receives the rows a reduce function produces.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
