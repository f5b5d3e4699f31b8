/*
 * Stand-in for the Firebase Cloud Messaging service base class: a plain Service that nothing
 * binds. Started with an intent (as Android starts the messaging service), it hands the message
 * that the intent's extras carry (see RemoteMessage) to onMessageReceived; new tokens reach it
 * only when code (a test) calls onNewToken.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
