/*
 * Stand-in for the Firebase instance id: the token is made here (random, UUID-based) the first
 * time it is asked for and kept until deleteInstanceId. No Google server is asked. It is kept in
 * the application's SharedPreferences ("firebase_iid", key "token"), the application being found
 * through ActivityThread.currentApplication(); where none can be found, it is kept in memory for
 * the life of the process.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid";
    private static final String KEY = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = prefs();
        if (token == null && prefs != null) {
            token = prefs.getString(KEY, null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) prefs.edit().putString(KEY, token).commit();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().remove(KEY).commit();
    }

    private static SharedPreferences prefs() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : ((Context) app).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }
}
