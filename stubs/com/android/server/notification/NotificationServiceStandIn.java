/*
 * Stand-in for system_server's notification service behind NotificationManager.getService(): a
 * proxy of INotificationManager that sets the zen mode in Settings.Global and keeps each
 * package's channels. Any other call is refused.
 */
package com.android.server.notification;

import android.app.INotificationManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationServiceStandIn {
    private NotificationServiceStandIn() {}

    /** Sets a new service, with no channels, as NotificationManager's. */
    @SuppressWarnings("unchecked")
    public static void install(Context context) throws ReflectiveOperationException {
        // Channels by "package:uid", each package's by id.
        Map<String, Map<String, NotificationChannel>> channels = new ConcurrentHashMap<>();
        Object service = Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setZenMode":
                            // The zen mode is written straight to Settings.Global here, and the
                            // other arguments the platform's setZenMode takes are ignored.
                            Settings.Global.putInt(context.getContentResolver(), "zen_mode", (int) args[0]);
                            return null;
                        case "createNotificationChannelsForPackage":
                            Map<String, NotificationChannel> owned = channels.computeIfAbsent(
                                    args[0] + ":" + args[1], key -> new LinkedHashMap<>());
                            for (NotificationChannel channel
                                    : ((ParceledListSlice<NotificationChannel>) args[2]).getList())
                                owned.put(channel.getId(), channel);
                            return null;
                        case "getNotificationChannelsForPackage":
                            return new ParceledListSlice<>(new ArrayList<>(channels.getOrDefault(
                                    args[0] + ":" + args[1], Collections.emptyMap()).values()));
                        // Every other call throws here, while the real service answers it.
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        Field field = NotificationManager.class.getDeclaredField("sService");
        field.setAccessible(true);
        field.set(null, service);
    }
}
