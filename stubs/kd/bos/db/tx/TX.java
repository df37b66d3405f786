// Stand-in of the host platform: transaction scopes (plain: the store commits each statement).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
