/*
 * Static helpers for IP address and hostname checks, conversion between dotted IPv4 strings and
 * 32-bit values held in a long, URL trimming, local host lookups, and simple blocking HTTP GETs
 * and downloads. The IPv4 pattern is compiled once when the class loads and is reused by isIpv4,
 * which resolveIpv4 calls on each lookup result. httpGet and downloadFile report failure by return
 * value and overwrite the static lastError with the text of each exception instead of throwing.
 * Port checks go through SocketUtils.connect.
 */
package norderia.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.binary.Base64;

public class NetUtils {
	
	private final static String IPV4_REGEX =
	        "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\." +
	        "([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\." +
	        "([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\." +
	        "([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])$";
	
	private static Pattern IPV4_PATTERN = null;
	
	static {
        try {
        	IPV4_PATTERN = Pattern.compile(IPV4_REGEX, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
        	System.out.println("LibNet.static, " + e.toString());
        }
	}
	
	public static boolean isIpv4(String hostName) {
		return SysUtil.isNotEmpty(hostName) && IPV4_PATTERN.matcher(hostName).matches();
	}
	
    public static boolean isIpv6(String hostName) {
		// A '%' marks a scoped IPv6 address with a zone suffix, and such strings are rejected
		// before any parsing.
		if (SysUtil.isEmpty(hostName) || hostName.indexOf('%') > -1) {
			return false;
		}

		// Only strings containing a colon reach getByName, and any such string it accepts counts
		// as IPv6.
		if (hostName.indexOf(':') != -1) {
			try {
				Inet6Address.getByName(hostName);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
    
    public static boolean isHostname(String hostName) {
		// A '*' is allowed only as the first character, as in "*.example.com"; \w also admits
		// underscores, and a trailing dot passes.
		if (SysUtil.isNotEmpty(hostName) && 
			hostName.length() <= 255 &&
			hostName.indexOf('*', 1) == -1 &&
			!hostName.contains("..") &&
			!hostName.startsWith(".") &&
			hostName.matches("\\*?[\\w\\d\\-\\.]+")) {
			return true;
		}

		return false;
	}
    
    public static boolean isEmail(String email) {
		// Only a length of at least three and an '@' anywhere are checked, so "@@@" passes.
		return SysUtil.isNotEmpty(email) && email.length() >= 3 && email.contains("@");
	}

    public static boolean isPrivateIp(String ip) {
		if (ip.startsWith("192.168.") || ip.startsWith("10.")) {
			return true;
		}
		long ipValue = ipToLong(ip);
		return ipValue >= ipToLong("172.16.0.0") && ipValue <= ipToLong("172.31.255.255");
	}
    
    public static String reverseIpv4(String ipv4) {
		String[] ipAddr = ipv4.split("\\.");
		if (ipAddr.length != 4) {
			return null;
		}
		
		return String.format("%s.%s.%s.%s", ipAddr[3], ipAddr[2], ipAddr[1], ipAddr[0]);
	}
    
    public static long ipToLong(String ip) {
		long[] ipLong = new long[4];
		String[] ipStr = ip.split("\\.");

		if (ipStr.length != 4) {
			return 0;
		}
		
		try {
			for (int i = 0; i < ipStr.length; i++) {
				ipLong[i] = Long.parseLong(ipStr[i]);
			}
		}
		catch (Exception e) {
			return 0;
		}

		return ((ipLong[3]) | (ipLong[2] << 8) | (ipLong[1] << 16) | (ipLong[0] << 24));
	}
    
    public static String longToIp(long ip) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sb.insert(0, String.valueOf(ip & 0xFF));
			if (i < 3) {
				sb.insert(0, '.');
			}
			ip >>= 8;
		}

		return sb.toString();
	}
    
    public static String getUrlHost(String urlStr) {
        try {
            URL url = new URL(urlStr);          
            return url.getHost();
        } catch (Exception e) {}

        return "";
    }

    public static String stripUrlPath(String url) {
		int pp = url.indexOf("/", url.indexOf("//") + 2);
		if (pp > -1) {
			return url.substring(0, pp);
		}
		return url;
	}
  
    public static String getMacAddress() {
    	try {
	    	InetAddress ip = InetAddress.getLocalHost();
	    	// getByInetAddress gives null when no interface holds the address; the resulting
	    	// exception, like any other failure, makes the method return null.
	    	byte[] mac = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
	    	 
	    	StringBuilder sb = new StringBuilder();
	 
	    	for (int i = 0; i < mac.length; i++) {
	    		// Each byte prints as two uppercase hex digits, with a negative byte shown as its
	    		// unsigned value, and the bytes are joined by '-', as in "00-1A-2B-3C-4D-5E".
	    		sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
	    	}		
	 
	    	return sb.toString();
    	} catch (Exception e) {}
    	
    	return null;
    }
    
    public static boolean isLoopback(String hostAddr) {
    	return hostAddr.startsWith("127.0.0.1") || 
    		   hostAddr.startsWith("0:0:0:0:0:0:0:1") || 
    		   hostAddr.startsWith("localhost");
    }
    
    public static boolean isPortOpen(String hostName, int port, int timeout) {
    	return SocketUtils.connect(hostName, port, timeout) != null;
    }

    public static boolean isLocalPortOpen(int port) {
    	// The timeout is 100 milliseconds, because SocketUtils.connect treats the value as
    	// milliseconds.
    	return isPortOpen("127.0.0.1", port, 100);
    }

    /**
     * Holds the text of the most recent exception from httpGet or downloadFile; a successful call
     * leaves it unchanged.
     */
    private static String lastError = "";
    
    /**
     * Timeouts are in seconds, and 0 waits without limit. When forceCharsetName is null, the
     * platform default charset decodes the body. Returns the body lines joined by '\n' and
     * trimmed, or null after storing the exception in lastError.
     */
    public static String httpGet(String urlStr, int connectTimeout, int readTimeout, String forceCharsetName, int maxLines) {
    	HttpURLConnection con = null;
    	URL url = null;
    	
    	try {
    		url = new URL(urlStr);
			con = (HttpURLConnection)url.openConnection();

			con.setConnectTimeout(1000 * connectTimeout);
			con.setReadTimeout(1000 * readTimeout);
			
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0");

			if (url.getUserInfo() != null) {
				// User info in the URL, such as "user:pass@", becomes a Basic Authorization
				// header, encoded from its bytes in the platform default charset.
				con.setRequestProperty("Authorization", "Basic " + new String(new Base64().encode(url.getUserInfo().getBytes())));
			}
    	} catch (Exception e) {
    		lastError = e.toString();
    		return null;
    	}
		
		StringBuilder bui = new StringBuilder();
	    BufferedReader br = null;
	    
	    try {
	    	if (forceCharsetName != null) {
	    		br = new BufferedReader(new InputStreamReader(con.getInputStream(), forceCharsetName));
	    	}
	    	else {
	    		br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	    	}

	    	String inputLine = null;
	    	for (int i = 0; (inputLine = br.readLine()) != null; ) {
	    		bui.append(inputLine);
	    		bui.append("\n");
	    		// a maxLines of 0 reads everything
	    		if (maxLines != 0) {
	    			// The counter rises after each appended line, so maxLines 2 keeps two lines,
	    			// and a negative value stops after the first line.
	    			if (++i >= maxLines) {
	    				break;
	    			}
	    		}
	    	}
	    } catch (Exception e) {
	    	lastError = e.toString();
	    	return null;
	    } finally {
	    	try { if (br != null) br.close(); } catch (Exception ignore) {}
	    }
    	
    	// trim also drops the final '\n' and any leading or trailing spaces of the body itself.
    	return bui.toString().trim();
    }
    
    public static String httpGetWithTimeout(String urlStr, int connectTimeout, int readTimeout) {
    	return httpGet(urlStr, connectTimeout, readTimeout, null, 0);
    }
    
    public static String httpGetSimple(String urlStr, int timeout) {
    	return httpGet(urlStr, timeout, timeout, null, 0);
    }
    
    public static String httpGetDefault(String urlStr) {
    	// Both timeouts are 0, so this call can block without limit.
    	return httpGet(urlStr, 0, 0, null, 0);
    }
    
    public static String getDomainSuffix(String host) {
    	return host.substring(host.indexOf('.') + 1);
    }
    
    public static String getUrlOrigin(String url) {
		int pos = url.indexOf('/', 8);
		if (pos > -1) {
			return url.substring(0, pos);
		}
		return url;
	}
    
	/**
	 * Connection setup matches httpGet. A minBytes of 0 or below copies the whole body. Otherwise
	 * copying stops after the 1024-byte read that reaches minBytes, so minBytes 1500 with full
	 * reads writes 2048 bytes. A body shorter than minBytes still returns true.
	 */
	public static boolean downloadFile(String url, String toFile, int connectTimeout, int readTimeout, long minBytes) {
    	HttpURLConnection conn = null;
    	URL reqUrl = null;
		
    	try {
    		reqUrl = new URL(url);
			conn = (HttpURLConnection)reqUrl.openConnection();

			conn.setConnectTimeout(1000 * connectTimeout);
			conn.setReadTimeout(1000 * readTimeout);
			
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0");

			if (reqUrl.getUserInfo() != null) {
				conn.setRequestProperty("Authorization", "Basic " + new String(new Base64().encode(reqUrl.getUserInfo().getBytes())));
			}
    	} catch (Exception e) {
    		lastError = e.toString();
    		return false;
    	}
		
		long totalBytes = 0;
		int readBytes = 0;
		byte[] data = new byte[1024];
		
	    InputStream in = null;
	    OutputStream out = null;
	    
	    try {
	    	in = conn.getInputStream();
	    	out = new FileOutputStream(new File(toFile));
	    
	    	while ((readBytes = in.read(data)) != -1) {
	    		out.write(data, 0, readBytes);
	    		totalBytes += readBytes;
	    		
	    		// stop once the requested byte count has been written
	    		if (minBytes > 0 && totalBytes >= minBytes) {
	    			break;
	    		}
	    	}
    	} catch (Exception e) {
        	lastError = e.toString();
        	return false;
        } finally {
	    	try { if (in != null) in.close(); } catch (Exception ignore) {}
	    	try { if (out != null) out.close(); } catch (Exception ignore) {}
	    }
    	
    	return true;
	}
    
    public static String getLocalHostAddress() {
    	try {
    		return InetAddress.getLocalHost().getHostAddress();
    	} catch (Exception e) {}
    	
    	// Falls back to the loopback literal when the local host cannot be resolved.
    	return "127.0.0.1";
    }
    
    public static String getLocalHostName() {
    	try {
    		return InetAddress.getLocalHost().getHostName();
    	} catch (Exception e) {}

    	// Falls back to the same address literal, not to a host name.
    	return "127.0.0.1";
    }
    
    public static String getHostNameForAddress(String ipAddress) {
    	try {
    		return InetAddress.getByName(ipAddress).getHostName();
    	} catch (Exception e) {
    		return "";
    	}
    }
    
    public static String resolveIpv4(String hostName) {
    	try {
            // getByName returns the first address found, so a host whose first address is IPv6
            // gives "".
            String resultIp = InetAddress.getByName(hostName).getHostAddress();
            if (NetUtils.isIpv4(resultIp)) {
            	return resultIp;
            }
        } catch (Exception e) {}
    	
    	return "";
    }
    
    /**
     * Expects a reversed four-octet name such as "4.3.20.172.in-addr.arpa", where parts[2] holds
     * the second octet, here 20, which lies inside 16 to 31.
     */
    public static boolean isPrivateArpaName(String arpaName) {
    	if (arpaName.endsWith(".10.in-addr.arpa") ||
    	    arpaName.endsWith(".168.192.in-addr.arpa")) {
    		return true;
    	}
    	
    	if (arpaName.endsWith(".172.in-addr.arpa")) {
    		String[] parts = arpaName.split("\\.");
        	if (parts.length < 3) {
        		return false;
        	}
        	
        	int octet = SysUtil.toInt(parts[2]);
        	if (octet >= 16 && octet <= 31) {
        		return true;
        	}
    	}
    	
    	return false;
    }
    
    public static String extractIpv4(String ipv4Str) {
    	String strPattern = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
    	
    	Pattern pattern = Pattern.compile(strPattern);
    	Matcher matcher = pattern.matcher(ipv4Str);
    	
    	return matcher.find() ? matcher.group() : "0.0.0.0";
    }
	
}
