/*
 * Stand-in for MIUI's always-on display notification controller, which android-all does not
 * hold: its listener of active notifications, the query task that shows a new list with or
 * without the update animation, and the last list shown.
 */
package com.miui.aod.notification;

import android.service.notification.NotificationListenerService;

import java.util.List;

public final class NotificationController {
    public NotificationWrap mLastNotificationWrap;

    public final class Listener extends NotificationListenerService {
    }

    public final class QueryTask {
        public boolean mNeedAnimate = true;

        public void onPostExecute(NotificationWrap wrap) {
            mLastNotificationWrap = wrap;
        }
    }

    public static final class NotificationWrap {
        final List<NotificationItem> mNotifications;

        public NotificationWrap(List<NotificationItem> notifications) {
            mNotifications = notifications;
        }
    }

    public static final class NotificationItem {
        final String mKey;
        final long mPostTime;

        public NotificationItem(String key, long postTime) {
            mKey = key;
            mPostTime = postTime;
        }
    }
}
