/*
 * Unions two data sets after selecting b's columns in a's order, so the fields line up by name.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * Data set operations of the cost apps.
 */
public class DataSetUtils {

    /** All rows of both, the columns of b matched to those of a by name. */
    public static DataSet union(DataSet a, DataSet b) {
        return a.union(b.select(a.getRowMeta().getFieldNames()));
    }
}
