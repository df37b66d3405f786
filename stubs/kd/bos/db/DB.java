// Stand-in of the host platform: plain SQL on the store.
package kd.bos.db;

import java.util.List;

import standin.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        Store.execute(sql, List.of());
        return true;
    }

    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.batch(sql, params);
    }
}
