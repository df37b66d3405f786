package kd.macc.aca.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost accounts as the cost app uses them (sca_startstdcost).
 */
public class AcaCostAccountHelper {

    /** Whether the cost account has ended its initialisation in the app; false for none. */
    public static boolean isInited(Long costAccountId, String appNum) {
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("entryentity.costaccount", "=", costAccountId == null ? 0L : costAccountId);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("sca_startstdcost", filter.toArray());
    }
}
