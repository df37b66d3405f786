/*
 * Reads a cost-app background parameter from cad_bgparam by number. It returns the value as text,
 * a boolean or an int, using the caller's default when no row exists.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;

/**
 * The background parameters of the cost apps (cad_bgparam: key and value), each with its default.
 */
public class CadBgParamUtils {

    /** Whether the parameter is on ("true" or "1"); off when it is not set. */
    public static boolean getBgParamBoolean(BgParamEnum param) {
        String value = getCadBgParamForString(param.name(), "false");
        // Only "true" in any case, or exactly "1", counts as on. For example, "TRUE" is on, while
        // "yes" or " 1" is off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The parameter's value, or the default when it is not set. */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter("number", "=", key).toArray());
        return param == null ? defaultValue : param.getString("value");
    }

    /** The parameter as a whole number, or the default when it is not set. */
    public static int getCadParamForInt(String key, int defaultValue) {
        // Surrounding spaces are trimmed. A stored value that is not a whole number makes parseInt
        // throw NumberFormatException, while a missing row gives the default.
        return Integer.parseInt(getCadBgParamForString(key, String.valueOf(defaultValue)).trim());
    }
}
