/*
 * Stand-in for the Xposed framework's module base class (io.github.libxposed.api). Hooks,
 * remote preferences and the API version come from the framework stand-in, XposedFramework; log
 * lines go to android.util.Log.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    @Override
    public int getApiVersion() {
        return XposedFramework.API_VERSION;
    }

    @Override
    public HookBuilder hook(Method method) {
        return XposedFramework.hook(method);
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable error) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(error));
    }

    @Override
    public SharedPreferences getRemotePreferences(String name) {
        return XposedFramework.preferences(name);
    }
}
