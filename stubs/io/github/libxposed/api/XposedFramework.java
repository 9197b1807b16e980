/*
 * Stand-in for the Xposed framework itself, the host that loads a module. It starts one process
 * at a time with the classes named by META-INF/xposed/java_init.list, keeps each hooked method's
 * interceptors, and runs a host-side call through them: call() stands where the framework
 * catches a call of a hooked method. Remote preferences are the process's own SharedPreferences
 * of the same name, shared by modules and by the app's XposedService.
 */
package io.github.libxposed.api;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    public static final int API_VERSION = 101;
    private static final Map<Method, List<XposedInterface.Hooker>> hooks = new ConcurrentHashMap<>();

    private XposedFramework() {}

    /**
     * Starts one process as the framework does: a new instance of every module that
     * java_init.list names, onModuleLoaded with the process's name, then onSystemServerStarting
     * for system_server, or onPackageReady for the package that the process runs.
     */
    public static List<XposedModule> start(String process, ClassLoader loader) throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                loader.getResource("META-INF/xposed/java_init.list").openStream(),
                StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                XposedModule module = (XposedModule) Class.forName(line.trim(), true, loader)
                        .getDeclaredConstructor().newInstance();
                module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(process));
                if (process.equals("system_server")) {
                    module.onSystemServerStarting(
                            new XposedModuleInterface.SystemServerStartingParam(loader));
                } else {
                    module.onPackageReady(new XposedModuleInterface.PackageReadyParam(process, loader));
                }
                modules.add(module);
            }
        }
        return modules;
    }

    /** Drops every interceptor, as a new process would start without them. */
    public static void reset() {
        hooks.clear();
    }

    /**
     * The host calls a hooked method: its interceptors run in the order they were added, and
     * proceed() after the last one invokes the method itself by reflection.
     */
    public static Object call(Method method, Object thisObject, Object... args) throws Throwable {
        return proceed(method, thisObject, Arrays.asList(args), 0);
    }

    private static Object proceed(Method method, Object thisObject, List<Object> args, int index)
            throws Throwable {
        List<XposedInterface.Hooker> list = hooks.getOrDefault(method, Collections.emptyList());
        if (index < list.size()) {
            return list.get(index).intercept(new XposedInterface.Chain() {
                @Override public Object getThisObject() { return thisObject; }

                @Override public List<Object> getArgs() { return args; }

                @Override public Object proceed() throws Throwable {
                    return XposedFramework.proceed(method, thisObject, args, index + 1);
                }
            });
        }
        method.setAccessible(true);
        try {
            return method.invoke(thisObject, args.toArray());
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    static XposedInterface.HookBuilder hook(Method method) {
        return new XposedInterface.HookBuilder() {
            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode mode) {
                // PASSTHROUGH, the only mode here, lets an interceptor's exception reach the caller.
                return this;
            }

            @Override
            public void intercept(XposedInterface.Hooker hooker) {
                hooks.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(hooker);
            }
        };
    }

    public static SharedPreferences preferences(String name) {
        return ActivityThread.currentApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
