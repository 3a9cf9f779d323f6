/*
 * Tests MsgUtil's helpers for dnsjava messages: turning a JSON DNS reply into a Message, finding a
 * lowest TTL, answering a parsed query with a TXT record and capping answer TTLs. Each case builds
 * its input in memory with the query and record helpers, both for the name a.example., so only the
 * LocalResolverTest case needs a network.
 */
package norderia.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;

import norderia.DnsQuery;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class MsgUtilTest {

    /**
     * A fresh A/IN question for a.example. on each call, so no test shares a mutable Message.
     */
    private static Message query() throws Exception {
        return Message.newQuery(Record.newRecord(Name.fromString("a.example."), Type.A, DClass.IN));
    }

    private static Record record(int type, long ttl, String data) throws Exception {
        Name name = Name.fromString("a.example.");
        // Parses data as zone-file text; the final name is the origin for any relative name inside
        // it.
        return Record.fromString(name, type, DClass.IN, ttl, data, name);
    }

    @Test
    void jsonToMessageReadsStatusFlagsAndSkipsOpt() throws Exception {
        // Status 3 is NXDOMAIN, and type 41 is OPT; the test expects that pseudo-record dropped,
        // leaving only the A answer.
        String json = "{\"Status\":3,\"AD\":true,\"CD\":false,\"Answer\":["
                + "{\"name\":\"a.example\",\"type\":1,\"TTL\":30,\"data\":\"192.0.2.1\"},"
                + "{\"name\":\"a.example\",\"type\":41,\"data\":\"\"}]}";
        Message msg = MsgUtil.jsonToMessage(json, null, query());
        assertEquals(Rcode.NXDOMAIN, msg.getRcode());
        assertEquals(true, msg.getHeader().getFlag(Flags.AD));
        assertEquals(false, msg.getHeader().getFlag(Flags.CD));
        Record[] answers = msg.getSectionArray(Section.ANSWER);
        assertEquals(1, answers.length);
        assertEquals("192.0.2.1", answers[0].rdataToString());
        assertEquals(30, answers[0].getTTL());

        // A reply without CD, or without AD, is expected to give null.
        assertNull(MsgUtil.jsonToMessage("{\"Status\":0,\"CD\":false}", null, query()));
        assertNull(MsgUtil.jsonToMessage("{\"Status\":0,\"AD\":false}", null, query()));
        // This call lacks both flags as well as the query, so it does not isolate the null-query
        // case.
        assertNull(MsgUtil.jsonToMessage("{\"Status\":0}", null, null));
    }

    @Test
    void minTtlCountsOnlyAAndCnameAfterTheFirst() throws Exception {
        Record[] records = {record(Type.A, 300, "192.0.2.1"), record(Type.TXT, 10, "\"x\""),
                record(Type.CNAME, 120, "b.example."), record(Type.A, 200, "192.0.2.2")};
        // The TXT record's TTL of 10 is skipped because it is not first, so the minimum is taken
        // over 300, 120 and 200, giving 120.
        assertEquals(120, MsgUtil.minTtl(records));
        // With the TXT record first, its 10 counts, so the first record counts whatever its type.
        assertEquals(10, MsgUtil.minTtl(new Record[]{records[1], records[0]}));
        // Null and empty arrays are both expected to give 0 rather than throw.
        assertEquals(0, MsgUtil.minTtl(null));
        assertEquals(0, MsgUtil.minTtl(new Record[0]));
    }

    @Test
    void addTxtAnswerAnswersWithTheText() throws Exception {
        Message txtQuery = Message.newQuery(Record.newRecord(Name.fromString("a.example."), Type.TXT, DClass.IN));
        DnsQuery dq = new DnsQuery(txtQuery.toWire(), new InetSocketAddress("127.0.0.1", 9), null);
        // The DnsQuery is built from wire bytes and a client address, then parsed before
        // addTxtAnswer reads its question.
        dq.parse();
        Record[] answers = MsgUtil.addTxtAnswer(dq, "filtered by policy", 60).getSectionArray(Section.ANSWER);
        assertEquals(Type.TXT, answers[0].getType());
        // rdataToString wraps TXT text in quotes, so the expected value carries them.
        assertEquals("\"filtered by policy\"", answers[0].rdataToString());
    }

    @Test
    void capTtlOnlyLowers() throws Exception {
        Message msg = query();
        msg.addRecord(record(Type.A, 86400, "192.0.2.1"), Section.ANSWER);
        msg.addRecord(record(Type.CNAME, 60, "b.example."), Section.ANSWER);
        // Only the 86400 A record should drop to 300; the CNAME's 60 is already below the cap and
        // stays, and neither record is removed.
        MsgUtil.capTtl(msg, 300);
        Record[] answers = msg.getSectionArray(Section.ANSWER);
        assertEquals(2, answers.length);
        for (Record r : answers) {
            assertEquals(r.getType() == Type.A ? 300 : 60, r.getTTL());
        }
    }
}
