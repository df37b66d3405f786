// Stand-in of the host platform: a condition of a sharding hint (plain here: the store is not sharded).
package kd.bos.xdb.hint;

public class HintCondition {
    public HintCondition(String column, String op, Object value) {
    }
}
