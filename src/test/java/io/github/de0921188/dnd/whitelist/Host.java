/*
 * Builds the Robolectric device state the module tests use. It covers packages in the shadow
 * package manager, posted StatusBarNotifications, NotificationRecords made without system_server,
 * and a wait that drains the main looper. install and sbn share the one application from
 * context(), and record gives its record a channel carrying the notification's own channel id.
 */
package io.github.de0921188.dnd.whitelist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.android.server.notification.NotificationRecord;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: installed apps, notifications, and waiting for the main looper. */
final class Host {
    private Host() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The label goes into nonLocalizedLabel, which loadLabel returns without resources. uid must
     * match the uid the tests' channels and notifications use, 10123 for com.example.chat.
     */
    static void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, as worker threads report back to it. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of idle plus a 10 ms sleep, about five seconds, before the
        // assertion fails the test instead of hanging it. until(() -> true) skips the loop and
        // only drains what is already queued.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static StatusBarNotification sbn(String pkg, String channel, int flags) {
        Notification notification = new Notification.Builder(context(), channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        notification.flags |= flags;
        // Every package gets id 1, no tag, uid 10123, initial pid 0, user 0 and post time 1000;
        // flags are ORed onto those the builder set.
        return new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, notification,
                UserHandle.of(0), null, 1000L);
    }

    /**
     * A record as system_server holds it once zen filtering intercepted it. Its constructor needs
     * system_server's local services, so the fields its getters read are set directly.
     */
    static NotificationRecord record(StatusBarNotification sbn, int suppressedEffects) throws Exception {
        // allocateInstance runs no constructor, so any field not set below stays null, zero or
        // false for the getters that read it.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        NotificationRecord record = (NotificationRecord) ((sun.misc.Unsafe) unsafe.get(null))
                .allocateInstance(NotificationRecord.class);
        set(record, "sbn", sbn);
        set(record, "mChannel", new NotificationChannel(sbn.getNotification().getChannelId(), "c", 4));
        set(record, "mIntercept", true);
        set(record, "mCriticality", 2);
        set(record, "mSuppressedVisualEffects", suppressedEffects);
        return record;
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Only target's own class is searched, not its superclasses; a name it doesn't declare
        // throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
