package norderia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelfTestTest {

    @Test
    void succeedsAgainstTheFilteringServer() throws Exception {
        TestStack.filterServer();
        assertEquals(0, new Main(false).doTest());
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
