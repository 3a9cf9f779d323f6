/*
 * Singleton shared by the worker threads holding the filter server list, the index of the server
 * in use and a count of consecutive connection errors. onConnectionError raises the count and
 * moves past the failed server. Once the count reaches maxErrors, isFilteringBypassed stays true
 * until resetErrors. Every method that reads or changes this state is synchronized on the
 * instance. Entries stay as configured until refreshIps replaces host names with resolved IPv4
 * addresses.
 */
package norderia;

import norderia.net.NetUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class ServerState {
    private static ServerState instance = null;
    private Logger log = null;
    private AppConfig settings = null;

    /**
     * Parallel to AppConfig's server list. An entry whose name does not resolve to IPv4 keeps the
     * configured text.
     */
    private String[] serverHosts = null; // we will keep ip addresses in it
    private int currentIndex  = 0;

    private final int maxErrors = 10;
    private int connErrCount = 0;

    private ServerState() {
        this.log = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance(); 
        serverHosts = settings.getServers();
    }

    public static ServerState getInstance() {
        if (instance == null) {
            instance = new ServerState();
        }
        return instance;
    }

    /**
     * Returns the first A record's address from a dnsjava Lookup, or "" when there is no answer or
     * the lookup throws.
     */
    private String resolveHost(String host) {
        try {
            Lookup lookup = new Lookup(host, Type.A);
            Record[] records = lookup.run();
            if (records == null || records.length <= 0) {
                return "";
            } else {
                return records[0].rdataToString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Rebuilds the array from the current configuration. currentIndex is kept as it is.
     */
    public final synchronized void refreshIps() {
        String hosts[] = settings.getServers();
        serverHosts = new String[hosts.length];

        for (int i=0; i < hosts.length; i++) {
            String host = hosts[i];

            serverHosts[i] = host;

            if (!NetUtils.isIpv4(host)) {
                String ip = resolveHost(host);
                if (NetUtils.isIpv4(ip)) {
                    serverHosts[i] = ip;
                    if (!settings.testMode) {
                        log.info("ServerState.serverHostToIp, host = {}, ip = {}.", host, ip);
                    }
                }
            }
        }
    }

    /**
     * Moves to the entry after the one equal to ip, wrapping around. With three servers and ip at
     * index 2, the index becomes 0. An ip not in the list leaves the index unchanged. A failure
     * reported against an older server (after another worker already switched) advances relative
     * to that server.
     */
    public synchronized void switchServer(String ip) {
        for (int i=0; i < serverHosts.length;i++) {
            if (serverHosts[i].equals(ip)) {
                currentIndex = (i + 1) % serverHosts.length;
            }
        }
    }

    /**
     * The count keeps rising past maxErrors, and the bypass message is logged only on the exact
     * hit, so once. A single-server list never rotates.
     */
    public synchronized void onConnectionError(String ip) {
        connErrCount++;
        if (connErrCount == maxErrors) {
            log.info("ServerState.addConnErrCnt, Max error count reached. We bypass filtering.");
        }

        if (serverHosts.length > 1) {
            switchServer(ip);
            log.info("ServerState.addConnErrCnt, We go for the next server, {}.", serverHosts[currentIndex]);
        }
    }

    /**
     * Logs only when leaving the bypassed state, then always zeroes the count.
     */
    public synchronized void resetErrors() {
        if (connErrCount >= maxErrors) {
            log.info("ServerState.resetConnErrCnt, Connection restored. We resume filtering.");
        }
        connErrCount = 0;
    }

    public synchronized boolean isFilteringBypassed() {
        return connErrCount >= maxErrors;
    }

    public synchronized String currentServer() {
        return serverHosts[currentIndex];
    }

    public synchronized String listenerUrl() {
        return String.format("https://%s/hxlistener", currentServer());
    }

    public synchronized String listenerUrlFor(String ip) {
        return String.format("https://%s/hxlistener", ip);
    }
}
