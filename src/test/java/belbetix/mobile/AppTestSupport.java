package belbetix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.PstServer;

/** Shared by the tests and AppStart: the stand-in server, trust in its certificate, and waiting on the app's checks. */
final class AppTestSupport {
    private static PstServer server;

    static PstServer server(String version, String ssoBaseUrl) throws Exception {
        if (server == null) {
            server = new PstServer(0, version, ssoBaseUrl, Files.createTempDirectory("pst").toFile());
            trust(server.trustStore);
        }
        server.version = version;
        server.ssoBaseUrl = ssoBaseUrl;
        server.locations.clear();
        return server;
    }

    /** Has the app's connections (HttpURLConnection and Apache's client) trust the stand-in's certificate. */
    static void trust(File trustStore) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PstServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            keyStore.load(in, PstServer.PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Runs the main looper until done holds, for at most 20 seconds, while background tasks work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
