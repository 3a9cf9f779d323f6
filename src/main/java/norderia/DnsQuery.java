package norderia;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import norderia.dns.LocalResolver;
import norderia.dns.MsgUtil;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.ResolverListener;

/**
 * One client query as it came in on the UDP socket. It is also the listener for the reply when
 * LocalResolver forwards it: the reply goes back to the client under the client's query ID.
 */
public class DnsQuery implements ResolverListener {
    public byte[] rawData;
    public InetSocketAddress clientAddress;
    public String clientIp;
    public DatagramSocket socket;

    /** The parsed query as the client sent it. */
    public Message request;
    /** The parsed query that becomes the reply; it is what LocalResolver forwards. */
    public Message message;
    /** Question name in lower case, without the final dot. */
    public String domain = "";
    public int type;

    public boolean bypass = false;
    public boolean usedLocalResolver = false;

    public DnsQuery(byte[] rawData, InetSocketAddress clientAddress, DatagramSocket socket) {
        this.rawData = rawData;
        this.clientAddress = clientAddress;
        this.clientIp = clientAddress.getAddress().getHostAddress();
        this.socket = socket;
    }

    /**
     * Parses the raw data; false when it is not a DNS query with a question.
     */
    public boolean parse() {
        try {
            // The packet is parsed twice so that request keeps the query as the client sent it,
            // while message is a separate object that can be changed and forwarded.
            request = new Message(rawData);
            message = new Message(rawData);
            // A packet without a question gives a null question, and the exception lands in the
            // catch as false. toString(true) leaves off the final dot.
            domain = request.getQuestion().getName().toString(true).toLowerCase();
            type = request.getQuestion().getType();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void receiveMessage(Object id, Message m) {
        // The forwarded reply comes back under the resolver's own ID, and the client matches
        // replies only by its own ID.
        m.getHeader().setID(request.getHeader().getID());
        MsgUtil.sendReply(this, m);
    }

    @Override
    public void handleException(Object id, Exception e) {
        // Only failures of a forward through LocalResolver count toward its error count.
        if (usedLocalResolver) {
            LocalResolver.getInstance().incErrCnt();
        }
        // message was parsed from the client's bytes, so its header still holds the client's ID.
        // QR marks the SERVFAIL as a response.
        message.getHeader().setFlag(Flags.QR);
        MsgUtil.sendPacket(this, MsgUtil.buildResponse(message.getHeader(), Rcode.SERVFAIL, request.getQuestion()));
    }
}
