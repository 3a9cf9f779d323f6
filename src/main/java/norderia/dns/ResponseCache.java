/*
 * Caches DNS replies in wire form, keyed by the query's lower-cased domain and type, for as long
 * as the smallest TTL among their answers. put stores a reply only when it has answers and a
 * positive TTL. get builds a new Message from the stored bytes, stamps it with the asking query's
 * ID, and drops an expired entry when it finds one. Both methods are synchronized on the one
 * shared instance and its insertion-ordered map.
 */
package norderia.dns;

import java.util.LinkedHashMap;
import java.util.Map;

import norderia.AppConfig;
import norderia.DnsQuery;

import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

/**
 * Replies by domain and type, each kept for the smallest TTL of its answers; at most rc_size
 * entries, the oldest going first.
 */
public class ResponseCache {
    private static ResponseCache instance = null;

    private static class Entry {
        final byte[] wire;
        /**
         * Absolute expiry time in milliseconds since the epoch, compared against currentTimeMillis
         * in get.
         */
        final long expires;

        Entry(byte[] wire, long expires) {
            this.wire = wire;
            this.expires = expires;
        }
    }

    private final Map<String, Entry> entries;

    private ResponseCache(int maxEntries) {
        // Insertion order plus removeEldestEntry evict the entry put longest ago once the size
        // passes maxEntries; with rc_size 2, a third put drops the first.
        entries = new LinkedHashMap<String, Entry>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public static synchronized ResponseCache getInstance() {
        if (instance == null) {
            instance = new ResponseCache(AppConfig.getInstance().rcSize);
        }
        return instance;
    }

    private static String key(DnsQuery query) {
        return query.domain + "/" + query.type;
    }

    /**
     * The cached reply under this query's ID; null when none or expired.
     */
    public synchronized Message get(DnsQuery query) {
        Entry e = entries.get(key(query));
        if (e == null) {
            return null;
        }
        if (e.expires <= System.currentTimeMillis()) {
            entries.remove(key(query));
            return null;
        }
        try {
            // A new Message per hit means setting the ID never touches the stored bytes.
            Message msg = new Message(e.wire);
            msg.getHeader().setID(query.request.getHeader().getID());
            return msg;
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized void put(DnsQuery query, Message reply) {
        if (!MsgUtil.hasAnswer(reply)) {
            return;
        }
        int ttl = MsgUtil.minTtl(reply.getSectionArray(Section.ANSWER));
        if (ttl > 0) {
            // A TTL of 300 stored at time t expires at t + 300000 ms; a zero TTL is not cached at
            // all.
            entries.put(key(query), new Entry(reply.toWire(), System.currentTimeMillis() + 1000L * ttl));
        }
    }
}
