package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The background parameters of the cost apps (cad_bgparam: key and value).
 */
public class CadBgParamUtils {

    /** The parameter's value, or the default when it is not set. */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter("key", "=", key).toArray());
        return param == null ? defaultValue : param.getString("value");
    }
}
