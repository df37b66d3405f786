// Stand-in of the host platform: a lock held in this process; tryLock does not wait.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String lockKey, String description) {
        return new DLock(lockKey);
    }

    public boolean tryLock() {
        locked = HELD.add(key);
        return locked;
    }

    @Override
    public void close() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
