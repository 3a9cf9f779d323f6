/*
 * Stand-in for NordeRia's filtering server, which can't be had here. It serves the three calls the
 * client makes, over HTTPS on 127.0.0.1:443, from the data files in stubs/filter/ (edit them freely):
 *   tokens.txt     the tokens it knows, one a line
 *   version.txt    its version, four dotted digits (4.3.6.0)
 *   policy.json    the policy it hands to a known token
 *   blocked.txt    blocked names, one a line (a name blocks its subdomains too)
 *   records.hosts  its records, hosts format (IPv4 gives A, IPv6 gives AAAA)
 * Start it from the project's root, as root: java stubs/FilterServer.java [data folder]
 * It makes its own self-signed key for 127.0.0.1 with keytool where there is none, and prints each
 * request. Its keystore.p12 is the client's trust store here (README).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FilterServer {
    static final String LOGIN_OK = "127.100.100.100";
    static final String LOGIN_ERROR = "127.100.100.1";
    static final String VERSION_SIGNAL = "version.signal.vendor.example";
    static final String BLOCK_A = "127.100.100.3";
    static final String BLOCK_AAAA = "::ffff:7f64:6403";
    static final char[] PASS = "norderia".toCharArray();

    static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/filter");
        Path keystore = data.resolve("keystore.p12");
        if (!Files.exists(keystore)) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "filter", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hxlistener", ex -> reply(ex, listener(params(ex))));
        server.createContext("/resolve", ex -> reply(ex, resolve(params(ex))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("FilterServer listening on 127.0.0.1:443, data in " + data.toAbsolutePath());
    }

    static Map<String, String> params(HttpExchange ex) {
        System.out.println("FilterServer " + ex.getRequestMethod() + " " + ex.getRequestURI());
        Map<String, String> map = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The lines of a data file, without comments and blank lines. */
    static List<String> lines(String file) throws java.io.IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            line = line.replaceFirst("#.*", "").trim();
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    static boolean knownToken(Map<String, String> p) throws java.io.IOException {
        return lines("tokens.txt").contains(p.getOrDefault("token", ""));
    }

    /** Signals (action=HX) and the policy (action=/NXP). */
    static String listener(Map<String, String> p) throws java.io.IOException {
        boolean known = knownToken(p);
        if ("/NXP".equals(p.get("action"))) {
            return known ? Files.readString(data.resolve("policy.json")).trim() : "";
        }
        if (!known) {
            return LOGIN_ERROR;
        }
        return VERSION_SIGNAL.equals(p.get("domain")) ? lines("version.txt").get(0) : LOGIN_OK;
    }

    static String resolve(Map<String, String> p) throws java.io.IOException {
        if (!knownToken(p)) {
            return "";
        }
        String name = p.getOrDefault("name", "").toLowerCase().replaceFirst("\\.$", "");
        int type = Integer.parseInt(p.getOrDefault("type", "1"));
        List<String> answers = new ArrayList<>();
        boolean known = false;
        for (String blocked : lines("blocked.txt")) {
            if (name.equals(blocked) || name.endsWith("." + blocked)) {
                known = true;
                if (type == 1 || type == 28) {
                    answers.add(type == 1 ? BLOCK_A : BLOCK_AAAA);
                }
            }
        }
        for (String line : known ? List.<String>of() : lines("records.hosts")) {
            String[] parts = line.split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].equalsIgnoreCase(name)) {
                    known = true;
                    if ((parts[0].contains(":") ? 28 : 1) == type) {
                        answers.add(parts[0]);
                    }
                }
            }
        }
        StringBuilder json = new StringBuilder();
        json.append("{\"Status\":").append(known ? 0 : 3);
        json.append(",\"TC\":false,\"RD\":true,\"RA\":true,\"AD\":false,\"CD\":false");
        json.append(",\"Question\":[{\"name\":\"").append(name).append(".\",\"type\":").append(type).append("}]");
        json.append(",\"Answer\":[");
        for (int i = 0; i < answers.size(); i++) {
            json.append(i > 0 ? "," : "").append("{\"name\":\"").append(name).append(".\",\"type\":").append(type)
                    .append(",\"TTL\":300,\"data\":\"").append(answers.get(i)).append("\"}");
        }
        return json.append("]}").toString();
    }
}
