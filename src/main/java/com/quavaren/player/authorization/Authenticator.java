package com.quavaren.player.authorization;

import android.util.Base64;
import android.util.Log;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Authenticator {
    private static final String ANAME = "Authenticator";
    private static final String TAG = "ZenneVel5";

    /**
     * Compose Authorization header
     * @param login - login
     * @param password - user password
     * @return composed Authorization value
     */
    public static String composeAuthorizationHeader(String login, String password) {
        // Stays null if encoding fails, so callers can receive null.
        String enc = null;

        // Compose authorization header
        try {
            byte[] data = (login + ":" + password).getBytes("UTF-8");
            // NO_WRAP keeps the value on one header line. For example, login "a" and password "b"
            // give "a:b", which encodes to "YTpi".
            enc = Base64.encodeToString(data, Base64.NO_WRAP);
        }
        catch (Exception e) {
            String msg = ANAME+".composeRequestDetails.Error: " + Common.formatException(e);
            Log.e(TAG, msg);
            ErrorLog.add(msg);
        }

        return enc;
    }

    /**
     * Authenticate user
     * @param url - URL of authentication server
     * @param enc - composed Authorization header
     * @param editionId - ID of edition
     * @return content of Response from authentication server
     */
    public static String authenticate(String url, String enc, int editionId) {
        Log.d(TAG, ANAME + ".authenticate");
        String ret = null;

        if (url == null) {
            Log.d(TAG, ANAME + ".authenticate: no login URL");

            return null;
        }

        // Compose full URL
        if (url.indexOf("?") != -1) {
            url += "&eid=" + editionId;
        }
        else {
            url += "?eid=" + editionId;
        }

        // Connect to Authentication server
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(Common.serverUrl(url)).openConnection());
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // Add header
            conn.setRequestProperty("Authorization", "Basic " + enc);

            // Open connection
            conn.connect();

            StringBuilder response;
            InputStream is = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            response = new StringBuilder();

            String message;
            // readLine drops line breaks, so a multi-line response is joined into one string with
            // no separators.
            while ((message = bufferedReader.readLine()) != null) {
                response.append(message);
            }
            bufferedReader.close();
            is.close();

            conn.disconnect();

            ret = response.toString();
        }
        catch (Exception e) {
            String msg = ANAME + ".authenticate.Error: " + Common.formatException(e);
            Log.e(TAG, msg);
            ErrorLog.add(msg);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Null on any exception, which evaluateResponse maps to 3.
        return ret;
    }

    /**
     * Evaluate authentication server response
     * @param response - authentication server response
     * @param flagToken - flag to check token
     * @return 0 - success, 1 - invalid login, 2 - token error, 3 - other error
     */
    public static int evaluateResponse(String response, boolean flagToken) {
        Log.d(TAG, ANAME + ".evaluateResponse");

        if (response == null) {
            return 3;
        }
        else if (response.contains("&login_error&")) {
            return 1;
        }
        else if (!flagToken) {
            if (response.contains("tokenerror")) {
                Log.w(TAG, ANAME + ".response: " + response);

                return 2;
            }
            else {
                return 0;
            }
        }
        else if (response.contains("&user_login=ok&")) {
            if (!response.contains("&token=err&") && response.contains("token")) {
                int i = response.indexOf("token=");
                String value = response.substring(i + 5, response.length());
                // Because the offset is 5, value starts at "=", so i - 1 is the token length. For
                // example, "token=abcdefghijk&" gives "=abcdefghijk&", where "&" is at 12, so the
                // length is 11. If there is no "&", i is -1 and the result is 2.
                i = value.indexOf("&");
                // Token shorter than 11 characters is treated as invalid
                if (i - 1 < 11) {
                    return 2;
                }
                else {
                    return 0;
                }
            }
            return 2;
        }
        else {
            return 3;
        }
    }

    /**
     * Extract user token
     * @param response - authentication server response
     * @return user token
     */
    public static String extractToken(String response) {
        Log.d(TAG, "extractToken");
        String result;

        // Expects "token=" followed later by "&". A return of 0 from evaluateResponse with
        // flagToken set ensures this. For example, "&token=abc123&x" gives "abc123", because the
        // +5 offset lands on "=" and substring(1) skips it.
        result = response.substring(response.indexOf("token=")+5, response.length());
        result = result.substring(1, result.indexOf("&"));

        return result;
    }

    /**
     * Re-authenticate user on resuming app
     * @param url - URL of authentication server
     * @param enc - composed Authorization header
     * @return content of Response from authentication server
     */
    public static String authenticateApp(String url, String enc) {
        // Same request as authenticate, but without the eid parameter or a null check. A null url
        // ends in the catch and returns null.
        Log.d(TAG, ANAME+".authenticateApp");
        String ret = null;

        // Connect to Authentication server
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(Common.serverUrl(url)).openConnection());
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // Add header
            conn.setRequestProperty("Authorization", "Basic " + enc);

            // Open connection
            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            is.close();
            conn.disconnect();

            ret = sb.toString();
        }
        catch (Exception e) {
            String msg = ANAME+".authenticateApp.Error: " + Common.formatException(e);
            Log.e(TAG, msg);
            ErrorLog.add(msg);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }
}
