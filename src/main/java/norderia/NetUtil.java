package norderia;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import norderia.net.FileUtil;
import norderia.net.NetUtils;
import norderia.net.RegistryUtils;
import norderia.net.SysUtil;

/**
 * The system's network settings and users, through each OS's own tools.
 */
public class NetUtil {

    /**
     * macOS: points every network service's DNS at 127.0.0.1, where UdpServer listens.
     */
    public static void setupNetwork() {
        // The output is one service per line, after a first line that is a note.
        String[] lines = SysUtil.exec(new String[]{"/usr/sbin/networksetup", "-listallnetworkservices"}).split("\n");
        // The first line is a note on disabled services; a leading '*' marks a disabled one.
        for (int i = 1; i < lines.length; i++) {
            String service = lines[i].trim().replaceFirst("^\\*", "");
            if (SysUtil.isNotEmpty(service)) {
                // The service name is one array element, so a name with spaces stays whole.
                SysUtil.execCommand(new String[]{"/usr/sbin/networksetup", "-setdnsservers", service, "127.0.0.1"});
            }
        }
    }

    private static String userPart(String account) {
        return account.substring(account.lastIndexOf('\\') + 1).trim();
    }

    /**
     * Windows: the console user's name, "" when nobody is logged in.
     */
    public static String getLoggedInUser() {
        String[] lines = SysUtil.exec(new String[]{"wmic", "computersystem", "get", "username"}).trim().split("\n");
        return lines.length >= 2 ? userPart(lines[1]) : "";
    }

    /**
     * Windows: the user part of LogonUI's LastLoggedOnUser.
     */
    public static String getLastLoggedOnUser() {
        return userPart(RegistryUtils.readRegistryString(
                "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Authentication\\LogonUI", "LastLoggedOnUser"));
    }

    /**
     * Runs the tool with input on its stdin and returns its output; "" when it can't run or times
     * out.
     */
    public static String execWithInput(String path, int timeoutMs, String input, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(path);
        cmd.addAll(List.of(args));
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin after the write lets the tool see the end of its input.
            try (OutputStream out = p.getOutputStream()) {
                out.write(input.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = p.getInputStream();
            // The output is read on another thread, so a tool that fills its pipe can still exit
            // before the timeout.
            CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
                try {
                    return in.readAllBytes();
                } catch (Exception e) {
                    return new byte[0];
                }
            });
            // On timeout the process is killed and any partial output is thrown away.
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                return "";
            }
            // get() waits for the reader, which ends once the exited process's stream closes.
            return new String(output.get(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (p != null) {
                p.destroyForcibly();
            }
            return "";
        }
    }

    private static String firstIpv4OnLineStarting(String text, String marker) {
        for (String line : text.split("\n")) {
            String ip = NetUtils.extractIpv4(line);
            if (line.trim().startsWith(marker) && !ip.equals("0.0.0.0")) {
                return ip;
            }
        }
        return "";
    }

    /**
     * The system's first DNS server, "" when none.
     */
    public static String getSystemDnsIp() {
        if (SysUtil.isWindows()) {
            return firstIpv4OnLineStarting(SysUtil.exec(new String[]{"ipconfig", "/all"}), "DNS Servers");
        } else if (SysUtil.isMac()) {
            return firstIpv4OnLineStarting(SysUtil.exec(new String[]{"/usr/sbin/scutil", "--dns"}), "nameserver[0]");
        }
        return firstIpv4OnLineStarting(FileUtil.readFile("/etc/resolv.conf"), "nameserver");
    }

    /**
     * Linux: the DHCP client renews the lease.
     */
    public static void renewDhcp() {
        // "-1" makes dhclient try for a lease once and exit instead of staying in the background.
        SysUtil.execCommand(new String[]{"dhclient", "-1"});
    }
}
