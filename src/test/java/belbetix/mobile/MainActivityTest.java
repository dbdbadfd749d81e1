/*
 * Tests MainActivity's start and login flow: which of the server form, login form and spinner is
 * visible, which toast appears, and what the WebViewActivity intent carries and loads. start
 * builds a fresh activity and stores it in the field that connect, login and visibility act on.
 * connect and login type into the forms and then wait in awaitCheck. They return the started
 * intent, or null when the app stays on MainActivity. startAtLogin configures the server, starts
 * the app and connects, which leaves the login form showing.
 */
package belbetix.mobile;

import static belbetix.mobile.AppTestSupport.awaitCheck;
import static belbetix.mobile.AppTestSupport.startUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PstServer;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * The field is overwritten, so in tests that start twice the helpers act on the second
     * activity.
     */
    private MainActivity start() {
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent connect(String address) throws Exception {
        return AppTestSupport.connect(activity, address);
    }

    private Intent login(String username, String password) throws Exception {
        return AppTestSupport.login(activity, username, password);
    }

    /** Starts the app and connects to the stand-in with these settings, which shows the login form. */
    private PstServer startAtLogin(boolean secure, String version) throws Exception {
        // secure picks HTTPS with the trusted certificate or plain HTTP; version is the value the
        // tests later expect as endpointVersion.
        PstServer server = AppTestSupport.server(secure, version, null);
        start();
        connect(server.url());
        return server;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(activity.getString(R.string.pref_file_name), 0);
    }

    @Test
    public void startWithNoSavedServerShowsServerForm() {
        // Checks that the runner created the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        start();

        assertEquals(View.VISIBLE, visibility(R.id.webserviceForm));
        assertEquals(View.GONE, visibility(R.id.loginForm));
        assertEquals(View.GONE, visibility(R.id.loaderSpinner));
    }

    @Test
    public void serverWithoutSsoShowsLoginForm() throws Exception {
        PstServer server = AppTestSupport.server(true, "9.2.0.0", null);
        start();

        // An address with a trailing slash is also accepted; null means no activity was started.
        assertNull(connect(server.url() + "/"));
        assertEquals(View.VISIBLE, visibility(R.id.loginForm));
        assertEquals(View.GONE, visibility(R.id.webserviceForm));
    }

    @Test
    public void serverWithSsoStartsWebViewWithHasSso() throws Exception {
        PstServer server = AppTestSupport.server(true, "9.2.0.0", "https://SSO.example/auth");
        start();

        Intent next = connect(server.url());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("hasSSO", false));
        assertTrue(MainApplication.ssoUrls.contains("https://sso.example/auth"));
        // With SSO the web view opens the plain login route; the non-SSO logins below open wrapper
        // routes.
        assertEquals(server.url() + "/#/login", startUrl(next));
    }

    @Test
    public void wrongOrEmptyAddressShowsToastAndServerFormAgain() throws Exception {
        start();
        // An unreachable port and a blank address must both fail the same way; the toast is reset
        // each pass so the check sees this pass's toast.
        for (String address : new String[] {"https://localhost:1", " "}) {
            ShadowToast.reset();
            assertNull(connect(address));
            assertEquals("Incorrect server URL. Please check it.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, visibility(R.id.webserviceForm));
        }
    }

    @Test
    public void loginStartsWebViewWithCredentialsAndVersion() throws Exception {
        PstServer server = startAtLogin(true, "9.2.0.0");

        // Spaces around the username are expected to be trimmed; the password passes unchanged.
        Intent next = login(" anna ", "secret");
        assertEquals("anna", next.getStringExtra("username"));
        assertEquals("secret", next.getStringExtra("password"));
        assertEquals(server.url(), next.getStringExtra("baseUrl"));
        assertEquals("9.2.0.0", next.getStringExtra("endpointVersion"));
        assertEquals(server.url() + "/#/login/wrapper", startUrl(next));
    }

    @Test
    public void versionFromConfigBefore92OpensLoginFromWrapper() throws Exception {
        PstServer server = startAtLogin(true, "9.1");

        Intent next = login("anna", "secret");
        assertEquals("9.1", next.getStringExtra("endpointVersion"));
        assertEquals(server.url() + "/#/login_from_wrapper", startUrl(next));
    }

    @Test
    public void emptyPasswordShowsToast() throws Exception {
        startAtLogin(true, "9.2.0.0");

        assertNull(login("anna", ""));
        assertEquals("Username and password can not be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.loginForm));
    }

    /**
     * Over plain HTTP, connecting still reaches the login form, but login is refused with a toast
     * and the server form shows again.
     */
    @Test
    public void httpServerIsRefused() throws Exception {
        startAtLogin(false, "9.2.0.0");

        assertNull(login("anna", "secret"));
        assertEquals("Endpoint must be a secure address.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.webserviceForm));
    }

    /**
     * Logging in with remember ticked saves both values; the second start logs in without any
     * typing, so awaitCheck alone returns the intent.
     */
    @Test
    public void rememberedPasswordLogsInByItselfOnNextStart() throws Exception {
        start();
        AppTestSupport.loginIntent(activity, true);
        assertEquals("anna", settings().getString(activity.getString(R.string.pref_username), ""));
        assertEquals("secret", settings().getString(activity.getString(R.string.pref_password), ""));

        start();
        Intent next = awaitCheck(activity);
        assertEquals("secret", next.getStringExtra("password"));
    }

    @Test
    public void changedServerShowsAlertAndOkReconnects() throws Exception {
        PstServer server = AppTestSupport.server(true, "9.2.0.0", null);
        // Saved preferences whose current and last endpoints differ are expected to raise the
        // alert at start; OK then reconnects to the current endpoint and shows the login form.
        RuntimeEnvironment.getApplication().getSharedPreferences("PSTSettings", 0).edit()
                .putString("webserviceEndpoint", server.url())
                .putString("lastWebserviceEndpoint", "https://old.example").commit();
        start();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_msg), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(awaitCheck(activity));
        assertEquals(View.VISIBLE, visibility(R.id.loginForm));
    }

    @Test
    public void privacyPolicyLinkOpensBrowser() throws Exception {
        startAtLogin(true, "9.2.0.0");

        // nextStarted skips permission-request intents, so the intent returned is the browser view
        // intent.
        activity.findViewById(R.id.copyrightLabel).performClick();
        Intent browser = AppTestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://policy.example/privacy-policy.html", browser.getDataString());
    }
}
