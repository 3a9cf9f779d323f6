package norderia;

import java.io.File;

/**
 * Paths of the files the app reads and writes. Home is the folder the program runs in. The paths
 * are set when the class loads, so they are there before any Main runs init().
 */
public class AppPaths {

    public static String homeDir;
    public static String configFile;
    public static String log4jConfigFile;
    public static String logFile;
    public static String localDnsFlagFile;
    public static String stopFile;
    public static String lastUserFile;
    public static String lastPolicyFile;
    /** Run through "cmd /c" on Windows to renew the DHCP lease. */
    public static String dhcpRenewCmd = "ipconfig /renew";

    static {
        init();
    }

    /**
     * Calling init() again rebuilds every path from the current user.dir and overwrites any path a
     * caller set by hand. For example, home "/opt/app" gives configFile "/opt/app/cfg.properties".
     */
    public static void init() {
        homeDir = new File(System.getProperty("user.dir")).getAbsolutePath();
        configFile = homeDir + File.separator + "cfg.properties";
        log4jConfigFile = homeDir + File.separator + "log4j.properties";
        logFile = homeDir + File.separator + "norderia.log";
        localDnsFlagFile = homeDir + File.separator + "localdns.flag";
        stopFile = homeDir + File.separator + "stop.txt";
        lastUserFile = homeDir + File.separator + "lastuser.txt";
        lastPolicyFile = homeDir + File.separator + "lastpolicy.txt";
    }
}
