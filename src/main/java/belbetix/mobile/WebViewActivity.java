/*
 * Hosts a full-screen WebView that opens the server's web app at a login route, seeds the page's
 * localStorage with credentials and a device token, and exposes a JavaScript bridge named
 * ANDROID_WRAPPER so the page can report login results, ask for file picking or saving, and read
 * or write stored credentials. Login state lives in loggedIn and loggedInWeb, which are set both
 * by URL checks in onPageFinished (the "#/PST" marker) and by bridge calls; losing the session
 * goes through returnToLogin, which clears cookies and, unless SSO keeps it open, finishes with
 * RESULT_CANCELED. Every native-to-page call goes through loadJavascript, which runs on the UI
 * thread and shows a toast for any string result. Location updates are delivered to a callback
 * while the activity is resumed and to a broadcast PendingIntent while it is paused. Picked or
 * captured images are Base64-encoded and handed to the page as a 'nativeAndroidFileUpload' event
 * on globalAttachmentForm.
 */
package belbetix.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import belbetix.mobile.location.LocationUpdatesBroadcastReceiver;
import belbetix.mobile.location.UpdateLocationTask;
import belbetix.mobile.util.CloseEnpointAlertInterface;
import belbetix.mobile.util.Utils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CloseEnpointAlertInterface so the endpoint-changed alert shown in onResume can call
 * back into onAlertClose.
 */
public class WebViewActivity extends Activity implements CloseEnpointAlertInterface {
    /**
     * Holds the most recently created instance; setLanguageSettings uses it as the context and
     * activity for the notification permission calls.
     */
    private static WebViewActivity currentActivity;

    /**
     * Message code understood by the showWebView handler; any other code is ignored.
     */
    public static final int SET_VISIBLE = 1;
    private WebView pstWebView;
    private String baseUrl;
    /**
     * Static so callers can query isActive and isWebDestroyed without an instance; active becomes
     * true only in onResume's same-endpoint branch and false again in onStop and onDestroy.
     */
    private static boolean active = false;
    /**
     * Starts true, is cleared by onResume (same-endpoint branch) and onStop, and becomes true
     * again only in onDestroy.
     */
    private static boolean destroyed = true;

    public static boolean isActive() { return active; }

    /**
     * Filled by the page through setLanguageSettings; showPictureDialog reads its labels from it.
     */
    private JSONObject languageSettingsJson;

    /**
     * Request codes for startActivityForResult, compared in onActivityResult to choose between the
     * gallery and camera branches.
     */
    private static final int CAMERA_RESULT_CODE = 2;
    private static final int GALLERY_RESULT_CODE = 1;

    /**
     * Set by the page through setLocationParams; until then updateUserLocation sends nothing.
     */
    private String locationDataStr;

    /**
     * Push payload copied from the launch intent; it is consumed once in onPageFinished after the
     * page reaches "#/PST", then both fields are cleared.
     */
    private String pushGuid;
    private String pushType;

    /**
     * Values passed in by the launching activity; username and password are written into the
     * page's localStorage on each unauthenticated page load.
     */
    private String username;
    private String password;
    private boolean hasSSO;
    private String endpointVersion;

    /**
     * Preference file and key names, loaded from string resources in onCreate; onResume and the
     * bridge's credential methods depend on them being set first.
     */
    private String SETTINGS_PREF_FILE;
    private String SETTINGS_KEY_USERNAME;
    private String SETTINGS_KEY_PASSWORD;
    private String SETTINGS_KEY_WEBSERVICE;
    private String SETTINGS_KEY_LAST_WEBSERVICE;
    /**
     * Lower-cased by setAuthAppUrl; an empty value means there is no auth app, and URLs containing
     * a non-empty value are treated as part of the app both for navigation and for the logged-out
     * check.
     */
    private String authAppUrl = "";
    // The page the web view is on; only the server's own pages are given the stored credentials.
    private volatile String pageUrl = "";

    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * One-shot flag: the first onPageFinished clears a fixed set of localStorage keys when it is
     * true, then resets it.
     */
    private boolean afterReconnect = false;
    /**
     * loggedIn follows the page's URL and bridge calls; loggedInWeb becomes true only through
     * loginSuccess and gates whether foreign links open in an external browser.
     */
    private Boolean loggedIn;
    private Boolean loggedInWeb;

    /**
     * Permission request codes, distinguished in onRequestPermissionsResult; the numbers overlap
     * the activity result codes but are delivered through a different callback.
     */
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
    public final int REQUEST_CODE_ASK_SAVE_FILE_PERMISSIONS = 2;

    /**
     * App lifecycle
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fullscreen);

        // Created before onResume and onPause run, since both register or remove updates on this
        // client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Get resource string value of the setting names
        SETTINGS_KEY_WEBSERVICE = getString(R.string.pref_webservice_endpoint);
        SETTINGS_KEY_LAST_WEBSERVICE = getString(R.string.pref_last_webservice_endpoint);
        SETTINGS_PREF_FILE = getString(R.string.pref_file_name);
        SETTINGS_KEY_USERNAME = getString(R.string.pref_username);
        SETTINGS_KEY_PASSWORD = getString(R.string.pref_password);

        Intent intent = getIntent();

        // Stored as given here; onResume normalises it with Utils.processEndpointString before
        // comparing it with the saved endpoint.
        baseUrl = intent.getStringExtra("baseUrl");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        hasSSO = intent.getBooleanExtra("hasSSO", false);
        endpointVersion = intent.getStringExtra("endpointVersion");
        afterReconnect = intent.getBooleanExtra("afterReconnect", false);

        pushGuid = intent.getStringExtra("guid");
        pushType = intent.getStringExtra("type");

        // The push extras are removed after being copied so that the first onResume, which reads
        // the same extras from getIntent(), finds none; this launch's push is handled by
        // onPageFinished instead of being applied twice.
        intent.removeExtra("guid");
        intent.removeExtra("type");

        loggedIn = false;
        loggedInWeb = false; // This variable is used to detect if user logged in when LoggedIn variable is set to false because of session expired

        pstWebView = findViewById(R.id.webView);
        // initWebView loads the start URL, so baseUrl, hasSSO and endpointVersion must already be
        // read from the intent.
        initWebView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Background broadcast updates registered by onPause are removed first so only the
        // foreground callback receives fixes while the activity is visible.
        removeBackgroundLocationUpdates();

        if (MainApplication.hasLocationPermissions) {
            startLocationUpdates();
        }

        SharedPreferences settings = getSharedPreferences(SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        // Both sides are normalised and then compared ignoring case and surrounding whitespace, so
        // a difference in letter case alone does not count as a changed endpoint.
        String currentSavedWebservice = Utils.processEndpointString(settings.getString(SETTINGS_KEY_WEBSERVICE, ""));
        baseUrl = Utils.processEndpointString(baseUrl);

        if (!currentSavedWebservice.trim().toLowerCase().equals(baseUrl.trim().toLowerCase())) {
            // The saved endpoint wins: it replaces baseUrl, is written back to both the current
            // and last-endpoint keys, and the alert is shown; in this branch active and destroyed
            // are left unchanged.
            baseUrl = currentSavedWebservice;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SETTINGS_KEY_WEBSERVICE, Utils.processEndpointString(currentSavedWebservice));
            editor.putString(SETTINGS_KEY_LAST_WEBSERVICE, Utils.processEndpointString(currentSavedWebservice));
            editor.commit();
            Utils.showDiffEndpointAlert(this, this);

        } else {
            destroyed = false;
            active = true;
            // Reads the extras of the intent set by onNewIntent, so a push arriving while the
            // activity already exists is handled here rather than in onPageFinished.
            Intent intent = getIntent();
            String curGuid = intent.getStringExtra("guid");
            String curType = intent.getStringExtra("type");

            // We cannot keep this info in the intent, otherwise them keep coming back as if the app was opened again every time it is brought back to front
            // So we need to clear them as soon as we use them
            intent.removeExtra("guid");
            intent.removeExtra("type");

            // A push is applied only once logged in; a "message" push stores its guid for the page
            // and navigates at once if the current page is the "#/PST" view, and the pending
            // fields are cleared so onPageFinished cannot replay it.
            if (loggedIn && curGuid != null && curType != null) {
                Log.i("onStart", "pushGuid: " + curGuid);
                if (curType.equals("message")) {
                    savePushData(curGuid);
                    if (loggedIn && pstWebView.getOriginalUrl().contains("#/PST")) {
                        docReadyLoadJS("function() { NavigateToItem(); }");
                    }
                }
                pushType = null;
                pushGuid = null;
            }

            // Each return to the foreground while logged in asks the page to run its ReconnectRTU
            // function once the DOM is ready.
            if(loggedIn) {
                docReadyLoadJS("function() {" +
                                "     if (ReconnectRTU) {" +
                                "         ReconnectRTU();" +
                                "     }" +
                                "}");
            }
        }

    }

    @Override
    public void onStop() {
        // The activity still exists after onStop, so destroyed stays false while active becomes
        // false.
        super.onStop();
        active = false;
        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        active = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Swaps foreground updates for background ones: the callback is removed and a
        // PendingIntent request is registered so fixes keep reaching
        // LocationUpdatesBroadcastReceiver while paused; onResume reverses this.
        stopLocationUpdates();
        requestBackgroundLocationUpdates();
    }

    /**
     * App lifecycle complete.
     *
     */

    /**
     * Location requests
     *
     */

    private PendingIntent getPendingIntent() {
        // Built with the same action, request code 0 and flags on every call, so each
        // PendingIntent matches the earlier one and removeBackgroundLocationUpdates can cancel
        // what requestBackgroundLocationUpdates registered.
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void requestBackgroundLocationUpdates() {
        if (MainApplication.hasLocationPermissions) {
            // Any exception, such as a SecurityException when location permission is missing, is
            // ignored and no background request is registered.
            try {
                createLocationRequest();
                fusedLocationClient.requestLocationUpdates(locationRequest, getPendingIntent());
            } catch (Exception e) { }
        }
    }

    public void removeBackgroundLocationUpdates() {
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(getPendingIntent());
    }

    private void stopLocationUpdates() {
        try {
            if (fusedLocationClient != null)
                fusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) { }
    }

    private void createLocationRequest() {
        // Created lazily and shared by the foreground and background requests: interval 300000 ms
        // (5 minutes), fastest 200000 ms (3 min 20 s), balanced power accuracy.
        if (locationRequest == null) {
            // Create the location request to start receiving updates
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(300000);
            locationRequest.setFastestInterval(200000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    private void createLocationCallback() {
        // Created once and reused, so the instance passed to removeLocationUpdates in
        // stopLocationUpdates is the same one registered in startLocationUpdates.
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    updateUserLocation(locationResult.getLastLocation());
                }
            };
        }
    }

    /**
     * Supplies an immediate fix from the last known location before the periodic updates begin; a
     * null location is skipped.
     */
    private void getCurrentLocation() {
        try {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                updateUserLocation(location);
                            }
                        }
                    });
        } catch(SecurityException ex) { }
    }

    private void startLocationUpdates() {
        try {
            // The request and callback must exist before registration; a null Looper makes the
            // client deliver callbacks on the calling thread's Looper, which here is the main
            // thread.
            createLocationRequest();
            createLocationCallback();

            getCurrentLocation();
            fusedLocationClient.requestLocationUpdates(locationRequest,  locationCallback, null);
        } catch (SecurityException e) { }
    }

    private void updateUserLocation(Location currentLocation) {
        // Nothing is sent until the page has provided location parameters through
        // setLocationParams.
        if (currentLocation != null && locationDataStr != null) {
            new UpdateLocationTask().execute(currentLocation);
        }
    }

    public void savePushData(String guid) {
        // Writes the guid into localStorage under 'navigationData' once the DOM is ready; the guid
        // is placed between single quotes as given.
        docReadyLoadJS("function() { localStorage.setItem('navigationData','" + guid + "'); }");
    }
    /**
     * Location requests complete.
     */

    public void unbindUploadEvent() {
        // Dispatches the upload event without a file detail; this path runs on a cancelled
        // activity result, when no file data could be built, and when the picture dialog is
        // cancelled.
        String js = "function cancelUploadNativeMedia() { var eventAwesome = new CustomEvent('nativeAndroidFileUpload', { bubbles: false }); globalAttachmentForm.dispatchEvent(eventAwesome)}; cancelUploadNativeMedia();";
        loadJavascript(js);
    }

    /***
    * Wraps passed in JS into a documentReady script block and executes it
    *
    * @param js
    */

    public void docReadyLoadJS(String js) { loadJavascript("$(document).ready(" + js + ");"); }

    public void loadJavascript(String js) {
        // Posted to the UI thread because evaluateJavascript must run there, while bridge methods
        // that trigger scripts are invoked on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback receives the script's final value as JSON text; a JSON string
                    // becomes a long toast, so a script ending in the string Saved arrives as
                    // "\"Saved\"" and shows Saved, while null, numbers and objects show nothing.
                    pstWebView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            final JsonReader reader = new JsonReader(new StringReader(s));
                            // Lenient mode lets the reader accept the bare value that
                            // evaluateJavascript returns.
                            reader.setLenient(true);

                            try {
                                if(reader.peek() != JsonToken.NULL) {
                                    if(reader.peek() == JsonToken.STRING) {
                                        String msg = reader.nextString();
                                        if(msg != null){
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("TAG", "MainActivity: IOException", e);
                            } finally {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    // NOOP
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.i("ANDROID_WRAPPER", ex.getMessage());
                }
            }
        });
    }

    /***
    * returns a boolean indicating whether or not the activity is destroyed
    *
    */
    public static boolean isWebDestroyed() { return destroyed; }

    /**
     * Cookies are always cleared; with SSO and no override the activity stays open, otherwise the
     * page's deviceTokenId is removed and the activity finishes with RESULT_CANCELED.
     */
    private void returnToLogin(String errorText, boolean overrideSSO) {
        if(!errorText.isEmpty()) { Toast.makeText(this, errorText, Toast.LENGTH_LONG).show(); }

        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            try {
                cookieManager.removeAllCookies(null);
            } catch (Exception e) { }
        }

        if (!hasSSO || overrideSSO) {
            String js = "function() { localStorage.removeItem('deviceTokenId'); }";
            docReadyLoadJS(js);
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * File upload related
     *
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // The three results line up with the CAMERA, READ and WRITE order used in
                // checkPicturePermissions; the dialog opens only if all three were granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED)
                    showPictureDialog();
                else {
                    // Check permission for upload file
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.CAMERA);
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;

            case REQUEST_CODE_ASK_SAVE_FILE_PERMISSIONS:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The pending file data is taken and cleared before saving, so a later grant
                    // cannot save the same data again.
                    String localBase64FileDataTmp = this.localBase64FileData;
                    this.localBase64FileData = null;

                    saveAttachment(localBase64FileDataTmp);
                } else {
                    // Check permission for attachment
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks only when at least one permission is missing; otherwise opens the dialog at once, and
     * after a request the dialog opens from onRequestPermissionsResult.
     */
    private void checkPicturePermissions(int permissionRequestCode, Context ctx) {
        String[] permissionArray = new String[3];
        permissionArray[0] = Manifest.permission.CAMERA;
        permissionArray[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissionArray[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if(!hasPermissions(ctx, permissionArray)) {
            ActivityCompat.requestPermissions((Activity) ctx, permissionArray, permissionRequestCode);
        } else {
            showPictureDialog();
        }
    }

    /**
     * Holds the file JSON from saveFile while the write-permission request is pending; null when
     * nothing is waiting.
     */
    private String localBase64FileData = null;

    /**
     * If write permission is missing the data is stashed and requested for, otherwise it is saved
     * at once and any earlier stash is dropped.
     */
    private void checkAttachmentPermissions(int permissionRequestCode, String base64blob, Context ctx) {
        String[] permissionArray = new String[1];
        permissionArray[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if(!hasPermissions(ctx, permissionArray)) {
            localBase64FileData = base64blob;

            ActivityCompat.requestPermissions((Activity) ctx, permissionArray, permissionRequestCode);
        } else {
            localBase64FileData = null;
            saveAttachment(base64blob);
        }
    }

    /**
     * Returns true below API 23 or when the context or list is null; otherwise returns false at
     * the first permission not granted, for example CAMERA granted but READ_EXTERNAL_STORAGE
     * denied gives false.
     */
    private boolean hasPermissions(Context con, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && con != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(con, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set by createImageFile just before the camera starts and read by onActivityResult to load
     * and name the captured photo.
     */
    public String mCurrentPhotoPath;
    public String mCurrentPhotoName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled result from any request tells the page the upload was abandoned.
        if (resultCode == Activity.RESULT_CANCELED) {
            unbindUploadEvent();
        } else if(requestCode == GALLERY_RESULT_CODE || requestCode == CAMERA_RESULT_CODE) {
            String fileData = null;
            // Default name of the form file_yyyyMMdd_HHmmss, replaced by the gallery item's
            // display name or the camera file's name when those are found.
            String fileName = "file_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            switch(requestCode) {
                case GALLERY_RESULT_CODE:
                    if(intent != null) {
                        Uri pickedImage = intent.getData();

                        byte[] bytearray = null;
                        InputStream content = null;

                        try {
                            // Without READ_EXTERNAL_STORAGE nothing is read, bytearray stays null
                            // and the page receives the cancel event.
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                content = this.getContentResolver().openInputStream(pickedImage);
                                bytearray = readBytes(content);
                                // The content resolver's DISPLAY_NAME column gives the name the
                                // picker shows, which replaces the timestamp default.
                                Cursor cursor = getContentResolver().query(pickedImage, null, null, null, null);
                                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                cursor.moveToFirst();
                                fileName = cursor.getString(nameIndex);
                                cursor.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
                        } finally {
                            if (content != null) {
                                try {
                                    content.close();
                                } catch (Exception ex) {
                                    //NOOP
                                }
                            }
                        }

                        // Bytes already read are uploaded even if the file name lookup failed
                        if (bytearray != null) {
                            fileData = Base64.encodeToString(bytearray, Base64.NO_WRAP);
                        }
                    }
                    break;
                case CAMERA_RESULT_CODE:
                    Bitmap bm = null;
                    ByteArrayOutputStream out = null;
                    try {
                        // The captured file is decoded and recompressed as JPEG at quality 50; if
                        // decoding yields no bitmap the exception is caught, fileData stays null
                        // and the upload is cancelled.
                        bm = BitmapFactory.decodeFile(mCurrentPhotoPath);
                        out = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        fileName = mCurrentPhotoName;
                        fileData = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                        bm.recycle();
                    } catch (Exception e) {
                        fileData = null;
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                                out.close();
                            } catch (Exception exOut) {
                                //NOOP
                            }
                        }
                    }
                    break;
            }

            if(fileData != null) {
                // Base64 with NO_WRAP contains no quotes or line breaks, so it can sit inside
                // single quotes; the file name goes through JSONObject.quote so names with quotes
                // or backslashes remain a valid JavaScript string.
                loadJavascript("function uploadNativeMedia(data, filename) {  var eventAwesome = new CustomEvent('nativeAndroidFileUpload', { bubbles: false, detail: { file: data, fileName: filename } }); globalAttachmentForm.dispatchEvent(eventAwesome)}; uploadNativeMedia('" + fileData + "', " + JSONObject.quote(fileName) + ");" );
            } else {
                unbindUploadEvent();
            }
        }
    }


    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and keeps the whole content in
     * memory; the caller closes the stream.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /***
    * Initializes and sets up the webView
    *
    */

    private void initWebView() {
        WebSettings webSettings;

        // Registered before loadUrl so the first page already sees ANDROID_WRAPPER.
        pstWebView.addJavascriptInterface(new PSTJavaScriptInterface(), "ANDROID_WRAPPER");

        // Remove white flash from webpage load
        pstWebView.setBackgroundColor(0x00000000);
        pstWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings = pstWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Debugging
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Custom user agent built from the device model and build id

        String modelName = Build.MODEL;
        String buildId = Build.ID;
        boolean isTabletOrMobile = true;

        pstWebView.getSettings().setTextZoom(100);
        String ua = pstWebView.getSettings().getUserAgentString();

        // A default user agent without "mobile" (case-insensitive) is treated as a desktop device,
        // and the "Mobile " token is then left out of the custom string.
        if (ua == null || !ua.toLowerCase().contains("mobile")) { //Desktop
            isTabletOrMobile = false;
        }

        String customUA = "Mozilla/5.0 (Linux; Android 5.0; " + modelName + " Build/" + buildId + ") " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.109 " + (isTabletOrMobile ? "Mobile " : " ") + "Safari/537.36";
        webSettings.setUserAgentString(customUA);

        // Tell WebView that this activity will be used instead of a browser
        pstWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String decodedUrl;
                try {
                    decodedUrl = URLDecoder.decode(url, "UTF-8").toLowerCase();
                } catch (Exception ex) { decodedUrl = url.toLowerCase(); }

                boolean urlContainsSSO = false;

                for (String ssoUrl : MainApplication.ssoUrls) {
                    if (decodedUrl.contains(ssoUrl)) {
                        urlContainsSSO = true;
                        break;
                    }
                }

                // Keep the URL opened within the WebView if it is any of the work URLs, otherwise open default browser to show the URL
                if (!decodedUrl.contains(baseUrl) && !(!authAppUrl.isEmpty() && decodedUrl.contains(authAppUrl)) && !urlContainsSSO && loggedInWeb && decodedUrl.contains("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded at the start of each load so getUserCredentials knows which page is
                // asking.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // After a reconnect the page's stored session keys are cleared before anything
                // else runs on this load.
                if (afterReconnect) { docReadyLoadJS("function() { localStorage.removeItem('password'); console.log('AppId');localStorage.removeItem('AppId');localStorage.removeItem('deviceType');localStorage.removeItem('deviceTokenId');localStorage.removeItem('SessionNomTokenId');localStorage.removeItem('navigationData');localStorage.removeItem('idToken');localStorage.removeItem('providerName');localStorage.removeItem('autoLoginWrapper'); }"); }
                afterReconnect = false;

                if (!loggedIn) {
                    // Null values are turned into empty strings before quoting, so the page always
                    // receives string values.
                    if (username == null) { username = ""; }
                    if (password == null) { password = ""; }
                    // Calling docReady back through the bridge starts the timer that reveals the
                    // web view while logged out.
                    docReadyLoadJS("function() { ANDROID_WRAPPER.docReady(); }");
                    String trySignInJS = "function() { localStorage.setItem('username'," + JSONObject.quote(username) +
                            "); localStorage.setItem('password'," + JSONObject.quote(password) +
                            "); localStorage.setItem('AppId','ANDROIDWRAPPER'); localStorage.setItem('deviceTokenId','" + MainApplication.getDeviceTokenID() + "'); }";
                    // The credentials and device token are written to localStorage only when the
                    // finished page lies under baseUrl.
                    if (isServerPage(url)) { docReadyLoadJS(trySignInJS); }
                }

                // Reaching any URL that contains "#/PST" counts as being logged in.
                if (!loggedIn && url.contains("#/PST")) {
                    loggedIn = true;
                }

                // A pending push is applied once, on the first logged-in "#/PST" load, and then
                // cleared.
                if (loggedIn && url.contains("#/PST") && pushGuid != null && pushType != null) {
                    if (pushType.equals("message")) {
                        savePushData(pushGuid);
                        String js = "function() { NavigateToItem(); }";
                        docReadyLoadJS(js);
                    }
                    pushType = null;
                    pushGuid = null;
                }

                // A logged-in session that lands on a URL without "#/PST", without "login" and
                // outside the auth app is treated as ended; both flags are cleared and the SSO
                // rule of returnToLogin applies.
                if (loggedIn && !url.contains("#/PST") && !url.contains("login") && !(!authAppUrl.isEmpty() && url.toLowerCase().contains(authAppUrl))) {
                    loggedIn = false;
                    loggedInWeb = false;

                    returnToLogin("", false);
                }
            }

            @Override
            public void onFormResubmission(WebView view,
                                           Message dontResend, Message resend) {
                // Form resubmission is always confirmed without asking the user.
                resend.sendToTarget();
            }
        });

        String url = baseUrl;

        // Start route: SSO or an unknown version uses "/#/login", a version isSuite accepts uses
        // "/#/login/wrapper", and anything else "/#/login_from_wrapper"; for example "9.1" gives
        // login_from_wrapper and "9.2" gives login/wrapper.
        if (hasSSO) {
            url += "/#/login";
            Log.e("ANDROID_WRAPPER", "hasSSO");

        } else if (TextUtils.isEmpty(endpointVersion)) {
            url += "/#/login";
            Log.e("ANDROID_WRAPPER", "empty");

        } else if (isSuite(endpointVersion)) {
            url += "/#/login/wrapper";
            Log.e("ANDROID_WRAPPER", "isSuite");

        }
        else {
            url += "/#/login_from_wrapper";
            Log.e("ANDROID_WRAPPER", "else");
        }
        pstWebView.loadUrl(url);
    }

    private boolean isServerPage(String url) {
        // Case-insensitive prefix test on baseUrl plus "/": the slash stops a longer host that
        // merely begins with the base text from counting as a server page.
        return url.toLowerCase().startsWith(baseUrl.toLowerCase() + "/");
    }

    private boolean isSuite(String endpointVersion) {
        // True when the major part is above 9, or is 9 with a minor part of at least 2: "10.0" and
        // "9.2.1" give true, "9.1" gives false, "10" gives false because it has one part, and
        // "9.x" gives false through the caught NumberFormatException.
        boolean isSuite = false;

        if (!TextUtils.isEmpty(endpointVersion)) {
            String[] parts = endpointVersion.split("\\.");
            if (parts.length > 1) {
                try {
                    int majorVersion = Integer.parseInt(parts[0]);
                    if (majorVersion > 9)
                        isSuite = true;
                    else if (majorVersion == 9 ) {
                        int minorVersion = Integer.parseInt(parts[1]);
                        if (minorVersion >= 2)
                            isSuite = true;
                    }
                } catch (NumberFormatException ex) { }
            }
        }

        return isSuite;
    }

    @Override
    public void onAlertClose() {
        // Passes overrideSSO as true so SSO sessions also end once the endpoint-changed alert
        // closes.
        returnToLogin("", true);
    }

    @Override
    public void onBackPressed() {
        // Web history is walked back first; only when the WebView has none does Back leave the
        // activity.
        if (pstWebView.canGoBack()) {
            pstWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    private void showPictureDialog(){
        // English defaults are replaced in order by the page's translations; the first missing key
        // throws JSONException, so labels before it are replaced and the rest keep their defaults.
        String PSTWebFileSelectOptionsTitle = "Select Action";
        String PSTWebFileSelectBrowseFiles = "Browse files";
        String PSTWebFileSelectCapturePhoto = "Capture photo from camera";

        try {
            PSTWebFileSelectOptionsTitle = languageSettingsJson.getString("PSTWebFileSelectOptionsTitle");
            PSTWebFileSelectBrowseFiles = languageSettingsJson.getString("PSTWebFileSelectBrowseFiles");
            PSTWebFileSelectCapturePhoto = languageSettingsJson.getString("PSTWebFileSelectCapturePhoto");
        } catch (JSONException jse) {

        }

        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle(PSTWebFileSelectOptionsTitle);
        String[] pictureDialogItems = {
                PSTWebFileSelectBrowseFiles,
                PSTWebFileSelectCapturePhoto };
        // Item positions matter: index 0 opens the gallery and index 1 the camera.
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallery();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });

        // Dismissing the dialog without a choice sends the cancel event so the page is not left
        // waiting for a file.
        pictureDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unbindUploadEvent();
                    }
                });
            }
        });

        pictureDialog.show();
    }

    public void choosePhotoFromGallery() {
        // The result returns to onActivityResult under GALLERY_RESULT_CODE, where the content URI
        // is read.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY_RESULT_CODE);
    }

    private void takePhotoFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera starts only when an app can handle the capture intent and the temporary file
        // could be created; otherwise no activity starts.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photo = null;

            try {
                photo = createImageFile();
            } catch (IOException ex) {
            }

            if (photo != null) {
                // The file is shared as a FileProvider content URI so the camera app can write the
                // full-size photo into it.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "belbetix.mobile.android.fileprovider",
                        photo);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_RESULT_CODE);
            }
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts generated characters between prefix and suffix, so repeated captures
        // within the same second still get distinct files in the app's external Pictures folder.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Path and name are kept for onActivityResult, which reads them once the camera returns.
        mCurrentPhotoPath = image.getAbsolutePath();
        mCurrentPhotoName = image.getName();

        return image;
    }

    /**
     * File upload related complete.
     *
     */

    public void saveAttachment(String fileData){

        FileOutputStream fos  = null;
        JSONObject fileDataJson;

        try {
            fileDataJson = new JSONObject(fileData);
        } catch (JSONException e) {
            Log.v("SaveFile", "" + e);
            Toast.makeText(this, "Fail to save the attachment.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            byte[] fileDataBytes = Base64.decode(fileDataJson.getString("blob"), Base64.DEFAULT);
            // Only the last path segment is used so the file stays inside Downloads
            String fileName = new File(fileDataJson.getString("filename")).getName();
            String path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
            File file = new File(path);
            // FileOutputStream creates the file if it is missing and overwrites any existing file
            // with the same name in Downloads.
            fos = new FileOutputStream(file);

            try {
                if(!file.exists()){ file.createNewFile(); }
                fos.write(fileDataBytes);

                Toast.makeText(this, "The attachment is saved in Downloads. Please check it.", Toast.LENGTH_LONG).show();

            } catch (Exception ex) {
                Log.v("SaveFile", "" + ex);
                Toast.makeText(this, "Fail to save the attachment.", Toast.LENGTH_LONG).show();
            } finally {
                if(fos != null)
                {
                    try {
                        fos.flush();
                        fos.close();
                    } catch(IOException ex){
                        // NOOP
                    }
                }
            }
        } catch (Exception e) {
            // The outer catch covers a missing key, undecodable Base64 and a file that cannot be
            // opened, each ending in the same failure toast.
            Log.v("SaveFile", "" + e);
            Toast.makeText(this, "Fail to save the attachment.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created when the activity is constructed, so it is bound to the main thread's Looper and can
     * change view visibility when the timer in docReady posts to it.
     */
    public final Handler showWebView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SET_VISIBLE) {
                pstWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Exposed to the page as ANDROID_WRAPPER; its methods are called on a WebView background
     * thread, so UI work goes through runOnUiThread, loadJavascript or the showWebView handler.
     */
    class PSTJavaScriptInterface {
        @JavascriptInterface
        public void showMsg(String toast) {
            // Only logs the page's message; no toast is shown.
            Log.d("ANDROID_WRAPPER", toast);
        }

        @JavascriptInterface
        public void loginFailed() {
            // Both login flags are cleared before leaving, so a reopened session starts logged
            // out.
            loggedIn = false;
            loggedInWeb = false;
            returnToLogin("Login attempt failed. Please check the server URL, username, and password and try again!", false);
        }

        @JavascriptInterface
        public void logout() {
            returnToLogin("", false);
        }

        @JavascriptInterface
        public void docReady() {
            // While logged out, a 4000 ms timer posts SET_VISIBLE when it finishes; the 1 ms tick
            // interval has no effect since onTick does nothing.
            if (!loggedIn) {
                new CountDownTimer(4000, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // NOOP
                    }

                    @Override
                    public void onFinish() {
                        showWebView.obtainMessage(SET_VISIBLE).sendToTarget();
                    }
                }.start();
            }
        }

        @JavascriptInterface
        public void openFileChooser() {
            // Runtime permission checks apply only from API 23; older versions open the dialog
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPicturePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, WebViewActivity.this);
            } else {
                showPictureDialog();
            }
        }

        @JavascriptInterface
        public void loginSuccess() {
            // The only place loggedInWeb becomes true, which enables opening foreign links in an
            // external browser.
            loggedIn = true;
            loggedInWeb = true;
        }

        @JavascriptInterface
        public void setLanguageSettings(String languageSettingsJSON) {
            try {
                int permissionCheck;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionCheck = ContextCompat.checkSelfPermission(WebViewActivity.currentActivity, Manifest.permission.POST_NOTIFICATIONS);

                    if (WebViewActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        String[] permissions = new String[1];
                        permissions[0] = Manifest.permission.POST_NOTIFICATIONS;
                        ActivityCompat.requestPermissions(WebViewActivity.currentActivity, permissions, 666); // Notification permission request code 666
                    } else if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = new String[1];
                        permissions[0] = Manifest.permission.POST_NOTIFICATIONS;
                        ActivityCompat.requestPermissions(WebViewActivity.currentActivity, permissions, 666); // Notification permission request code 666
                    }
                }
                languageSettingsJson = new JSONObject(languageSettingsJSON);
            } catch (JSONException ex) {

                languageSettingsJson = new JSONObject();
            }
        }

        @JavascriptInterface
        public void setAuthAppUrl(String multiFactorAuthAppUrl) {
            try {
                // Lower-cased to match the lower-cased URLs it is compared with; a null argument
                // throws here and leaves authAppUrl empty.
                authAppUrl = multiFactorAuthAppUrl.toLowerCase();
            } catch (Exception exc) {
                authAppUrl = "";
            }
        }

        @JavascriptInterface
        public void setLocationParams(String locationParamsJSON) {
            // Once set, fixes passed to updateUserLocation are sent; the same text is also handed
            // to MainApplication.
            locationDataStr = locationParamsJSON;
            MainApplication.setAppData(locationDataStr);
        }

        @JavascriptInterface
        public void saveFile(String fileData){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the write permission is checked first and the data may wait in
                // localBase64FileData until the user answers.
                checkAttachmentPermissions(REQUEST_CODE_ASK_SAVE_FILE_PERMISSIONS, fileData, WebViewActivity.this);
            } else {
                saveAttachment(fileData);
            }
        }

        @JavascriptInterface
        public void setMaxFileSize(int maxFileSize ) {
        }

        @JavascriptInterface
        public String getUserCredentials() {
            SharedPreferences settings = getSharedPreferences(SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
            boolean serverPage = isServerPage(pageUrl);
            String password = serverPage ? settings.getString(SETTINGS_KEY_PASSWORD, "") : "";
            String username = serverPage ? settings.getString(SETTINGS_KEY_USERNAME, "") : "";

            Log.e("ANDROID_WRAPPER", username);

            JSONObject credentials = new JSONObject();
            try {
                credentials.put("username", username);
                credentials.put("password", password);
            } catch (JSONException ex) {
                // NOOP
            }
            return credentials.toString();
        }

        @JavascriptInterface
        public void saveUserCredentials(String username, String password) {
            SharedPreferences settings = getSharedPreferences(SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SETTINGS_KEY_PASSWORD, password);
            editor.putString(SETTINGS_KEY_USERNAME, username);
            editor.commit();
        }
    }
}
