/*
 * Keeps the current WhitelistPolicy built from the module's remote preferences named config. It
 * rereads them at most once per second and returns the cached snapshot in between. A read or parse
 * failure replaces the snapshot with a disabled policy and logs only once, until a later read
 * succeeds.
 */
package io.github.de0921188.dnd.whitelist;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class HookConfig {
    private static final long READ_INTERVAL_MS = 1_000L;
    private final XposedModule module;
    private SharedPreferences preferences;
    /**
     * This starts 2000 ms in the past so the first get reads at once; at elapsedRealtime 500, 500
     * - (-2000) = 2500, which is not below 1000.
     */
    private long lastRead = -2000L;
    private boolean reportedError;
    private WhitelistPolicy snapshot = new WhitelistPolicy(false, Collections.emptySet());

    HookConfig(XposedModule module) {
        this.module = module;
    }

    synchronized WhitelistPolicy get() {
        long now = SystemClock.elapsedRealtime();
        // A call 400 ms after the last read returns the cached snapshot. lastRead is updated
        // before the read, so a failed read also waits a full interval before the next try.
        if (now - lastRead < READ_INTERVAL_MS) return snapshot;
        lastRead = now;
        try {
            if (preferences == null) {
                preferences = module.getRemotePreferences("config");
            }
            Map<String, ?> values = preferences.getAll();
            int screenMode = WhitelistPolicy.legacyMode(values.get("screen_mode"));
            snapshot = new WhitelistPolicy(
                    Boolean.TRUE.equals(values.get("enabled")),
                    strings(values.get("apps")),
                    screenMode,
                    AppModes.decode(strings(values.get("app_modes"))),
                    strings(values.get("channels")),
                    strings(values.get("no_sound")),
                    strings(values.get("no_vibration")));
            reportedError = false;
        } catch (Throwable error) {
            snapshot = new WhitelistPolicy(false, Collections.emptySet());
            // Dropping the handle makes the next read fetch the remote preferences again.
            preferences = null;
            if (!reportedError) {
                reportedError = true;
                module.log(Log.ERROR, "DndWhitelist",
                        "Remote preferences unavailable; bypass disabled", error);
            }
        }
        return snapshot;
    }

    /**
     * A null value gives an empty set. A value that is not a set, or an entry that is not a
     * string, throws, and get turns that into the disabled policy.
     */
    private static Set<String> strings(Object value) {
        if (value == null) return Collections.emptySet();
        if (!(value instanceof Set)) {
            throw new IllegalArgumentException("Invalid preference set");
        }
        Set<String> result = new HashSet<>();
        for (Object item : (Set<?>) value) {
            if (!(item instanceof String)) {
                throw new IllegalArgumentException("Invalid preference entry");
            }
            result.add((String) item);
        }
        return result;
    }
}
