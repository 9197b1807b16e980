/*
 * Stand-in for the Xposed framework's service helper (io.github.libxposed.service). The module
 * counts as active, so a listener is bound to a service at once, as the framework binds it.
 */
package io.github.libxposed.service;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {}

    public static void registerListener(OnServiceListener listener) {
        listener.onServiceBind(new XposedService());
    }
}
