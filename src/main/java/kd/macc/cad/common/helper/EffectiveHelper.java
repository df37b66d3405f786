/*
 * Adds a combo column for effectstatus to a list's common filter panel, with localized labels for
 * the stored codes "0" and "1".
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;

/**
 * Bills with an effect status ("0" not effective, "1" effective).
 */
public class EffectiveHelper {

    /** Adds the effect status column to the list's common filter. */
    public static void buildEffectStatusFilterColumn(FilterContainerInitArgs args) {
        // The column is keyed by the field name effectstatus, and the combo values "0" and "1" are
        // the values the filter compares against.
        CommonFilterColumn column = new CommonFilterColumn("effectstatus");
        column.setComboItems(Arrays.asList(
                new ComboItem(new LocaleString(ResManager.loadKDString("未生效", "EffectiveHelper_0", "macc-cad-common")), "0"),
                new ComboItem(new LocaleString(ResManager.loadKDString("已生效", "EffectiveHelper_1", "macc-cad-common")), "1")));
        // The column is appended to the event's list, so it follows any columns already registered
        // there.
        args.getFilterContainerInitEvent().getCommonFilterColumns().add(column);
    }
}
