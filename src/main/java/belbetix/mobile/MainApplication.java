/*
 * Holds process-wide static state for the app and sets up Firebase when the process starts.
 * onCreate builds FirebaseOptions from the raw google_services JSON resource, initializes the
 * default FirebaseApp if none exists, then asks Firebase Messaging for the device token
 * asynchronously. The token, a notification counter and the session fields parsed by setAppData
 * are read through static getters by the messaging service and the location upload code, so those
 * readers see whatever the last writer stored.
 */
package belbetix.mobile;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainApplication
 *
 * Main Application class
 */
public class MainApplication extends Application {
  public static final String TAG = "PSTWrapper";

  /**
   * Device token, initially set to empty String
   *
   * Updated when the FCM token is fetched on start and when PSTFirebaseMessagingService reports a new token
   */
  private static String deviceTokenID="";
  private static int notificationID;
  
  /**
   * Session fields below are filled only by setAppData; each stays null until it parses valid app
   * data.
   */
  private static String apptoken;
  private static String server;
  private static String database;
  private static String path;
  private static String userID;
  private static String appData;
	
  public static LinkedList<String> ssoUrls=new LinkedList<String>();
  public static JSONObject PSTConfig=new JSONObject();
  public static boolean writeExStPermissionsRequested, readExStPermissionsRequested, locationPermissionsRequested, cameraPermissionsRequested, hasLocationPermissions;	
  
  public static String getApptoken() {
    return apptoken;
  }

  public static String getServer() {
    return server;
  }

  public static String getDatabase() {
    return database;
  }

  public static String getPath() {
    return path;
  }
    
  public static String getUserID() {
    return userID;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    FirebaseOptions firebaseOptions = getFirebaseOptions(this);
    // Skips initialization when the options could not be read or a FirebaseApp already exists, so
    // a second default app is never created in the same process.
    if (firebaseOptions != null && FirebaseApp.getApps(this).isEmpty()) {
      FirebaseApp.initializeApp(this, firebaseOptions);
    }

    // The fetch runs asynchronously, so getDeviceTokenID can still return the empty string right
    // after onCreate returns.
    FirebaseMessaging.getInstance().getToken()
    .addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(Task<String> task) {
          if (!task.isSuccessful()) {
              return;
          }
          // A failed fetch leaves the previous token in place, which may still be the initial
          // empty string. PSTFirebaseMessagingService can overwrite the token later through setDeviceTokenID.
          deviceTokenID = task.getResult();
      }
    });
  }
  
  /**
   * Reads the whole resource into a string, parses it as JSON and takes only the first entry of
   * client and of its api_key array; any read or parse error is printed and null is returned,
   * which makes onCreate skip initialization.
   */
  public static FirebaseOptions getFirebaseOptions(Context context) {
	FirebaseOptions firebaseOptions = null;
    try {
      InputStream is = context.getResources().openRawResource(R.raw.google_services);
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      
      String json = new String(buffer, "UTF-8");
      JSONObject jsonObject = new JSONObject(json);
      JSONObject projectInfo = jsonObject.getJSONObject("project_info");
      String projectId = projectInfo.getString("project_id");
      String storageBucket = projectInfo.getString("storage_bucket");
      String firebaseUrl = projectInfo.getString("firebase_url");
      JSONArray clientArr = jsonObject.getJSONArray("client");
      JSONObject client = clientArr.getJSONObject(0);
      JSONObject clientInfo = client.getJSONObject("client_info");
      String appId = clientInfo.getString("mobilesdk_app_id");
      JSONArray apiKeyArr = client.getJSONArray("api_key");
      JSONObject api_key = apiKeyArr.getJSONObject(0);
      String apiKey = api_key.getString("current_key");

      firebaseOptions = new FirebaseOptions.Builder()
              .setApiKey(apiKey)
              .setApplicationId(appId)
              .setDatabaseUrl(firebaseUrl)
              .setStorageBucket(storageBucket)
              .setProjectId(projectId)
              .build();

    } catch (Exception e) {
      e.printStackTrace();
    }
    return firebaseOptions;
  }

  public static String getDeviceTokenID() {
    return deviceTokenID;
  }

  public static void setDeviceTokenID(final String deviceTokenID) {
    MainApplication.deviceTokenID = deviceTokenID;
  }

  public static int getNotificationID() {
    // Post-increment: the first call returns 0, the next 1, and so on, giving each notification a
    // distinct id within this process.
    return notificationID++;
  }

  public static void setAppData(final String appData) {
    MainApplication.appData = appData;
  
    // A null argument clears appData but leaves the parsed fields at their previous values.
    if (MainApplication.appData != null) {
      try { 
        final JSONObject jsonObject = new JSONObject(MainApplication.appData);
        apptoken  = jsonObject.getString("apptoken");
        server    = jsonObject.getString("server");
        database  = jsonObject.getString("database");
        path      = jsonObject.getString("path");
        // The user name is upper-cased, so "abc" is stored as "ABC".
        userID = jsonObject.getString("username").toUpperCase();
      }
      catch (final JSONException ex) {
        // If any key is missing, every field is reset to null, including those assigned before the
        // failing key; the location code then sends nothing because it requires all five.
        apptoken = null;
        server   = null;
        database = null;
        path     = null;
        userID = null;
      }
    }
  }

}
