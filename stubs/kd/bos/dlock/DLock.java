// Stand-in for the host platform: a named lock, one per key in this JVM; tryLock does not wait.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        locked = locked || HELD.add(key);
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
