/*
 * Registers this device's Firebase messaging token with a remote backend and keeps the last token
 * the backend accepted in SharedPreferences (file PREFS_ID, key STORED_REG_ID). register()
 * compares that stored id with the current token and checks Google Play services. If a
 * registration is needed, it starts AsyncRegister. unregister() loads the stored id and starts
 * AsyncUnregister. Both background tasks call the HTTP helpers and advance the shared lastStatus
 * field step by step. They hand the final value to the OnFcmEvents listener from onPostExecute, so
 * a listener must be set before either task is started.
 */
package com.quavaren.player.fcm;

import com.quavaren.player.auxiliary.Common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;

public class FcmHelper {
    private static final String TAG = "NewsstandApp5";
    private static final String ANAME = "FcmHelper";

    private Activity activity;
    private Context context;
    /**
     * Holds either the id last read from preferences or the token being sent. AsyncUnregister
     * reads this field directly, so unregister() loads it before starting that task.
     */
    private String fcmRegistrationId;
    public OnFcmEvents onFcmEvents;
    public static final String PREFS_ID = "FCM";
    public static final String STORED_REG_ID = "fcm_reg_id";
    /**
     * Written by the background tasks as each step succeeds. Whatever value it holds when the task
     * finishes is what the listener receives.
     */
    private int lastStatus;
    /**
     * Request code for the Play services resolution dialog, so the activity can recognise that
     * dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Return codes:
    public static final int REGISTERED_INIT = -1;
    /**
     * register() itself returns only REGISTERED_ALREADY, NO_GOOGLE_PLAY or REGISTRATION_INITIATED.
     * The listener later gets REGISTERED_NOT, REGISTERED_FCM or REGISTERED_OK, depending on how
     * far AsyncRegister got.
     */
    public static final int REGISTERED_NOT = 100;
    public static final int REGISTERED_FCM = 101;
    public static final int REGISTERED_BACKEND = 102;
    public static final int REGISTERED_OK = 103;
    public static final int REGISTERED_ALREADY = 300;
    public static final int REGISTRATION_INITIATED = 400;
    public static final int NO_GOOGLE_PLAY = 500;

    /**
     * These values follow the order of steps in AsyncUnregister: backend removal, instance id
     * deletion, then local removal.
     */
    public static final int UNREGISTERED_INIT = -1;
    public static final int UNREGISTERED_NOT = 200;
    public static final int UNREGISTERED_FCM = 201;
    public static final int UNREGISTERED_BACKEND = 202;
    public static final int UNREGISTERED_OK = 203;

    /**
     * The application context serves the package name and the availability check. The activity is
     * kept for the error dialog and for SharedPreferences.
     */
    public FcmHelper(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    private boolean sendRegistrationIdToBackend(String regid) {
        // Sending the registration id and other device info to our backend.
        Log.d(TAG, "FcmHelper.sendRegistrationToServer");
        // The timezone is the raw UTC offset in whole hours, truncated by integer division and
        // without daylight saving. For example, 19800000 ms (UTC+5:30) / 3600000 gives 5, and
        // -12600000 gives -3.
        String urlStr = "https://www.newsstand-backend.example/requests/add_fcm.php?regid=#REGID#&appid=#APPID#&package=#PACKAGE#&timezone=#TZ#"
                .replace("#REGID#", regid)
                .replace("#APPID#", context.getPackageName())
                .replace("#PACKAGE#", "skinmagzlogin")
                .replace("#TZ#", Integer.toString(TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000)));
        URL url;

        try {
            url = new URL(Common.serverUrl(urlStr));
        } catch (MalformedURLException e) {
            Log.e(TAG, ANAME + ".MalformedURLException (" + urlStr + "): " + e.getMessage());
            return false;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Reads the whole body, joining lines with no separator between them.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"),
                    1024);
            String response = "";
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                response += line;
            }
            bufferedReader.close();
            conn.disconnect();
            // Success needs the literal marker "&ok=true&" in the body. Any other body, an HTTP
            // error status (getInputStream throws), or any other exception yields false.
            if (!response.contains("&ok=true&")) {
                Log.w(TAG, ANAME + ".sendRegistrationIdToBackend.Response: " + response);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, ANAME + ".sendRegistrationIdToBackend.Error: " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean sendUnregisterToBackend(String regid) {
        // Asking our backend to remove the registration id.
        Log.d(TAG, "FcmHelper.sendUnregisterToServer");
        // Same request as registration with remove=1 appended; it is judged by the same
        // "&ok=true&" marker.
        String urlStr = "https://www.newsstand-backend.example/requests/add_fcm.php?regid=#REGID#&appid=#APPID#&package=#PACKAGE#&timezone=#TZ#&remove=1"
                .replace("#REGID#", regid)
                .replace("#APPID#", context.getPackageName())
                .replace("#PACKAGE#", "skinmagzlogin")
                .replace("#TZ#", Integer.toString(TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000)));
        URL url;

        try {
            url = new URL(Common.serverUrl(urlStr));
        } catch (MalformedURLException e) {
            Log.e(TAG, ANAME + ".MalformedURLException (" + urlStr + "): " + e.getMessage());
            return false;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"),
                    1024);
            String response = "";
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                response += line;
            }
            bufferedReader.close();
            conn.disconnect();
            if (!response.contains("&ok=true&")) {
                Log.w(TAG, ANAME + ".sendUnregisterToBackend.Response: " + response);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, ANAME + ".sendUnregisterToBackend.Error: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public boolean isGooglePlayAvailable() {
        return checkGooglePlayServices();
    }

    /**
     * Returns true only for SUCCESS. Otherwise it either shows the resolution dialog on the
     * activity or logs that the device is unsupported. Because it may show a dialog, callers such
     * as register() must run it on the main thread.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, ANAME + ".checkGooglePlayServices: This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Both callbacks run from onPostExecute on the main thread and receive the final lastStatus.
     */
    public interface OnFcmEvents {
        void onRegister(int status);

        void onUnregister(int status);
    }

    public void setOnFcmEventsListener(OnFcmEvents fcmEventsListener) {
        this.onFcmEvents = fcmEventsListener;
    }

    /**
     * Returns at once. REGISTERED_ALREADY means the stored id equals the current token. If
     * getToken returns null because no token exists yet, the ids differ and a task is started.
     */
    public int register() {
        Log.d(TAG, ANAME + ".register");

        fcmRegistrationId = getFcmRegistrationId();
        Log.i(TAG, ANAME + ".token.saved = " + fcmRegistrationId);
        Log.i(TAG, ANAME + ".token.actual = " + getFcmToken());

        // The stored registration id still matches the current token, nothing to do.
        if ((fcmRegistrationId != null) && (fcmRegistrationId.equals(getFcmToken()))) {
            return REGISTERED_ALREADY;
        }

        // Make sure the device has the proper dependencies.
        if (!checkGooglePlayServices()) {
            return NO_GOOGLE_PLAY;
        }

        registerInBackground();
        return REGISTRATION_INITIATED;
    }

    /**
     * Registers the current FCM token with the backend asynchronously.
     * <p>
     * The result is reported through {@link OnFcmEvents#onRegister(int)}.
     */
    private void registerInBackground() {
        // Reset before each run so a status left over from an earlier task is not reported.
        lastStatus = REGISTERED_INIT;
        new AsyncRegister().execute(null, null, null);
    }

    /**
     * When nothing is stored, no task runs and onUnregister is never called.
     */
    public void unregister() {
        Log.d(TAG, ANAME + ".unregister");

        fcmRegistrationId = getFcmRegistrationId();
        if (fcmRegistrationId != null) {
            unregisterInBackground();
        }
    }

    /**
     * Gets the registration id stored after a successful backend registration.
     *
     * @return registration id, or null if none is stored.
     */
    public String getFcmRegistrationId() {
        final SharedPreferences prefs = activity.getSharedPreferences(
                PREFS_ID, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(STORED_REG_ID, null);
        if (registrationId == null) {
            return null;
        }
        return registrationId;
    }

    /**
     * Stores the registration id in the application's
     * {@code SharedPreferences}.
     *
     * @param registrationId registration id
     */
    public void storeFcmRegistrationId(String registrationId) {
        final SharedPreferences prefs = activity.getSharedPreferences(
                PREFS_ID, Context.MODE_PRIVATE);
        // commit() writes synchronously; here it runs on AsyncRegister's background thread.
        prefs.edit().putString(STORED_REG_ID, registrationId).commit();
    }

    /**
     * Sends whatever fcmRegistrationId holds at that moment; unregister() refreshes it from
     * preferences first.
     */
    public void unregisterInBackground() {
        lastStatus = UNREGISTERED_INIT;
        new AsyncUnregister().execute(null, null, null);
    }

    public void removeFcmRegistrationId() {
        final SharedPreferences prefs = activity.getSharedPreferences(
                PREFS_ID, Context.MODE_PRIVATE);
        prefs.edit().remove(STORED_REG_ID).commit();
    }

    private String getFcmToken() {
        // This call returns null until a token has been generated.
        return FirebaseInstanceId.getInstance().getToken();
    }

    private class AsyncRegister extends AsyncTask<String, String, String> {
        protected String doInBackground(String... strings) {
            try {
                // Progression: NOT at start, FCM once a new token is chosen, OK after the backend
                // accepted it and it was stored. If the stored id already matches, the status
                // stays NOT. An exception leaves the last value reached.
                lastStatus = REGISTERED_NOT;
                // Check the token we saved in the previous step
                fcmRegistrationId = getFcmRegistrationId();
                // Checks again because preferences or the token may have changed since register()
                // checked.
                if ((fcmRegistrationId == null) || (!fcmRegistrationId.equals(getFcmToken()))) {
                    // Use the current token
                    fcmRegistrationId = getFcmToken();
                    lastStatus = REGISTERED_FCM;
                    // Send it to our backend and store it on success
                    if (sendRegistrationIdToBackend(fcmRegistrationId)) {
                        storeFcmRegistrationId(fcmRegistrationId);
                        lastStatus = REGISTERED_BACKEND;
                        lastStatus = REGISTERED_OK;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ANAME + ".AsyncRegister.Error: " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String msg) {
            onFcmEvents.onRegister(lastStatus);
        }
    }

    private class AsyncUnregister extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            try {
                lastStatus = UNREGISTERED_NOT;
                // Steps run in a fixed order: backend, then instance id deletion, then the local
                // record. If the backend refuses, nothing else runs. If deleteInstanceId throws an
                // IOException, the status stays BACKEND and the stored id is kept.
                if (sendUnregisterToBackend(fcmRegistrationId)) {
                    lastStatus = UNREGISTERED_BACKEND;
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    lastStatus = UNREGISTERED_FCM;
                    removeFcmRegistrationId();
                    lastStatus = UNREGISTERED_OK;
                }
            } catch (IOException ex) {
                Log.e(TAG, ANAME + ".unregisterInBackground.Error: " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String msg) {
            onFcmEvents.onUnregister(lastStatus);
        }
    }
}
