package norderia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import norderia.net.SysUtil;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Brings up, once per test run, the filtering server's stand-in (stubs/FilterServer.java, its
 * printed requests kept in served) and the service as Main joins it, on UDP 127.0.0.1:53. The
 * test host's dnsmasq (stubs/testhost.sh up) must be up at 10.53.0.2.
 */
final class TestStack {
    static final List<String> served = new CopyOnWriteArrayList<>();
    private static Process filterServer = null;
    private static Main main = null;

    static synchronized void filterServer() throws Exception {
        if (filterServer != null) {
            return;
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        filterServer = new ProcessBuilder(java, "stubs/FilterServer.java").redirectErrorStream(true).start();
        // The child process is stopped when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(filterServer::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(filterServer.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    served.add(line);
                }
            } catch (Exception e) {
                served.add(e.toString());
            }
        });
        // Daemon, so the reader blocked on the stream doesn't keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        await(() -> served.stream().anyMatch(l -> l.contains("listening")), "the filtering server's stand-in started");
    }

    static synchronized Main service() throws Exception {
        filterServer();
        if (main == null) {
            main = new Main(true);
            // doWork runs on its own daemon thread, so service can return while it runs.
            Thread t = new Thread(main::doWork);
            t.setDaemon(true);
            t.start();
            // Ready means the policy has turned filtering on and localhost resolves through the
            // UDP server.
            await(() -> PolicyThread.getInstance().filteringOn && answersLocalhost(), "the service started");
        }
        return main;
    }

    private static boolean answersLocalhost() {
        try {
            return answer("localhost", Type.A).equals("127.0.0.1");
        } catch (Exception e) {
            return false;
        }
    }

    static long servedCount(String fragment) {
        return served.stream().filter(l -> l.contains(fragment)).count();
    }

    static Message ask(String name, int type) throws Exception {
        SimpleResolver resolver = new SimpleResolver("127.0.0.1");
        resolver.setTimeout(Duration.ofSeconds(10));
        // The trailing dot makes the name absolute; every query is for class IN.
        return resolver.send(Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)));
    }

    /** The first answer's data, "" when none. */
    static String answer(String name, int type) throws Exception {
        Record[] records = ask(name, type).getSectionArray(Section.ANSWER);
        return records.length == 0 ? "" : records[0].rdataToString();
    }

    static void await(BooleanSupplier condition, String what) {
        // At most 300 polls 100 ms apart, about 30 s, then one last check asserts with the given
        // description.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            SysUtil.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out waiting: " + what);
    }
}
