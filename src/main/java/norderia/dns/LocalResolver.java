/*
 * Picks the upstream DNS server that client queries are forwarded to, and keeps rechecking that
 * choice from a background thread. forwardQuery sends each query asynchronously through the plain
 * resolver for the chosen server. Once the shared error counter reaches its limit, it uses a
 * DNS-over-HTTPS resolver instead. incErrCnt is public so failures can be reported from outside.
 * The thread resets the counter only after a test lookup succeeds. run searches for a server once
 * with DHCP renewal allowed, then every minute without it. It also checks whether the server
 * answers a policy-supplied domain with a planted address. The chosen address is held in
 * localDnsIp and changes only through setResolver.
 */
package norderia.dns;

import java.util.HashMap;
import java.util.Map;

import norderia.AppConfig;
import norderia.AppConstants;
import norderia.AppPaths;
import norderia.DnsQuery;
import norderia.NetUtil;
import norderia.PolicyThread;
import norderia.net.NetUtils;
import norderia.net.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;

public class LocalResolver extends Thread {
	private static LocalResolver instance = null;
	private Logger logger = null;
	private AppConfig config = null;
	PolicyThread policy = null;

	private Resolver resolver = null;
	private final int queryTimeout = 6;
	/**
	 * Set to true only for the duration of a findLocalDnsIp search; public, so it can be read
	 * outside this class.
	 */
	public boolean searching = false;
	private String localDnsIp = "";

	public boolean autoSwitchOn = false;
	/**
	 * Holds public addresses that failed probeDnsServer. checkAutoSwitch returns early for any
	 * address found here, so each such server is probed only once.
	 */
	public Map<String, String> autoSwitchCache = null;

	private int errCnt = 0;
	/**
	 * forwardQuery switches to the DoH resolver when errCnt reaches this value, that is, after the
	 * fifth reported error.
	 */
	private final int maxErrCnt = 5;

	private DohResolver dohResolver = null;
	private final String dohUrl = "https://dns.google/dns-query";

	private LocalResolver() {
		this.logger = LoggerFactory.getLogger(this.getClass());
		config = AppConfig.getInstance();
		policy = PolicyThread.getInstance();
		autoSwitchCache = new HashMap<>();

		// Prefers the configured server; otherwise starts on GOOGLE_DNS until run finds a better
		// one.
		if (config.isLocalDnsReachable()) {
			logger.info("LocalResolver.LocalResolver, We have a local DNS from cfg.properties.");
			setResolver(config.localDns);
		}
		else {
			setResolver(AppConstants.GOOGLE_DNS); // Start with Google DNS
		}
		// Built unconditionally, so forwardQuery can fall back to it at any moment without any
		// setup.
		dohResolver = new DohResolver(dohUrl);
		dohResolver.setTimeout(queryTimeout);
		dohResolver.setUsePost(true);
	}

	public static LocalResolver getInstance() {
		if (instance == null) {
			instance = new LocalResolver();
		}
		return instance;
	}

	private synchronized void setResolver(String dnsIp) {
		// This comparison uses the address as given, before a loopback or non-IPv4 value is
		// replaced below.
		if (dnsIp.equals(localDnsIp)) {
			logger.info("LocalResolver.setResolver, It's already {}.", dnsIp);
			return;
		}

		try {
			if (dnsIp.startsWith("127.") || !NetUtils.isIpv4(dnsIp)) dnsIp = AppConstants.GOOGLE_DNS;
			resolver = new SimpleResolver(dnsIp);
			localDnsIp = dnsIp;
			if (!config.testMode) {
				logger.info("LocalResolver.setResolver, Local resolver IP = {}.", dnsIp);
			}
			resolver.setTimeout(queryTimeout);
		}
		catch (Exception e) {
			logger.error("LocalResolver.sendResolver, {}", e.toString());
			System.exit(-1);
		}
	}

	public synchronized void incErrCnt() {
		logger.debug("LocalResolver.incErrCnt, errCnt = {}.", errCnt);
		++errCnt;
	}

	private synchronized void resetErrCnt() {
		logger.debug("LocalResolver.resetErrCnt, errCnt = {}.", errCnt);
		errCnt = 0;
	}

	public synchronized boolean isErrCntExceeded() {
		return errCnt >= maxErrCnt;
	}

	/**
	 * The query object itself is passed to sendAsync as the listener for the reply.
	 * usedLocalResolver marks that it went through the plain resolver.
	 */
	public synchronized void forwardQuery(DnsQuery query) {
		if (isErrCntExceeded()) {
			logger.debug("LocalResolver.sendAsync, We use DoH resolver as errCnt = {}.", errCnt);
			dohResolver.sendAsync(query.message, query);
		}
		else {
			query.usedLocalResolver = true;
			resolver.sendAsync(query.message, query);
		}
	}

	/**
	 * Uses a throwaway resolver, so the current one is untouched. Returns true only for a NOERROR
	 * reply with at least one answer. A timeout or any exception gives false.
	 */
	private boolean probeDnsServer(String dnsIp) {
		try {
			Message query = MsgUtil.buildQuery("home.dns-probe.example");
			SimpleResolver sResolver = new SimpleResolver(dnsIp);
			sResolver.setTimeout(queryTimeout);
			Message reply = sResolver.send(query);

			if (reply.getRcode() == Rcode.NOERROR) {
				Record[] answers = reply.getSectionArray(Section.ANSWER); // Has answer
				if (answers != null && answers.length > 0) {
					System.out.println(answers[0]);
					return true;
				}
			}

		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Private addresses are queried directly; public ones must first pass probeDnsServer. A public
	 * address that fails the probe is cached and never retried. The query goes through the current
	 * resolver. autoSwitchOn becomes true only when the first answer is an IP equal to
	 * LOOPBACK_100; any other reply or an exception sets it false.
	 */
	private void checkAutoSwitch() {
		if (!policy.autoSwitchEnabled) {
			logger.debug("LocalResolver.chkAutoSwitch, Auto-switch has been turned off.");
			autoSwitchOn = false;
			return;
		}

		if (autoSwitchCache.containsKey(localDnsIp)) {
			return;
		}

		if (NetUtils.isPrivateIp(localDnsIp) || probeDnsServer(localDnsIp)) {
			try {
				Message query = MsgUtil.buildQuery(policy.getAdAddress());
				Message reply = resolver.send(query);

				if (reply.getRcode() == Rcode.NOERROR) {
					Record[] answers = reply.getSectionArray(Section.ANSWER); // Has answer
					if (answers != null && answers.length > 0) {
						String addrOutput = answers[0].rdataToString();
						if (SysUtil.isIpAddress(addrOutput)) {
							// If the planted IP is not found, this DNS server doesn't do the filtering
							if (addrOutput.equals(AppConstants.LOOPBACK_100)) {
								logger.info("LocalResolver.chkAutoSwitch, Auto-switch domain has been found. We yield filtering to local server, dnsIp = {}.",
										localDnsIp);
								autoSwitchOn = true;
								return;
							}
						}
					}
				}

			}
			catch (Exception e) {
			}

			// There's no Auto-switch domain
			logger.info("LocalResolver.chkAutoSwitch, There's no Auto-switch domain found. We do filtering by ourselves.");
			autoSwitchOn = false;

		}
		else {
			logger.info(
					"LocalResolver.chkAutoSwitch, Public DNS but it's not ours, dnsIp = {}.",
					localDnsIp);
			autoSwitchCache.put(localDnsIp, "");
			autoSwitchOn = false;
		}
	}

	private boolean checkConnectivity() {
		try {
			Message query = MsgUtil.buildQuery("google.com");
			Message reply = resolver.send(query);
			Record[] answers = reply.getSectionArray(Section.ANSWER);

			if (answers != null && answers.length > 0)
				return true;

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Any reply at all, even an error code, counts as reachable. Only an exception, such as the
	 * two-second timeout, gives false.
	 */
	private boolean isDnsReachable(String dnsIp) {
		try {
			SimpleResolver resolver = new SimpleResolver(dnsIp);
			resolver.setTimeout(2);
			Message query = MsgUtil.buildQuery("localhost");
			resolver.send(query);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	private String findLocalDnsByNxProbe(String nxProbePath) {
		final int execTimeout = 6000;
		String result = NetUtil.execWithInput(nxProbePath, execTimeout, "123465", "--query", "--timeout", "6");
		String[] lines = result.split("\n");

		for (String l : lines) {
			l = l.trim();

			if (l.contains("Domain Name Server Option")) {
				logger.info("LocalResolver.findLocalDnsByNxProbe, line = " + l);
				String[] toks = l.split(":");
				if (toks.length >= 2) {
					String[] toks2 = toks[1].split(",");
					String dns = toks2[0].trim();
					if (NetUtils.isIpv4(dns)) {
						return dns;
					}
				}
			}
		}

		return "";
	}

	/**
	 * Tries three sources in order and stops at the first that switches the resolver. First, the
	 * current system DNS, if it is not loopback and is reachable. Second, the probe tool's result.
	 * Third, only when needDhcp is set, the system DNS after a DHCP renewal. The second and third
	 * sources skip the reachability test.
	 */
	private void findLocalDnsIpByDhcp(boolean needDhcp) {
		String curIp = NetUtil.getSystemDnsIp();
		logger.info("LocalResolver.findLocalDnsIpByDhcp, Current system DNS IP = {}.", curIp);

		// 1. Check if current system DNS is not started with '127.'
		if (!curIp.startsWith("127.")) {
			logger.info("LocalResolver.findLocalDnsIpByDhcp, It's not started with '127.'. We try to use it, curIp = {}.", curIp);

			if (isDnsReachable(curIp)) {
				logger.info("LocalResolver.findLocalDnsIpByDhcp, New local DNS server = {}.", curIp);
				setResolver(curIp);
				return;
			}
			else {
				logger.info("LocalResolver.findLocalDnsIpByDhcp, But it doesn't work for us.");
			}
		}

		// 2. Use NxProbe
		logger.debug("LocalResolver.findLocalDnsIpByDhcp, We will try to find it by NxProbe.");
		String dnsIpFromNxProbe = "";
		if (SysUtil.isWindows()) {
			dnsIpFromNxProbe = findLocalDnsByNxProbe(AppPaths.homeDir + "/nxprobe.exe");
		}
		else if (SysUtil.isLinux()) {
			dnsIpFromNxProbe = findLocalDnsByNxProbe(AppPaths.homeDir + "/nxprobe");
		}

		if (NetUtils.isIpv4(dnsIpFromNxProbe) && !dnsIpFromNxProbe.equals(localDnsIp)) {
			setResolver(dnsIpFromNxProbe);
			logger.info("LocalResolver.findLocalDnsIpByDhcp, We found a DNS server by NxProbe. New local DNS server = {}.", dnsIpFromNxProbe);
			if (SysUtil.isWindows()) config.loadWinLocalDomain();
			return;
		}

		if (!needDhcp) return;

		// 3. Do DHCP process
		logger.debug("LocalResolver.findLocalDnsIpByDhcp, We will try to find it by doing system DHCP process.");
		if (SysUtil.isWindows()) {
			String[] cmd = { "cmd", "/c", AppPaths.dhcpRenewCmd };
			SysUtil.execCommand(cmd);
		}
		else if (SysUtil.isLinux()) {
			NetUtil.renewDhcp();
		}
		// Gives the renewal two seconds to update the system DNS setting before it is read again.
		SysUtil.sleep(2000);

		// A variation of step 1
		String newIp = NetUtil.getSystemDnsIp();
		logger.info("LocalResolver.findLocalDnsIpByDhcp, Current system DNS IP by DHCP = {}.", newIp);
		if (NetUtils.isIpv4(newIp) && !newIp.equals(localDnsIp)) {
			setResolver(newIp);
			logger.info("LocalResolver.findLocalDnsIpByDhcp, DHCP process has been finished. New local DNS server = {}.", newIp);
		}
	}

	/**
	 * Takes the first policy address that is IPv4 and reachable. Returning true even when it is
	 * already current stops findLocalDnsIp from trying the DHCP path.
	 */
	private boolean findLocalDnsIpByPolicy() {
		String[] potentialDnsIps = policy.getDnsServers();
		if (potentialDnsIps == null || potentialDnsIps.length == 0) return false;

		for (String pDnsIp : potentialDnsIps) {
			if (NetUtils.isIpv4(pDnsIp)) {
				if (isDnsReachable(pDnsIp)) { // Check if it's reachable.
					// Check if it's already the same
					if (pDnsIp.equals(localDnsIp)) {
						logger.debug("LocalResolver.findLocalDnsIpByPolicy, Local DNS server is already {}.", pDnsIp);
						return true;
					}
					// Found one.
					setResolver(pDnsIp);
					logger.info("LocalResolver.findLocalDnsIpByPolicy, New local DNS server = {}.", pDnsIp);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * While the configured server is reachable, no search runs, so it is not replaced.
	 */
	private void findLocalDnsIp(boolean needDhcp) {
		// If we have it from cfg.properties
		if (config.isLocalDnsReachable()) {
			logger.debug("LocalResolver.findLocalDnsIp, We don't need to find a local DNS. We already have it from cfg.properties.");
			return;
		}

		// Find it anyway
		searching = true;
		if (!findLocalDnsIpByPolicy()) {
			findLocalDnsIpByDhcp(needDhcp);
		}
		searching = false;
	}

	/**
	 * Only the first search may renew DHCP. Every minute after that, the loop also rechecks
	 * auto-switch. Once the error limit is reached and a connectivity test passes, it clears the
	 * counter, which sends forwardQuery back to the plain resolver.
	 */
	public void run() {
		findLocalDnsIp(true); // First run to find LocalResolverIp
		SysUtil.sleep(10 * 1000);
		findLocalDnsIp(false); // Second run to find LocalResolverIp

		while (true) {
			SysUtil.sleep(60 * 1000); // 60 secs
			findLocalDnsIp(false);
			checkAutoSwitch();

			if (isErrCntExceeded() && checkConnectivity()) {
				resetErrCnt();
			}
		}
	}
}
