package norderia;

import static norderia.TestStack.answer;
import static norderia.TestStack.ask;
import static norderia.TestStack.servedCount;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Header;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Type;

class DnsServiceTest {

    @BeforeAll
    static void start() throws Exception {
        TestStack.service();
    }

    @Test
    void answersThroughTheFilteringServerAndCaches() throws Exception {
        assertEquals("192.0.2.10", answer("www.news.example", Type.A));
        assertEquals(Rcode.NXDOMAIN, ask("unknown.news.example", Type.A).getRcode());
        // A name with '&' in it is asked for whole, not as www.news.example
        assertEquals(Rcode.NXDOMAIN, ask("www.news.example&x.y", Type.A).getRcode());

        // Two at once share one lookup, and a later one is served from the cache
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> answerOrError("shop.example"));
        assertEquals("192.0.2.11", answer("shop.example", Type.A));
        assertEquals("192.0.2.11", first.get());
        assertEquals("192.0.2.11", answer("shop.example", Type.A));
        assertEquals(1, servedCount("/resolve?name=shop.example&type=1&"));
    }

    /**
     * A failure becomes its text, so the assertion on first.get() shows it instead of an
     * ExecutionException.
     */
    private static String answerOrError(String name) {
        try {
            return answer(name, Type.A);
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    void rewritesTheBlockMarker() throws Exception {
        // The blocked name comes back as loopback, and for AAAA as the same address in IPv4-mapped
        // form.
        assertEquals("127.0.0.1", answer("ads.tracker.example", Type.A));
        assertEquals("::ffff:127.0.0.1", answer("ads.tracker.example", Type.AAAA));
        PolicyThread policy = PolicyThread.getInstance();
        try {
            policy.safeBrowsingOn = true;
            assertEquals("0.0.0.0", answer("x.malware.example", Type.A));
        } finally {
            policy.safeBrowsingOn = false;
        }
    }

    @Test
    void forwardsBypassNamesAndOtherTypesToTheLocalDns() throws Exception {
        assertEquals("10.53.0.20", answer("printer.local", Type.A));
        assertEquals("printer.local.", answer("20.0.53.10.in-addr.arpa", Type.PTR));
        assertEquals(0, servedCount("name=printer.local") + servedCount("name=20.0.53.10"));
    }

    @Test
    void eachBypassRuleGoesToTheLocalDns() throws Exception {
        // Each name hits a different bypass rule, and the local DNS gives each a distinct address,
        // so a wrong route shows up as a wrong or empty answer.
        assertEquals("10.53.0.22", answer("gateway", Type.A));
        assertEquals("10.53.0.23", answer("box.localdomain", Type.A));
        assertEquals("10.53.0.21", answer("nas.corp.example", Type.A));
        assertEquals("10.53.0.26", answer("wiki.partner.example", Type.A));
        assertEquals("10.53.0.24", answer("lan.example", Type.A));
        assertEquals("10.53.0.25", answer("intranet.lan.example", Type.A));
        assertEquals("10.53.0.27", answer("127.0.0.1", Type.A));
    }

    @Test
    void answersLocallyWithoutUpstream() throws Exception {
        // These come from the service itself: localhost, the probe name, and REFUSED for the HTTPS
        // type.
        assertEquals("127.0.0.1", answer("localhost", Type.A));
        assertEquals("127.100.100.100", answer("probe.marker.example", Type.A));
        assertEquals(Rcode.REFUSED, ask("www.news.example", Type.HTTPS).getRcode());
    }

    @Test
    void unparsablePacketGetsFormErr() throws Exception {
        // A header that announces a question the packet doesn't hold
        byte[] packet = {0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0x03, 'w', 'w'};
        // The 5 s timeout makes a missing reply fail the test instead of hanging it.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 53));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            Header header = new Header(reply.getData());
            // The reply must carry the request's ID even though its question could not be parsed.
            assertEquals(0x1234, header.getID());
            assertEquals(Rcode.FORMERR, header.getRcode());
        }
    }

    @Test
    void filteringOffInThePolicySendsLookupsToTheLocalDns() throws Exception {
        PolicyThread policy = PolicyThread.getInstance();
        try {
            policy.filteringOn = false;
            assertEquals("10.53.0.29", answer("mail.news.example", Type.A));
        } finally {
            policy.filteringOn = true;
        }
    }

    @Test
    void filteringIsBypassedAfterTenErrorsUntilOneSucceeds() throws Exception {
        ServerState state = ServerState.getInstance();
        // Nine errors must leave filtering on; the tenth turns the bypass on, so the next lookup
        // is answered by the local DNS.
        for (int i = 0; i < 9; i++) {
            state.onConnectionError("127.0.0.1");
        }
        assertEquals(false, state.isFilteringBypassed());
        state.onConnectionError("127.0.0.1");
        assertEquals("10.53.0.30", answer("blog.news.example", Type.A));

        assertEquals(0, SignalClient.getInstance().signalLogin("127.0.0.1", AppConstants.PING_SIGNAL_HOST));
        assertEquals("192.0.2.12", answer("cdn.news.example", Type.A));
    }

    @Test
    void deadRequestHandlerIsReplaced() throws Exception {
        Main main = TestStack.service();
        // threadCount must grow by one when the replacement handler starts.
        int started = main.threadCount;
        // Never parsed, so the handler that takes it dies on its missing request
        main.queryQueue.add(new DnsQuery(new byte[0], new InetSocketAddress("127.0.0.1", 9), null));
        TestStack.await(() -> main.threadCount == started + 1, "a replacement RequestHandler");
        // The service must still answer after the handler is replaced.
        assertEquals("127.0.0.1", answer("localhost", Type.A));
        // StartupThread started the browser reaper
        assertEquals(true, Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("NxReaper")));
    }
}
