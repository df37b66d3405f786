/*
 * Tells whether an org has effect control turned on for an entity in an app. It checks that a
 * cad_sysparam row matches all four conditions; no such row means off.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters of the cost apps per org (cad_sysparam).
 */
public class SysParamHelper {

    /** Whether the org controls the entity's bills by effect (effective date and status) in the app. */
    public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entityNumber) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appNum);
        filter.and("entitynumber", "=", entityNumber);
        filter.and("enableeffect", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }
}
