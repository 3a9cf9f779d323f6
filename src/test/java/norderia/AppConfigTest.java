/*
 * Checks that isLocalDomain, with the loaded config, matches a domain and its subdomains but not a
 * longer name that only starts with it.
 */
package norderia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppConfigTest {

    @Test
    void isLocalDomain() {
        AppConfig config = AppConfig.getInstance();
        assertTrue(config.isLocalDomain("nas.corp.example"));
        assertTrue(config.isLocalDomain("corp.example"));
        assertFalse(config.isLocalDomain("corp.example.org"));
    }
}
