// Stand-in for Firebase Messaging's RemoteMessage (push service, not served here): data plus an optional
// notification, made by whoever delivers it.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A message without a notification when both title and body are null. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data != null ? data : Collections.<String, String>emptyMap();
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
