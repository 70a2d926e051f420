/*
 * Stand-in for the board's servers, which can't be had here: the IMSI registration server and
 * the message board's pages. It listens on this machine only (127.0.0.1), https on port 443 and
 * http on port 80, the ports the app's code fixes; the tests map the board's host names to
 * 127.0.0.1 and point the app's maintenance settings at 127.0.0.1.
 *
 * IMSI registration (POST to the path of the dmb_imsi_server_uri setting): the body is the app's
 * <request> XML with a <hash> of the phone number, the x-dmb-02 header its encrypted number. The
 * reply holds an "ERROR_CODE=<n>" line inside a <response> element: 0 with a <description> key
 * made from the hash, 301 when the hash or the header is missing, 305 while the server is under
 * maintenance. A server that is slow to answer delays each reply by the time set.
 *
 * Board pages (GET on w.board.example): the top pages J and E, the e-mail form i_m-1.jsp (fields
 * em1, em2) and the phone form i_c-1.jsp (field m). A request without the terminal's x-dmb-01 key
 * is refused with 403 and no body; an unknown page is a 404 with a body.
 *
 * The voice server (under the path of the dvs_main_server_uri setting) is VoiceServer.java,
 * whose top describes its protocol.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StandInServer {
    private static final char[] PASSWORD = "standin".toCharArray();

    /** Each request received, as "METHOD path x-dmb-01=... x-dmb-02=...". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While true, registration answers ERROR_CODE=305 (service not available). */
    public volatile boolean maintenance;
    /** How long each reply is held back, in milliseconds. */
    public volatile long replyDelay;
    /** The voice server's messages. */
    public final VoiceServer voice = new VoiceServer(this);
    private final HttpsServer https;
    private final HttpServer http;

    private StandInServer() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        SSLContext tls = tlsContext();
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.createContext(VoiceServer.PATH, voice::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Starts the stand-in; the JVM's https connections then trust its certificate. */
    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String terminal = header(exchange, "x-dmb-01");
        String number = header(exchange, "x-dmb-02");
        requests.add(exchange.getRequestMethod() + " " + path + " x-dmb-01=" + terminal + " x-dmb-02=" + number);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            Thread.sleep(replyDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String hash = hashOf(body);
            if (maintenance) {
                reply(exchange, 200, "<response>\nERROR_CODE=305\n</response>\n");
            } else if (hash.isEmpty() || number.isEmpty()) {
                reply(exchange, 200, "<response>\nERROR_CODE=301\n</response>\n");
            } else {
                reply(exchange, 200, "<response>\nERROR_CODE=0\n<description>" + keyFor(hash) + "</description>\n</response>\n");
            }
            return;
        }
        if (terminal.isEmpty()) {
            reply(exchange, 403, "");
            return;
        }
        switch (path) {
            case "/J":
            case "/E":
                reply(exchange, 200, "<html><body><h1>Board top " + path.substring(1) + "</h1><p>terminal " + terminal
                        + "</p><a href=\"https://w.board.example/i_m-1.jsp\">mail</a> <a href=\"https://w.board.example/i_c-1.jsp\">phone</a></body></html>");
                break;
            case "/i_m-1.jsp":
                reply(exchange, 200, "<html><body><h1>Mail form</h1><form><input name=\"em1\"><input name=\"em2\"></form></body></html>");
                break;
            case "/i_c-1.jsp":
                reply(exchange, 200, "<html><body><h1>Phone form</h1><form><input name=\"m\"></form></body></html>");
                break;
            default:
                reply(exchange, 404, "No page " + path);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String hashOf(byte[] body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getElementsByTagName("hash").item(0).getTextContent().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** The key handed out for a phone-number hash: the first 32 hex digits of its SHA-256. */
    public static String keyFor(String hash) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(hash.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * A certificate for the board's host names and 127.0.0.1, made once by the JDK's keytool, used
     * by the server and trusted by this JVM's https connections.
     */
    private static SSLContext tlsContext() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "dmb-standin.p12");
        if (!store.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-dname", "CN=w.board.example", "-ext", "SAN=dns:w.board.example,dns:board.example,ip:127.0.0.1",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD)).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }
}
