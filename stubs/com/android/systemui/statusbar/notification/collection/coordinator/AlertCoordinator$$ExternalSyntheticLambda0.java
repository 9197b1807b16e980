/*
 * Stand-in for the SystemUI lambda whose onViewBound alerts for a newly bound notification. It
 * reads the native wake setting as SystemUI does when it alerts, and keeps what it read in woke.
 */
package com.android.systemui.statusbar.notification.collection.coordinator;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;

public final class AlertCoordinator$$ExternalSyntheticLambda0 {
    public final AlertCoordinator f$0;
    public boolean woke;

    public AlertCoordinator$$ExternalSyntheticLambda0(AlertCoordinator coordinator) {
        f$0 = coordinator;
    }

    public void onViewBound(NotificationEntry entry) {
        woke = f$0.mAlertManager.get().mSettingsManager.wakeupForNotification;
    }
}
