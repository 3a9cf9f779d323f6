package norderia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import norderia.net.FileUtil;

import org.junit.jupiter.api.Test;

class PolicyTest {

    @Test
    void appliesSavesAndFallsBackToTheSavedPolicy() throws Exception {
        TestStack.service();
        PolicyThread policy = PolicyThread.getInstance();
        assertTrue(policy.isBlocked("wiki.partner.example"));
        assertTrue(policy.isBlocked("lan.example"));
        // Blocking covers subdomains at any depth of a listed name, but not its parent domain.
        assertTrue(policy.isBlocked("a.b.lan.example"));
        assertFalse(policy.isBlocked("partner.example"));
        assertEquals("10.53.0.2", policy.getDnsServers()[0]);
        assertEquals("ad.autoswitch.example", policy.getAdAddress());

        String served = Files.readString(Path.of("stubs/filter/policy.json")).trim();
        assertEquals(served, new String(Base64.getDecoder().decode(FileUtil.readFile(AppPaths.lastPolicyFile))));

        Method fetch = PolicyThread.class.getDeclaredMethod("fetchPolicyText");
        Method parse = PolicyThread.class.getDeclaredMethod("parsePolicy", String.class);
        fetch.setAccessible(true);
        parse.setAccessible(true);
        AppConfig config = AppConfig.getInstance();
        String token = config.token;
        String saved = "{\"ef\":true,\"ld\":[\"saved.example\"]}";
        FileUtil.writeFile(AppPaths.lastPolicyFile, Base64.getEncoder().encodeToString(saved.getBytes()));
        try {
            config.token = "zzzz9999"; // the server gives nothing for it
            parse.invoke(policy, fetch.invoke(policy));
            assertTrue(policy.isBlocked("saved.example"));
            assertFalse(policy.isBlocked("wiki.partner.example"));
        } finally {
            config.token = token;
            // Fetching again with the real token restores the served policy for later tests.
            parse.invoke(policy, fetch.invoke(policy));
        }
        assertTrue(policy.isBlocked("wiki.partner.example"));
    }
}
