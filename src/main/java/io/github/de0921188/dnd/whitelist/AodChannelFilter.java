/*
 * Clears the pending animation on the always-on-display notification list when, during DND, every
 * newly shown notification is one the whitelist policy keeps from alerting on the lock screen. A
 * hook on NotificationListenerService.getActiveNotifications watches calls from classes nested in
 * the display's NotificationController. The first such call per class loader hooks
 * QueryTask.onPostExecute, and every call refreshes a key-to-metadata snapshot that the
 * onPostExecute hook checks against the controller's fields. Methods sharing the snapshot are
 * synchronized on this object, and reflection errors are only logged.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AodChannelFilter {
    private static final String CONTROLLER =
            "com.miui.aod.notification.NotificationController";
    private final DndHook module;
    private final HookConfig config;
    private final RuntimeStatus runtime;
    /**
     * Notification key to metadata from the latest captured getActiveNotifications result; rebuilt
     * on every capture.
     */
    private final Map<String, Meta> snapshot = new HashMap<>();
    /**
     * Class loaders whose onPostExecute is already hooked, so repeated captures hook it only once.
     */
    private final Set<ClassLoader> attached = new HashSet<>();

    AodChannelFilter(DndHook module, HookConfig config, RuntimeStatus runtime) {
        this.module = module;
        this.config = config;
        this.runtime = runtime;
    }

    void install() {
        try {
            Method method = NotificationListenerService.class
                    .getMethod("getActiveNotifications");
            module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Object owner = chain.getThisObject();
                        // Only calls whose receiver is a nested class of the controller are
                        // captured; the result is returned unchanged in every case.
                        if (owner == null || !(result instanceof StatusBarNotification[])
                                || !owner.getClass().getName().startsWith(CONTROLLER + "$")) return result;
                        try {
                            capture(owner.getClass().getClassLoader(), (StatusBarNotification[]) result);
                        } catch (ReflectiveOperationException | RuntimeException error) {
                            report(error);
                        }
                        return result;
                    });
            runtime.hook("AOD notification listener", 1);
        } catch (ReflectiveOperationException | RuntimeException error) {
            report(error);
        }
    }

    private synchronized void capture(ClassLoader loader, StatusBarNotification[] active) throws ReflectiveOperationException {
        if (attached.add(loader)) {
            Method post = Class.forName(CONTROLLER + "$QueryTask", false, loader).getDeclaredMethod(
                    "onPostExecute", Class.forName(CONTROLLER + "$NotificationWrap", false, loader));
            module.hook(post).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH).intercept(chain -> {
                try {
                    Object owner = chain.getThisObject();
                    // The animation is cleared only while DND is on and an animation is pending.
                    if (runtime.dnd && Reflector.getBooleanField(owner, "mNeedAnimate")
                            && allChangesSuppressed(owner, chain.getArgs().get(0))) {
                        Reflector.setBooleanField(owner, "mNeedAnimate", false);
                    }
                } catch (ReflectiveOperationException | RuntimeException error) {
                    report(error);
                }
                return chain.proceed();
            });
            runtime.hook("AOD channel animation", 1);
            module.log(android.util.Log.INFO, "DndWhitelist", "AOD channel animation hook loaded");
        }
        // Cleared first so keys of notifications no longer active do not linger.
        snapshot.clear();
        for (StatusBarNotification item : active) {
            if (item != null) snapshot.put(item.getKey(), new Meta(item));
        }
    }

    /**
     * True only if at least one notification is new against the controller's last wrap and every
     * new one matches a snapshot entry with the same post time and maps to
     * SUPPRESS_LOCKSCREEN_ALERT. Two new items with one not suppressed give false; no new items
     * also give false.
     */
    private synchronized boolean allChangesSuppressed(Object query, Object wrap) throws ReflectiveOperationException {
        if (wrap == null) return false;
        Object controller = Reflector.getObjectField(query, "this$0");
        Object last = Reflector.getObjectField(controller, "mLastNotificationWrap");
        // With no previous wrap every notification counts as new.
        List<?> previous = last == null ? Collections.emptyList() : list(last);
        Set<String> previousKeys = new HashSet<>();
        for (Object item : previous)
            previousKeys.add((String) Reflector.getObjectField(item, "mKey"));
        WhitelistPolicy policy = config.get();
        boolean changed = false;
        for (Object notification : list(wrap)) {
            if (previous.contains(notification)) continue;
            String key = (String) Reflector.getObjectField(notification, "mKey");
            Meta meta = snapshot.get(key);
            // An unknown key or a different post time means the snapshot is older than this list,
            // so the animation is left alone.
            if (meta == null
                    || meta.post != ((Long) Reflector.getObjectField(notification, "mPostTime")).longValue())
                return false;
            changed = true;
            // The sixth argument is true only for an alert-once notification whose key was already
            // in the previous list.
            if (policy.notificationWakeMode(true, meta.user, meta.pkg, meta.channel,
                    meta.summary, meta.onlyOnce && previousKeys.contains(key), meta.silentChild)
                    != WhitelistPolicy.SUPPRESS_LOCKSCREEN_ALERT)
                return false;
        }
        return changed;
    }

    private List<?> list(Object notificationWrap) throws ReflectiveOperationException {
        return (List<?>) Reflector.getObjectField(notificationWrap, "mNotifications");
    }

    private void report(Throwable error) {
        if (runtime.reportError())
            module.log(android.util.Log.WARN, "DndWhitelist", "AOD channel filter unavailable", error);
    }

    private static final class Meta {
        final long post;
        final int user;
        final String pkg;
        final String channel;
        final boolean summary;
        final boolean onlyOnce;
        final boolean silentChild;

        Meta(StatusBarNotification item) {
            Notification notification = item.getNotification();
            post = item.getPostTime();
            user = item.getUserId();
            pkg = item.getPackageName();
            channel = notification.getChannelId();
            summary = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
            onlyOnce = (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0;
            // A non-summary group member whose alert behavior is GROUP_ALERT_SUMMARY, for which
            // the platform lets only the summary alert.
            silentChild = item.isGroup() && !summary
                    && notification.getGroupAlertBehavior() ==
                    Notification.GROUP_ALERT_SUMMARY;
        }
    }
}
