// Stand-in of the host platform: organisation functions.
package kd.bos.servicehelper.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Whether the org has the function; "10" is accounting. */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        return "10".equals(orgFunction) && QueryServiceHelper.exists("bos_org",
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("isaccounting", "=", Boolean.TRUE)});
    }
}
