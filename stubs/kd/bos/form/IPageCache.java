// Stand-in of the host platform: the page cache of a form (string values by key).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
