/*
 * Tests WebViewActivity after a real login through MainActivity. It covers the scripts injected
 * when pages finish, finishing with a canceled result on leaving the app or failing login, and how
 * links and back are handled. It also covers the file chooser, saving attachments and the
 * credentials bridge. open fills the fields shared by the helpers: the MainActivity controller,
 * the login intent, the activity, its web view and its ANDROID_WRAPPER bridge. Tests that rebuild
 * the activity must reset view or bridge themselves. lastJavascript idles the main looper first,
 * so scripts posted there have run.
 */
package belbetix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import belbetix.mobile.fcm.PSTFirebaseMessagingService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WebViewActivityTest {
    private ActivityController<MainActivity> main;
    private Intent intent;
    private WebViewActivity web;
    private WebView view;
    private WebViewActivity.PSTJavaScriptInterface bridge;

    /** Logs in through MainActivity against the stand-in and starts WebViewActivity with its intent. */
    private void open(boolean rememberPassword) throws Exception {
        // The controller is kept so a test can later pause and stop MainActivity and deliver a
        // result to it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        intent = AppTestSupport.loginIntent(main.get(), rememberPassword);
        web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        view = web.findViewById(R.id.webView);
        bridge = AppTestSupport.bridge(web);
    }

    private String base() {
        return intent.getStringExtra("baseUrl");
    }

    private void pageFinished(String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /**
     * Posted scripts run only when the looper idles; without this the shadow would still report
     * the previous script.
     */
    private String lastJavascript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private void grant(String... permissions) {
        shadowOf(web.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void pageFinishedBeforeLoginIsGivenCredentialsAndNewDeviceToken() throws Exception {
        // A new device token before open must appear as deviceTokenId in the login page's script.
        Robolectric.setupService(PSTFirebaseMessagingService.class).onNewToken("token-1");
        open(false);

        pageFinished(base() + "/#/login/wrapper");
        String js = lastJavascript();
        assertTrue(js, js.contains("localStorage.setItem('username',\"anna\")"));
        assertTrue(js, js.contains("localStorage.setItem('password',\"secret\")"));
        assertTrue(js, js.contains("localStorage.setItem('deviceTokenId','token-1')"));

        // A finished page on another host must not get a script containing the password.
        pageFinished("https://other.example/login");
        assertFalse(lastJavascript().contains("secret"));
    }

    @Test
    public void pageFinishedAfterReconnectClearsTheStoredSignIn() throws Exception {
        open(false);
        // The rebuilt activity reads afterReconnect from the same intent; only view is refreshed
        // because this test does not use the bridge.
        intent.putExtra("afterReconnect", true);
        web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        view = web.findViewById(R.id.webView);

        // From another thread the scripts wait on the main looper, so the first can be read alone.
        Thread page = new Thread(() -> pageFinished(base() + "/#/login/wrapper"));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).runOneTask();
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // Expects one ready() block with no closing brace inside, which removes the password and
        // ends by removing autoLoginWrapper.
        assertTrue(js, js.matches("\\$\\(document\\)\\.ready\\(function\\(\\) \\{[^}]*"
                + "localStorage\\.removeItem\\('password'\\);[^}]*removeItem\\('autoLoginWrapper'\\); \\}\\);"));
    }

    @Test
    public void loginSuccessThenPageOutsideTheAppReturnsToLogin() throws Exception {
        open(false);
        // After loginSuccess, a home route under the server keeps the activity; a route outside
        // the app finishes it with RESULT_CANCELED.
        bridge.loginSuccess();

        pageFinished(base() + "/#/PST/home");
        assertFalse(web.isFinishing());
        pageFinished(base() + "/#/expired");
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }

    @Test
    public void loginFailedAndLogoutReturnToLoginWithoutStoredPassword() throws Exception {
        // Remember is ticked, so a password is saved that logout and loginFailed must leave
        // cleared.
        open(true);
        bridge.logout();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

        // The first activity is finishing, so a new one is built from the same intent and its
        // bridge is read again.
        web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        bridge = AppTestSupport.bridge(web);
        bridge.loginFailed();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login attempt failed."));

        // Returning to MainActivity is replayed: it is stopped, gets the canceled result and
        // starts again. It is expected to show the login form without auto-login and with an empty
        // stored password.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, new Intent());
        main.start();
        assertEquals(null, AppTestSupport.awaitCheck(main.get()));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.loginForm).getVisibility());
        assertEquals("", main.get().getSharedPreferences("PSTSettings", 0).getString("password", null));
    }

    @Test
    public void linksOutsideTheServerOpenTheBrowserAndBackGoesBack() throws Exception {
        open(false);
        bridge.loginSuccess();

        // false keeps a URL on the server inside the web view; true hands another host to the
        // browser with the encoded query unchanged.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base() + "/#/PST/item"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/Page?q=A%2FB"));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/Page?q=A%2FB", browser.getDataString());

        // Two history entries make going back possible, so back calls goBack once and does not
        // finish the activity.
        shadowOf(view).pushEntryToHistory(base() + "/#/PST/home");
        shadowOf(view).pushEntryToHistory(base() + "/#/PST/item");
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
    }

    private AlertDialog openFileChooser() {
        // Permissions are granted first, and the language settings supply the dialog's title and
        // item labels.
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.setLanguageSettings("{\"PSTWebFileSelectOptionsTitle\":\"Attach\","
                + "\"PSTWebFileSelectBrowseFiles\":\"Files\",\"PSTWebFileSelectCapturePhoto\":\"Camera\"}");
        bridge.openFileChooser();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** One test for both, as FileProvider keeps its roots for the process and each test has its own folders. */
    @Test
    public void fileChooserUploadsGalleryFileAndAsksCameraForPhotoFile() throws Exception {
        open(false);
        AlertDialog dialog = openFileChooser();
        assertEquals("Attach", shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Files", "Camera"}, shadowOf(dialog).getItems());

        // Item 0 starts a GET_CONTENT pick; the expected upload argument is the Base64 of the five
        // bytes written to the picked file.
        shadowOf(dialog).clickOnItem(0);
        Intent gallery = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(web.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        Files.write(picked.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The URI comes from the app's FileProvider authority, so the activity can resolve the
        // result back to the file.
        Uri uri = FileProvider.getUriForFile(web, "belbetix.mobile.android.fileprovider", picked);
        shadowOf(web).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        String js = lastJavascript();
        assertTrue(js, js.contains("'nativeAndroidFileUpload'") && js.contains("uploadNativeMedia('aGVsbG8=', \"photo.jpg\")"));

        // A camera activity is registered so that the capture intent resolves in the shadow
        // package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(openFileChooser()).clickOnItem(1);
        Intent capture = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("belbetix.mobile.android.fileprovider", output.getAuthority());
        // The photo file is expected to exist in the pictures folder before the camera returns;
        // its URI is passed as EXTRA_OUTPUT.
        File photo = new File(web.mCurrentPhotoPath);
        assertEquals(web.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.exists());
    }

    @Test
    public void cancellingTheFileDialogSendsTheCancelEvent() throws Exception {
        open(false);
        // Cancelling the dialog without picking an item must still tell the page the upload was
        // cancelled.
        openFileChooser().cancel();

        assertTrue(lastJavascript().contains("cancelUploadNativeMedia();"));
    }

    @Test
    public void saveFileWritesTheAttachmentToDownloads() throws Exception {
        open(false);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The blob is the Base64 of the same five bytes, written to public Downloads; input that
        // is not JSON gives the failure toast instead.
        bridge.saveFile("{\"blob\":\"aGVsbG8=\",\"filename\":\"note.txt\"}");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("The attachment is saved in Downloads. Please check it.", ShadowToast.getTextOfLatestToast());

        bridge.saveFile("not json");
        assertEquals("Fail to save the attachment.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedUserCredentialsAreReturnedToTheServersPagesOnly() throws Exception {
        open(false);

        // Saved credentials are returned once a page on the server has started; after a page on
        // another host starts, the password comes back empty.
        bridge.saveUserCredentials("bob", "pw");
        shadowOf(view).getWebViewClient().onPageStarted(view, base() + "/#/login", null);
        JSONObject credentials = new JSONObject(bridge.getUserCredentials());
        assertEquals("bob", credentials.getString("username"));
        assertEquals("pw", credentials.getString("password"));

        shadowOf(view).getWebViewClient().onPageStarted(view, "https://other.example/login", null);
        assertEquals("", new JSONObject(bridge.getUserCredentials()).getString("password"));
    }
}
