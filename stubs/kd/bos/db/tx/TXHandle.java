// Stand-in of the host platform: an open transaction scope; closing it commits (plain here).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
