/*
 * Stand-in for MIUI's notification service extension, which android-all does not hold: silence
 * mode follows zen mode, and vibration is denied in the silent ringer mode. The ringer mode is a
 * hooked call, so it goes through the framework stand-in as on a device.
 */
package com.android.server.notification;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import io.github.libxposed.api.XposedFramework;

public final class NotificationManagerServiceImpl {
    private final Context context;
    private final AudioManager audio;

    public NotificationManagerServiceImpl(Context context, AudioManager audio) {
        this.context = context;
        this.audio = audio;
    }

    public boolean isSilenceMode(NotificationRecord record) {
        return Settings.Global.getInt(context.getContentResolver(), "zen_mode", 0) != 0;
    }

    public boolean isDeniedPlayVibration(NotificationRecord record) throws Throwable {
        return (int) XposedFramework.call(AudioManager.class.getMethod("getRingerMode"), audio)
                == AudioManager.RINGER_MODE_SILENT;
    }
}
