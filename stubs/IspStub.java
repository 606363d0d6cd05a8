/*
 * Stand-in for the ISP's web service, which can't be had here: a plain JDK program. It reads its
 * cities and accounts from isp-data.tsv, checks credentials, issues tokens and answers get_cities,
 * auth and get_usage in the JSON shapes that Main and Usage read. The app's URLs stay as written:
 * the JVM's proxy settings (http.proxyHost/Port, https.proxyHost/Port) point them at this server's
 * port. It passes a plain request on as it comes, in the absolute form that a proxy gets, and
 * tunnels a CONNECT to its TLS server, whose certificate for the service's host it makes with the
 * JDK's keytool at start; a client trusts it through tls() or the files that main names.
 *
 * Run: java stubs/IspStub.java [port] [data file]   (defaults: 8089, stubs/isp-data.tsv)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class IspStub {
    private static final String HOST = "appwebservices.isp.example", PASSWORD = "isp-stub";
    private static Path certificates;
    private static SSLContext tls;
    private final List<String[]> cities = new ArrayList<>();
    /** Accounts and the last token issued to each, keyed by city id, phone and mobile. */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        ServerSocket proxy = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Path.of(args.length > 1 ? args[1] : "stubs/isp-data.tsv"));
        System.out.println("ISP stand-in on 127.0.0.1:" + proxy.getLocalPort() + "; its certificate: "
                + certificates.resolve("isp-stub.pem") + ", trust store " + certificates.resolve("isp-stub.p12")
                + " (password " + PASSWORD + ")");
    }

    /** Starts the stand-in as a proxy on the loopback address; port 0 takes a free one. */
    public static ServerSocket start(int port, Path data) throws IOException, GeneralSecurityException {
        IspStub stub = new IspStub();
        for (String line : Files.readAllLines(data, UTF_8)) {
            String[] field = line.split("\t");
            if (field[0].equals("city")) {
                stub.cities.add(field);
            } else if (field[0].equals("account")) {
                stub.accounts.put(key(field[1], field[2], field[3]), field);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer each : new HttpServer[] {server, secure}) {
            each.createContext("/", stub::handle);
            each.start();
        }
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> proxy(client, server.getAddress().getPort(), secure.getAddress().getPort()));
            }
        });
        return proxy;
    }

    /** The TLS context of the service's host, with its own certificate as the one it trusts. */
    public static synchronized SSLContext tls() throws IOException, GeneralSecurityException {
        if (tls == null) {
            certificates = Files.createTempDirectory("isp-stub");
            String store = certificates.resolve("isp-stub.p12").toString();
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(keytool, "-genkeypair", "-keystore", store, "-storepass", PASSWORD, "-alias", HOST, "-keyalg", "RSA",
                    "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-validity", "3650");
            keytool(keytool, "-exportcert", "-rfc", "-keystore", store, "-storepass", PASSWORD, "-alias", HOST,
                    "-file", certificates.resolve("isp-stub.pem").toString());
            KeyStore keys = KeyStore.getInstance(new File(store), PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    private static void keytool(String... command) throws IOException {
        try {
            if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Takes one proxy connection: a plain request goes on to the server, a CONNECT is tunnelled to the TLS one. */
    private static void proxy(Socket client, int serverPort, int securePort) throws IOException {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
                int next = in.read();
                if (next < 0) {
                    return;
                }
                head.write(next);
            }
            boolean connect = head.toString(ISO_8859_1).startsWith("CONNECT ");
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? securePort : serverPort)) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                } else {
                    server.getOutputStream().write(head.toByteArray());
                }
                daemon(() -> {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                });
                server.getInputStream().transferTo(client.getOutputStream());
            }
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection or the proxy closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
            }
        }
        String key = key(form.get("city_id"), form.get("phone"), form.get("mobile"));
        String path = exchange.getRequestURI().getPath();
        String body;
        synchronized (this) {
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "get_cities": body = cities(); break;
                case "auth": body = auth(key); break;
                case "get_usage": body = usage(key, form.get("token")); break;
                default: body = null;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String cities() {
        StringBuilder list = new StringBuilder();
        for (String[] city : cities) {
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(city[1]))
                    .append(",\"ar_name\":").append(quote(city[2])).append('}');
        }
        return "{\"data\":{\"cities\":[" + list + "]}}";
    }

    private String auth(String key) {
        if (!accounts.containsKey(key)) {
            return failure("رقم الهاتف أو رقم الموبايل غير صحيح");
        }
        return "{\"success\":true,\"token\":" + newToken(key) + "}";
    }

    /** Accepted only with the last token issued to the account less 1200. */
    private String usage(String key, String token) {
        Integer last = tokens.get(key);
        if (last == null || !String.valueOf(last - 1200).equals(token)) {
            return failure("انتهت صلاحية الجلسة، الرجاء تسجيل الدخول من جديد");
        }
        String[] account = accounts.get(key);
        double total = Double.parseDouble(account[4]), used = Double.parseDouble(account[5]);
        double offer = Double.parseDouble(account[7]), offerUsed = Double.parseDouble(account[8]);
        return String.format(Locale.US, "{\"success\":true,\"token\":%d,\"data\":{"
                        + "\"total_traffic_usage\":%s,\"used_traffic_usage\":%d,\"remained_traffic_usage\":%d,"
                        + "\"extra_traffic\":%s,\"monthly_traffic_usage\":%s,\"total_offer\":%s,"
                        + "\"remained_offer_traffic\":%d,\"traffic_renewed_at\":%s}}",
                newToken(key), quote(account[4]), percent(used, total), percent(total - used, total),
                quote(account[6]), used, quote(account[7]), percent(offer - offerUsed, offer), quote(account[9]));
    }

    private static String key(String cityId, String phone, String mobile) {
        return cityId + "|" + phone + "|" + mobile;
    }

    private int newToken(String key) {
        int token = 100000 + random.nextInt(900000);
        tokens.put(key, token);
        return token;
    }

    /** The whole percentage of the total, never below 0; 0 where there is no total. */
    private static int percent(double amount, double total) {
        return total <= 0 ? 0 : (int) Math.round(Math.max(0, amount) * 100 / total);
    }

    private static String failure(String message) {
        return "{\"success\":false,\"error\":{\"error\":" + quote(message) + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
