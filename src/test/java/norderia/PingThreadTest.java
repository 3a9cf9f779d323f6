package norderia;

import org.junit.jupiter.api.Test;

class PingThreadTest {

    @Test
    void pingSignalReachesTheServer() throws Exception {
        TestStack.service();
        // The count is taken before the start because served holds the lines of the whole run.
        long before = TestStack.servedCount("domain=ping.signal.vendor.example");
        PingThread ping = new PingThread();
        // Daemon, so the thread does not keep the test JVM alive.
        ping.setDaemon(true);
        ping.start();
        TestStack.await(() -> TestStack.servedCount("domain=ping.signal.vendor.example") > before, "a ping signal");
    }
}
