// Stand-in of the host platform: a list column (a property path of the listed entity), fixed or not.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String key;
    private boolean fixed;

    public ListColumn(String key) {
        this.key = key;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    public String toString() {
        return key;
    }
}
