/*
 * Receives DNS packets on the loopback DNS port in one thread, copies each into a DnsQuery and
 * offers it to the QueryQueue for the RequestHandlers. Parsing happens here, so a malformed packet
 * is answered at once and is never queued.
 */
package norderia.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import norderia.AppConstants;
import norderia.DnsQuery;
import norderia.QueryQueue;
import norderia.dns.MsgUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on UDP 127.0.0.1:53. Each packet becomes a DnsQuery on the queue; one that can't be
 * parsed is answered with FORMERR.
 */
public class UdpServer extends Thread {
    private Logger log = null;
    private QueryQueue queue = null;

    public UdpServer(QueryQueue queue) {
        this.setName("UdpServer");
        this.log = LoggerFactory.getLogger(this.getClass());
        this.queue = queue;
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket(AppConstants.DNS_PORT, InetAddress.getByName("127.0.0.1"))) {
            // One buffer is reused for every packet; 65535 bytes covers the largest UDP payload.
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                try {
                    // Only getLength() bytes are copied, so the next receive into the shared
                    // buffer can't change this query's data.
                    DnsQuery query = new DnsQuery(Arrays.copyOf(packet.getData(), packet.getLength()),
                            (InetSocketAddress) packet.getSocketAddress(), socket);
                    if (!query.parse()) {
                        MsgUtil.sendReply(query, null);
                    } else if (!queue.add(query)) {
                        log.info("UdpServer.run, Queue full, query dropped, domain = {}.", query.domain);
                    }
                } catch (Exception e) {
                    // An error on one packet is logged, and the loop goes on with the next.
                    log.error("UdpServer.run, {}", e.toString());
                }
            }
        } catch (Exception e) {
            // Reached when the socket can't be bound or receive fails; the thread then ends, and
            // nothing listens any more.
            log.error("UdpServer.run, {}", e.toString());
        }
    }
}
