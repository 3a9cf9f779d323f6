/*
 * Checks NetUtils' helpers for dotted-quad IPv4 strings: the format check, the private-range test,
 * private reverse-lookup names and conversion between an address and a long.
 */
package norderia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetUtilsTest {

    @Test
    void isIpv4() {
        assertTrue(NetUtils.isIpv4("10.53.0.2"));
        assertFalse(NetUtils.isIpv4("10.53.0"));
        assertFalse(NetUtils.isIpv4("a.b.c.d"));
        assertFalse(NetUtils.isIpv4(""));
        // Null is expected to give false rather than throw.
        assertFalse(NetUtils.isIpv4(null));
    }

    @Test
    void isPrivateIp() {
        assertTrue(NetUtils.isPrivateIp("10.1.2.3"));
        assertTrue(NetUtils.isPrivateIp("192.168.0.1"));
        assertTrue(NetUtils.isPrivateIp("172.16.0.0"));
        assertTrue(NetUtils.isPrivateIp("172.31.255.255"));
        assertFalse(NetUtils.isPrivateIp("172.32.0.0"));
        assertFalse(NetUtils.isPrivateIp("172.15.255.255"));
        assertFalse(NetUtils.isPrivateIp("192.0.2.1"));
    }

    @Test
    void isPrivateArpaName() {
        // Reverse names list the octets backwards, so this one stands for 10.2.3.4.
        assertTrue(NetUtils.isPrivateArpaName("4.3.2.10.in-addr.arpa"));
        assertTrue(NetUtils.isPrivateArpaName("1.0.168.192.in-addr.arpa"));
        assertTrue(NetUtils.isPrivateArpaName("1.0.20.172.in-addr.arpa"));
        assertFalse(NetUtils.isPrivateArpaName("1.0.32.172.in-addr.arpa"));
        assertFalse(NetUtils.isPrivateArpaName("1.2.0.192.in-addr.arpa"));
    }

    @Test
    void ipToLongAndBack() {
        // 192<<24 | 0<<16 | 2<<8 | 1 gives 0xC0000201.
        assertEquals(0xC0000201L, NetUtils.ipToLong("192.0.2.1"));
        assertEquals("192.0.2.1", NetUtils.longToIp(0xC0000201L));
        // Too few octets or a non-numeric octet are both expected to give 0 instead of an
        // exception.
        assertEquals(0, NetUtils.ipToLong("192.0.2"));
        assertEquals(0, NetUtils.ipToLong("192.0.x.1"));
    }
}
