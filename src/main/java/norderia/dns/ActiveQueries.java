package norderia.dns;

import java.util.HashSet;
import java.util.Set;

/**
 * The lookups in flight, by domain and type, so that only one of each runs at a time.
 */
public class ActiveQueries {
    private static ActiveQueries instance = null;
    private final Set<String> active = new HashSet<>();

    public static synchronized ActiveQueries getInstance() {
        if (instance == null) {
            instance = new ActiveQueries();
        }
        return instance;
    }

    /**
     * False while the same lookup is in flight.
     */
    public synchronized boolean acquire(String domain, int type) {
        // The key is domain/type, for example "example.com/1". Every true result must be followed
        // by release, or that lookup stays marked in flight and each later acquire gives false.
        return active.add(domain + "/" + type);
    }

    public synchronized void release(String domain, int type) {
        active.remove(domain + "/" + type);
    }
}
