package norderia;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue between UdpServer and the RequestHandlers. A query that finds it full is dropped.
 */
public class QueryQueue {
    private final BlockingQueue<DnsQuery> queue;

    public QueryQueue(int size) {
        queue = new ArrayBlockingQueue<>(size);
    }

    public boolean add(DnsQuery query) {
        // offer never blocks. It returns false at once when the queue is full, so the receive loop
        // keeps going.
        return queue.offer(query);
    }

    /**
     * Waits briefly for a query; null when none came.
     */
    public DnsQuery nextQuery() {
        try {
            // Returns null after one second, so the caller's loop gets control back. An interrupt
            // also gives null.
            return queue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public int size() {
        return queue.size();
    }
}
