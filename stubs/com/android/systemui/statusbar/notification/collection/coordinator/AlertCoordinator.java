/*
 * Stand-in for SystemUI's alert coordinator, which android-all does not hold: the path from it to
 * the native wake setting, mAlertManager.get().mSettingsManager.wakeupForNotification.
 */
package com.android.systemui.statusbar.notification.collection.coordinator;

public final class AlertCoordinator {
    final Lazy mAlertManager;

    public AlertCoordinator(boolean wakeupForNotification) {
        mAlertManager = new Lazy(new AlertManager(new SettingsManager(wakeupForNotification)));
    }

    static final class Lazy {
        private final AlertManager value;

        Lazy(AlertManager value) { this.value = value; }

        AlertManager get() { return value; }
    }

    static final class AlertManager {
        final SettingsManager mSettingsManager;

        AlertManager(SettingsManager settings) { mSettingsManager = settings; }
    }

    static final class SettingsManager {
        boolean wakeupForNotification;

        SettingsManager(boolean wakeupForNotification) {
            this.wakeupForNotification = wakeupForNotification;
        }
    }
}
