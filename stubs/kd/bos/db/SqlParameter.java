// Stand-in of the host platform: a typed SQL parameter; the store binds its value.
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
