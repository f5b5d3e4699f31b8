/*
 * Stand-in for the Firebase Cloud Messaging service base class: a plain Service that nothing
 * binds; messages and new tokens reach it only when code (a test) calls the handlers.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
