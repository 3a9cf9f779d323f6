package norderia.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class LocalResolverTest {

    @Test
    void probeRecognisesAServerThatAnswersIt() throws Exception {
        // The test host's dnsmasq answers home.dns-probe.example
        Method probe = LocalResolver.class.getDeclaredMethod("probeDnsServer", String.class);
        // getDeclaredMethod also finds non-public methods, and this lets invoke call one despite
        // Java access checks.
        probe.setAccessible(true);
        assertEquals(true, probe.invoke(LocalResolver.getInstance(), "10.53.0.2"));
    }
}
