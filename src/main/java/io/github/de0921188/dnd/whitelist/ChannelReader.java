/*
 * Runs as a standalone process started through app_process with a package name and uid, and prints
 * that package's notification channels as one JSON line of [id, name] pairs. It reaches
 * INotificationManager through NotificationManager.getService by reflection and accepts the
 * channel list either as a List or as a wrapper exposing getList.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;

public final class ChannelReader {
    public static void main(String[] args) throws Exception {
        Looper.prepareMainLooper();
        if (args.length != 2) throw new IllegalArgumentException();
        Object manager = NotificationManager.class
                .getMethod("getService").invoke(null);
        Object value = Class.forName("android.app.INotificationManager")
                .getMethod("getNotificationChannelsForPackage", String.class, int.class, boolean.class)
                .invoke(manager, args[0], Integer.parseInt(args[1]), false);
        List<?> channels = value instanceof List<?> ? (List<?>) value :
                (List<?>) value.getClass().getMethod("getList").invoke(value);
        JSONArray output = new JSONArray();
        for (Object raw : channels) {
            NotificationChannel channel = (NotificationChannel) raw;
            // Channels carrying a parent channel id are left out; String.valueOf turns a null name
            // into "null".
            if (channel.getParentChannelId() == null)
                output.put(new JSONArray().put(channel.getId()).put(String.valueOf(channel.getName())));
        }
        System.out.println(output);
    }
}
