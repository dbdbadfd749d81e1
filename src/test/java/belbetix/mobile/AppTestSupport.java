package belbetix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
    private static final PstServer[] servers = new PstServer[2];

    /** The stand-in server, HTTPS and trusted when secure, else plain HTTP, with these settings. */
    static PstServer server(boolean secure, String version, String ssoBaseUrl) throws Exception {
        int i = secure ? 1 : 0;
        if (servers[i] == null) {
            servers[i] = new PstServer(0, version, ssoBaseUrl, secure ? Files.createTempDirectory("pst").toFile() : null);
            if (secure) {
                trust(servers[i].trustStore);
            }
        }
        PstServer server = servers[i];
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

    /** The next activity that the activity started, passing over permission requests. */
    static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Types the address into MainActivity's server form and presses Connect; see awaitCheck. */
    static Intent connect(Activity activity, String address) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.endpointAddressField)).setText(address);
        activity.findViewById(R.id.connectToService).performClick();
        return awaitCheck(activity);
    }

    /** Types the user into MainActivity's login form and presses Log in; see awaitCheck. */
    static Intent login(Activity activity, String username, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.usernameField)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return awaitCheck(activity);
    }

    /** Waits while MainActivity's spinner shows; returns the activity that it started, if any. */
    static Intent awaitCheck(Activity activity) throws InterruptedException {
        View spinner = activity.findViewById(R.id.loaderSpinner);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null || spinner.getVisibility() != View.VISIBLE);
        return next[0];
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
