/*
 * Takes and releases named distributed locks (DLock) so the same action does not run twice at once
 * on one cost account or, with multi-factory, on any of its manufacturing orgs. Keys come from
 * keys(). Taken locks are kept in HELD by key, so releaseMuteFromSet, called later with the same
 * arguments, can close them.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Mutexes of the cost apps' actions: an action on a cost account (and, with multi-factory, on each manufacturing
 * org) runs once at a time.
 */
public class SimpleMutexHelper {
    /**
     * Holds the locks taken in this JVM, by key; release closes only locks found here.
     */
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    /** Takes the action's lock on the cost account (and manufacturing orgs); null when taken, else the error. */
    public static String checkMutexAndLock(String mutexKey, boolean enableMulFactory, Long costAccountId,
                                           Set<Long> manuOrgIds) {
        List<String> taken = new ArrayList<>();
        for (String key : keys(mutexKey, enableMulFactory, costAccountId, manuOrgIds)) {
            DLock lock = DLock.create(key, mutexKey);
            if (!lock.tryLock()) {
                // All or nothing: when one key is busy, the locks this call already took are
                // closed and dropped, so a partial set is never left held.
                taken.forEach(k -> HELD.remove(k).close());
                return ResManager.loadKDString("该成本账簿正在执行相同操作，请稍后再试。", "SimpleMutexHelper_0",
                        "macc-cad-common");
            }
            HELD.put(key, lock);
            taken.add(key);
        }
        return null;
    }

    /** Releases the action's locks on the cost account (and manufacturing orgs). */
    public static void releaseMuteFromSet(String mutexKey, boolean enableMulFactory, Long costAccountId,
                                          Set<Long> manuOrgIds) {
        for (String key : keys(mutexKey, enableMulFactory, costAccountId, manuOrgIds)) {
            DLock lock = HELD.remove(key);
            if (lock != null) {
                lock.close();
            }
        }
    }

    private static Set<String> keys(String mutexKey, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        Set<String> keys = new LinkedHashSet<>();
        // For example, mutexKey "calc" with account 7 gives "calc_7". With multi-factory and orgs
        // {3, 5}, the keys become "calc_7_3" and "calc_7_5" instead, and the plain account key is
        // not used.
        String key = mutexKey + "_" + costAccountId;
        if (!enableMulFactory || manuOrgIds == null || manuOrgIds.isEmpty()) {
            keys.add(key);
        } else {
            manuOrgIds.forEach(manuOrg -> keys.add(key + "_" + manuOrg));
        }
        return keys;
    }
}
