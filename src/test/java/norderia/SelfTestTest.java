package norderia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelfTestTest {

    @Test
    void succeedsAgainstTheFilteringServer() throws Exception {
        TestStack.filterServer();
        assertEquals(0, new Main(false).doTest());
        // Its certificate is for 127.0.0.1 alone, so the same server under another name is refused
        assertEquals(-2, SignalClient.getQuietInstance().signalLogin("localhost", AppConstants.PING_SIGNAL_HOST));
        // Clears server errors so they don't carry into other tests.
        ServerState.getInstance().resetErrors();
    }

    @Test
    void reportsLoginErrorAndInvalidConfig() throws Exception {
        TestStack.filterServer();
        AppConfig config = AppConfig.getInstance();
        String token = config.token;
        try {
            config.token = "zzzz9999";
            assertEquals(-3, new Main(false).doTest());
            config.token = "abc-1234";
            assertEquals(-1, new Main(false).doTest());
        } finally {
            config.token = token;
        }
    }
}
