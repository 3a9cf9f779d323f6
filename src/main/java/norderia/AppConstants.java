/*
 * Gathers fixed values shared across the app: identity strings printed at startup, ports, loopback
 * addresses, signal host names built from one suffix, resolver count limits and the minimum server
 * version. All members are static constants, so nothing here holds state.
 */
package norderia;

/**
 * Constants of the app go here.
 */
public class AppConstants {

    // App constants
    public static final String NAME = "NordeRia";
    public static final String VERSION = "1.2.1";
    public static final String COMPANY = "ExampleSoft";
    public static final String HOMEPAGE = "http://www.vendor.example";
    public static final String SUPPORT_EMAIL = "support@vendor.example";

    public static final int DNS_PORT = 53;
    public static final int CONTROL_PORT_1 = 19001;
    public static final int CONTROL_PORT_2 = 19002;

    /**
     * SignalClient compares signal replies with these: LOOPBACK_100 means a successful login and
     * LOOPBACK_1 a rejected one. LOOPBACK_100 is also the default dnsAddress in AppConfig.
     */
    public static final String LOOPBACK_1 = "127.100.100.1";
    public static final String LOOPBACK_3 = "127.100.100.3";
    public static final String LOOPBACK_IPV6 = "ffff:7f64:6403";
    public static final String LOOPBACK_100 = "127.100.100.100";
    public static final String LOOPBACK_101 = "127.100.100.101";
    public static final String LOOPBACK_102 = "127.100.100.102";

    public static final String SIGNAL_SUFFIX = ".signal.vendor.example";
    // Signal hosts
    public static final String NXF_SIGNAL_HOST = "nxf" + SIGNAL_SUFFIX;
    public static final String PING_SIGNAL_HOST = "ping" + SIGNAL_SUFFIX;
    public static final String START_SIGNAL_HOST = "start" + SIGNAL_SUFFIX;
    public static final String STOP_SIGNAL_HOST = "stop" + SIGNAL_SUFFIX;
    public static final String RELAY_SIGNAL_HOST = "relay" + SIGNAL_SUFFIX;
    public static final String VERSION_SIGNAL_HOST = "version" + SIGNAL_SUFFIX;
    public static final String MYSELF_SIGNAL_HOST = "myself" + SIGNAL_SUFFIX;
    public static final String APPLOG_SIGNAL_HOST = "applog" + SIGNAL_SUFFIX;

    public static final String PRIVATE_HOST = "192.168.0.100";

    public static final int MIN_RESOLVER_COUNT = 2;
    public static final int MAX_RESOLVER_COUNT = 8;
    /**
     * Main.doWork compares this with the dot-stripped version reply. 0x1101 is 4353 in decimal, so
     * a reply whose digits read 4352 stops startup.
     */
    public static final int MIN_SERVER_VERSION = 0x1101;

    public static final int STOP_CHECK_INTERVAL = 60;
    public static final int HTTP_PORT_ALT = 19097;
    public static final String LOCALHOST_NAME = "localhost";

    public static final String LOWJACK_HOST = "lowjack.test-domain.example";
    public static final String HOME_HOST = "home.test-domain.example";
    public static final String GOOGLE_DNS = "8.8.8.8";

}
