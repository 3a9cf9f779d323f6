/*
 * Worker thread, one of several sharing a QueryQueue, that decides how each DnsQuery is answered.
 * HTTPS-type queries are refused, a few fixed names get built-in answers, and cached replies come
 * from ResponseCache. Other types, local or listed names, auto-switch mode, unreachable servers
 * and disabled filtering hand the query to LocalResolver. Remaining A/AAAA queries are resolved
 * through the current server's /resolve endpoint over HTTPS, gated by ActiveQueries so parallel
 * lookups of one name and type are re-queued. That result also drives ServerState's error count
 * and server rotation.
 */
package norderia;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import norderia.dns.ActiveQueries;
import norderia.dns.LocalResolver;
import norderia.dns.MsgUtil;
import norderia.dns.ResponseCache;
import norderia.net.NetUtils;
import norderia.net.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class RequestHandler  extends Thread {
    private Logger log = null;
    private AppConfig settings = null;
    private int threadId = 0;
    private QueryQueue queue = null;
    private PolicyThread policy = null;
    private ServerState serverState = null;

    /**
     * Filled with server, URL-encoded name, numeric query type, token and user name.
     */
    private final String resolveUrlTemplate = "https://%s/resolve?name=%s&type=%s&token=%s&uname=%s&replyFlag=true";
    private final int readTimeout = 6;

    public RequestHandler(int id, QueryQueue queue) {
        threadId = id;
        this.queue = queue;
        this.log = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        this.policy = PolicyThread.getInstance();
        this.serverState = ServerState.getInstance();
    }

    /**
     * True for .local/.localdomain and single-label names (e.g. "printer"), the Windows local
     * domain and its subdomains, loopback and private reverse zones, configured local domains,
     * names in PolicyThread's domain map, and the filter server names themselves. The server names
     * are included so looking them up never depends on those servers.
     */
    private boolean shouldBypass(DnsQuery query) {
        if (query.domain.endsWith(".local") || query.domain.endsWith(".localdomain") || query.domain.indexOf('.') == -1) {
            return true;
        }

        if (SysUtil.isWindows()) {
            // With a Windows local domain of "corp.lan", both "corp.lan" and "pc1.corp.lan" match.
            if (query.domain.equals(settings.getWinLocalDomain()) || query.domain.endsWith("." + settings.getWinLocalDomain())) {
                return true;
            }
        }

        if (query.type == Type.PTR) {
            if (query.domain.endsWith(".127.in-addr.arpa")) {
                return true;
            } else if (NetUtils.isPrivateArpaName(query.domain)) {
                return true;
            }
        }

        if (settings.isLocalDomain(query.domain) || policy.isBlocked(query.domain)) {
            return true;
        }

        for (String srv : settings.getServers()) {
            if (srv.equals(query.domain)){
                return true;
            }
        }
        return false;
    }

    public boolean rewriteBlockedAnswer(Message resp) {
        try {
            Record[] records = resp.getSectionArray(Section.ANSWER);
            if(records == null || records.length != 1) {
                return false;
            }

            String strRec = records[0].rdataToString();
            if (!strRec.contains(AppConstants.LOOPBACK_3) && !strRec.contains(AppConstants.LOOPBACK_IPV6)) {
                return false;
            }

            String ip = serverState.currentServer();
            if (policy.safeBrowsingOn) {
                ip = "0.0.0.0";
            }
            Name qName = resp.getQuestion().getName();

            Record newRec = null;
            if(resp.getQuestion().getType() == Type.AAAA) {
                // ::ffff:192.168.1.1 => equal to 192.168.1.1 in IPv6
                newRec =  Record.fromString(qName, Type.AAAA, DClass.IN, 60, "::ffff:" + ip, qName);
            } else {
                // IPv4 address form
                newRec =  Record.fromString(qName, Type.A, DClass.IN, 60, ip, qName);
            }
            resp.removeAllRecords(Section.ANSWER);
            resp.addRecord(newRec, Section.ANSWER);
            return true;
        } catch (Exception e) {
            log.error("RequestHandler.chkBlockKw, " + e.toString());
            return false;
        }
     }

    /**
     * Same one-record test as rewriteBlockedAnswer, but it recognises only the LOOPBACK_3 marker,
     * not the IPv6 one.
     */
    public boolean hasBlockAnswer(Message resp) {
        try {
            Record[] records = resp.getSectionArray(Section.ANSWER);
            if(records == null||records.length!=1) {
                return false;
            }

            String strRec = records[0].rdataToString();
            if (strRec.contains(AppConstants.LOOPBACK_3)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error("RequestHandler.hasBlockKw, " + e.toString());
           return false;
        }
     }

    /**
     * An empty reply counts as a connection error for that server, which may rotate ServerState to
     * the next server. The query then falls back to plain UDP forwarding. A successful reply is
     * stored in the cache after the block rewrite, so later cache hits return the rewritten
     * answer.
     */
    public void resolveViaDoh(DnsQuery query) {
        String ip = serverState.currentServer();
        String name = URLEncoder.encode(query.domain, StandardCharsets.UTF_8);
        String url = String.format(resolveUrlTemplate, ip, name, query.type, settings.token, settings.getUname());
        // The token is masked in the log
        String logUrl = String.format(resolveUrlTemplate, ip, name, query.type, "***", settings.getUname());
        log.debug("RequestHandler.xrun, url = {}", logUrl);
        String text = NetUtils.httpGetSimple(url, readTimeout);
        log.debug("RequestHandler.xrun, text = {}", text);

        if (SysUtil.isEmpty(text)) {
            serverState.onConnectionError(ip);
            log.info("RequestHandler.xrun, We got nothing from URL = {}, We try UDP/53.", logUrl);
            LocalResolver.getInstance().forwardQuery(query); 
            return;
        }

        //We have something from upstream
        serverState.resetErrors();

        // Errors were reset before parsing, so a reply that fails to parse still counts as a live
        // server.
        Message msg = MsgUtil.jsonToReply(text, query);

        //Json exception
        if (msg == null) {
            log.info("RequestHandler.xrun, Parsing error, We try UDP/53.", logUrl);
            LocalResolver.getInstance().forwardQuery(query);
            return;
        }

        if (rewriteBlockedAnswer(msg)) {
            log.debug("RequestHandler.xrun, Blocked message, " + msg.toString());
        }

        ResponseCache.getInstance().put(query, msg);
        query.receiveMessage(null, msg);
    }

    /**
     * Check order matters. Type 65 is refused before the generic non-A/AAAA forward would catch
     * it. The fixed names are answered before shouldBypass, which would forward single-label
     * names. The cache is consulted before the bypass and filtering checks, so cached answers are
     * still served while servers are unreachable.
     */
    public void run() {
		while (true) {
            DnsQuery query =  queue.nextQuery();
            if (query == null) {
                continue;
            }

            Record req = query.request.getQuestion();

            log.debug("RequestHandler.run, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}",
                threadId, query.domain, queue.size(), req.getDClass(), req.getTTL(), req.getType());

            // Empty names are dropped without any reply.
            if (SysUtil.isEmpty(query.domain)) { 
                log.info("RequestHandler.run, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", 
                    query.domain, queue.size(), req.getDClass(), req.getTTL(), req.getType(), query.clientIp);
                continue;
            } 

            if (query.type == Type.HTTPS) {
                log.debug("RHr, REFUESD to Type 65, {} - {}.", query.clientIp, query.domain);
                MsgUtil.sendRefused(query);
                continue;
            }
            
            if (query.type != Type.A && query.type != Type.AAAA) {
                log.debug("RequestHandler.run, Other type query bypass for {}, type = {}.", query.domain, query.type);
                LocalResolver.getInstance().forwardQuery(query);
                continue;
            }
            
            if (query.domain.equals(AppConstants.LOCALHOST_NAME)) {
                MsgUtil.sendAAnswer(query, "127.0.0.1", 0);
                continue;
            }

            if (query.domain.equals("probe.marker.example")) {
                MsgUtil.sendAAnswer(query, AppConstants.LOOPBACK_100, 0);
                continue;
            }    

            if (shouldBypass(query)) {
                // The bypass flag is set only on this path, not on the other local forwards.
                query.bypass = true;
                log.debug("RequestHandler.run, Local domain bypass for {}.", query.domain);
                LocalResolver.getInstance().forwardQuery(query); 
                continue;
            }

            if (LocalResolver.getInstance().autoSwitchOn) {
                log.debug("RequestHandler.run, We yield filtering to local server by auto-switch, {}", query.domain);
                LocalResolver.getInstance().forwardQuery(query); 
                continue;
            }

            Message resp = ResponseCache.getInstance().get(query);
            if (resp != null) {
                log.debug("RequestHandler.run, Response cache found for {}, {}.", query.domain, query.type);
                MsgUtil.sendReply(query, resp);
                continue;
            }

            // Once ServerState counts maxErrors consecutive errors, queries go to the local
            // resolver. A non-empty reply in resolveViaDoh, or an answered signal (PingThread's
            // each minute), resets that count.
            if (serverState.isFilteringBypassed()) {
                log.debug("RequestHandler.run, No filtering server can be reached. domain = {}.", query.domain);
                LocalResolver.getInstance().forwardQuery(query);
                continue;
            }

            if (!policy.filteringOn) {
                log.debug("RequestHandler.run, Filtering is disabled. domain = {}.", query.domain);
                LocalResolver.getInstance().forwardQuery(query);
                continue;
            }

            // When another worker holds this name and type, the query goes to the back of the
            // queue after a 100 ms pause, which also stalls this worker.
            if (!ActiveQueries.getInstance().acquire(query.domain, query.type)) {
                SysUtil.sleep(100);
                queue.add(query);
                log.debug("RequestHandler.run, Active query found, Readd query after 0.1 sec, domain = {}, type = {}.", query.domain, query.type);
                continue;
            }

            log.info("RequestHandler.run, RH #{}, Sending DNS query for {}, rqSize= {}, rType = {}",
                threadId, query.domain, queue.size(), req.getDClass(), req.getTTL(), req.getType());

            // RESOLVE                     
            resolveViaDoh(query);

            // Once released, re-queued duplicates usually find the cached reply at the cache
            // check, which comes before acquire, instead of making a second HTTPS call.
            ActiveQueries.getInstance().release(query.domain, query.type);
        }
    }
}
