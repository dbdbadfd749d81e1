/*
 * Runs the app once under Robolectric and prints what a person would see at each step. It builds
 * MainActivity and waits for its startup check. If a server is given, it types the address and
 * presses Connect. If a user is also given and the login form is showing, it logs in. After each
 * step, show prints any new toast and then either the activity that was started or the visible
 * forms. The run stops at the first step that starts another activity or when the next setting is
 * empty.
 */
package belbetix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android does (MainApplication, then the launcher MainActivity)
 * and prints what the screen shows. Not part of the test run: the README says how to run it.
 * Settings: -Dserver=address -Duser=name -Dpassword=secret.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
    /**
     * Latest toast already printed; ShadowToast keeps returning the same latest text until a new
     * toast appears, so this stops repeats.
     */
    private String lastToast;

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "");
        String user = System.getProperty("user", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records a permission request made during setup; it is printed so the
        // first-start prompt shows in the output.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("Asks for permission: "
                    + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
        if (!show(activity, AppTestSupport.awaitCheck(activity)) || server.isEmpty()) {
            return;
        }
        System.out.println("Typing server address " + server + " and pressing Connect");
        // A server with SSO starts the web view at Connect, so show returns false and the login
        // step is skipped.
        if (!show(activity, AppTestSupport.connect(activity, server)) || user.isEmpty()
                || activity.findViewById(R.id.loginForm).getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println("Typing user " + user + " and pressing Log in");
        // The password defaults to empty and is sent anyway, so the app's answer to an empty
        // password is printed like any other step.
        show(activity, AppTestSupport.login(activity, user, System.getProperty("password", "")));
    }

    /** Prints what the app shows after a check; false once another activity has started. */
    private boolean show(MainActivity activity, Intent next) {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("Toast: " + toast);
            lastToast = toast;
        }
        if (next != null) {
            System.out.println("Started " + next.getComponent().getShortClassName() + " with " + next.getExtras());
            // Only a WebViewActivity intent is started a second time, so that the URL its web view
            // loads can be reported.
            if (next.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                System.out.println("Web view loads " + AppTestSupport.startUrl(next));
            }
            return false;
        }
        // Each view is checked on its own, so more than one can be printed.
        for (int id : new int[] {R.id.webserviceForm, R.id.loginForm, R.id.loaderSpinner}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("Shown: " + activity.getResources().getResourceEntryName(id));
            }
        }
        return true;
    }
}
