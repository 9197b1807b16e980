/*
 * Stand-in for SystemUI's NotificationEntry, which android-all does not hold: the notification
 * and the visual effects that its ranking suppresses.
 */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public final class NotificationEntry {
    private final StatusBarNotification sbn;
    private final int suppressedVisualEffects;

    public NotificationEntry(StatusBarNotification sbn, int suppressedVisualEffects) {
        this.sbn = sbn;
        this.suppressedVisualEffects = suppressedVisualEffects;
    }

    public StatusBarNotification getSbn() {
        return sbn;
    }

    public boolean shouldSuppressVisualEffect(int effect) {
        return (suppressedVisualEffects & effect) != 0;
    }
}
