/*
 * Thread that every 60 seconds sends a PING_SIGNAL_HOST signal to each server entry from AppConfig
 * in turn and logs success, connection or login errors; any other result code goes unlogged.
 */
package norderia;

import norderia.net.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingThread extends Thread {
    private Logger log = null;
    private AppConfig settings = null;
    private SignalClient pinger = null;

    public PingThread() {
        this.log = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        this.pinger = SignalClient.getInstance();
    }

    @Override
    public void run() {
        while (true)  {
            log.info("NxPing.run, Sending PING.");
	        for (String ip : settings.getServers()) {
                // Uses the configured server entries directly, not ServerState's resolved IPs or
                // its current index, so every server is signalled each round.
                int result = pinger.signalLogin(ip, AppConstants.PING_SIGNAL_HOST);
	            if (result == SignalClient.RESULT_OK) {
                    log.info("NxPing.run, Ping success! IP = {}", ip);
                } else if (result == SignalClient.RESULT_CONNECTION_ERROR) {
                    log.error("NxPing.run, Connection error! IP = {}", ip);
                } else if (result == SignalClient.RESULT_LOGIN_ERROR) {
                    log.error("NxPing.run, Login error! IP = {}", ip);
                }
            }
            SysUtil.sleep(60000);
        }
    }

}
