/*
 * Receives Firebase Cloud Messaging messages and shows the body of each notification payload as a
 * system notification. onMessageReceived forwards only messages that carry a notification payload
 * to sendNotification. sendNotification saves the text to the "push" preferences, sets up the
 * NotificationManager and, on Android 8 and later, the channel once. It then splits a trailing
 * link off the text to build the tap action. Every notification uses the same id, derived from the
 * app_package string, so each new message replaces the one shown before.
 */
package com.quavaren.player.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.auxiliary.Common;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennevel.reader.R;

import java.util.Date;

/*
    Firebase message service, shows incoming messages as notifications.
     */
public class FcmMsgService extends FirebaseMessagingService {
    private static final String TAG = "NewsstandApp5";
    private static final String ANAME = "FcmMsgService";
    private String message;
    private NotificationManager notificationManager;
    /**
     * Built in onCreate; it must be the same value for the channel and the builder, or
     * notifications on Android 8+ go to a channel that does not exist.
     */
    private String notificationChannelId;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationChannelId = getResString(R.string.app_package).concat("_channel_01");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        String message = null;

        Log.i(TAG, ANAME + ".onMessageReceived from: " + from);
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();
            sendNotification(message, remoteMessage.getMessageId());
        }
    }

    // Creates a notification from the received message body
    @SuppressLint("NewApi")
    private void sendNotification(String message, String id) {
        Log.d(TAG, ANAME + ".sendNotification: " + message);
        // Stores the raw body, link included, with the current time in ms and shown=false,
        // overwriting the previous message.
        saveMessage(message);
        // Must come before notify(), because this is where notificationManager is first assigned.
        setUpNotifications();

        String address = null;
        // A notification may carry a title alone, so the body can be null.
        if (message != null && message.contains("http")) {
            // Everything from the first "http" to the end becomes the link and is cut from the
            // text. For example, "Out now: http…" leaves the text "Out now: " with its trailing
            // space.
            address = message.substring(message.indexOf("http"));
            message = message.replace(address, "");
        } else {
            // Bodies that are null or contain no link open the default site instead.
            address = "https://www.newsstand-backend.example/?utm_campaign=app&utm_source=android";
        }

        PendingIntent actionIntent = null;
        if (address == null) {
            // No address, just start the app.
            Intent launchIntent = new Intent(this, FrontEnd.class);
            launchIntent.setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
        } else {
            // The tap opens the link in whatever app handles ACTION_VIEW, after Common.addUrlParam
            // appends the notification campaign parameters.
            actionIntent = PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Common.addUrlParam(address, "utm_campaign=notification&utm_source=android"))),
                    0
            );
        }

        String caption = getResources().getString(R.string.app_name);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.specific_app_icon_small);

        // The small icon is a platform drawable and the large one is the app bitmap. With
        // autoCancel false, the notification stays after it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(caption)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setLargeIcon(icon)
                .setAutoCancel(false)
                .setColor(0xFFFF0066)
                .setContentIntent(actionIntent);
        Notification notification = builder.build();
        // A constant id per package, so posting again replaces the current notification rather
        // than adding one.
        int notificationId = getResString(R.string.app_package).hashCode();
        Log.d(TAG, ANAME + ".notify id=[" + notificationId + "]");
        notificationManager.notify(notificationId, notification);
    }

    private void saveMessage(String message) {
        SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Latest.msg", message);
        editor.putLong("Latest.date", new Date().getTime());
        editor.putBoolean("Latest.shown", false);
        editor.commit();
    }

    private String getResString(int resId) {
        return getResources().getString(resId);
    }

    private boolean getResBool(int resId) {
        return getResources().getBoolean(resId);
    }

    @SuppressLint("NewApi")
    private void setUpNotifications() {
        // Makes setup run once per service instance.
        if (notificationManager != null) return;
        Log.d(TAG, ANAME + ".setUpNotifications");
        // Get a notification manager instance.
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            String channelId = notificationChannelId;
            CharSequence channelName = getString(R.string.app_name);
            String description = getString(R.string.app_name).concat(" notification channel 01");
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Configure the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Alternating wait and vibrate durations in ms, starting with a 100 ms wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only logged here. FcmHelper.register() picks it up on its next call,
        // because the stored id will no longer match.
        Log.i(TAG, ANAME + ".newToken: " + token);
    }
}
