/*
 * Tests that device locations reach the server's location upload once the web page has passed its
 * location settings through the ANDROID_WRAPPER bridge. open logs in through MainActivity, starts
 * WebViewActivity with the resulting intent and sets the device token. Each test then passes
 * settings JSON and delivers a location, either as a broadcast to LocationUpdatesBroadcastReceiver
 * or directly to the activity's foreground callback. It then polls server.locations. The settings
 * must be set before the location arrives.
 */
package belbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import belbetix.mobile.location.LocationUpdatesBroadcastReceiver;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.PstServer;

@RunWith(AppTestRunner.class)
public class LocationTest {
    private PstServer server;
    private WebViewActivity web;

    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = AppTestSupport.loginIntent(main, false);
        // Returns the same cached server that loginIntent connected to, with its locations list
        // cleared, so the list holds only this test's uploads.
        server = AppTestSupport.server(true, "9.2.0.0", null);
        web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The id set here is the DeviceId value in the expected upload.
        MainApplication.setDeviceTokenID("device-1");
    }

    private void setLocationParams(String json) {
        AppTestSupport.bridge(web).setLocationParams(json);
    }

    private static LocationResult result(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return LocationResult.create(Collections.singletonList(location));
    }

    private void broadcast(LocationResult result) {
        // An explicit intent carries the receiver's action and the extra name Play services uses
        // for a LocationResult; idling the main looper lets the receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(RuntimeEnvironment.getApplication(), LocationUpdatesBroadcastReceiver.class)
                        .setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
                        .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The server value ends in a slash; the expected upload shows the path URL-encoded and the
     * username upper-cased.
     */
    private String params() {
        return "{\"apptoken\":\"app-token\",\"server\":\"" + server.url() + "/\",\"database\":\"db\","
                + "\"path\":\"/sites/a\",\"username\":\"anna\"}";
    }

    @Test
    public void backgroundLocationIsPostedToResourceLocation() throws Exception {
        open();
        setLocationParams(params());
        broadcast(result(1.5, 2.5));

        // The upload finishes off the main thread, so waitFor keeps idling the looper for up to 20
        // seconds until an entry appears.
        AppTestSupport.waitFor(() -> !server.locations.isEmpty());
        // Worked example: latitude 1.5 and longitude 2.5 give Lat=1.5&Lon=2.5, and /sites/a
        // becomes %2Fsites%2Fa; the app token follows as a header.
        assertEquals(Collections.singletonList("Database=db&Path=%2Fsites%2Fa&userId=ANNA&Lat=1.5&Lon=2.5"
                + "&DeviceId=device-1 X-ENPS-APP-TOKEN=app-token"), server.locations);
    }

    @Test
    public void malformedParamsStopUploads() throws Exception {
        open();
        setLocationParams(params());
        // Settings with only an app token replace the good ones, and the broadcast made meanwhile
        // must send nothing; so the first upload recorded is the 3.5/4.5 one sent after the
        // settings are restored.
        setLocationParams("{\"apptoken\":\"app-token\"}");
        broadcast(result(1.5, 2.5));
        setLocationParams(params());
        broadcast(result(3.5, 4.5));

        AppTestSupport.waitFor(() -> !server.locations.isEmpty());
        assertEquals(true, server.locations.get(0).contains("Lat=3.5&Lon=4.5"));
    }

    @Test
    public void foregroundLocationCallbackReachesTheServer() throws Exception {
        // Fine location is granted before open, so the foreground path runs with the permission
        // already present.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        setLocationParams(params());

        // The callback is a private field, so it is read by reflection and called directly with a
        // result.
        Field callback = WebViewActivity.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(web)).onLocationResult(result(5.5, 6.5));
        AppTestSupport.waitFor(() -> !server.locations.isEmpty());
        assertEquals(true, server.locations.get(0).contains("Lat=5.5&Lon=6.5"));
    }
}
