/*
 * Stand-in for SystemUI's heads-up decision, which android-all does not hold: a notification
 * peeks unless zen mode is on. The zen check is a hooked call, so it goes through the framework
 * stand-in as on a device.
 */
package com.android.systemui.statusbar.notification.interruption;

import android.content.Context;
import android.provider.Settings;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.policy.ZenModeControllerExtKt;

import io.github.libxposed.api.XposedFramework;

public final class NotificationInterruptStateProviderImpl {
    private final Context context;

    public NotificationInterruptStateProviderImpl(Context context) {
        this.context = context;
    }

    public boolean checkHeadsUp(NotificationEntry entry) throws Throwable {
        int zen = Settings.Global.getInt(context.getContentResolver(), "zen_mode", 0);
        return !(Boolean) XposedFramework.call(
                ZenModeControllerExtKt.class.getMethod("isZenModeOn", int.class), null, zen);
    }
}
