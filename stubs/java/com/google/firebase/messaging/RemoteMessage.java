/*
 * Stand-in for a Firebase Cloud Messaging message, built from a Bundle: "from" is the sender,
 * "message_id" the id, and "notification_body" and "notification_title" the body and title of the
 * notification payload (without both the message has no notification payload).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("message_id");
    }

    public Notification getNotification() {
        String body = bundle.getString("notification_body");
        return body == null && bundle.getString("notification_title") == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
