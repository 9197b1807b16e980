/*
 * Standalone entry point that sets zen mode to 0 or 1 through INotificationManager.setZenMode by
 * reflection, with a null condition URI and a fixed reason string.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.NotificationManager;
import android.net.Uri;

public final class DndCommand {
    public static void main(String[] args) throws Exception {
        if (args.length != 1 || (!args[0].equals("0") && !args[0].equals("1")))
            throw new IllegalArgumentException("Expected zen mode");
        Object manager = NotificationManager.class
                .getMethod("getService").invoke(null);
        Class<?> service = Class.forName("android.app.INotificationManager");
        try {
            service.getMethod("setZenMode", int.class, Uri.class, String.class, boolean.class)
                    .invoke(manager, Integer.parseInt(args[0]), null, "DndWhitelist user toggle", false);
        } catch (NoSuchMethodException legacy) {
            service.getMethod("setZenMode", int.class, Uri.class, String.class)
                    .invoke(manager, Integer.parseInt(args[0]), null, "DndWhitelist user toggle");
        }
    }
}
