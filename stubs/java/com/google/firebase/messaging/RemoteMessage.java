/*
 * Stand-in for Firebase's RemoteMessage (not served by any registry): a message carrying a data
 * map (getData()), a sender (getFrom()) and an optional notification payload. The public
 * constructors let a delivery be made to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(null, data, null);
    }

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification payload of a message. */
    public static class Notification {

        private final String title;
        private final String body;
        private final String[] bodyLocalizationArgs;

        public Notification(String title, String body, String... bodyLocalizationArgs) {
            this.title = title;
            this.body = body;
            this.bodyLocalizationArgs = bodyLocalizationArgs;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocalizationArgs;
        }
    }
}
