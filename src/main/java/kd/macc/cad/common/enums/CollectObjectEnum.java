/*
 * Maps each collection object to the key string getObj returns, e.g. MAT_ALLOC to "matalloc".
 */
package kd.macc.cad.common.enums;

/**
 * The objects a collection report is written for.
 */
public enum CollectObjectEnum {
    MAT_ALLOC("matalloc");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
