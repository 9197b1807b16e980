/*
 * Stand-in for the SystemUI lambda whose onViewBound alerts for a newly bound notification. It
 * wakes when the native wake setting is on and zen mode is not, and keeps the outcome in woke.
 * The zen check is a hooked call, so it goes through the framework stand-in as on a device.
 */
package com.android.systemui.statusbar.notification.collection.coordinator;

import android.app.ActivityThread;
import android.provider.Settings;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.policy.ZenModeControllerExtKt;

import io.github.libxposed.api.XposedFramework;

public final class AlertCoordinator$$ExternalSyntheticLambda0 {
    public final AlertCoordinator f$0;
    public boolean woke;

    public AlertCoordinator$$ExternalSyntheticLambda0(AlertCoordinator coordinator) {
        f$0 = coordinator;
    }

    public void onViewBound(NotificationEntry entry) throws Throwable {
        int zen = Settings.Global.getInt(
                ActivityThread.currentApplication().getContentResolver(), "zen_mode", 0);
        woke = f$0.mAlertManager.get().mSettingsManager.wakeupForNotification
                && !(Boolean) XposedFramework.call(
                        ZenModeControllerExtKt.class.getMethod("isZenModeOn", int.class), null, zen);
    }
}
