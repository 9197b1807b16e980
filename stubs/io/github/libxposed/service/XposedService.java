/*
 * Stand-in for the Xposed framework's service as the app sees it (io.github.libxposed.service):
 * the remote preferences it shares with the module, and the framework's name.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedFramework;

public final class XposedService {
    public SharedPreferences getRemotePreferences(String group) {
        return XposedFramework.preferences(group);
    }

    public String getFrameworkName() {
        return "Xposed stand-in";
    }
}
