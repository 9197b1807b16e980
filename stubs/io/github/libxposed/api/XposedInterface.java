/*
 * Stand-in for the Xposed framework's API (io.github.libxposed.api), which no registry serves.
 * It holds only the members this project calls, written from those callers; XposedFramework does
 * the framework's part.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    enum ExceptionMode { PASSTHROUGH }

    /** One call of a hooked method as an interceptor sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        /** Runs the next interceptor, or the method itself after the last one. */
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    int getApiVersion();

    HookBuilder hook(Method method);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable error);

    SharedPreferences getRemotePreferences(String name);
}
