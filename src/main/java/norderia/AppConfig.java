/*
 * Holds the application's settings in one lazily created instance. The constructor runs load()
 * once, which reads the properties file into public fields, a trimmed server array and a list of
 * local domain suffixes. Other classes read those fields and call helpers that pick a server,
 * validate the config, build the resolve URL and test whether a domain is local. The user name and
 * Windows domain are runtime state. They are filled on first request by getUname() and
 * getWinLocalDomain(), and refreshed whenever loadUname() or loadWinLocalDomain() is called again.
 */
package norderia;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import norderia.net.FileUtil;
import norderia.net.NetUtils;
import norderia.net.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for the application.
 */
public class AppConfig {

    /**
     * Set by the first getInstance() call and kept for the life of the process.
     */
    private static AppConfig instance = null;
    private Logger logger = null;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Serves as both the default and the floor for rhNum: load() raises any smaller configured
     * value to 2.
     */
    private static final int RH_SIZE_DEFAULT = 2;
    private static final int RQ_SIZE_DEFAULT = 1000;
    private static final int RC_SIZE_DEFAULT = 200000;

    // Config
    public boolean debugFlag = false;
    public boolean startTomcat = false;
    public int rhNum = RH_SIZE_DEFAULT;
    public int rqSize = RQ_SIZE_DEFAULT;
    public int rcSize = RC_SIZE_DEFAULT;

    public String serverList = "";
    /**
     * Filled only by load(), from serverList split on commas with each entry trimmed. It stays
     * null if the properties file could not be read, and getFirstServer() and getServers() handle
     * that case.
     */
    private String[] servers = null;

    public String token = "";
    public String localDns = "";
    private String localDomain = "";
    /**
     * Holds local_domain entries with one leading dot or wildcard-dot removed; isLocalDomain
     * matches against these.
     */
    private List<String> localDomainList = null;
    /**
     * Placeholders in order are server, query name, numeric query type, token and user name.
     */
    private final String resolveUrlTemplate = "https://%s/resolve?name=%s&type=%s&token=%s&uname=%s";
    public String dnsAddress = AppConstants.LOOPBACK_100;

    // Runtime state
    private String uname = "";
    private String winLocalDomain = "";
    public int serverVersion = 0;
    public boolean testMode = false;

    public boolean removePseudoSection = true;

    private AppConfig() {
        logger = LoggerFactory.getLogger(getClass());
        localDomainList = new ArrayList<String>();
        load();
    }

    /**
     * If the properties file can't be read, this logs and returns, leaving every field at its
     * default. Numeric keys that are empty keep their current values.
     */
    public final void load() {
        Properties p = FileUtil.readProperties(AppPaths.configFile);
        if (p == null) {
            logger.error("CrC, Couldn't read " + AppPaths.configFile);
            return;
        }
        String v;
        v = (String) p.get("debug_flag");
        debugFlag = SysUtil.toBoolean(v);
        v = (String) p.get("rh_num");
        if (SysUtil.isNotEmpty(v)) {
            rhNum = SysUtil.toInt(v);
            // For example, rh_num=1 or 0 becomes 2, while 5 stays 5; rq_size and rc_size have no
            // such floor.
            if (rhNum < RH_SIZE_DEFAULT) {
                rhNum = RH_SIZE_DEFAULT;
            }
        }
        v = (String) p.get("rq_size");
        if (SysUtil.isNotEmpty(v)) {
            rqSize = SysUtil.toInt(v);
        }
        v = (String) p.get("rc_size");
        if (SysUtil.isNotEmpty(v)) {
            rcSize = SysUtil.toInt(v);
        }
        v = (String) p.get("server");
        serverList = SysUtil.toStr(v).trim();
        // An empty server setting still yields a one-element array holding an empty string, which
        // isConfigValid rejects.
        servers = serverList.split(",");
        for (int i = 0; i < servers.length; ++i) {
            servers[i] = servers[i].trim();
        }
        v = (String) p.get("token");
        token = SysUtil.toStr(v).trim();
        v = (String) p.get("local_dns");
        localDns = SysUtil.toStr(v).trim();
        v = (String) p.get("local_domain");
        localDomain = SysUtil.toStr(v).trim();
        String[] ss = localDomain.split(",");
        for (String s : ss) {
            // Strips one leading "." or "*.", so "*.a.b" and ".a.b" both store "a.b"; entries that
            // are empty after stripping are skipped.
            s = s.trim().replaceFirst("^\\.|^\\*\\.", "");
            if (SysUtil.isNotEmpty(s)) {
                localDomainList.add(s);
            }
        }
        // Overrides the default of true only when this key is present and non-empty.
        String s = (String) p.get("remove_pseudo_secion");
        if (SysUtil.isNotEmpty(s)) {
            this.removePseudoSection = SysUtil.toBoolean(s);
        }
    }

    /**
     * Pick a random server from the list.
     */
    public String getFirstServer() {
        if (this.servers == null) {
            // This fallback is reachable only before a successful load(); after one, split
            // guarantees at least one element.
            return "127.0.0.1";
        }
        return this.servers[SysUtil.randomInt(0, servers.length - 1)];
    }

    /**
     * Get list of servers.
     */
    public String[] getServers() {
        if (this.servers == null) {
            return new String[]{};
        }
        // Hands out the internal array itself, so a caller that writes into it changes the
        // configuration.
        return this.servers;
    }

    public static boolean isValidToken(String s) {
        // Requires exactly eight ASCII letters or digits: "abcd1234" passes, while "abc-1234" or a
        // nine-character value fails.
        if (s.matches(String.format("[a-zA-Z0-9]{%d}", 8))) {
            return true;
        }
        return false;
    }

    /**
     * Valid only with at least one server, no empty entry, no entry containing a slash, and a
     * well-formed token. The slash rule exists because buildResolveUrl supplies the scheme and
     * path itself.
     */
    public boolean isConfigValid() {
        if (servers == null || servers.length == 0) {
            return false;
        }
        for (String s : servers) {
            if (SysUtil.isEmpty(s) || s.contains("/")) {
                return false;
            }
        }
        if (!isValidToken(this.token)) {
            return false;
        }
        return true;
    }

    /**
     * Build HTTPS URL
     * @param query Domain FQDN
     * @param qtype DNS query type
     * @return the resolve URL
     */
    public String buildResolveUrl(String query, int qtype) {
        // Appends a dot to make the name fully qualified: query "a.b" with qtype 1 gives
        // name=a.b.&type=1. It reads the uname field directly, so the user name is empty until
        // getUname() or loadUname() has run.
        return String.format(resolveUrlTemplate, getFirstServer(), query + ".", qtype, token, uname);
    }

    /**
     * On Windows, asks for the logged-in user and then the last logged-on user; on macOS, takes
     * the owner of /dev/console; elsewhere starts empty. A name that is found is saved to the
     * last-user file, so a later call with nobody logged in can fall back to it.
     */
    public final void loadUname() {
        String u = "";
        if (SysUtil.isWindows()) {
            u = NetUtil.getLoggedInUser();
            if (SysUtil.isEmpty(u)) {
                u = NetUtil.getLastLoggedOnUser();
            }
        } else if (SysUtil.isMac()) {
            // On macOS, use the owner of the console.
            String[] cmd = new String[]{"/usr/bin/stat", "-f", "%Su", "/dev/console"};
            u = SysUtil.exec(cmd).trim();
        }
        // Turns whitespace into %20 so the name can sit in a URL query; for example, "a b" becomes
        // "a%20b".
        u = u.replaceAll("\\s", "%20");
        if (SysUtil.isNotEmpty(u)) {
            FileUtil.writeFile(AppPaths.lastUserFile, u);
        } else {
            if (!testMode) {
                logger.info("Config.setUname, Nobody logged in! Trying to get uname from lastuser.txt.");
            }
            u = FileUtil.readFile(AppPaths.lastUserFile).trim();
        }
        // Logs only on change, so the 60-second refresh in Main stays quiet while the user stays
        // the same.
        if (!u.equals(uname)) {
            uname = u;
            if (!testMode) {
                logger.info("Config.setUname, " + uname);
            }
        }
    }

    /**
     * Runs wmic and takes the second line of output, skipping the heading line. A result with no
     * dot is ignored, and the previously known domain is kept.
     */
    public final void loadWinLocalDomain() {
        String dom = "";
        String[] cmd = {"wmic", "computersystem", "get", "domain"};
        String raw = SysUtil.exec(cmd).trim();
        String[] ss = raw.split("\n");
        if (ss.length >= 2) {
            dom = ss[1].trim().toLowerCase();
        }
        if (SysUtil.isEmpty(dom) || !dom.contains(".")) {
            return;
        }
        if (!dom.equals(winLocalDomain)) {
            winLocalDomain = dom;
            logger.info("Config.setWinLocalDomain, New winLocalDomain = " + winLocalDomain);
        }
    }

    /**
     * Loads lazily: any call made while no name is known runs loadUname() first.
     */
    public String getUname() {
        if (SysUtil.isEmpty(uname)) {
            loadUname();
        }
        return uname;
    }

    public String getWinLocalDomain() {
        if (SysUtil.isEmpty(winLocalDomain)) {
            loadWinLocalDomain();
        }
        return winLocalDomain;
    }

    /**
     * Check if a domain is local
     */
    public boolean isLocalDomain(String domain) {
        // Matches a stored suffix exactly or at a label boundary: with "a.b" stored, "a.b" and
        // "x.a.b" match but "xa.b" does not. Case is compared as given.
        for (String s : localDomainList) {
            if (domain.equals(s) || domain.endsWith("." + s)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocalDnsReachable() {
        // Only checks the format of the configured address through NetUtils.isIpv4.
        if (SysUtil.isNotEmpty(this.localDns) && NetUtils.isIpv4(this.localDns)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The text includes the token, and Main logs this string at debug level.
        final StringBuilder sb = new StringBuilder("Config{");
        sb.append("debugFlag=").append(debugFlag);
        sb.append(", startTomcat=").append(startTomcat);
        sb.append(", rhNum=").append(rhNum);
        sb.append(", rqSize=").append(rqSize);
        sb.append(", rcSize=").append(rcSize);
        sb.append(", server=").append(serverList);
        sb.append(", token=").append(token);
        sb.append(", winLocalDomain=").append(winLocalDomain);
        sb.append(", localDns=").append(localDns);
        sb.append(", localDomain=").append(localDomain);
        sb.append(", localDomainList=").append(SysUtil.join(localDomainList, ","));
        sb.append(", removePseudoSection=").append(removePseudoSection);
        sb.append('}');
        return sb.toString();
    }

}
