/*
 * Stand-in for SystemUI's zen mode check, which android-all does not hold: any zen mode but off
 * counts as on.
 */
package com.android.systemui.statusbar.policy;

public final class ZenModeControllerExtKt {
    private ZenModeControllerExtKt() {}

    public static boolean isZenModeOn(int zenMode) {
        return zenMode != 0;
    }
}
