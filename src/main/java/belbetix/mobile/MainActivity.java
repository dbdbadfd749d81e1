/*
 * Launch screen that takes the user from a saved server address to a WebViewActivity session.
 * onStart reads the stored endpoint and, if it differs from the last-used one, shows an alert
 * whose close callback reconnects; otherwise it either probes the server or shows the address
 * form. Two AsyncTask subclasses fetch version and SSO data over HTTP in the background, then on
 * the UI thread choose between the address form, the login form, or launching the web view with or
 * without credentials. Shared preferences hold the endpoint and any remembered credentials, while
 * flag fields carry logout, reconnect and push-notification state between these steps.
 */
package belbetix.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import belbetix.mobile.util.CloseEnpointAlertInterface;
import belbetix.mobile.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate binds views and preference keys once, while onStart reruns the connect decision each
 * time the activity becomes visible. The class implements CloseEnpointAlertInterface so that
 * onAlertClose can resume connecting after the endpoint alert.
 */
public class MainActivity extends Activity implements CloseEnpointAlertInterface {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must agree or the result is ignored.
     */
    public static final int PST_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Current server address. It is rewritten from preferences, from the address form and inside
     * the background tasks' doInBackground, so its value depends on which step ran last.
     */
    private String endpointService;
    private EditText endpointText;
    private LinearLayout loginFormLayout;
    private LinearLayout webserviceFormLayout;
    private TextView connectToService;

    private LinearLayout spinnerLayout;
    private AnimationDrawable spinnerAnimation;

    private EditText usernameText;
    private EditText passwordText;
    private CheckBox usernameCheck;
    private CheckBox passwordCheck;

    /**
     * Working credentials handed to WebViewActivity. They come from the form or from preferences,
     * and are cleared when the server reports SSO settings.
     */
    private String username;
    private String password;
    /**
     * Push extras captured from the launching intent; initWebView forwards them once and then sets
     * both to null.
     */
    private String pushType;
    private String pushGuid;
    /**
     * Filled by checkURL after a successful probe and forwarded to the web view as
     * "endpointVersion".
     */
    private String endpointVersion;

    /**
     * Preference file name and keys, read from string resources in onCreate; they are null before
     * that, so no preference access may happen earlier.
     */
    private String SETTINGS_PREF_FILE;
    private String SETTINGS_KEY_USERNAME;
    private String SETTINGS_KEY_PASSWORD;
    private String SETTINGS_KEY_STORE_PASSWORD;
    private String SETTINGS_KEY_STORE_USERNAME;
    private String SETTINGS_KEY_WEBSERVICE;
    private String SETTINGS_KEY_LAST_WEBSERVICE;

    private SharedPreferences sharedSettings;
    /**
     * saveEndpoint and saveCredentials replace this with a fresh editor each time, while resetPass
     * writes through whichever editor is current.
     */
    private SharedPreferences.Editor settingsEditor;

    /**
     * Set when the web view returns RESULT_CANCELED. showLoginForm consumes it to blank a
     * non-remembered username and block auto-login, then resets it.
     */
    private boolean afterLogout = false;

    /**
     * Set when the user closes the different-endpoint alert; initWebView passes it to the web view
     * once and clears it.
     */
    private boolean afterReconnect = false;

    /**
     * Outcomes of the background checks. Callers compare constants with equals, not their text;
     * only INCORRECT_URL carries a message meant for display.
     */
    private enum ServiceCheckResponses {
        HAS_SSO_SETTINGS("HAS_SSO_SETTINGS"),
        NO_SSO_SETTINGS("NO_SSO_SETTINGS"),
        CORRECT_URL("CORRECT_URL"),
        INCORRECT_URL("Incorrect server URL. Please check it.");

        private final String text;

        ServiceCheckResponses(String text) {
            this.text = text;
        }


        /**
         * Returns the stored text, so INCORRECT_URL prints as its user message while the other
         * three print their own names.
         */
        @Override
        public String toString() {
            return text;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so this has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // Returns true only when the permission is already granted. Otherwise it starts a request,
        // and the final answer arrives later in onRequestPermissionsResult.
        MainApplication.hasLocationPermissions = checkLocationPermission();

        // The push extras are copied into fields and then removed from the intent, so later reads
        // of the same intent no longer see them.
        Intent intent = getIntent();
        if (intent != null) {
            pushType = intent.getStringExtra("type");
            pushGuid = intent.getStringExtra("guid");
            if (intent.hasExtra("guid")) {
                intent.removeExtra("guid");
            }
            if (intent.hasExtra("type")) {
                intent.removeExtra("type");
            }
        }

        SETTINGS_PREF_FILE = getString(R.string.pref_file_name);
        SETTINGS_KEY_USERNAME = getString(R.string.pref_username);
        SETTINGS_KEY_PASSWORD = getString(R.string.pref_password);
        SETTINGS_KEY_STORE_PASSWORD = getString(R.string.pref_remember_password);
        SETTINGS_KEY_STORE_USERNAME = getString(R.string.pref_remember_username);
        SETTINGS_KEY_WEBSERVICE = getString(R.string.pref_webservice_endpoint);
        SETTINGS_KEY_LAST_WEBSERVICE = getString(R.string.pref_last_webservice_endpoint);

        spinnerLayout = findViewById(R.id.loaderSpinner);
        webserviceFormLayout = findViewById(R.id.webserviceForm);
        loginFormLayout = findViewById(R.id.loginForm);

        // Preferences are opened in private mode; the editor created here is the one resetPass
        // uses until a save method replaces it.
        sharedSettings = getSharedPreferences(SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
        settingsEditor = sharedSettings.edit();
    }

    /**
     * Decides the start-up path: alert when the stored endpoint differs from the last-used one, a
     * connect probe when an endpoint exists, or the address form when it is empty.
     */
    @Override
    protected void onStart() {
        super.onStart();

        boolean updatedEndpoint = false;
        endpointService = sharedSettings.getString(SETTINGS_KEY_WEBSERVICE, "");
        endpointService = Utils.processEndpointString(endpointService);

        String lastEndpoint = sharedSettings.getString(SETTINGS_KEY_LAST_WEBSERVICE, "");
        lastEndpoint = Utils.processEndpointString(lastEndpoint);

        // The comparison ignores letter case and surrounding spaces, and an empty last endpoint
        // never triggers the alert, so a first run goes straight to connecting or to the form.
        if (lastEndpoint.length() > 0 && (!endpointService.trim().toLowerCase().equals(lastEndpoint.trim().toLowerCase()))) {
            updatedEndpoint = true;
        }

        // Writes the current endpoint into both keys, so they agree afterwards until one of them
        // is changed again.
        saveEndpoint(endpointService);

        if (updatedEndpoint) {
            // Show alert that alerts the last used endpoint and asks user if he wishes to update.
            Utils.showDiffEndpointAlert(this, this);
        } else {
            if (endpointService.length() > 0) {
                tryToConnect();
            } else {
                showWebserviceForm();
            }
        }
    }

    /**
     * Reads the form, stores the credentials according to the checkboxes, then runs
     * CheckPSTEndpointTask, which calls initWebView(false) on success. It needs showLoginForm to
     * have run first, because that is where usernameText and passwordText are bound.
     */
    private void tryToLogin() {
        username = Utils.processString(usernameText.getText().toString());
        // The password is kept exactly as typed, unlike the username, which goes through
        // Utils.processString.
        password = passwordText.getText().toString();

        saveCredentials(username, password);

        showSpinner();
        (new CheckPSTEndpointTask()).execute();
    }

    /**
     * Starts the SSO-aware probe, whose result leads to the SSO web view, the login form or the
     * address form.
     */
    private void tryToConnect() {
        showSpinner();
        (new CheckPSTSSOSettings()).execute();
    }

    /**
     * Binds the login views, fills them from preferences and starts a login at once when the
     * password is remembered.
     */
    private void showLoginForm() {
        webserviceFormLayout.setVisibility(View.GONE);
        spinnerLayout.setVisibility(View.GONE);

        loginFormLayout.setVisibility(View.VISIBLE);

        usernameText = findViewById(R.id.usernameField);
        passwordText = findViewById(R.id.passwordField);

        usernameCheck = findViewById(R.id.usernameCheck);
        passwordCheck = findViewById(R.id.passwordCheck);

        TextView copyRightLabel = findViewById(R.id.copyrightLabel);
        String copyText = getResources().getString(R.string.privacy_policy);
        SpannableString content = new SpannableString(copyText);
        content.setSpan(new UnderlineSpan(), 0, copyText.length(), 0);
        copyRightLabel.setText(content);
        copyRightLabel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy-policy.html"));
                startActivity(i);
            }
        });

        // The defaults mean that on a first run the username box is checked and the password box
        // is not.
        username = Utils.processString(sharedSettings.getString(SETTINGS_KEY_USERNAME, ""));
        password = sharedSettings.getString(SETTINGS_KEY_PASSWORD, "");
        Boolean storeUsername = sharedSettings.getBoolean(SETTINGS_KEY_STORE_USERNAME, true);
        Boolean storePassword = sharedSettings.getBoolean(SETTINGS_KEY_STORE_PASSWORD, false);

        // After a logout, a username that was not meant to be remembered is blanked and focused.
        // Forcing storePassword to false for this showing only stops the automatic login below,
        // without touching the stored flag.
        if (afterLogout) {
            if (!storeUsername && usernameText != null) {
                username = "";
                usernameText.setText(username);
                usernameText.requestFocus();
            }
            storePassword = false;
            afterLogout = false;
        }

        // When the logout branch blanked username, this keeps the field empty.
        usernameText.setText(username);
        passwordText.setText(password);
        usernameCheck.setChecked(storeUsername);
        passwordCheck.setChecked(storePassword);

        // A remembered password logs in with no button press; otherwise the field is emptied so
        // the user must type it.
        if (storePassword) {
            tryToLogin();
        } else {
            passwordText.setText("");
        }

        // setOnClickListener replaces any earlier listener, so showing the form again does not
        // stack handlers.
        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                tryToLogin();
            }
        });
    }

    /**
     * Hides both forms and restarts the loading animation; the background is reassigned each time,
     * so the animation starts from a fresh drawable.
     */
    private void showSpinner() {
        webserviceFormLayout.setVisibility(View.GONE);
        loginFormLayout.setVisibility(View.GONE);
        spinnerLayout.setVisibility(View.VISIBLE);

        ImageView spinner = findViewById(R.id.spinner);
        spinner.setBackgroundResource(R.drawable.spinner_image);
        // The cast requires spinner_image to be an animation drawable, otherwise a
        // ClassCastException is thrown here.
        spinnerAnimation = (AnimationDrawable) spinner.getBackground();
        spinnerAnimation.start();
    }

    /**
     * Shows the address form prefilled with the stored endpoint, and wires the connect button.
     */
    private void showWebserviceForm(){
        spinnerLayout.setVisibility(View.GONE);
        loginFormLayout.setVisibility(View.GONE);
        webserviceFormLayout.setVisibility(View.VISIBLE);

        endpointService = sharedSettings.getString(SETTINGS_KEY_WEBSERVICE, "");
        endpointService = Utils.processEndpointString(endpointService);
        endpointText = findViewById(R.id.endpointAddressField);
        endpointText.setText(endpointService);

        connectToService = findViewById(R.id.connectToService);
        connectToService.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The typed address is processed and saved to both keys before probing, so it
                // stays stored even when the probe fails.
                endpointService = endpointText.getText().toString();
                endpointService = Utils.processEndpointString(endpointService);
                saveEndpoint(endpointService);

                // Hide virtual keyboard
                if (endpointText != null) {
                    try {
                        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(endpointText.getWindowToken(), 0);
                    } catch (Exception ex) {
                    }
                }

                tryToConnect();
            }
        });
    }

    /**
     * Reloads the endpoint from preferences rather than from the form, rejects it when empty or
     * not https, checks credentials in non-SSO mode, then starts WebViewActivity with the
     * connection data.
     */
    private void initWebView(boolean hasSSO) {
        endpointService = sharedSettings.getString(SETTINGS_KEY_WEBSERVICE, "");
        endpointService = Utils.processEndpointString(endpointService);

        if (endpointService.length() == 0) {
            Toast.makeText(this, "Incorrect server URL. Please check it.", Toast.LENGTH_LONG).show();
            showWebserviceForm();
        } else if (endpointService.toUpperCase().startsWith("https://".toUpperCase())) {
            Intent intent = new Intent(this, WebViewActivity.class);

            // In SSO mode no credentials are put on the intent. Otherwise the processed username
            // and the password must both be non-empty, or the login form is shown again and
            // nothing is launched.
            if (!hasSSO) {
                username = Utils.processString(username);
                if (username.length() == 0 || password == null || password.length() == 0) {
                    Toast.makeText(this, "Username and password can not be empty", Toast.LENGTH_LONG).show();
                    showLoginForm();
                    return;
                }
                intent.putExtra("username", username);
                intent.putExtra("password", password);
            }

            intent.putExtra("baseUrl", endpointService);
            intent.putExtra("endpointVersion", endpointVersion);
            intent.putExtra("hasSSO", hasSSO);

            // afterReconnect is consumed here, so only the first launch after closing the alert
            // sees true.
            intent.putExtra("afterReconnect", afterReconnect);
            afterReconnect = false;

            // Push extras are forwarded only when both are present, and are cleared either way, so
            // at most one launch receives them.
            if (pushGuid != null && pushType != null) {
                intent.putExtra("type", pushType);
                intent.putExtra("guid", pushGuid);
            }
            pushGuid = null;
            pushType = null;

            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, "Endpoint must be a secure address.", Toast.LENGTH_LONG).show();
            showWebserviceForm();
        }
    }

    /**
     * A cancelled result from the web view counts as a logout: the password is wiped, and
     * afterLogout makes the next login form skip auto-login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                resetPass();
                afterLogout = true;
            }
        }
    }

    /**
     * Called when the different-endpoint alert closes; it marks the next web-view launch as a
     * reconnect and runs the SSO-aware probe.
     */
    @Override
    public void onAlertClose() {
        afterReconnect = true;
        tryToConnect();
    }

    /**
     * Stores the processed endpoint under both keys, which is why onStart sees them as equal on
     * the next run. commit writes to storage before returning, unlike the apply used in resetPass.
     */
    private void saveEndpoint(String endpoint) {
        settingsEditor = sharedSettings.edit();
        settingsEditor.putString(SETTINGS_KEY_WEBSERVICE, Utils.processEndpointString(endpoint));
        settingsEditor.putString(SETTINGS_KEY_LAST_WEBSERVICE, Utils.processEndpointString(endpoint));
        settingsEditor.commit();
    }

    /**
     * Each checkbox decides what is kept. An unchecked box, or one still null because the login
     * form was never shown, stores false and an empty string, so no old value survives.
     */
    private void saveCredentials(String user, String pass) {
        settingsEditor = sharedSettings.edit();
        username = Utils.processString(user);
        password = pass;
        if (usernameCheck != null && usernameCheck.isChecked()) {
            settingsEditor.putBoolean(SETTINGS_KEY_STORE_USERNAME, usernameCheck.isChecked());
            settingsEditor.putString(SETTINGS_KEY_USERNAME, username);
        } else {
            settingsEditor.putBoolean(SETTINGS_KEY_STORE_USERNAME, false);
            settingsEditor.putString(SETTINGS_KEY_USERNAME, "");
        }

        if (passwordCheck != null && passwordCheck.isChecked()) {
            settingsEditor.putBoolean(SETTINGS_KEY_STORE_PASSWORD, passwordCheck.isChecked());
            settingsEditor.putString(SETTINGS_KEY_PASSWORD, password);
        } else    {
            settingsEditor.putBoolean(SETTINGS_KEY_STORE_PASSWORD, false);
            settingsEditor.putString(SETTINGS_KEY_PASSWORD, "");
        }

        settingsEditor.commit();
    }

    /**
     * Clears the password in memory, in the field when it is bound, and in preferences, also
     * turning off password remembering; apply writes asynchronously.
     */
    private void resetPass() {
        password = "";
        if (passwordText != null)
            passwordText.setText(password);

        settingsEditor.putString(SETTINGS_KEY_PASSWORD, password);
        settingsEditor.putBoolean(SETTINGS_KEY_STORE_PASSWORD, false);
        settingsEditor.apply();
    }

    /**
     * Returns the grant state at call time. When the permission is missing it records in
     * MainApplication that a request was made, and asks for it directly or after an explanation
     * dialog, depending on what the system reports.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            // Permission is not granted
            MainApplication.locationPermissionsRequested = true;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_location_title)
                        .setMessage(R.string.alert_location_msg)
                        .setPositiveButton(R.string.alert_ok_btn, new DialogInterface.OnClickListener() {
                            // The permission is requested only after the user confirms the
                            // explanation dialog.
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                ActivityCompat.requestPermissions( MainActivity.this, new String[] {  Manifest.permission.ACCESS_FINE_LOCATION  }, PST_PERMISSIONS_REQUEST_LOCATION );
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions( this, new String[] {  Manifest.permission.ACCESS_FINE_LOCATION  }, PST_PERMISSIONS_REQUEST_LOCATION );
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The flag is reset to false and set to true only when the first result is granted and a fresh
     * check agrees. An empty result array, as from a cancelled request, leaves it false, and other
     * request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PST_PERMISSIONS_REQUEST_LOCATION:
                MainApplication.hasLocationPermissions = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        MainApplication.hasLocationPermissions = true;
                    }
                }
                return;
        }
    }

    /**
     * Credential-based probe. doInBackground runs the network checks off the UI thread, and
     * onPostExecute acts on the result on the UI thread.
     */
    private class CheckPSTEndpointTask extends AsyncTask<String, Void, ServiceCheckResponses> {

        protected ServiceCheckResponses doInBackground(String... params) {
            // Processing and saving are repeated here, so a probe started by tryToLogin still
            // stores a processed endpoint.
            endpointService = Utils.processEndpointString(endpointService);
            saveEndpoint(endpointService);

            if (endpointService == null || endpointService.length() == 0)
                return ServiceCheckResponses.INCORRECT_URL;
            else {
                if (checkURL(endpointService)) {
                    return ServiceCheckResponses.CORRECT_URL;
                } else {
                    return ServiceCheckResponses.INCORRECT_URL;
                }
            }
        }

        /**
         * Success goes to initWebView(false). Any failure shows the toast, clears afterLogout and
         * returns to the login form, not to the address form.
         */
        protected void onPostExecute(ServiceCheckResponses response) {
            if (response.equals(ServiceCheckResponses.CORRECT_URL)) {
                initWebView(false);
            } else {
                Toast.makeText(MainActivity.this, "Incorrect server URL. Please check it.", Toast.LENGTH_LONG).show();
                afterLogout = false;
                showLoginForm();
            }
        }

        /**
         * Requests webservice plus "/versioninfo.html". The probe passes only on HTTP 200 with a
         * body exactly equal to "pst" and a non-empty version from getVersion. Lines are joined
         * without separators, so a body of "pst" followed by a newline passes, while "PST" fails.
         * A non-200 reply or any exception returns false.
         */
        protected boolean checkURL(String webservice) {
            String tempURL = webservice + "/versioninfo.html";
            try {
                URL url = new URL(tempURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                    String response = "";
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }
                    bufferedReader.close();
                    if ("pst".equals(response)) {
                        // Stores the version in endpointVersion as a side effect, which
                        // initWebView later forwards.
                        endpointVersion = getVersion(webservice);

                        if (!TextUtils.isEmpty(endpointVersion)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        /**
         * Tries webservice plus "/version" first and returns the body when it is four
         * dot-separated numbers. Otherwise it fetches "/assets/config.json", stores the parsed
         * object in MainApplication.PSTConfig and returns its "pst_version". A non-200 reply gives
         * an empty string, and any exception, such as bad JSON or a missing key, also gives an
         * empty string.
         */
        private String getVersion(String webservice){
            String version = "";
            String jsonUrl = "";
            String tempURL = webservice + "/version";
            try {
                URL url = new URL(tempURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                    String response = "";
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }
                    bufferedReader.close();
                    if (isValidVersion(response)) {
                        return response;
                    } else {
                        if (!isValidVersion(response)) {
                            jsonUrl = webservice + "/assets/config.json";
                            url = new URL(jsonUrl);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedInputStream bis2 = new BufferedInputStream(urlConnection.getInputStream());
                                BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(bis2));
                                String response2 = "";
                                String line2;
                                while ((line2 = bufferedReader2.readLine()) != null) {
                                    response2 += line2;
                                }
                                bufferedReader2.close();

                                MainApplication.PSTConfig = new JSONObject(response2);
                                return MainApplication.PSTConfig.getString("pst_version");
                            }
                        }
                    }
                }
            } catch(Exception e){
                return "";
            }
            return version;
        }

        private boolean isValidVersion(String version) {
            String regex = "^\\d+\\.\\d+\\.\\d+\\.\\d+$";
            return version.matches(regex);
        }

    }

    /**
     * SSO-aware probe that reuses checkURL and getVersion from the parent, then looks for SSO
     * settings. Here a failed probe sends the user back to the address form.
     */
    private class CheckPSTSSOSettings extends CheckPSTEndpointTask {
        /**
         * Three fixed sign-in addresses, appended to MainApplication.ssoUrls whenever the server
         * reports SSO settings.
         */
        private String[] predefinedSSOUrls = {
                "https://graph.microsoft.com/v1.0/me",
                "https://login.microsoftonline.com/common/oauth2",
                "https://accounts.google.com"
        };

        @Override
        protected ServiceCheckResponses doInBackground(String... params) {

            endpointService = Utils.processEndpointString(endpointService);
            saveEndpoint(endpointService);

            if (endpointService == null || endpointService.length() == 0)
                return ServiceCheckResponses.INCORRECT_URL;
            else {
                // checkURL runs first, setting endpointVersion and possibly
                // MainApplication.PSTConfig, which getJSONWebServiceURL reads next; the SSO lookup
                // happens only after the server passes.
                if (checkURL(endpointService)) {
                    if (checkSSOSettings(endpointService)) {
                        return ServiceCheckResponses.HAS_SSO_SETTINGS;
                    } else {
                        return ServiceCheckResponses.NO_SSO_SETTINGS;
                    }
                } else {
                    return ServiceCheckResponses.INCORRECT_URL;
                }
            }
        }

        @Override
        protected void onPostExecute(ServiceCheckResponses response) {
            // With SSO the credentials are cleared and the web view opens without them. Without
            // SSO the login form is shown, and an incorrect URL gives the toast and the address
            // form.
            if (response.equals(ServiceCheckResponses.HAS_SSO_SETTINGS)) {
                username = "";
                password = "";
                initWebView(true);
            } else if (response.equals(ServiceCheckResponses.NO_SSO_SETTINGS)) {
                showLoginForm();
            } else {
                Toast.makeText(MainActivity.this, "Incorrect server URL. Please check it.", Toast.LENGTH_LONG).show();
                showWebserviceForm();
            }
        }

        /**
         * Gets the service base from getJSONWebServiceURL, appends "/api/SSOSettings" and fetches
         * it. An empty body, "null" or "[]" means no SSO. Otherwise it reads a JSON array, adds
         * each non-blank BaseUrl in lower case, then the fixed addresses, and returns true. A
         * non-200 reply or a parse error ends in false.
         */
        private boolean checkSSOSettings(String webservice) {
            String jsonWebServiceURL = getJSONWebServiceURL(webservice);
            if (jsonWebServiceURL == null || jsonWebServiceURL.trim().length() == 0) {
                return false;
            } else {
                jsonWebServiceURL += "/api/SSOSettings";

                try {
                    URL url = new URL(jsonWebServiceURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                        String response = "";
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            response += line;
                        }
                        bufferedReader.close();

                        // These checks ignore case and surrounding spaces, so a body of " NULL "
                        // also counts as having no SSO settings.
                        if (response == null || response.trim().length() <= 0 ||
                                "null".equals(response.trim().toLowerCase()) ||
                                "[]".equals(response.trim().toLowerCase())) {
                            return false;
                        } else {
                            // It has sso settings
                            JSONArray arr = new JSONArray(response);

                            // The shared list is created only once; later calls append to it and
                            // keep earlier entries.
                            if (MainApplication.ssoUrls == null)
                                MainApplication.ssoUrls = new LinkedList<>();

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                String baseurl = obj.getString("BaseUrl");
                                if (baseurl == null || baseurl.trim().length() == 0)
                                    continue;

                                MainApplication.ssoUrls.add(baseurl.toLowerCase());
                            }

                            for (int i = 0; i < predefinedSSOUrls.length; i++)
                                MainApplication.ssoUrls.add(predefinedSSOUrls[i]);

                            // This returns true even when every BaseUrl was blank, since only the
                            // fixed addresses are then added.
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
            }

            return false;
        }

        /**
         * Fetches webservice plus "/serviceurl". A blank body or a non-200 reply gives null, and
         * an exception gives an empty string; checkSSOSettings treats both as no SSO.
         */
        private String getJSONWebServiceURL(String webservice) {
            webservice = Utils.processEndpointString(webservice);
            String tempURL = webservice + "/serviceurl";

            try {
                URL url = new URL(tempURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                    String response = "";
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }
                    bufferedReader.close();
                    if (response.trim().length() <= 0)
                        return null;

                    if (response.toLowerCase().startsWith("https://")) {
                        return response;
                    } else if (MainApplication.PSTConfig.length() > 0 &&
                            MainApplication.PSTConfig.has ("service_address")) {
                        return MainApplication.PSTConfig.getString("service_address");
                    } else {
                        return response;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                return "";
            }

        }

    }

}
