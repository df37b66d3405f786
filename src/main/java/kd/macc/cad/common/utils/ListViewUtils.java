/*
 * Removes list columns before the list creates them by matching each column's toString against the
 * given keys, so hidden columns are never built.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/**
 * List view settings of the cost apps.
 */
public class ListViewUtils {

    /** Hides the list columns of those keys: the list does not create them. */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> columnKeys) {
        args.getListColumns().removeIf(column -> columnKeys.contains(column.toString()));
    }
}
