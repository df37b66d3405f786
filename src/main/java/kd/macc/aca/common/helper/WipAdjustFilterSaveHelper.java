/*
 * Keeps one saved filter condition per user and adjust type in aca_wipadjustfiltersave. find
 * locates the record, loadFilterCondition turns its JSON text back into a condition, and
 * saveFilterConfig overwrites the text on the found record or creates one. A later load therefore
 * returns what was last saved. A null adjust type is stored and looked up as an empty string in
 * both paths, so save and load stay consistent.
 */
package kd.macc.aca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The scope filter of the WIP adjustment batch add, saved per user and adjust type (aca_wipadjustfiltersave).
 */
public class WipAdjustFilterSaveHelper {
    private static final String ENTITY = "aca_wipadjustfiltersave";

    /** The condition the user last saved for the adjust type, null when none. */
    public static FilterCondition loadFilterCondition(Long userId, String adjustType) {
        DynamicObject saved = find(userId, adjustType);
        String json = saved == null ? null : saved.getString("filter_tag");
        // A missing record, null text and empty text all give null rather than an empty condition.
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, FilterCondition.class);
    }

    /** Saves the condition (JSON, may be null) in place of the one saved before. */
    public static void saveFilterConfig(Long userId, String adjustType, String filterJson) {
        DynamicObject saved = find(userId, adjustType);
        if (saved == null) {
            saved = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            saved.set("user", userId);
            saved.set("adjusttype", adjustType == null ? "" : adjustType);
        }
        // A null filterJson is written as is, so the next load returns null.
        saved.set("filter_tag", filterJson);
        SaveServiceHelper.save(new DynamicObject[]{saved});
    }

    private static DynamicObject find(Long userId, String adjustType) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("adjusttype", "=", adjustType == null ? "" : adjustType);
        DynamicObject[] saved = BusinessDataServiceHelper.load(ENTITY, "user,adjusttype,filter_tag", filter.toArray());
        // When several records match, the first one loaded is used and the rest are ignored.
        return saved.length == 0 ? null : saved[0];
    }
}
