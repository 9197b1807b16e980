/*
 * Holds one user's per-package whitelist settings and converts them to and from a versioned JSON
 * document. capture narrows shared collections keyed "userId:package" down to one user, with the
 * prefix stripped. json writes that state, and parse validates a document and rebuilds it. The key
 * set of modes serves as the package list: json iterates it, and parse uses it to reject a
 * repeated package. Sound and vibration are kept as sets of muted packages but written as positive
 * booleans.
 */
package io.github.de0921188.dnd.whitelist;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileBackup {
    boolean enabled;
    /**
     * Packages whose sound is turned off; json writes them as "sound": false.
     */
    final Set<String> noSound = new TreeSet<>();
    final Set<String> noVibration = new TreeSet<>();
    /**
     * Mode per package; its keys decide which packages json exports and which channels entries it
     * reads.
     */
    final Map<String, Integer> modes = new TreeMap<>();
    final Map<String, Set<String>> channels = new TreeMap<>();

    /**
     * Only keys that start with "userId:" are taken, so for userId 0 the key "0:com.example"
     * becomes "com.example". A selected package without a mode entry gets mode 0, and every
     * captured package gets a channels entry, even if it is empty.
     */
    static ProfileBackup capture(int userId, boolean enabled, Set<String> selected,
                                 Map<String, Integer> modes, Set<String> channels,
            Set<String> noSound, Set<String> noVibration) {
        ProfileBackup backup = new ProfileBackup();
        backup.enabled = enabled;
        String prefix = userId + ":";
        for (String key : selected) {
            if (!key.startsWith(prefix)) continue;
            String pkg = key.substring(prefix.length());
            if (noSound.contains(key)) backup.noSound.add(pkg);
            if (noVibration.contains(key)) backup.noVibration.add(pkg);
            backup.modes.put(pkg, modes.getOrDefault(key, 0));
            backup.channels.put(pkg, ids(channels, key));
        }
        return backup;
    }

    /**
     * Collects ids stored as "packageKey=id"; for the key "0:com.example", the entry
     * "0:com.example=news" yields "news". The whole set is scanned on each call.
     */
    static Set<String> ids(Set<String> channels, String packageKey) {
        Set<String> result = new TreeSet<>();
        for (String item : channels)
            if (item.startsWith(packageKey + "="))
                result.add(item.substring(packageKey.length() + 1));
        return result;
    }

    /**
     * Output is format version 3, indented two spaces, with apps in sorted package order. sound
     * and vibration are true unless the package is in the matching muted set.
     */
    String json() throws JSONException {
        JSONArray array = new JSONArray();
        for (String pkg : modes.keySet())
            array.put(new JSONObject().put("package", pkg)
                    .put("mode", modes.get(pkg))
                    .put("sound", !noSound.contains(pkg))
                    .put("vibration", !noVibration.contains(pkg))
                    .put("channels", new JSONArray(channels.get(pkg))));
        return new JSONObject().put("format", "HyperOSDndWhitelist")
                .put("version", 3).put("enabled", enabled).put("apps", array)
                .toString(2);
    }

    static ProfileBackup parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // Versions 1 to 3 are accepted; enabled must be a real JSON boolean, so a string "true"
        // fails.
        if (!"HyperOSDndWhitelist".equals(root.getString("format"))
                || !(Integer.valueOf(1).equals(root.get("version"))
                || Integer.valueOf(2).equals(root.get("version"))
                || Integer.valueOf(3).equals(root.get("version")))
                || !(root.get("enabled") instanceof Boolean))
            throw new JSONException("format");
        ProfileBackup backup = new ProfileBackup();
        backup.enabled = root.getBoolean("enabled");
        JSONArray array = root.getJSONArray("apps");
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            String pkg = item.getString("package");
            Object rawMode = item.get("mode");
            // Rejects a malformed package name and a mode that is not an integer or is out of
            // range. The range is 0..2 for versions 1 and 2, and 0..3 for version 3. Also rejects
            // a package already read from this file.
            if (!pkg.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")
                    || !(rawMode instanceof Integer)
                    || (int) rawMode < 0
                    || (int) rawMode > (root.getInt("version") >= 3 ? 3 : 2)
                    || backup.modes.containsKey(pkg))
                throw new JSONException("app");
            // Version 1 entries have no sound or vibration fields, so their packages keep both
            // allowed.
            if (root.getInt("version") >= 2) {
                if (!(item.get("sound") instanceof Boolean)
                        || !(item.get("vibration") instanceof Boolean))
                    throw new JSONException("playback");
                if (!item.getBoolean("sound")) backup.noSound.add(pkg);
                if (!item.getBoolean("vibration")) backup.noVibration.add(pkg);
            }
            backup.modes.put(pkg, (Integer) rawMode);
            JSONArray rawIds = item.getJSONArray("channels");
            Set<String> ids = new TreeSet<>();
            for (int i = 0; i < rawIds.length(); i++) {
                Object id = rawIds.get(i);
                // Each id must be a non-empty string; repeated ids collapse in the TreeSet.
                if (!(id instanceof String) || ((String) id).isEmpty())
                    throw new JSONException("channel");
                ids.add((String) id);
            }
            backup.channels.put(pkg, ids);
        }
        return backup;
    }
}
