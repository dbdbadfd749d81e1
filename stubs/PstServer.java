/*
 * Stand-in for the company's PST server, which can't be had here. It serves, over HTTPS on this
 * machine only (127.0.0.1), just the endpoints that the app calls:
 *   GET  /versioninfo.html      "pst"
 *   GET  /version               the version setting
 *   GET  /assets/config.json    {"pst_version": version, "service_address": this server}
 *   GET  /serviceurl            this server's address (the service address)
 *   GET  /api/SSOSettings       [{"BaseUrl": sso}] when an SSO url is set, else []
 *   POST /api/ResourceLocation  records and prints the query values and the X-ENPS-APP-TOKEN header
 * Its self-signed certificate is made at its first start with the JDK's keytool, in the given folder,
 * which then also holds truststore.p12 (password "changeit") for the app's run to trust; later starts
 * keep it. Without a folder it serves plain HTTP, as a server that is not secure.
 *
 * Run: java stubs/PstServer.java [port] [version] [sso base url]   (defaults: 8443 9.2.0.0, no SSO)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PstServer {
    public static final String PASSWORD = "changeit";

    public final List<String> locations = new CopyOnWriteArrayList<>();
    public final File trustStore;
    /** Settings: what /version and config.json give, and the SSO url (null: none). */
    public volatile String version;
    public volatile String ssoBaseUrl;
    private final HttpServer server;

    public PstServer(int port, String version, String ssoBaseUrl, File dir) throws Exception {
        this.version = version;
        this.ssoBaseUrl = ssoBaseUrl;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (dir == null) {
            trustStore = null;
            server = HttpServer.create(address, 0);
        } else {
            trustStore = new File(dir, "truststore.p12");
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return (trustStore == null ? "http" : "https") + "://localhost:" + server.getAddress().getPort();
    }

    private SSLContext sslContext(File dir) throws Exception {
        dir.mkdirs();
        File keyStore = new File(dir, "keystore.p12");
        File cert = new File(dir, "pst.cer");
        if (!keyStore.exists() || !trustStore.exists()) {
            keyStore.delete();
            trustStore.delete();
            keytool("-genkeypair", "-alias", "pst", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "pst", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "pst", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/versioninfo.html")) {
            body = "pst";
        } else if (path.equals("/version")) {
            body = version;
        } else if (path.equals("/assets/config.json")) {
            body = "{\"pst_version\":\"" + version + "\",\"service_address\":\"" + url() + "\"}";
        } else if (path.equals("/serviceurl")) {
            body = url();
        } else if (path.equals("/api/SSOSettings")) {
            body = ssoBaseUrl == null ? "[]" : "[{\"BaseUrl\":\"" + ssoBaseUrl + "\"}]";
        } else if (path.equals("/api/ResourceLocation") && exchange.getRequestMethod().equals("POST")) {
            String location = exchange.getRequestURI().getRawQuery()
                    + " X-ENPS-APP-TOKEN=" + exchange.getRequestHeaders().getFirst("X-ENPS-APP-TOKEN");
            locations.add(location);
            System.out.println("ResourceLocation: " + location);
            body = "";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String version = args.length > 1 ? args[1] : "9.2.0.0";
        String sso = args.length > 2 ? args[2] : null;
        PstServer server = new PstServer(port, version, sso, new File("target/pst-stub"));
        System.out.println("PST stand-in at " + server.url() + ", version " + version
                + ", trust store " + server.trustStore.getAbsolutePath());
    }
}
