/*
 * Static helpers used across the app: null-tolerant string and number conversion, OS detection
 * from os.name, a random range, and running external commands. exec and the one-argument
 * execCommand both go through execCommand(cmd, out). That method merges stderr into stdout, reads
 * all output before waiting for the exit code, and turns any exception into false.
 */
package norderia.net;

import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * Small system helpers: strings, numbers, the OS and external commands.
 */
public class SysUtil {

    private static final Random random = new Random();

    /**
     * Read and lower-cased once at class load, so the is* checks match regardless of case; a
     * missing property gives "" and all three checks false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The exception is swallowed here, so the interrupt flag is set again for callers that
            // check it.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String toStr(Object o) {
        return o == null ? "" : o.toString();
    }

    public static int toInt(String s) {
        try {
            // Null, blank and non-numeric input all end in the catch and give 0, so 0 can't tell a
            // parsed zero from a failure.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unsigned, so a DWORD above 0x7fffffff keeps its bits.
     */
    public static int toInt(String s, int radix) {
        try {
            // For example "ffffffff" with radix 16 gives -1, where a signed parse would throw and
            // end in 0.
            return Integer.parseUnsignedInt(s.trim(), radix);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean toBoolean(String s) {
        return s != null && Boolean.parseBoolean(s.trim());
    }

    public static boolean toBoolean(Object o) {
        return toBoolean(toStr(o));
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        // nextInt's bound is exclusive, hence the +1: randomInt(1, 3) draws 0..2 and adds 1. A max
        // below min gives a non-positive bound, and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    public static boolean isWindows() {
        return OS_NAME.contains("win");
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    /**
     * Runs the command and returns its output, "" on failure.
     */
    public static String exec(String[] cmd) {
        StringBuilder out = new StringBuilder();
        return execCommand(cmd, out) ? out.toString() : "";
    }

    /**
     * Runs the command, appending its output (stdout and stderr) to out. True when it ran and
     * exited with 0.
     */
    public static boolean execCommand(String[] cmd, StringBuilder out) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                // The whole output is read before waitFor, so the process can't stall on a full
                // pipe; the bytes are decoded with the platform charset.
                out.append(new String(in.readAllBytes()));
            }
            // On a non-zero exit the output is still appended to out, but exec then returns "".
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean execCommand(String[] cmd) {
        return execCommand(cmd, new StringBuilder());
    }

    public static String join(List<String> list, String separator) {
        return String.join(separator, list);
    }

    public static boolean isAscii(String s) {
        return s.chars().allMatch(c -> c < 128);
    }

    public static boolean isIpAddress(String s) {
        return NetUtils.isIpv4(s) || NetUtils.isIpv6(s);
    }
}
