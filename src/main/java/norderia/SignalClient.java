/*
 * Sends signals to a listener over HTTP GET. Each request adds an action, the signal host as
 * domain, the token and the user name to a listener URL from ServerState, and reads the whole body
 * as one string. signalLogin maps that reply to a result code and reports connection errors or
 * success back to ServerState. fetchServerVersion turns an IPv4-shaped reply into a number. One
 * shared instance is created on first use, with or without a logger.
 */
package norderia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import norderia.net.NetUtils;
import norderia.net.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalClient
{
  private static SignalClient instance = null;
  private Logger logger = null;
  private AppConfig config = null;

  public static final int RESULT_OK = 0;
  public static final int RESULT_LOGIN_ERROR = -1;
  public static final int RESULT_CONNECTION_ERROR = -2;
  public static final int RESULT_SIGNAL_TYPE_A = 2;
  public static final int RESULT_SIGNAL_TYPE_B = 2;

  private ServerState serverState = null;
  private final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:70.0) Gecko/20100101 Firefox/70.0";


  // A quiet client has no logger.
  private SignalClient(boolean quiet)
  {
    if (!quiet) logger = LoggerFactory.getLogger(getClass());
    this.config = AppConfig.getInstance();
    this.serverState = ServerState.getInstance();
  }

  public static SignalClient getInstance()
  {
    if (instance == null) instance = new SignalClient(false);
    return instance;
  }

  public static SignalClient getQuietInstance()
  {
    // Whichever of getInstance or getQuietInstance runs first decides whether the shared client
    // logs; a later call to the other returns that same instance.
    if (instance == null) instance = new SignalClient(true);
    return instance;
  }

  public void debug(String txt)
  {
    if (this.logger != null) this.logger.debug(txt);
  }

  public void info(String txt)
  {
    if (this.logger != null) this.logger.info(txt);
  }

  public void error(String txt)
  {
    if (this.logger != null) this.logger.error(txt);
  }

  private String buildLoginQuery(String message)
  {
    String params = "action=HX&domain=%s&token=%s&uname=%s";
    // Values go in as they are; the user name already has its whitespace turned into %20 by
    // AppConfig.
    return String.format(params, message, this.config.token, this.config.getUname());
  }

  private String httpGet(String url)
  {
    StringBuilder sb = new StringBuilder();
    try
    {
      URL urlObj = new URL(url);
      HttpURLConnection con = (HttpURLConnection)urlObj.openConnection();

      con.setRequestMethod("GET");

      con.setRequestProperty("User-Agent", USER_AGENT);

      con.setConnectTimeout(2000);
      con.setReadTimeout(2000);

      int responseCode = con.getResponseCode();
      // Any status other than 200 yields an empty string, which callers treat the same as a
      // network failure.
      if (responseCode != 200) return "";
      try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())))
      {
        String inputLine;
        while ((inputLine = in.readLine()) != null)
        {
          // Lines are joined without separators, so a multi-line body becomes one string.
          sb.append(inputLine);
        }
      }
    } catch (Exception ex) {
      error("HxTalkie.httpGet, " + ex.toString());
      return "";
    }

    return sb.toString();
  }

  private String sendSignal(String server, String message)
  {
    StringBuilder sb = new StringBuilder();

    // Here the caller names the server; fetchSignal below lets ServerState pick the listener
    // instead.
    sb.append(this.serverState.listenerUrlFor(server)).append("?");
    sb.append(buildLoginQuery(message));

    return httpGet(sb.toString());
  }

  private String fetchSignal(String message)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.serverState.listenerUrl()).append("?");
    sb.append(buildLoginQuery(message));

    return httpGet(sb.toString());
  }

  public int signalLogin(String server, String message)
  {
    String result = sendSignal(server, message);

    // An empty reply is recorded against that server; any non-empty reply calls resetErrors before
    // its content is checked.
    if (SysUtil.isEmpty(result))
    {
      this.serverState.onConnectionError(server);
      return RESULT_CONNECTION_ERROR;
    }

    this.serverState.resetErrors();

    if (result.equals(AppConstants.LOOPBACK_100))
    {
      return RESULT_OK;
    }
    if (result.equals(AppConstants.LOOPBACK_1))
    {
      return RESULT_LOGIN_ERROR;
    }
    // Any reply other than the two known addresses also counts as a connection error.
    return RESULT_CONNECTION_ERROR;
  }

  public int fetchServerVersion()
  {
    String raw = fetchSignal(AppConstants.VERSION_SIGNAL_HOST);
    if ((SysUtil.isNotEmpty(raw)) && (NetUtils.isIpv4(raw)))
    {
      // Drops the dots and reads the digits as one number, so a reply with parts 1, 2, 3 and 4
      // gives 1234; an empty or non-IPv4 reply gives 0.
      return SysUtil.toInt(raw.replaceAll("\\.", ""));
    }
    return 0;
  }
}
