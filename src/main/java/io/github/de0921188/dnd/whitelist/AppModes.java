/*
 * Converts package-to-mode maps (modes 0 to 3) to and from a string set of "package=digit"
 * entries; encode drops null or out-of-range modes, decode drops malformed entries and any key
 * stored with two different modes, marked -1 then removed.
 */
package io.github.de0921188.dnd.whitelist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AppModes {
    static Map<String, Integer> decode(Set<String> stored) {
        Map<String, Integer> result = new HashMap<>();
        for (String item : stored) {
            if (item == null) continue;
            int separator = item.lastIndexOf('=');
            // Needs a key of at least 3 characters and exactly one character after the last '=';
            // "ab=1" and "com.c=12" are skipped.
            if (separator < 3 || separator != item.length() - 2) continue;
            String key = item.substring(0, separator);
            char value = item.charAt(separator + 1);
            if (value < '0' || value > '3') continue;
            int mode = value - '0';
            Integer previous = result.putIfAbsent(key, mode);
            if (previous != null && previous != mode) result.put(key, -1);
        }
        result.values().removeIf(mode -> mode < 0);
        return result;
    }

    static Set<String> encode(Map<String, Integer> modes) {
        Set<String> result = new HashSet<>();
        modes.forEach((pkg, mode) -> {
            if (mode != null && mode >= 0 && mode <= 3) result.add(pkg + "=" + mode);
        });
        return result;
    }
}
