/*
 * Tracks hook state inside a hooked process and answers diagnostic queries about it. start waits
 * for a main looper and then for an application or system context, retrying as needed. attach then
 * registers a zen_mode observer that keeps dnd current, plus a permission-protected QUERY
 * receiver. The receiver returns hook counts, the error count and the average sampled callback
 * time as result extras. In the system server it also lists a requested package's top-level
 * notification channels. The instance lock guards the counters shared by the sampling methods and
 * the receiver.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

/**
 * Per-process hook state: DND flag, hook counts, error count and sampled timing. It is reported to
 * holders of PERMISSION through the QUERY broadcast.
 */
final class RuntimeStatus {
    static final String PERMISSION =
            "io.github.de0921188.dnd.whitelist.permission.DIAGNOSTICS";
    static final String QUERY = "io.github.de0921188.dnd.whitelist.QUERY_HOOKS";
    private static final String PACKAGE = "io.github.de0921188.dnd.whitelist";

    /**
     * Concurrent, so hook can write while the receiver copies entries without taking the instance
     * lock.
     */
    private final ConcurrentSkipListMap<String, Integer> hooks =
            new ConcurrentSkipListMap<>();
    /**
     * Written by the observer on the main looper and read without locking.
     */
    volatile boolean dnd;
    private int callbacks;
    private int errors;
    private int samples;
    private long sampleNanos;

    synchronized long beginSample() {
        // Times only one callback in 64: the counter masked with 63 equals 1 on calls 1, 65, 129
        // and so on. Those calls get a start time; every other call returns 0, which finishSample
        // ignores.
        return (++callbacks & 63) == 1 ? System.nanoTime() : 0;
    }

    synchronized void finishSample(long started) {
        if (started != 0) {
            samples++;
            sampleNanos += System.nanoTime() - started;
        }
    }

    // True on the first error and whenever the count reaches a power of two.
    synchronized boolean reportError() {
        int previous = errors;
        // For example, previous 3 and errors 4 share no bits, so the result is true; previous 4
        // and errors 5 share bit 4, so it is false.
        return ++errors == 1 || (previous & errors) == 0;
    }

    /**
     * Replaces any earlier count stored under the same name.
     */
    void hook(String name, int count) { hooks.put(name, count); }

    void start(boolean systemServer, Consumer<Throwable> reportFailure) {
        // Without a main looper, a helper thread polls every 100 ms up to 100 times, about ten
        // seconds. It then retries start or reports a failure.
        if (Looper.getMainLooper() == null) {
            new Thread(() -> {
                for (int waited = 0; waited < 100 && Looper.getMainLooper() == null; waited++)
                    SystemClock.sleep(100);
                if (Looper.getMainLooper() == null)
                    reportFailure.accept(new IllegalStateException("Main looper unavailable"));
                else start(systemServer, reportFailure);
            }, "DndWhitelist-init").start();
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int attempts;
            public void run() {
                try {
                    Class<?> activityThread = Class.forName("android.app.ActivityThread");
                    Context context = (Application) activityThread.getMethod("currentApplication")
                            .invoke(null);
                    // Inside the system server the application can be null, so the ActivityThread
                    // system context is used instead.
                    if (systemServer && context == null) {
                        Object currentThread = activityThread
                                .getMethod("currentActivityThread").invoke(null);
                        context = (Context) activityThread.getMethod("getSystemContext")
                                .invoke(currentThread);
                    }
                    if (context == null) throw new IllegalStateException("Context not ready");
                    attach(context, handler, systemServer);
                } catch (Exception error) {
                    // Retries after 1, 2, 3, 4 and 5 seconds; the sixth failed attempt is reported
                    // instead.
                    if (++attempts < 6) handler.postDelayed(this, attempts * 1000L);
                    else reportFailure.accept(error);
                }
            }
        });
    }

    private void attach(Context context, Handler handler, boolean systemServer) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentObserver observer = new ContentObserver(handler) {
            public void onChange(boolean selfChange) {
                // Any nonzero zen_mode counts as Do Not Disturb on.
                dnd = Settings.Global.getInt(contentResolver, "zen_mode", 0) != 0;
            }
        };
        contentResolver.registerContentObserver(Settings.Global.getUriFor("zen_mode"),
                false, observer);
        try {
            // The observer only fires on later changes, so the current value is read once here.
            observer.onChange(false);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context receiverContext, Intent intent) {
                    Bundle result = new Bundle();
                    hooks.forEach(result::putInt);
                    synchronized (RuntimeStatus.this) {
                        result.putInt("_errors", errors);
                        result.putInt("_samples", samples);
                        // For example, 3 samples totaling 4,500,000 ns give an average of 1500
                        // microseconds.
                        result.putLong("_us", samples == 0 ? 0 : sampleNanos / samples / 1000);
                    }
                    String packageName = intent.getStringExtra("package");
                    // Channels are looked up only in the system server and only when the request
                    // names a package. Any failure drops the channel lists, but the counts are
                    // still returned.
                    if (systemServer && packageName != null) try {
                        int caller = getSendingUserIdCompat(this);
                        Context callerContext = (Context) Context.class
                                .getMethod("createContextAsUser", UserHandle.class, int.class)
                                .invoke(receiverContext, UserHandle.getUserHandleForUid(caller * 100000), 0);
                        int uid = callerContext.getPackageManager()
                                .getApplicationInfo(packageName, 0).uid;
                        Object service = NotificationManager.class.getMethod("getService").invoke(null);
                        Object response = Class.forName("android.app.INotificationManager")
                                .getMethod("getNotificationChannelsForPackage", String.class, int.class, boolean.class)
                                .invoke(service, packageName, uid, false);
                        List<?> channels = response instanceof List<?>
                                ? (List<?>) response : (List<?>) response.getClass()
                                .getMethod("getList").invoke(response);
                        ArrayList<String> ids = new ArrayList<>();
                        ArrayList<String> names = new ArrayList<>();
                        // Rough byte size of the reply, kept below the binder transaction limit.
                        int size = 0;
                        for (Object raw : channels) {
                            NotificationChannel channel = (NotificationChannel) raw;
                            // Channels with a parent are skipped, so only top-level channels are
                            // listed.
                            if (channel.getParentChannelId() != null) continue;
                            String name = String.valueOf(channel.getName());
                            size += (channel.getId().length() + name.length()) * 2;
                            // Stops at the first channel that would exceed the limit, which keeps
                            // ids and labels parallel.
                            if (size > 96_000) break;
                            ids.add(channel.getId());
                            names.add(name);
                        }
                        result.putStringArrayList("_ids", ids);
                        result.putStringArrayList("_labels", names);
                    } catch (Exception ignoredChannel) { }
                    setResultExtras(result);
                }
            };
            // Only senders holding PERMISSION can deliver QUERY. From API 33 the receiver is
            // flagged exported so that other apps' broadcasts reach it.
            context.registerReceiver(receiver, new IntentFilter(QUERY), PERMISSION, handler,
                    Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_EXPORTED : 0);
        } catch (RuntimeException error) {
            // Undoing the registration keeps a failed attach from leaving an observer behind. The
            // rethrow sends control back to the retry loop in start.
            contentResolver.unregisterContentObserver(observer);
            dnd = false;
            throw error;
        }
    }

    private static int getSendingUserIdCompat(BroadcastReceiver receiver) throws Exception {
        return (int) BroadcastReceiver.class.getMethod("getSendingUserId").invoke(receiver);
    }
}
