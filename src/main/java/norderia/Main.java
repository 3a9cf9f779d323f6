/*
 * Starts the program in one of three ways. "-t" runs a connectivity check and exits with its code.
 * "-up" on macOS with no usable local DNS sets up networking and exits. Otherwise the full service
 * starts. The constructor sets paths, logging (full run only) and a flag file for the local DNS
 * setting. doWork validates the config, checks the server version, signals start to every server,
 * starts helper threads, checks UDP port 53, starts the handler pool and the UDP server on one
 * shared QueryQueue, then polls a stop file each second.
 */
package norderia;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import norderia.net.FileUtil;
import norderia.net.NetUtils;
import norderia.net.SysUtil;
import norderia.dns.LocalResolver;
import norderia.udp.UdpServer;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main
{
  Logger logger = null;
  QueryQueue queryQueue = null;
  /**
   * Numbers RequestHandler threads; both the first pool and each replacement increment it, so
   * numbers keep growing across restarts.
   */
  int threadCount = 0;
  AppConfig config = null;

  public Main(boolean init)
  {
    // Registered first so that a stop is logged even if later setup fails; the hook checks for the
    // null logger left in -t mode.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
    AppPaths.init();
    // Logging is configured only when init is true; with false, logger stays null, so doWork must
    // not run on a Main built that way.
    if (init)
    {
      Properties p = FileUtil.readProperties(AppPaths.log4jConfigFile);
      // Point the rolling file appender at the log file
      p.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
      PropertyConfigurator.configure(p);
      this.logger = LoggerFactory.getLogger(getClass());
    }
    this.config = AppConfig.getInstance();
    // The flag file exists exactly when local_dns holds an IPv4 address.
    if (this.config.isLocalDnsReachable()) {
      FileUtil.writeFile(AppPaths.localDnsFlagFile, "");
    } else {
      FileUtil.deleteFile(AppPaths.localDnsFlagFile);
    }
  }

  private long maxMemoryMb()
  {
    // Converts bytes to whole megabytes, rounding down.
    return Runtime.getRuntime().maxMemory() / 1024L / 1024L;
  }

  @SneakyThrows
  public static void installSsl()
  {
    // Installs a context built with the default key and trust managers as the default for every
    // later HttpsURLConnection. @SneakyThrows lets checked exceptions escape without a throws
    // clause.
    Security.addProvider(new Provider());
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, null, new SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }

  public static boolean isUdp53Free()
  {
    try
    {
      // Binding the port and closing it at once is the test; any exception, such as the port
      // already being bound, counts as occupied.
      DatagramSocket dataSocket = new DatagramSocket(AppConstants.DNS_PORT, InetAddress.getByName("127.0.0.1"));
      dataSocket.close();
      return true;
    } catch (Exception ex) {
      System.out.println(ex.toString());
    }
    return false;
  }

  public void doWork()
  {
    // Exits before any thread starts, so a bad server list or token never reaches the network
    // code.
    if (!this.config.isConfigValid())
    {
      this.logger.error("Main.doWork, Invalid config value!");
      System.exit(-1);
    }
    System.out.println("*********************************************************************");
    System.out.println(String.format("%s v%s", AppConstants.NAME, AppConstants.VERSION));
    System.out.println("  Company : " + AppConstants.COMPANY);
    System.out.println("  Homepage : " + AppConstants.HOMEPAGE);
    System.out.println("  Email : " + AppConstants.SUPPORT_EMAIL);
    System.out.println("*********************************************************************");
    this.logger.info("Main.doWork, Starting {} v{}", AppConstants.NAME, AppConstants.VERSION);
    new StartupThread().start();
    File stopFile = new File(AppPaths.stopFile);
    // Clears a leftover stop file first; otherwise the loop below would exit about one second
    // after startup.
    if (stopFile.exists())
    {
      this.logger.info("Main.doWork, Stop file found at startup. We delete the file.");
      stopFile.delete();
    }

    this.logger.debug("Main.doWork, {}", this.config.toString());
    try
    {
      installSsl();
    } catch (Exception e) {
      this.logger.error("Main.doWork, {}.", e);
    }

    SignalClient sc = SignalClient.getInstance();
    int serverVersion = sc.fetchServerVersion();
    // A version of 0 means the fetch failed or the reply was not IPv4-shaped, and startup
    // continues; only a positive value below the minimum stops it.
    if ((serverVersion > 0) && (serverVersion < AppConstants.MIN_SERVER_VERSION))
    {
      this.logger.error("Main.doWork, Server version, {} too low!.", serverVersion);
      System.exit(-1);
    }
    this.config.serverVersion = serverVersion;

    // *** We login for the "start" signal. ***
    for (String server : this.config.getServers())
      sc.signalLogin(server, AppConstants.START_SIGNAL_HOST);

    this.logger.info("Main.doWork, Starting NxPing.");
    new PingThread().start();

    this.logger.info("Main.doWork, Starting NxPolicy.");
    PolicyThread.getInstance().start();

    LocalResolver.getInstance().start();
    this.logger.info("Main.doWork, LocalResolver started.");

    new HandyMan(this).start();
    this.logger.info("Main.doWork, HandyMan started.");

    this.logger.info("Main.doWork, Starting DNS.");

    // Checked after the helper threads have started, so a busy port ends the whole process through
    // System.exit.
    if (!isUdp53Free())
    {
      this.logger.error("Main.doWork, Local UDP/53 is already occupied!");
      System.exit(-1);
    }

    // Created before the handler threads and UdpServer that share it.
    this.queryQueue = new QueryQueue(this.config.rqSize);
    startResolverThreads();

    this.logger.info("Main.doWork, RequestHandler started.");

    new UdpServer(this.queryQueue).start();

    this.logger.info("Main.doWork, UdpServer started.");

    // Never returns; System.exit(0) on finding the stop file also runs the shutdown hook.
    while (true)
    {
      SysUtil.sleep(1000);
      if (stopFile.exists())
      {
        this.logger.info("Main.doWork, Stop file found. We are closing.");
        stopFile.delete();
        System.exit(0);
      }
    }
  }

  private void startResolverThreads()
  {
    // rhNum is at least 2, so the pool starts with two or more handlers. Each handler gets a
    // handler for uncaught exceptions that replaces it when it dies.
    for (int i = 0; i < this.config.rhNum; i++)
    {
      RequestHandler resolver = new RequestHandler(++this.threadCount, this.queryQueue);
      resolver.setUncaughtExceptionHandler(new ResolverExceptionHandler(this));
      resolver.start();
    }
  }

  /**
   * Returns 0 on success, -1 for bad config, -2 for a connection error, -3 for a rejected login
   * and -4 when TCP 443 is closed. The first failing server decides the code, and main passes it
   * to System.exit. testMode silences AppConfig's user-name logging.
   */
  public int doTest()
  {
    this.config.testMode = true;

    if (!this.config.isConfigValid())
    {
      System.out.println("Invalid config values!");
      return -1;
    }
    try
    {
      installSsl();
    } catch (Exception e) {
      System.out.println("Main.doTest, " + e.toString());
    }

    // Uses the quiet client because Main(false) configured no logging.
    SignalClient sc = SignalClient.getQuietInstance();

    for (String server : this.config.getServers())
    {
      int result = sc.signalLogin(server, AppConstants.PING_SIGNAL_HOST);
      if (result == SignalClient.RESULT_CONNECTION_ERROR)
      {
        System.out.println("Connection error! IP = " + server);
        return -2;
      }
      if (result == SignalClient.RESULT_LOGIN_ERROR)
      {
        System.out.println("Login error! IP = " + server);
        return -3;
      }
      // Reached only when signalLogin returned RESULT_OK for this server.
      if (!NetUtils.isPortOpen(server, 443, 2000))
      {
        System.out.println("TCP/443 port not open! IP = " + server);

        return -4;
      }
    }
    System.out.println("Test succeed!");
    return 0;
  }

  public static void main(String[] args)
  {
    // "-t" takes precedence over "-up". "-up" acts only on macOS with no IPv4 local_dns; otherwise
    // execution falls through to a full run.
    if (Arrays.asList(args).contains("-t"))
      System.exit(new Main(false).doTest());
    else if ((Arrays.asList(args).contains("-up")) && (SysUtil.isMac()) && (!AppConfig.getInstance().isLocalDnsReachable()))
    {
      NetUtil.setupNetwork();
      System.exit(0);
    }
    new Main(true).doWork();
  }

  /** Logs the stop; in -t mode Main has no logger. */
  static class ShutdownHook extends Thread
  {
    private final Main main;

    ShutdownHook(Main main)
    {
      this.main = main;
    }

    public void run()
    {
      if (this.main.logger != null) this.main.logger.info("ShutdownHook.run, {} is stopping.", AppConstants.NAME);
    }
  }

  /** Runs once at start. */
  static class StartupThread extends Thread
  {
    public void run()
    {
      ServerState.getInstance().refreshIps();
      new BrowserReaper().start();
    }
  }

  /** Every 60 s: the user name, the Windows local domain, the server addresses, and a status line. */
  static class HandyMan extends Thread
  {
    private final Main main;

    HandyMan(Main main)
    {
      this.main = main;
    }

    public void run()
    {
      while (true)
      {
        // Sleeps first, so the first refresh comes 60 s after start; getUname() and
        // getWinLocalDomain() cover any requests made before then.
        SysUtil.sleep(60000);
        this.main.config.loadUname();
        if (SysUtil.isWindows()) this.main.config.loadWinLocalDomain();
        ServerState.getInstance().refreshIps();
        // queryQueue is null until doWork creates it, so the reported size falls back to 0 in that
        // case.
        this.main.logger.info("HandyMan.run, maxMemory = {} MB, rqSize = {}.", this.main.maxMemoryMb(),
          this.main.queryQueue == null ? 0 : this.main.queryQueue.size());
      }
    }
  }

  /** Logs a RequestHandler's uncaught exception and starts a replacement on the same queue. */
  static class ResolverExceptionHandler implements Thread.UncaughtExceptionHandler
  {
    private final Main main;

    ResolverExceptionHandler(Main main)
    {
      this.main = main;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
      this.main.logger.error("ResolverExceptionHandler, {} died: {}", t.getName(), e.toString());
      // The replacement gets this same handler, so every later failure also restarts a handler and
      // the pool keeps rhNum threads.
      RequestHandler resolver = new RequestHandler(++this.main.threadCount, this.main.queryQueue);
      resolver.setUncaughtExceptionHandler(this);
      resolver.start();
    }
  }
}
