/*
 * Checks that a connection error moves ServerState to the next configured server and wraps around,
 * using a temporary copy of the config with a second address. The finally block restores the
 * shipped config path, reloads it and clears errors, so later tests see one server again.
 */
package norderia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ServerStateTest {

    @Test
    void connectionErrorSwitchesBetweenTwoServers() throws Exception {
        AppConfig config = AppConfig.getInstance();
        ServerState state = ServerState.getInstance();
        String shipped = AppPaths.configFile;
        Path twoServers = Files.createTempFile("cfg", ".properties");
        Files.writeString(twoServers, Files.readString(Path.of(shipped)).replace("server=127.0.0.1", "server=127.0.0.1,127.0.0.2"));
        try {
            AppPaths.configFile = twoServers.toString();
            config.load();
            // refreshIps after load is what makes ServerState take up the two-address list.
            state.refreshIps();
            assertEquals("127.0.0.1", state.currentServer());
            state.onConnectionError("127.0.0.1");
            assertEquals("127.0.0.2", state.currentServer());
            state.onConnectionError("127.0.0.2");
            assertEquals("127.0.0.1", state.currentServer());
        } finally {
            state.resetErrors();
            AppPaths.configFile = shipped;
            config.load();
            state.refreshIps();
            Files.delete(twoServers);
        }
    }
}
