// Stand-in of the host platform: an open transaction scope (plain).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
