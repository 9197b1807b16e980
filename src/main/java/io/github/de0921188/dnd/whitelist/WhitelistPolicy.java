/*
 * Turns a settings snapshot into per-notification decisions. allows() gates every query: only an
 * enabled policy that lists the "userId:package" key lets anything through. On top of that come
 * channel restrictions, per-app screen modes, sound and vibration suppression, and visual-effect
 * masking. The public constructors chain down to the package-private full one, filling the missing
 * sets with empty ones.
 */
package io.github.de0921188.dnd.whitelist;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of the settings. Apps are keyed "userId:package". Per-app screen modes run
 * from 0 to 3, while the global mode is limited to 0 to 2.
 */
public final class WhitelistPolicy {
    // key 由使用者 ID 與 package 組成，格式為 "userId:package"
    public static final int VISUAL_MASK = 0x1f8;
    /**
     * Sentinel returned by notificationWakeMode, kept apart from the screen modes 0 to 3.
     */
    static final int SUPPRESS_LOCKSCREEN_ALERT = -1;

    private final boolean enabled;
    private final int screenMode;
    private final Set<String> apps;
    private final Map<String, Integer> appModes;
    private final Set<String> channelRules;
    private final Set<String> restrictedApps;
    private final Set<String> noSound;
    private final Set<String> noVibration;

    public WhitelistPolicy(boolean enabled, Set<String> apps) {
        this(enabled, apps, false);
    }

    public WhitelistPolicy(boolean enabled, Set<String> apps, boolean screenOnAll) {
        this(enabled, apps, screenOnAll ? 1 : 0);
    }

    public WhitelistPolicy(boolean enabled, Set<String> apps, int screenMode) {
        this(enabled, apps, screenMode, Collections.emptyMap());
    }

    public WhitelistPolicy(boolean enabled, Set<String> apps, int screenMode, Map<String, Integer> appModes) {
        this(enabled, apps, screenMode, appModes, Collections.emptySet());
    }

    public WhitelistPolicy(
            boolean enabled, Set<String> apps, int screenMode, Map<String, Integer> appModes,
            Set<String> channelRules
    ) {
        this(
                enabled, apps, screenMode, appModes, channelRules,
                Collections.emptySet(), Collections.emptySet()
        );
    }

    WhitelistPolicy(
            boolean enabled, Set<String> apps, int screenMode, Map<String, Integer> appModes,
            Set<String> channelRules, Set<String> noSound, Set<String> noVibration
    ) {
        // All inputs are copied, so later changes to the caller's collections do not alter the
        // policy.
        this.noSound = new HashSet<>(noSound);
        this.noVibration = new HashSet<>(noVibration);
        this.channelRules = new HashSet<>(channelRules);
        this.restrictedApps = new HashSet<>();
        // Rules have the form "userId:package=channel" and are split at the first '='. For
        // example, "10:com.example=chat" restricts "10:com.example". A rule with no '=', or one
        // starting with '=', restricts no app.
        for (String rule : channelRules) {
            int separator = rule.indexOf('=');
            if (separator > 0) {
                restrictedApps.add(rule.substring(0, separator));
            }
        }
        this.enabled = enabled;
        // Any global value other than 1 or 2 becomes 0. For example, 3 or -1 gives 0.
        this.screenMode = screenMode == 1 || screenMode == 2 ? screenMode : 0;
        this.apps = Collections.unmodifiableSet(new HashSet<>(apps));
        this.appModes = Collections.unmodifiableMap(new HashMap<>(appModes));
    }

    public boolean allowsWake(int userId, String packageName) {
        // Only mode 1 counts as waking, so modes 2 and 3 return false.
        return screenModeFor(userId, packageName) == 1;
    }

    public int screenModeFor(int userId, String packageName) {
        if (!allows(userId, packageName)) {
            return 0;
        }
        Integer appMode = appModes.get(key(userId, packageName));
        // A per-app mode outside 0 to 3 falls back to the global mode. For example, with global 2,
        // an app set to 0 gets 0, an app set to 5 gets 2, and an app with no entry gets 2.
        return appMode == null || appMode < 0 || appMode > 3 ? screenMode : appMode;
    }

    public static String key(int userId, String packageName) {
        return userId + ":" + packageName;
    }

    public boolean allows(int userId, String packageName) {
        // A disabled policy, a negative user id, or a null or empty package is never allowed.
        return enabled && userId >= 0 && packageName != null && !packageName.isEmpty()
                && apps.contains(key(userId, packageName));
    }

    public boolean allowsNotification(
            boolean packageIsWhitelisted, int userId, String packageName, String channelId
    ) {
        if (!packageIsWhitelisted || !allows(userId, packageName)) {
            return false;
        }
        String app = key(userId, packageName);
        // An app with no channel rules passes any channel, null included. With the rule
        // "10:com.example=chat", channel "chat" passes while "ads" or null fails.
        return !restrictedApps.contains(app)
                || channelId != null && channelRules.contains(app + "=" + channelId);
    }

    // 僅對已放行的通知，依無聲或無震動清單決定是否略過播放。
    boolean suppressPlayback(
            boolean packageIsWhitelisted, int userId, String packageName, String channelId, boolean sound
    ) {
        // For example, with "10:a" in noSound only, a passing notification from 10:a returns true
        // for sound and false for vibration.
        return allowsNotification(packageIsWhitelisted, userId, packageName, channelId)
                && (sound ? noSound : noVibration).contains(key(userId, packageName));
    }

    // 有頻道規則的 App 若頻道未放行或任一旗標成立則攔截；模式 3 亦攔截。
    int notificationWakeMode(
            boolean dnd, int userId, String packageName, String channelId,
            boolean summary, boolean repeatedAlertOnce, boolean silentChild
    ) {
        if (!dnd || !allows(userId, packageName)) {
            return 0;
        }
        String app = key(userId, packageName);
        // Summary, alert-once repeats and silent children are blocked only for restricted apps;
        // unrestricted apps ignore these flags.
        if (restrictedApps.contains(app) && (
                !allowsNotification(true, userId, packageName, channelId)
                        || summary || repeatedAlertOnce || silentChild
        )) {
            return SUPPRESS_LOCKSCREEN_ALERT;
        }
        int mode = screenModeFor(userId, packageName);
        // Modes 0, 1 and 2 pass through unchanged, and mode 3 becomes the sentinel.
        return mode == 3 ? SUPPRESS_LOCKSCREEN_ALERT : mode;
    }

    // 舊版資料若含無效模式，退回關閉狀態 0。
    static int legacyMode(Object value) {
        // An Integer 2 gives 2, while an Integer 3, a Long 1 or null gives 0.
        return value instanceof Integer
                && ((Integer) value == 1 || (Integer) value == 2)
                ? (Integer) value : 0;
    }

    public int visualEffects(int userId, String packageName, int requested) {
        // For a listed app, requested 0x1ff becomes 0x7; for any other app the value is returned
        // unchanged.
        return allows(userId, packageName) ? (requested & ~VISUAL_MASK) : requested;
    }

    // 震動時只把原本為 0 的 mode 升至要求的 1 或 2，其餘維持原 mode。
    public static int vibrationRingerMode(boolean vibrate, int ringerMode, int requestedMode) {
        // For example, (true, 0, 3) returns 0 because 3 is outside 1 to 2, and (false, 0, 1)
        // returns 0.
        return vibrate && ringerMode == 0
                && (requestedMode == 1 || requestedMode == 2)
                ? requestedMode : ringerMode;
    }
}
