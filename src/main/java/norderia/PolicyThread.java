/*
 * Singleton thread that fetches the filtering policy from the current server, keeps the last copy
 * on disk, and parses its JSON into state read by RequestHandler: the filtering and safe-browsing
 * flags, a domain map, upstream DNS servers, an ad address and the auto-switch flag. run retries
 * every 5 seconds until it gets text, then waits updateInterval seconds between fetches.
 * parsePolicy, isBlocked and the getters share the instance lock, so a lookup never sees the
 * domain map half rebuilt. The public boolean fields are read without that lock.
 */
package norderia;

import java.util.HashMap;
import java.util.Map;

import norderia.net.FileUtil;
import norderia.net.SysUtil;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyThread extends Thread {
    private static PolicyThread inst = null;
    private Logger log = null;
    private AppConfig settings = null;

    /**
     * Lowest accepted "up" value in seconds. A smaller value is ignored and the previous interval
     * stays.
     */
    private final int defaultInterval = 60;
    public boolean filteringOn = false;
    public boolean safeBrowsingOn = false;
    private int updateInterval = 60;
    private String tokenText = "";
    /**
     * Kept across parses, so a policy without "dn" reuses the last server list received.
     */
    private String dnText = "";
    private String dnsServers[] = new String[0];
    /**
     * Keys are exact hosts or "*.suffix" patterns, and only their presence matters.
     */
    private Map<String,Boolean> blockedDomains = null;
    private String adText = "";
    public boolean autoSwitchEnabled = false;
    private ServerState serverState = null;

    private PolicyThread() {
        this.log = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        blockedDomains = new HashMap<String,Boolean>();
        serverState = ServerState.getInstance();
    }

    public static PolicyThread getInstance() {
        if (inst == null) {
            inst = new PolicyThread();
        }
        return inst;
    }

    /**
     * "*.example.com" stores both the pattern and "example.com". A plain "example.com" matches
     * only itself, not its subdomains.
     */
    private void addBlockedHost(String host) {
        blockedDomains.put(host, true);
        // *.example.com means that we also add example.com
        if (host.startsWith("*.")) {
            blockedDomains.put(host.substring(2), true);
        }
    }

    /**
     * Empty text leaves every field untouched. Any parse or cast error (e.g. "ef" given as a
     * string) is logged and ends the parse at that point, so steps already done stay applied. If
     * the error happens after the domain map was cleared, the map stays partly filled.
     */
    private synchronized void parsePolicy(String text) {
        if (SysUtil.isEmpty(text)) {
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            // 1. Parse JSON/Set essential options
            JSONParser parser = new JSONParser();
            jsonObj = (JSONObject)parser.parse(text);

            Object x = jsonObj.get("ef");
            if (x != null) {
                filteringOn = (Boolean)x; // false by default
            }
            x = jsonObj.get("sb");
            if (x != null) {
                safeBrowsingOn = (Boolean) x;
            }
            x = jsonObj.get("up");
            if (x != null) { // up => update interval in seconds
                // json-simple parses JSON integers as Long. "up": 30 is ignored and the interval
                // stays at 60, while "up": 120 sets 120.
                long interval = (Long)x;
                if (interval >= defaultInterval) {
                    updateInterval = (int) interval;
                }
            }

            // 2. Load the domain lists (ld, tb)
            blockedDomains.clear();
            
            // The map is rebuilt from scratch on each parse, so entries dropped from the policy
            // stop matching. "ld" and "tb" feed the same map.
            JSONArray list = (JSONArray) jsonObj.get("ld");
            if (list != null) {
                for (int i=0; i < list.size(); ++i) {
                    String temp = (String) list.get(i);
                    addBlockedHost(temp);
                }
            }

            list = (JSONArray) jsonObj.get("tb");
            if (list != null) {
                for (int i=0; i < list.size(); ++i) {
                    String temp = (String) list.get(i);
                    addBlockedHost(temp);
                }
            }

            // 3. Comma separated DNS server list (dn)
            x = jsonObj.get("dn");
            if (x != null) {
                dnText = x.toString();
            }
            dnsServers = dnText.split(",");
            for (int i=0; i < dnsServers.length; i++) {
                dnsServers[i] = dnsServers[i].trim();
            }

            // 4. Ad text
            x = jsonObj.get("ad");
            if (x != null) {
                adText = x.toString();
            }
            
            // Unlike the other flags, a missing "ua" turns auto-switch off.
            x = jsonObj.get("ua");
            if (x != null) {
                autoSwitchEnabled = (Boolean) x;
            } else {
                autoSwitchEnabled = false;
            }

        } catch (Exception ex) {
            log.error("NxPolicy.parseText, " + ex.toString());
        }

        // Logs the parsed policy, or "{}" when parsing failed before assignment.
        log.debug(jsonObj.toString());
    }

    /**
     * After the exact check, the loop tries each parent suffix as a wildcard: "a.b.example.com"
     * checks "*.b.example.com", then "*.example.com", then "*.com". The host itself is never tried
     * as "*.host", so the bare domain matches only through the extra key addBlockedHost stores.
     */
    public synchronized boolean isBlocked(String host) {
        if (blockedDomains.containsKey(host)) {
            return true;
        }

        // www.example.com
        // example.com => *.example.com
        // org => *.org
        String temp = host;
        int idx = -1;
        while ((idx = temp.indexOf('.')) > -1) {
            temp = temp.substring(idx + 1);
            String key = "*." + temp;
            if (blockedDomains.containsKey(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the live array, not a copy.
     */
    public synchronized String[] getDnsServers() {
        return dnsServers;
    }

    public synchronized String getAdAddress() {
        return adText;
    }

    /**
     * The response is Base64-encoded before being stored in lastPolicyFile, then decoded back for
     * parsing. When the server returns nothing, the stored copy is decoded instead. It returns ""
     * only if both are empty. Both conversions use the platform default charset.
     */
    private String fetchPolicyText() {
        String server = serverState.currentServer();
        String url = String.format("https://%s/hxlistener?action=/NXP&token=%s", 
            server, settings.token);
        // The token is masked in the log
        log.info("NxPolicy.httpPolicyToken, url = " + String.format("https://%s/hxlistener?action=/NXP&token=%s", server, "***"));
        String encoded = norderia.net.NetUtils.httpGet(url, 6, 6, "UTF-8", 0);

        if (SysUtil.isNotEmpty(encoded)) {
            encoded = new String(Base64.encodeBase64(encoded.getBytes()));
        }

        String text = "";
        if (SysUtil.isNotEmpty(encoded)) {
            text = new String(Base64.decodeBase64(encoded.getBytes()));
            FileUtil.writeFile(AppPaths.lastPolicyFile, encoded);
        } else {
            encoded = FileUtil.readFile(AppPaths.lastPolicyFile);
            if (SysUtil.isNotEmpty(encoded)) {
                log.info("NxPolicy.httpPolicyToken, We use the policy from lastpolicy.txt.");
                text = new String(Base64.decodeBase64(encoded.getBytes()));
            }
        }
        return text;
    }

    /**
     * updateInterval is read on every pass, so a new "up" value takes effect at the next sleep.
     */
    public void run() {
        String text = "";
        while (true) {
            text = fetchPolicyText();
            if (SysUtil.isEmpty(text)) {
                log.error("NPr, No text from httpPolicyToken! - ip = {}", serverState.currentServer());
                SysUtil.sleep(5000);
                continue; // WE KEEP ON GOING UNTIL WE GET SOMETHING
            }
            log.debug("NPr, Run parseText.");
            parsePolicy(text);
            SysUtil.sleep(1000 * updateInterval);
        }
    }

}
