/*
 * Installs method hooks in system_server and in SystemUI that let notifications selected by the
 * whitelist policy get past Do Not Disturb handling. Each hook finds the StatusBarNotification
 * from the call's arguments or its receiver and asks the current policy from config about it. It
 * then either forces the hooked method's result or opens a scope for the length of the call. A
 * scope is entered in beforeHookedMethod and restored or exited in afterHookedMethod, with the
 * saved value carried in the invocation's extras. That lets a hooked method called inside another
 * (getRingerMode, isZenModeOn, playInCallNotification) see that the outer call is running.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.Notification;
import android.media.AudioAttributes;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class DndHook extends XposedModule {
    private static final String TAG = "DndWhitelist";
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    private static final String ATTENTION_HELPER =
            "com.android.server.notification.NotificationAttentionHelper";
    private static final String NOTIFICATION_RECORD =
            "com.android.server.notification.NotificationRecord";
    private static final String NOTIFICATION_ENTRY =
            "com.android.systemui.statusbar.notification.collection.NotificationEntry";
    private static final String ALERT_COORDINATOR_LAMBDA =
            "com.android.systemui.statusbar.notification.collection.coordinator.AlertCoordinator$$ExternalSyntheticLambda0";
    private static final String INTERRUPT_PROVIDER =
            "com.android.systemui.statusbar.notification.interruption.NotificationInterruptStateProviderImpl";
    private static final String ZEN_MODE_EXT =
            "com.android.systemui.statusbar.policy.ZenModeControllerExtKt";

    /**
     * Source of the policy; every check calls config.get(), which rereads the remote preferences
     * at most once a second and otherwise returns a cached snapshot.
     */
    private final HookConfig config = new HookConfig(this);
    /**
     * Entered with whether checkHeadsUp is handling a selected notification; isZenModeOn returns
     * false whenever this scope reports active.
     */
    private final DecisionScope headsUpScope = new DecisionScope();
    /**
     * Entered with whether isDeniedPlayVibration is handling a selected notification;
     * getRingerMode rewrites its result only while this scope reports active.
     */
    private final DecisionScope vibrationScope = new DecisionScope();
    /**
     * Entered with whether onViewBound forces a wake (wakeMode 1); isZenModeOn also returns false
     * while this scope reports active.
     */
    private final DecisionScope wakeDecision = new DecisionScope();
    /**
     * Notification entries that onViewBound has already seen; weak keys let collected entries drop
     * out, and a non-null return from put marks a repeat bind.
     */
    private final WeakHashMap<Object, Boolean> boundEntries = new WeakHashMap<>();
    /**
     * Per-thread stack of the real wakeupForNotification values, saved while onViewBound overrides
     * that setting.
     */
    private final NativeWakeScope nativeWake = new NativeWakeScope();
    private final RuntimeStatus runtime = new RuntimeStatus();
    private boolean serverInstalled;
    private boolean systemUiInstalled;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        logMessage("Modern API " + getApiVersion() + " loaded in " + param.getProcessName());
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        // The guard keeps a repeated callback from installing the server hooks a second time.
        if (!serverInstalled) {
            serverInstalled = true;
            runtime.start(true, e -> logMessage(e.toString()));
            installServer(param.getClassLoader());
        }
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Only the SystemUI package gets these hooks, and only on the first matching callback.
        if (!systemUiInstalled && SYSTEM_UI_PACKAGE.equals(param.getPackageName())) {
            systemUiInstalled = true;
            runtime.start(false, e -> logMessage(e.toString()));
            installSystemUi(param.getClassLoader());
        }
    }

    private void logMessage(String text) {
        log(Log.INFO, TAG, text);
    }

    /**
     * True only when the runtime dnd flag is set and the policy mutes this notification. The sound
     * argument picks the sound check (true) or the vibration check (false). A null notification is
     * never suppressed.
     */
    private boolean suppressPlayback(StatusBarNotification sbn, boolean sound) {
        return sbn != null && runtime.dnd && config.get().suppressPlayback(
                true, userId(sbn), sbn.getPackageName(), sbn.getNotification().getChannelId(),
                sound);
    }

    private void installPlayback(ClassLoader loader) {
        // Setting a result skips the original, so a suppressed notification plays no sound and the
        // call reports false; the vibration hook below works the same way.
        hook(loader, ATTENTION_HELPER, "playSound", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation) {
                if (suppressPlayback(findSbn(invocation.args), true)) invocation.setResult(false);
            }
        });
        hook(loader, ATTENTION_HELPER, "playVibration", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation) {
                if (suppressPlayback(findSbn(invocation.args), false)) invocation.setResult(false);
            }
        });

        // A local scope shared only by the two hooks below. It is open while buzzBeepBlinkLocked
        // runs for a notification whose sound is suppressed.
        final DecisionScope muteInCall = new DecisionScope();
        hook(loader, ATTENTION_HELPER, "buzzBeepBlinkLocked", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation) {
                invocation.setObjectExtra("audio.previous",
                        muteInCall.enter(suppressPlayback(findSbn(invocation.args), true)));
            }

            @Override protected void afterHookedMethod(HookRunner.Invocation invocation) {
                Object previous = invocation.getObjectExtra("audio.previous");
                if (previous instanceof Boolean) muteInCall.restore((Boolean) previous);
            }
        });
        // A null result skips this void method, so no in-call tone plays inside a muted
        // buzzBeepBlinkLocked call.
        hook(loader, ATTENTION_HELPER, "playInCallNotification", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation) {
                if (muteInCall.active()) invocation.setResult(null);
            }
        });
    }

    private void installServer(ClassLoader loader) {
        installPlayback(loader);
        hook(loader, "com.android.server.notification.ZenModeFiltering", "shouldIntercept",
                new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // A selected notification is reported as not intercepted by zen filtering, so the
                // original filtering logic never runs for it.
                if (selected(findSbn(invocation.args))) invocation.setResult(false);
            }
        });
        hook(loader, "com.android.server.notification.NotificationManagerServiceImpl",
                "isSilenceMode", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // Selected notifications are never treated as being in silence mode.
                if (selected(findSbn(invocation.args))) invocation.setResult(false);
            }
        });
        hook(loader, "com.android.server.notification.NotificationManagerServiceImpl",
                "isDeniedPlayVibration", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                boolean selected = selected(findSbn(invocation.args));
                invocation.setObjectExtra("dnd.vibrationPrevious", vibrationScope.enter(selected));
            }

            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                Object previous = invocation.getObjectExtra("dnd.vibrationPrevious");
                if (previous instanceof Boolean) vibrationScope.restore((Boolean) previous);
            }
        });
        hook(loader, "android.media.AudioManager", "getRingerMode", new HookRunner.Callback() {
            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // Only a successful int result is replaced, and only while isDeniedPlayVibration
                // is running for a selected notification. The internal ringer mode is read by
                // reflection, and WhitelistPolicy.vibrationRingerMode picks the value returned in
                // place of the public one.
                if (!invocation.hasThrowable() && vibrationScope.active()
                        && invocation.getResult() instanceof Integer) {
                    int actual = (int) Reflector.callMethod(
                            invocation.thisObject, "getRingerModeInternal");
                    invocation.setResult(WhitelistPolicy.vibrationRingerMode(true,
                            (int) invocation.getResult(), actual));
                }
            }
        });
        hook(loader, NOTIFICATION_RECORD, "isIntercepted", new HookRunner.Callback() {
            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // This runs after the original. A selected record is forced to report that it is
                // not intercepted, while an error thrown by the original is left to propagate.
                if (!invocation.hasThrowable() && selected(sbn(invocation.thisObject))) {
                    invocation.setResult(false);
                }
            }
        });
        hook(loader, NOTIFICATION_RECORD, "getSuppressedVisualEffects", new HookRunner.Callback() {
            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // The sbn is resolved before the error check, but the result is replaced only for
                // a successful int. The policy maps the original effect bits for this user and
                // package.
                StatusBarNotification sbn = sbn(invocation.thisObject);
                if (!invocation.hasThrowable() && selected(sbn)
                        && invocation.getResult() instanceof Integer) {
                    invocation.setResult(config.get().visualEffects(
                            userId(sbn), sbn.getPackageName(), (int) invocation.getResult()));
                }
            }
        });
        hook(loader, NOTIFICATION_RECORD, "getAudioAttributes", new HookRunner.Callback() {
            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // Only selected notifications get the flag; all others keep the attributes object
                // the original returned.
                if (!invocation.hasThrowable()
                        && invocation.getResult() instanceof AudioAttributes
                        && selected(sbn(invocation.thisObject))) {
                    // The builder starts from the existing attributes, so their other fields carry
                    // over while the flag is set.
                    AudioAttributes attributes = (AudioAttributes) invocation.getResult();
                    // 64 = FLAG_BYPASS_INTERRUPTION_POLICY (system API)
                    invocation.setResult(new AudioAttributes.Builder(attributes)
                            .setFlags(64)
                            .build());
                }
            }
        });
        logMessage("DndWhitelist: system_server hook installation finished");
    }

    private void installSystemUi(ClassLoader loader) {
        // The AOD channel filter is installed first and shares the same config and runtime status.
        new AodChannelFilter(this, config, runtime).install();
        hook(loader, ALERT_COORDINATOR_LAMBDA, "onViewBound", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // Only calls on the main looper are handled; calls on any other thread run the
                // original unchanged.
                if (Looper.myLooper() != Looper.getMainLooper()) return;
                try {
                    // The timing sample covers only the decision work. The outer catch keeps any
                    // failure here from reaching the hooked call and logs it only when reportError
                    // allows.
                    long startedAt = runtime.beginSample();
                    try {
                    StatusBarNotification sbn = findSbn(invocation.args);
                    // 0 = leave as is, 1 = force wake, -1 = suppress wake.
                    int wakeMode = 0;
                    if (sbn != null) {
                        Notification raw = sbn.getNotification();
                        boolean summary = (raw.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
                        Object entry = null;
                        // The NotificationEntry argument is matched by exact class name; if none
                        // is found, alreadySeen stays false.
                        for (Object argument : invocation.args) {
                            if (argument != null && argument.getClass().getName().equals(
                                    NOTIFICATION_ENTRY)) {
                                entry = argument;
                                break;
                            }
                        }
                        // A repeat bind of the same entry counts as a repeat alert only together
                        // with FLAG_ONLY_ALERT_ONCE. The two are passed to the policy as one flag.
                        boolean alreadySeen = entry != null && boundEntries.put(entry, Boolean.TRUE) != null;
                        boolean onlyOnce = (raw.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0;
                        boolean silentChild = sbn.isGroup() && !summary
                                && raw.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY;
                        wakeMode = config.get().notificationWakeMode(runtime.dnd, userId(sbn),
                                sbn.getPackageName(), raw.getChannelId(), summary,
                                alreadySeen && onlyOnce, silentChild);
                    }
                    // Temporarily override the native wake setting; restored in afterHookedMethod.
                    if (wakeMode != 0 || nativeWake.active()) {
                        // This block also runs when wakeMode is 0 inside an outer override. The
                        // nested call then gets its own frame and inherits the outer saved
                        // setting. The reflective chain from f$0 through mAlertManager reaches the
                        // settings object that holds wakeupForNotification.
                        Object list = Reflector.getObjectField(invocation.thisObject, "f$0");
                        Object alertManager = Reflector.getObjectField(list, "mAlertManager");
                        Object lazy = Reflector.callMethod(alertManager, "get");
                        Object settings = Reflector.getObjectField(lazy, "mSettingsManager");
                        boolean current = Reflector.getBooleanField(settings, "wakeupForNotification");
                        // If wakeMode equals WhitelistPolicy.SUPPRESS_LOCKSCREEN_ALERT, it is
                        // passed as mode 2, and enter returns false. Otherwise mode 1 returns
                        // true, and any other value returns the setting saved by the outermost
                        // frame. In every case the current value is pushed so that exit can return
                        // it.
                        boolean effective = nativeWake.enter(current,
                                wakeMode == WhitelistPolicy.SUPPRESS_LOCKSCREEN_ALERT ? 2 : wakeMode);
                        // The extras are stored before the field write. The after hook therefore
                        // exits the frame and restores wakeDecision even if that write throws and
                        // is caught above.
                        invocation.setObjectExtra("wake.settings", settings);
                        invocation.setObjectExtra("wake.previousDecision",
                                wakeDecision.enter(wakeMode == 1));
                        Reflector.setBooleanField(settings, "wakeupForNotification", effective);
                    }
                    } finally {
                        runtime.finishSample(startedAt);
                    }
                } catch (Throwable error) {
                    if (runtime.reportError()) logMessage("DndWhitelist: native wake scope unavailable: " + error);
                }
            }

            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                Object settings = invocation.getObjectExtra("wake.settings");
                // With no stored settings, before did not override the field and did not enter a
                // frame, so there is nothing to undo.
                if (settings == null) return;
                try {
                    // exit pops this call's frame and returns the value that was read before the
                    // override. The finally block restores wakeDecision even if this write fails.
                    Reflector.setBooleanField(settings, "wakeupForNotification",
                            nativeWake.exit());
                } finally {
                    Object previous = invocation.getObjectExtra("wake.previousDecision");
                    if (previous instanceof Boolean) wakeDecision.restore((Boolean) previous);
                }
            }
        });
        hook(loader, NOTIFICATION_ENTRY, "shouldSuppressVisualEffect",
                new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // Only single-int calls whose effect bits overlap VISUAL_MASK are answered with false.
                // Any other bit goes to the original.
                if (invocation.args.length == 1 && invocation.args[0] instanceof Integer
                        && ((int) invocation.args[0] & WhitelistPolicy.VISUAL_MASK) != 0
                        && selected(sbn(invocation.thisObject))) invocation.setResult(false);
            }
        });
        // While checkHeadsUp runs for a selected notification, headsUpScope stays open, so any
        // isZenModeOn call made during it returns false.
        hook(loader, INTERRUPT_PROVIDER, "checkHeadsUp", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                invocation.setObjectExtra("dnd.previous",
                        headsUpScope.enter(selected(findSbn(invocation.args))));
            }

            @Override protected void afterHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                Object previous = invocation.getObjectExtra("dnd.previous");
                if (previous instanceof Boolean) headsUpScope.restore((Boolean) previous);
            }
        });
        hook(loader, ZEN_MODE_EXT, "isZenModeOn", new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation)
                    throws Throwable {
                // When neither scope reports active, the original zen check runs.
                if (headsUpScope.active() || wakeDecision.active()) invocation.setResult(false);
            }
        });
        logMessage("DndWhitelist: SystemUI hook installation finished");
    }

    private static int userId(StatusBarNotification sbn) {
        return sbn.getUserId();
    }

    private boolean selected(StatusBarNotification sbn) {
        // A notification is selected only when the runtime dnd flag is set, the notification
        // resolves, and the policy's allowsNotification accepts its user, package and channel.
        return runtime.dnd && sbn != null && config.get().allowsNotification(
                true, userId(sbn), sbn.getPackageName(), sbn.getNotification().getChannelId());
    }

    private static StatusBarNotification findSbn(Object[] arguments) {
        // Returns the first argument that resolves to a notification, or null when nothing matches
        // or the array is empty.
        for (Object argument : arguments) {
            StatusBarNotification sbn = sbn(argument);
            if (sbn != null) return sbn;
        }
        return null;
    }

    private static StatusBarNotification sbn(Object owner) {
        if (owner instanceof StatusBarNotification) return (StatusBarNotification) owner;
        if (owner == null) return null;
        String name = owner.getClass().getName();
        // Only the two wrapper classes, matched by exact name, are unwrapped; subclasses and any
        // other type yield null.
        if (!name.equals(NOTIFICATION_RECORD) && !name.equals(NOTIFICATION_ENTRY)) return null;
        try {
            // getSbn is tried first and the mSbn field second. Every failure, or a value of the
            // wrong type, yields null instead of an exception.
            Object value = Reflector.callMethod(owner, "getSbn");
            return value instanceof StatusBarNotification ? (StatusBarNotification) value : null;
        } catch (Throwable ignored) {
            try {
                Object value = Reflector.getObjectField(owner, "mSbn");
                return value instanceof StatusBarNotification ? (StatusBarNotification) value : null;
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    private void hook(ClassLoader loader, String className, String methodName,
            HookRunner.Callback callback) {
        try {
            // A missing class or a reflection failure lands in the catch, which records zero hooks
            // for this method name.
            Method[] methods = Reflector.findClass(className, loader).getDeclaredMethods();
            int hooked = 0;
            for (Method method : methods) {
                if (!method.getName().equals(methodName)) continue;
                Class<?> returnType = method.getReturnType();
                // Overloads are filtered by return type. onViewBound and playInCallNotification
                // must return void, getAudioAttributes must return AudioAttributes, and
                // getSuppressedVisualEffects, getRingerMode and buzzBeepBlinkLocked must return
                // int. Every other name needs boolean, so for example an isIntercepted overload
                // returning anything else is skipped.
                boolean valid = methodName.equals("onViewBound")
                        || methodName.equals("playInCallNotification")
                        ? returnType == void.class
                        : methodName.equals("getAudioAttributes")
                        ? returnType == AudioAttributes.class
                        : methodName.equals("getSuppressedVisualEffects")
                        || methodName.equals("getRingerMode")
                        || methodName.equals("buzzBeepBlinkLocked")
                        ? returnType == int.class
                        : returnType == boolean.class;
                if (!valid) continue;
                // Each matching overload is routed through HookRunner.run, with the chain's
                // proceed as the original call. Callback errors are logged only when
                // runtime.reportError allows.
                hook(method).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                        .intercept(chain -> HookRunner.run(
                                chain.getThisObject(), chain.getArgs().toArray(), chain::proceed,
                                callback, error -> {
                                    if (runtime.reportError()) {
                                        log(Log.ERROR, TAG, "Hook callback failed", error);
                                    }
                                }));
                hooked++;
            }
            // The recorded count can be zero when the class exists but no overload passed the
            // filter.
            runtime.hook(methodName, hooked);
            logMessage("DndWhitelist: " + className + "#" + methodName + " hooks=" + hooked);
        } catch (Throwable error) {
            runtime.hook(methodName, 0);
            logMessage("DndWhitelist: unavailable " + className + "#" + methodName + ": " + error);
        }
    }
}
