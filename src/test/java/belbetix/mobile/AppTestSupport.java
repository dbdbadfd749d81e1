package belbetix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.PstServer;

/**
 * Shared by the tests and AppStart: the stand-in server, which keeps its certificate in target/pst-stub, where
 * the pom's javax.net.ssl.trustStore finds it, and waiting on the app's checks.
 */
final class AppTestSupport {
    /**
     * One cached server per kind: index 0 is plain HTTP and index 1 is HTTPS. Each kind is created
     * once and keeps its port for the whole run.
     */
    private static final PstServer[] servers = new PstServer[2];

    /** The stand-in server, HTTPS and trusted when secure, else plain HTTP, with these settings. */
    static PstServer server(boolean secure, String version, String ssoBaseUrl) throws Exception {
        int i = secure ? 1 : 0;
        if (servers[i] == null) {
            // Port 0 lets the system pick a free port. The certificate folder is passed only for
            // HTTPS.
            servers[i] = new PstServer(0, version, ssoBaseUrl, secure ? new File("target/pst-stub") : null);
        }
        PstServer server = servers[i];
        // A reused server takes the new settings and drops the locations posted by earlier tests,
        // so each caller starts from the same state.
        server.version = version;
        server.ssoBaseUrl = ssoBaseUrl;
        server.locations.clear();
        return server;
    }

    /** The next activity that the activity started, passing over permission requests. */
    static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Permission requests are recorded as started activities too. Skipping them leaves only
        // the app's own screens to compare.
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

    /** Logs in through MainActivity against the stand-in; returns the intent that starts WebViewActivity. */
    static Intent loginIntent(MainActivity main, boolean rememberPassword) throws Exception {
        connect(main, server(true, "9.2.0.0", null).url());
        ((CheckBox) main.findViewById(R.id.passwordCheck)).setChecked(rememberPassword);
        return login(main, "anna", "secret");
    }

    /** Starts WebViewActivity with the intent and returns the URL that its web view loads. */
    static String startUrl(Intent intent) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The ANDROID_WRAPPER object that the activity handed to its web view. */
    static WebViewActivity.PSTJavaScriptInterface bridge(WebViewActivity web) {
        return (WebViewActivity.PSTJavaScriptInterface) shadowOf((WebView) web.findViewById(R.id.webView))
                .getJavascriptInterface("ANDROID_WRAPPER");
    }

    /** Waits while MainActivity's spinner shows; returns the activity that it started, if any. */
    static Intent awaitCheck(Activity activity) throws InterruptedException {
        View spinner = activity.findViewById(R.id.loaderSpinner);
        // A one-element array, because the lambda cannot assign a local. It holds the started
        // intent that ended the wait.
        Intent[] next = new Intent[1];
        // nextStarted removes the intent from the queue, so it is kept here rather than read
        // again. A started activity ends the wait even while the spinner shows.
        waitFor(() -> (next[0] = nextStarted(activity)) != null || spinner.getVisibility() != View.VISIBLE);
        return next[0];
    }

    /** Runs the main looper until done holds, for at most 20 seconds, while background tasks work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // On timeout this returns without failing, and the callers' asserts report what was not
        // reached.
        long end = System.currentTimeMillis() + 20000;
        // Idles once before the first check, so work already posted runs even if done holds at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets background threads, which the looper does not run, make progress
            // before the next idle.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
