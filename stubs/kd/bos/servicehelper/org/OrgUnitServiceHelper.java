// Stand-in of the host platform: org functions ("10" = accounting org).
package kd.bos.servicehelper.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        // Any function other than "10" gives false here, unlike the platform.
        return "10".equals(orgFunction) && QueryServiceHelper.exists("bos_org",
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("isaccounting", "=", Boolean.TRUE)});
    }
}
