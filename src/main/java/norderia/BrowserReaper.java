/*
 * Background thread that keeps browsers from doing their own DNS-over-HTTPS. After a 5-second
 * start delay it runs a check every 15 seconds. The check removes the network.trr.mode preference
 * from the current user's default Firefox profiles and force-closes Firefox when a file changed.
 * It also kills processes whose command line contains dns-over-https. Each enforcement is reported
 * through logAppUsage, which packs the app and signal into a DNS name and sends it with the shared
 * SignalClient to the server ServerState currently picks.
 */
package norderia;

import java.net.IDN;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norderia.net.FileUtil;
import norderia.net.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserReaper extends Thread {
    private Logger log = null;
    private AppConfig settings = null;
    private SignalClient pinger = null;
    private ServerState serverState = null;

    public BrowserReaper() {
        this.setName("NxReaper");
        this.log = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        this.pinger = SignalClient.getInstance();
        this.serverState = ServerState.getInstance();
    }

    /**
     * Whitespace runs become underscores so the app fits into a DNS label, e.g. app "my app",
     * signal "doh" gives "my_app.doh.app.<APPLOG_SIGNAL_HOST>"; a dotted name such as "chrome.exe"
     * adds an extra label. Non-ASCII names are converted to their ASCII (punycode) form by
     * IDN.toASCII. The log line is written before the replacement, so it shows the raw name.
     */
    public void logAppUsage(String app, String signal) {
		log.info("NxReaper.appLog, {}.{}", app, signal);
        app = app.replaceAll("\\s+", "_");
        String domain = String.format("%s.%s.app.%s", app, signal, AppConstants.APPLOG_SIGNAL_HOST);

        if (!SysUtil.isAscii(domain)) {
            domain = IDN.toASCII(domain);
        }

        pinger.signalLogin(serverState.currentServer(), domain);
    }

    /**
     * Drops every line that mentions network.trr.mode and rewrites the file only if at least one
     * line was dropped, returning true exactly in that case, so unchanged profiles are never
     * written.
     */
    private boolean removeFirefoxDohSetting(String filename) {
        log.debug("NxReaper.removeFirefoxDoh, filename = {}.", filename);
        boolean rv = false;
        String[] lines = FileUtil.readLines(filename);

        List<String> newlines = new ArrayList<String>();
        for (String line : lines) {
            if (! line.contains("network.trr.mode")) {
                newlines.add(line);
            }
        }

        if (newlines.size() != lines.length) {
            FileUtil.writeFile(filename, SysUtil.join(newlines, System.lineSeparator()));
            rv = true;
        }

        return rv;
    }

    /**
     * Returns early when no user name is configured or the profiles folder is missing. The Windows
     * path is the default and is swapped only on macOS.
     */
    public void updateFirefoxDoh() {
        if (SysUtil.isEmpty(settings.getUname())) {
            return;
        }

        // uname carries its spaces as %20 for the servers' URLs
        String user = settings.getUname().replace("%20", " ");
        String folder = String.format("C:\\Users\\%s\\AppData\\Roaming\\Mozilla\\Firefox\\Profiles", user);
        if (SysUtil.isMac()) {
            folder = String.format("/Users/%s/Library/Application Support/Firefox/Profiles", user);
        }

        if (!FileUtil.exists(folder)) {
            return;
        }

        boolean blTouched = false;
        String[] subfolders = FileUtil.listFiles(folder);

        if (subfolders != null) {
            for (String sf : subfolders) {
                // Only profile folders whose name contains ".default" (e.g.
                // "abcd.default-release") are edited; other profiles are left alone.
                if (sf.contains(".default")) {
                    String fn = sf +"\\prefs.js";
                    if (SysUtil.isMac()) {
                        fn = sf + "/prefs.js";
                    }
                    if (removeFirefoxDohSetting(fn)) {
                        blTouched = true;
                    }
                }
            } // foreach
        }

        // Firefox is killed only when some prefs.js actually changed, on Windows or macOS. The
        // running browser therefore starts again from the edited file. The usage signal is sent
        // once per pass, not once per profile.
        if (blTouched) {
            if (SysUtil.isWindows()) {
                SysUtil.exec(new String[]{"taskkill", "/F", "/IM", "firefox.exe"});
            } else if (SysUtil.isMac()) {
                SysUtil.exec(new String[]{"/usr/bin/killall", "firefox"});
            }
            logAppUsage("firefox", "doh");
            log.info("NxReaper.updateFirefoxDohSetting, Firefox DoH setting updated.");
        } else {
            log.debug("NxReaper.updateFirefoxDohSetting, Nothing updated.");
        }
    }

    /**
     * taskkill /IM kills every process with that image name, not only the one started with the DoH
     * argument.
     */
    private void killProcess(String name) {
        SysUtil.exec(new String[]{"taskkill", "/F", "/IM", name});
    }

    private void blockChromeDohWin() {
        StringBuilder out = new StringBuilder();
        // WMIC lists the image names of processes whose command line contains dns-over-https. The
        // cmd.exe and WMIC processes running this query match too, which is why they are filtered
        // out below.
        if(!SysUtil.execCommand(new String[]{"cmd.exe", "/c", "wmic process where \"commandline like '%%dns-over-https%%'\" get name"}, out)) {
            return;
        }

        // Used as a set, so an image name matched by many processes (one per browser tab, for
        // instance) is killed and reported only once.
        Map<String,Object> names = new HashMap<>();
        String output = out.toString().trim();
        String[] lines = output.split("\n");
        for (String l : lines) {
            String parts[] = l.trim().split("\\s+");
            String name = parts[0];
            String lower = name.toLowerCase();

            // The dot test also drops WMIC's "Name" header line. For example, output "Name /
            // chrome.exe / cmd.exe / WMIC.exe" keeps only chrome.exe.
            if (name.contains(".") && !lower.startsWith("cmd") && !lower.startsWith("wmic")) {
                names.put(name, null);
            }
        }

        for (String name : names.keySet()) {
            killProcess(name);
            logAppUsage(name, "doh");
            log.info("NxReaper.blockChromeDohWin, Chrome has been killed for its DoH parameter.");    
        }
    }

    private void blockChromeDohMacOs() {
        StringBuilder out = new StringBuilder();

        // The grep and the sh -c wrapper both contain "grep " in their own command lines, so the
        // filter below skips them.
        if(!SysUtil.execCommand(new String[]{"/bin/sh","-c","ps auxw | grep dns-over-https"}, out)) {
            return;
        }

        String output = out.toString().trim();
        String[] lines = output.split("\n");
        int cnt = 0;
        for (String l : lines) {
            String line = l.trim();
            if (!line.contains("grep ")) {
                // In ps auxw output the second column is the PID, so each matching process is sent
                // SIGKILL by PID. One "chrome" signal is sent no matter how many processes were
                // killed.
                String[] parts = line.split("\\s+");
                 SysUtil.exec(new String[]{"/bin/sh","-c","kill -9 " + parts[1]});
                cnt++;
            }
        }

        if (cnt > 0) {
            logAppUsage("chrome", "doh");
            log.info("NxReaper.blockChromeDohMacOs, Chrome has been killed for its DoH parameter.");    
        }
    }

    private void blockChromeDoh() {
        if (SysUtil.isWindows()) {
            blockChromeDohWin();
        } else if (SysUtil.isMac()) {
            blockChromeDohMacOs();
        }
    }

    @Override
    public void run() {
        // The counter ticks roughly once a second. Work time adds drift, so checks land about
        // every 15 seconds. 86400 is a multiple of 15, so the daily reset keeps the cadence and
        // keeps the int small.
        SysUtil.sleep(5 * 1000);

        int i = 0;
        while (true) {
            SysUtil.sleep(1000);
            i++;
            // every 15 seconds
            if (i % 15 == 0) {
                updateFirefoxDoh();
                blockChromeDoh();
            }

            // reset the counter once a day
            if (i >= 86400) {
                i = 0;
            }
        }
    }
}
