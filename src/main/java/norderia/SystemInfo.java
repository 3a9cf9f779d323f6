/*
 * Prints the operating system version that the JVM reports.
 */
package norderia;

/**
 * Get system info.
 */
public class SystemInfo {

    public static void printOsVersion(String[] args) {
        System.out.println(System.getProperty("os.version"));
    }

}
