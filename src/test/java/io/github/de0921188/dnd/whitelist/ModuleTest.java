/*
 * Drives the module end to end under Robolectric. A test loads DndHook for system_server, SystemUI
 * or both, then invokes AOSP, SystemUI and MIUI methods through XposedFramework.call so the
 * module's interceptors run around them. It checks each result against the selection that device
 * commits. device runs before every test: it installs com.example.chat with uid 10123 and two
 * channels, sets zen_mode to 2 and writes the config preferences. The remaining tests drive
 * RuntimeStatus, HookConfig, DndCommand and ChannelReader directly and read results through the
 * ordered query broadcast, the DndWhitelist log tag, Settings.Global and standard output.
 */
package io.github.de0921188.dnd.whitelist;

import static io.github.de0921188.dnd.whitelist.Host.context;
import static io.github.de0921188.dnd.whitelist.Host.record;
import static io.github.de0921188.dnd.whitelist.Host.sbn;
import static io.github.de0921188.dnd.whitelist.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ParceledListSlice;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.android.server.notification.NotificationAttentionHelper;
import com.android.server.notification.NotificationManagerServiceImpl;
import com.android.server.notification.NotificationRecord;
import com.android.server.notification.NotificationServiceStandIn;
import com.android.server.notification.ZenModeFiltering;
import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.notification.collection.coordinator.AlertCoordinator;
import com.android.systemui.statusbar.notification.collection.coordinator.AlertCoordinator$$ExternalSyntheticLambda0;
import com.android.systemui.statusbar.notification.interruption.NotificationInterruptStateProviderImpl;
import com.miui.aod.notification.NotificationController;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The module's jobs through the framework stand-in's host-side call, on AOSP's classes from
 * android-all and on the SystemUI and MIUI stand-ins; the root entry points through their main.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * The test's own loader is handed to both system_server and SystemUI startup, so classes
     * reached through it are the same ones the tests call.
     */
    private static final ClassLoader LOADER = ModuleTest.class.getClassLoader();
    /**
     * A fresh list for each test instance. Host bodies append to it, so an empty list means no
     * body was let run.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void device() throws Exception {
        XposedFramework.reset();
        Host.install("com.example.chat", "Chat", 10123);
        // Comes before NotificationManager.getService on the next line, which the channel setup
        // and the later channel lists go through.
        NotificationServiceStandIn.install(context());
        // Uid 10123 is the one install and sbn use. The order, messages then calls, is the order
        // the query reply and ChannelReader output are expected in.
        NotificationManager.getService().createNotificationChannelsForPackage("com.example.chat", 10123,
                new ParceledListSlice<>(Arrays.asList(new NotificationChannel("messages", "Messages", 4),
                        new NotificationChannel("calls", "Calls", 4))));
        // Every test starts at zen_mode 2; the runtime test moves it to 0 to see interception
        // return.
        Settings.Global.putInt(context().getContentResolver(), "zen_mode", 2);
        // chat wakes the screen and is muted; dark keeps the screen dark; mail is not selected.
        config().edit().putBoolean("enabled", true)
                .putStringSet("apps", new HashSet<>(Arrays.asList("0:com.example.chat", "0:com.example.dark")))
                .putStringSet("app_modes", new HashSet<>(Arrays.asList("0:com.example.chat=1", "0:com.example.dark=3")))
                .putStringSet("no_sound", Collections.singleton("0:com.example.chat"))
                .putStringSet("no_vibration", Collections.singleton("0:com.example.chat")).commit();
    }

    private static SharedPreferences config() {
        return context().getSharedPreferences("config", 0);
    }

    /**
     * onModuleLoaded always names system_server, and the two entry points run only as asked.
     * until(() -> true) drains the main looper, so anything posted while loading has run before a
     * hooked method is called.
     */
    private static DndHook load(boolean systemServer, boolean systemUi) throws InterruptedException {
        DndHook module = new DndHook();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam("system_server"));
        if (systemServer) module.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam(LOADER));
        if (systemUi) module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", LOADER));
        until(() -> true);
        return module;
    }

    /**
     * Only methods declared by type itself are searched, and the first with that name and
     * parameter count wins, so same-count overloads aren't told apart. get() throws
     * NoSuchElementException if none matches.
     */
    private static Method method(Class<?> type, String name, int arguments) {
        return Arrays.stream(type.getDeclaredMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == arguments).findFirst().get();
    }

    /**
     * The overload is picked by args.length, so every argument, nulls included, has to be passed.
     */
    private static Object call(Class<?> type, String name, Object self, Object... args) throws Throwable {
        return XposedFramework.call(method(type, name, args.length), self, args);
    }

    /** The host's own method body, run once the module's interceptor proceeds. */
    private void body(Class<?> type, String name, int arguments, XposedModule.Hooker hooker) {
        new XposedModule() {}.hook(method(type, name, arguments)).intercept(hooker);
    }

    /**
     * Tag and level are dropped, so assertions compare exact message text in the order it was
     * logged.
     */
    private static List<String> log() {
        return ShadowLog.getLogsForTag("DndWhitelist").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void loadLogsAndInstallsEachProcessesHooksOnce() throws Exception {
        DndHook module = load(false, false);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.example.chat", LOADER));
        assertFalse(log().contains("DndWhitelist: SystemUI hook installation finished"));
        // Both entry points run twice; the counts below expect a single finish line per process
        // and one getRingerMode hook.
        for (int i = 0; i < 2; i++) {
            module.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam(LOADER));
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", LOADER));
        }
        assertTrue(log().contains("Modern API 101 loaded in system_server"));
        assertEquals(1, Collections.frequency(log(), "DndWhitelist: system_server hook installation finished"));
        assertEquals(1, Collections.frequency(log(), "DndWhitelist: SystemUI hook installation finished"));
        assertTrue(log().contains("DndWhitelist: android.media.AudioManager#getRingerMode hooks=1"));
    }

    @Test
    public void systemServerLetsSelectedNotificationsThroughAndMutesAsTheAppSays() throws Throwable {
        load(true, false);
        // Both records arrive with 0x1ff as their suppressed effects; mail is neither installed
        // nor selected.
        NotificationRecord chat = record(sbn("com.example.chat", "messages", 0), 0x1ff);
        NotificationRecord mail = record(sbn("com.example.mail", "inbox", 0), 0x1ff);
        // record() leaves mAttributes null, so chat's attributes are set before getAudioAttributes
        // is read below.
        Host.set(chat, "mAttributes", new AudioAttributes.Builder().build());
        ZenModeFiltering filtering = new ZenModeFiltering(context());
        // The fourth constructor argument is the policy's suppressed visual effects, also 0x1ff.
        // Under zen mode 2, chat gets through while mail stays intercepted.
        Object policy = new NotificationManager.Policy(0, 0, 0, 0x1ff);
        assertEquals(false, call(ZenModeFiltering.class, "shouldIntercept", filtering, 2, policy, chat));
        assertEquals(true, call(ZenModeFiltering.class, "shouldIntercept", filtering, 2, policy, mail));
        assertEquals(false, call(NotificationRecord.class, "isIntercepted", chat));
        assertEquals(true, call(NotificationRecord.class, "isIntercepted", mail));
        assertEquals(0x7, call(NotificationRecord.class, "getSuppressedVisualEffects", chat));
        assertEquals(0x1ff, call(NotificationRecord.class, "getSuppressedVisualEffects", mail));
        assertEquals(64, ((AudioAttributes) call(NotificationRecord.class, "getAudioAttributes", chat)).getAllFlags() & 64);

        // Each body only appends a marker, so ran shows which host methods proceeded.
        // buzzBeepBlinkLocked's body calls playInCallNotification, which shows whether that nested
        // call runs for the current record.
        body(NotificationAttentionHelper.class, "playSound", 2, chain -> ran.add("sound"));
        body(NotificationAttentionHelper.class, "playVibration", 3, chain -> ran.add("vibration"));
        body(NotificationAttentionHelper.class, "playInCallNotification", 0, chain -> ran.add("in-call"));
        body(NotificationAttentionHelper.class, "buzzBeepBlinkLocked", 2, chain ->
                call(NotificationAttentionHelper.class, "playInCallNotification", null));
        // Chat is in no_sound and no_vibration, so playSound and playVibration return false
        // without running their bodies. Nothing inside buzzBeepBlinkLocked reaches ran for chat
        // either.
        assertEquals(false, call(NotificationAttentionHelper.class, "playSound", null, chat, null));
        assertEquals(false, call(NotificationAttentionHelper.class, "playVibration", null, chat, null, false));
        call(NotificationAttentionHelper.class, "buzzBeepBlinkLocked", null, chat, null);
        assertEquals(Collections.emptyList(), ran);
        // Mail proceeds, and playSound returns true, which is ran.add's result passed back from
        // the body. ran gets sound, then in-call from inside buzzBeepBlinkLocked.
        assertEquals(true, call(NotificationAttentionHelper.class, "playSound", null, mail, null));
        call(NotificationAttentionHelper.class, "buzzBeepBlinkLocked", null, mail, null);
        assertEquals(Arrays.asList("sound", "in-call"), ran);

        // The internal ringer mode reports vibrate while the public one is set to silent. The MIUI
        // checks treat chat as neither silenced nor denied vibration and mail as both, and the
        // hooked getRingerMode still returns silent.
        AudioManager audio = new AudioManager(context()) {
            @Override public int getRingerModeInternal() { return AudioManager.RINGER_MODE_VIBRATE; }
        };
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NotificationManagerServiceImpl miui = new NotificationManagerServiceImpl(context(), audio);
        assertEquals(false, call(NotificationManagerServiceImpl.class, "isSilenceMode", miui, chat));
        assertEquals(true, call(NotificationManagerServiceImpl.class, "isSilenceMode", miui, mail));
        assertEquals(false, call(NotificationManagerServiceImpl.class, "isDeniedPlayVibration", miui, chat));
        assertEquals(true, call(NotificationManagerServiceImpl.class, "isDeniedPlayVibration", miui, mail));
        assertEquals(AudioManager.RINGER_MODE_SILENT, call(AudioManager.class, "getRingerMode", audio));
    }

    @Test
    public void systemUiPeeksWakesAndQuietsTheAodAsTheAppSays() throws Throwable {
        load(false, true);
        NotificationEntry chat = new NotificationEntry(sbn("com.example.chat", "messages", 0), 0x1ff);
        NotificationEntry mail = new NotificationEntry(sbn("com.example.mail", "inbox", 0), 0x1ff);
        NotificationInterruptStateProviderImpl provider = new NotificationInterruptStateProviderImpl(context());
        // Only chat, which is selected, gets a heads-up.
        assertEquals(true, call(NotificationInterruptStateProviderImpl.class, "checkHeadsUp", provider, chat));
        assertEquals(false, call(NotificationInterruptStateProviderImpl.class, "checkHeadsUp", provider, mail));
        // With 0x1ff suppressed, chat is exempted for effect 0x10 but still suppressed for 0x1;
        // mail stays suppressed for 0x10.
        assertEquals(false, call(NotificationEntry.class, "shouldSuppressVisualEffect", chat, 0x10));
        assertEquals(true, call(NotificationEntry.class, "shouldSuppressVisualEffect", chat, 0x1));
        assertEquals(true, call(NotificationEntry.class, "shouldSuppressVisualEffect", mail, 0x10));

        AlertCoordinator$$ExternalSyntheticLambda0 bind =
                new AlertCoordinator$$ExternalSyntheticLambda0(new AlertCoordinator(false));
        // Chat's bind sets woke, and wakeupForNotification reads false afterwards. Dark's bind,
        // with the setting switched on, does not wake, and the setting still reads true.
        call(AlertCoordinator$$ExternalSyntheticLambda0.class, "onViewBound", bind, chat);
        assertTrue(bind.woke);
        // Reaches the settings object through mAlertManager, its get() result and
        // mSettingsManager.
        Object settings = Reflector.getObjectField(Reflector.callMethod(
                Reflector.getObjectField(bind.f$0, "mAlertManager"), "get"), "mSettingsManager");
        assertFalse(Reflector.getBooleanField(settings, "wakeupForNotification"));
        Reflector.setBooleanField(settings, "wakeupForNotification", true);
        call(AlertCoordinator$$ExternalSyntheticLambda0.class, "onViewBound", bind,
                new NotificationEntry(sbn("com.example.dark", "news", 0), 0));
        assertFalse(bind.woke);
        assertTrue(Reflector.getBooleanField(settings, "wakeupForNotification"));

        NotificationController controller = new NotificationController();
        // Each round lists the active notifications through the hooked getActiveNotifications,
        // discarding the array, then hands onPostExecute a wrap with the same key and post time.
        // With only dark active, the update isn't animated but is still stored as
        // mLastNotificationWrap. Once chat is also active, its update animates.
        NotificationListenerService listener = controller.new Listener();
        StatusBarNotification dark = sbn("com.example.dark", "news", 0);
        shadowOf(listener).addActiveNotification(dark);
        call(NotificationListenerService.class, "getActiveNotifications", listener);
        NotificationController.QueryTask quiet = controller.new QueryTask();
        NotificationController.NotificationWrap shown = new NotificationController.NotificationWrap(
                Collections.singletonList(new NotificationController.NotificationItem(dark.getKey(), dark.getPostTime())));
        call(NotificationController.QueryTask.class, "onPostExecute", quiet, shown);
        assertFalse(quiet.mNeedAnimate);
        assertSame(shown, controller.mLastNotificationWrap);
        StatusBarNotification loud = sbn("com.example.chat", "messages", 0);
        shadowOf(listener).addActiveNotification(loud);
        call(NotificationListenerService.class, "getActiveNotifications", listener);
        NotificationController.QueryTask animated = controller.new QueryTask();
        call(NotificationController.QueryTask.class, "onPostExecute", animated, new NotificationController.NotificationWrap(
                Collections.singletonList(new NotificationController.NotificationItem(loud.getKey(), loud.getPostTime()))));
        assertTrue(animated.mNeedAnimate);
    }

    @Test
    public void runtimeObservesZenModeAndAnswersTheHookQueryWithChannels() throws Throwable {
        load(true, false);
        NotificationRecord chat = record(sbn("com.example.chat", "messages", 0), 0);
        assertEquals(false, call(NotificationRecord.class, "isIntercepted", chat));
        // After zen_mode drops to 0 and the looper drains, the same chat record is intercepted.
        Settings.Global.putInt(context().getContentResolver(), "zen_mode", 0);
        until(() -> true);
        assertEquals(true, call(NotificationRecord.class, "isIntercepted", chat));

        // The reply for chat gives shouldIntercept 1 and no errors. It lists the channel ids and
        // labels in the order device created them.
        Bundle reply = query("com.example.chat");
        assertEquals(1, reply.getInt("shouldIntercept"));
        assertEquals(0, reply.getInt("_errors"));
        assertEquals(Arrays.asList("messages", "calls"), reply.getStringArrayList("_ids"));
        assertEquals(Arrays.asList("Messages", "Calls"), reply.getStringArrayList("_labels"));
    }

    /**
     * Sent ordered to package android; the final receiver keeps the result extras.
     * getResultExtras(false) returns null when none were set, so until then fails after about five
     * seconds instead of an empty bundle coming back.
     */
    private static Bundle query(String pkg) throws InterruptedException {
        Bundle[] reply = new Bundle[1];
        context().sendOrderedBroadcast(new Intent(RuntimeStatus.QUERY).setPackage("android")
                .putExtra("package", pkg), null, new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) { reply[0] = getResultExtras(false); }
                }, null, 0, null, null);
        until(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void runtimeStatusReportsErrorsAtPowersOfTwoAndTimesEverySixtyFourthCallback() throws Exception {
        RuntimeStatus status = new RuntimeStatus();
        List<Integer> reported = new ArrayList<>();
        // Nine errors are reported only at counts 1, 2, 4 and 8.
        for (int error = 1; error <= 9; error++) if (status.reportError()) reported.add(error);
        assertEquals(Arrays.asList(1, 2, 4, 8), reported);
        List<Integer> timed = new ArrayList<>();
        // Of 65 callbacks, only the 1st and 65th get a nonzero start, one in every 64.
        // finishSample is still called for every callback, with 0 for the untimed ones.
        for (int callback = 1; callback <= 65; callback++) {
            long started = status.beginSample();
            if (started != 0) timed.add(callback);
            status.finishSample(started);
        }
        assertEquals(Arrays.asList(1, 65), timed);
        status.hook("checkHeadsUp", 0);
        // The handler fails the test on any error passed to it. The reply echoes checkHeadsUp as
        // 0, counts all nine errors and both samples, and has no _ids key.
        status.start(false, error -> { throw new AssertionError(error); });
        until(() -> true);
        Bundle reply = query("com.example.chat");
        assertEquals(0, reply.getInt("checkHeadsUp", -1));
        assertEquals(9, reply.getInt("_errors"));
        assertEquals(2, reply.getInt("_samples"));
        assertFalse(reply.containsKey("_ids"));
    }

    @Test
    public void settingsAreReadAtMostOnceASecondAndABadValueTurnsTheBypassOff() throws Exception {
        HookConfig config = new HookConfig(new DndHook());
        // The first get reads the preferences, where chat is enabled and selected.
        assertTrue(config.get().allows(0, "com.example.chat"));
        config().edit().putBoolean("enabled", false).commit();
        // Still within the same second, so the earlier policy is returned and the disable isn't
        // seen yet.
        assertTrue(config.get().allows(0, "com.example.chat"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second later the preferences are read again and chat is refused.
        assertFalse(config.get().allows(0, "com.example.chat"));
        // apps is now written as a plain String where device wrote a string set. Both later reads,
        // a second apart, keep chat refused, and the failure is logged once.
        config().edit().putBoolean("enabled", true).putString("apps", "0:com.example.chat").commit();
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            assertFalse(config.get().allows(0, "com.example.chat"));
        }
        assertEquals(1, log().stream().filter(line -> line.startsWith("Remote preferences unavailable")).count());
    }

    @Test
    public void dndCommandSetsZenModeOneOrZeroOnly() throws Exception {
        DndCommand.main(new String[]{"1"});
        assertEquals(1, Settings.Global.getInt(context().getContentResolver(), "zen_mode", -1));
        DndCommand.main(new String[]{"0"});
        assertEquals(0, Settings.Global.getInt(context().getContentResolver(), "zen_mode", -1));
        // "2", no argument and two arguments each throw IllegalArgumentException, and zen_mode
        // stays at the 0 set just before.
        for (String[] refused : new String[][]{{"2"}, {}, {"1", "1"}}) {
            try {
                DndCommand.main(refused);
                throw new AssertionError(Arrays.toString(refused));
            } catch (IllegalArgumentException expected) {
                assertEquals(0, Settings.Global.getInt(context().getContentResolver(), "zen_mode", -1));
            }
        }
    }

    @Test
    public void channelReaderPrintsTheTopLevelChannels() throws Throwable {
        // A conversation channel under messages is added, so the expected output shows that only
        // top-level channels are printed.
        NotificationChannel child = new NotificationChannel("thread", "Thread", 4);
        child.setConversationId("messages", "thread");
        NotificationManager.getService().createNotificationChannelsForPackage("com.example.chat", 10123,
                new ParceledListSlice<>(Collections.singletonList(child)));
        // app_process starts a new process: its main thread prepares the main looper itself.
        Field main = Looper.class.getDeclaredField("sMainLooper");
        main.setAccessible(true);
        // The test's own main looper is kept and put back in finally, whatever ChannelReader does
        // to sMainLooper on its thread.
        Object looper = main.get(null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Throwable[] failure = new Throwable[1];
        // A throw on this thread wouldn't fail the test, so it is stored and asserted after join.
        Thread process = new Thread(() -> {
            try {
                main.set(null, null);
                // The capture is UTF-8 with autoflush; System.out is restored in finally even if
                // join is interrupted.
                System.setOut(new PrintStream(printed, true, "UTF-8"));
                ChannelReader.main(new String[]{"com.example.chat", "10123"});
            } catch (Throwable error) {
                failure[0] = error;
            }
        });
        try {
            process.start();
            process.join();
        } finally {
            System.setOut(out);
            main.set(null, looper);
        }
        assertNull(failure[0]);
        // A JSON array of [id, label] pairs followed by one newline.
        assertEquals("[[\"messages\",\"Messages\"],[\"calls\",\"Calls\"]]\n", printed.toString("UTF-8"));
    }
}
