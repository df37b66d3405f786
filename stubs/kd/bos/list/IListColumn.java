// Stand-in of the host platform: a column the list is about to create; toString gives its key.
package kd.bos.list;

public interface IListColumn {
    void setFixed(boolean fixed);
}
