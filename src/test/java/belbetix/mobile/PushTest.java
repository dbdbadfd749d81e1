/*
 * Tests how PSTFirebaseMessagingService handles data pushes depending on where WebViewActivity is
 * in its lifecycle. open logs in and keeps the web view's controller, so tests can pause, stop or
 * destroy it. push hands one message with message, type and guid data to a new service instance.
 * notifications reads what the shadow NotificationManager posted. The second test follows a
 * notification tap through MainActivity and login to the web view's navigation scripts.
 */
package belbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import belbetix.mobile.fcm.PSTFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class PushTest {
    private ActivityController<WebViewActivity> web;

    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Robolectric.buildActivity(WebViewActivity.class, AppTestSupport.loginIntent(main, false)).setup();
    }

    /**
     * Each call sets up a fresh service and calls onMessageReceived directly.
     */
    private static void push(String message, String type, String guid) {
        Robolectric.setupService(PSTFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("pst@fcm.googleapis.com")
                        .addData("message", message).addData("type", type).addData("guid", guid).build());
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * No notification is expected while the web view is resumed; after pause and stop, each push
     * posts one, and the tap intent returns to WebViewActivity with the push's type and guid.
     */
    @Test
    public void pushesBecomeNotificationsOnlyWhileTheWebViewIsNotInFront() throws Exception {
        open();
        push("Hi", "message", "g1");
        assertEquals(0, notifications().size());

        web.pause().stop();
        push("Hi", "message", "g1");
        push("Again", "task", "g2");
        assertEquals(2, notifications().size());
        Notification first = notifications().get(0);
        assertEquals("pst_default_channel", first.getChannelId());
        assertEquals("Hi", shadowOf(first).getContentText().toString());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("message", tap.getStringExtra("type"));
        assertEquals("g1", tap.getStringExtra("guid"));
    }

    @Test
    public void pushWhileWebViewIsGoneOpensMainActivityThenTheItemAfterLogin() throws Exception {
        open();
        // Once the web view is destroyed, the tap is expected to open MainActivity instead.
        web.pause().stop().destroy();
        push("Hi", "message", "g1");
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // MainActivity is started with the tap intent; awaitCheck lets its startup check finish
        // before the login form is filled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppTestSupport.awaitCheck(main);
        Intent next = AppTestSupport.login(main, "anna", "secret");
        WebViewActivity item = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView view = item.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Called from another thread, so that each script that runOnUiThread posts can be read in turn.
        Thread page = new Thread(() -> client.onPageFinished(view, next.getStringExtra("baseUrl") + "/#/PST/home"));
        page.start();
        page.join();
        List<String> scripts = new ArrayList<>();
        // Posted tasks run one at a time, and the script is recorded after each one, because the
        // shadow keeps only the last evaluated script.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            scripts.add(shadowOf(view).getLastEvaluatedJavascript());
        }
        // The guid must be stored as navigationData by some script, and navigation to the item
        // must be the final script.
        assertTrue(scripts.toString(), scripts.contains("$(document).ready(function() { localStorage.setItem('navigationData','g1'); });"));
        assertEquals("$(document).ready(function() { NavigateToItem(); });", scripts.get(scripts.size() - 1));
    }
}
