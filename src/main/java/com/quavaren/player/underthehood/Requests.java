/*
 * Performs a blocking HTTP GET on the address that Common.serverUrl builds from the given URL and
 * returns the body as one string. On failure it returns a status code as text instead: the HTTP
 * code for status 400 and above, or "599" for any exception. Callers can only tell a body from an
 * error by its content or length, which is why short responses get treated as failures.
 */
package com.quavaren.player.underthehood;

import com.quavaren.player.auxiliary.Common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Requests {
    private static final String TAG = "ZenneVel5";


    public static String getResponseFromURL(String url) {
        String result = "";
        HttpURLConnection connection = null;

        try {
            URL requestUrl =  new URL(Common.serverUrl(url));
            connection = (HttpURLConnection) requestUrl.openConnection();

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(FileManipulator.CONNECT_TIMEOUT);
            connection.connect();

            int serverResponseCode = connection.getResponseCode();

            // For error status codes getInputStream throws, so their code is returned here.
            if (serverResponseCode >= 400) {
                return Integer.toString(serverResponseCode);
            }
            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine strips line breaks, so the lines are joined with nothing between them.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
            is.close();

            connection.disconnect();

            if (serverResponseCode < 400 && stringBuilder.toString() != null) {
                result = stringBuilder.toString();
            } else {
                result = Integer.toString(serverResponseCode);
            }

        } catch (Exception ex) {
            Log.e(TAG, "getResponseFromURL: (" + url + ") " + ex.getMessage());
            // Timeouts, bad URLs and read errors all end up as this same string.
            result = "599"; // error in getting the data
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }
}
