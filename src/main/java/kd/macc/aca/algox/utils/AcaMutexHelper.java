/*
 * Releases calculation mutexes stored in t_aca_calcmutex on the cal route.
 */
package kd.macc.aca.algox.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * The calculation mutexes held per cost account (aca_calcmutex).
 */
public class AcaMutexHelper {

    /** Releases the mutex of that kind held for the cost account, e.g. one left by a run that was cut off. */
    public static void releaseMutex(AcaMutexEnum type, long costAccountId) {
        // Deletes by kind name and cost account whoever holds the mutex; when no row matches,
        // nothing happens.
        DB.execute(DBRoute.of("cal"), "delete from t_aca_calcmutex where fmutextype = ? and fcostaccountid = ?",
                new Object[]{type.name(), costAccountId});
    }
}
