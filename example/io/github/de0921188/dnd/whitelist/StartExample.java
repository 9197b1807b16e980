package io.github.de0921188.dnd.whitelist;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.server.notification.NotificationServiceStandIn;
import com.miui.aod.notification.NotificationController;

import io.github.libxposed.api.XposedFramework;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test: it plays the host's part on the stand-ins (a device with a few
 * apps, the Xposed framework, the launcher). The framework starts one process a run, since this
 * host hands a broadcast to every process's receiver: SystemUI's run prints the module's log,
 * system_server's run routes its receivers by package, then prints the log and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** SystemUI's process in a run of its own: the module's log. */
    @Test
    public void systemUi() throws Throwable {
        device();
        System.out.println("== The framework starts SystemUI's process");
        XposedFramework.start("com.android.systemui", StartExample.class.getClassLoader());
        // The always-on display asks its listener for the active notifications, as it does on
        // MIUI when a notification arrives.
        XposedFramework.call(NotificationListenerService.class.getMethod("getActiveNotifications"),
                new NotificationController().new Listener());
    }

    /** system_server's process with the app: the module's log, then the main screen. */
    @Test
    public void systemServerAndApp() throws Throwable {
        Application app = device();
        System.out.println("== The framework starts system_server");
        List<ShadowApplication.Wrapper> before = shadowOf(app).getRegisteredReceivers();
        XposedFramework.start("system_server", StartExample.class.getClassLoader());
        shadowOf(Looper.getMainLooper()).idle();
        // As on a device, system_server's receivers take only broadcasts that name no package or
        // android, so a query set to SystemUI gets no reply in this run.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (before.contains(receiver)) continue;
            app.unregisterReceiver(receiver.broadcastReceiver);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getPackage() != null && !intent.getPackage().equals("android")) return;
                    receiver.broadcastReceiver.setPendingResult(getPendingResult());
                    receiver.broadcastReceiver.onReceive(context, intent);
                }
            }, receiver.intentFilter, receiver.broadcastPermission, receiver.scheduler, receiver.flags);
        }

        System.out.println("== The launcher starts the app");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // The app lists the installed apps on a worker thread.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Main screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
    }

    /** A device with a few apps, and Chat's channels on the notification service. */
    private static Application device() throws Exception {
        XposedFramework.reset();
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.chat", "Chat", 10123);
        install(app, "com.example.mail", "Mail", 10124);
        install(app, "com.android.systemui", "System UI", 10050);
        NotificationServiceStandIn.install(app);
        NotificationManager.getService().createNotificationChannelsForPackage("com.example.chat", 10123,
                new ParceledListSlice<>(Arrays.asList(
                        new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH),
                        new NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH))));
        return app;
    }

    private static void install(Application app, String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
