/*
 * Checks the rule classes with plain JUnit and no device. It covers WhitelistPolicy's allow, wake,
 * playback, visual-effect and ringer rules, AppModes and ProfileBackup encoding, HookRunner's
 * before and after phases, DecisionScope and NativeWakeScope nesting, and Reflector's member
 * lookup. Keys take the form user:package, with =channel or =mode appended in channel and mode
 * sets. policy() fixes the app selection, so each test varies only the global mode, per-app modes
 * and channels.
 */
package io.github.de0921188.dnd.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.junit.Test;

/** The rules that the jobs rest on, without a device. */
public class RulesTest {
    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * a.b is selected for users 0 and 10, c.d for user 0. The last two sets hold a.b and c.d once
     * each, which suppressPlayback below tells apart.
     */
    private static WhitelistPolicy policy(int global, Map<String, Integer> modes, Set<String> channels) {
        return new WhitelistPolicy(true, set("0:a.b", "0:c.d", "10:a.b"), global, modes, channels,
                set("0:a.b"), set("0:c.d"));
    }

    @Test
    public void policyAllowsOnlyEnabledSelectedAppsOnTheirListedChannels() {
        // Under user 0, a.b is held to its listed chat channel, so ads and a null channel are
        // refused. '=x' names no app, and user 10's a.b and c.d pass on any channel.
        WhitelistPolicy policy = policy(0, Collections.emptyMap(), set("0:a.b=chat", "=x", "0:c.d"));
        assertTrue(policy.allowsNotification(true, 0, "a.b", "chat"));
        assertFalse(policy.allowsNotification(true, 0, "a.b", "ads"));
        assertFalse(policy.allowsNotification(true, 0, "a.b", null));
        assertFalse(policy.allowsNotification(false, 0, "a.b", "chat"));
        assertTrue(policy.allowsNotification(true, 10, "a.b", null));
        assertTrue(policy.allowsNotification(true, 0, "c.d", "any"));
        assertFalse(policy.allows(0, "e.f"));
        // A negative user never matches, and a disabled policy refuses even a selected app.
        assertFalse(policy.allows(-1, "a.b"));
        assertFalse(new WhitelistPolicy(false, set("0:a.b")).allows(0, "a.b"));
    }

    @Test
    public void policyModesWakeAndPlayback() {
        Map<String, Integer> modes = new HashMap<>();
        modes.put("0:a.b", 3);
        modes.put("0:c.d", 7);
        WhitelistPolicy policy = policy(2, modes, set("10:a.b=chat"));
        // a.b takes its own mode 3. c.d's 7 is not taken, so c.d follows the global mode: 2 under
        // global 2, but 0 under global 3. An unselected app gets 0.
        assertEquals(3, policy.screenModeFor(0, "a.b"));
        assertEquals(2, policy.screenModeFor(0, "c.d"));
        assertEquals(0, policy.screenModeFor(0, "e.f"));
        assertEquals(0, policy(3, modes, set()).screenModeFor(0, "c.d"));
        assertTrue(new WhitelistPolicy(true, set("0:a.b"), true).allowsWake(0, "a.b"));
        // a.b at mode 3 gives -1, c.d at the global 2 gives 2, and a false first argument gives 0.
        // User 10's a.b gives -1 on the unlisted ads channel or when the sixth argument is true,
        // and 2 on chat otherwise.
        assertEquals(-1, policy.notificationWakeMode(true, 0, "a.b", null, false, false, false));
        assertEquals(2, policy.notificationWakeMode(true, 0, "c.d", null, true, true, true));
        assertEquals(0, policy.notificationWakeMode(false, 0, "c.d", null, false, false, false));
        assertEquals(-1, policy.notificationWakeMode(true, 10, "a.b", "ads", false, false, false));
        assertEquals(-1, policy.notificationWakeMode(true, 10, "a.b", "chat", false, true, false));
        assertEquals(2, policy.notificationWakeMode(true, 10, "a.b", "chat", false, false, false));
        // 2 passes through, 3 becomes 0, and the String "1" gives 0.
        assertEquals(2, WhitelistPolicy.legacyMode(2));
        assertEquals(0, WhitelistPolicy.legacyMode(3));
        assertEquals(0, WhitelistPolicy.legacyMode("1"));
        // a.b, in the first trailing set, is suppressed with a true last argument and not with
        // false. c.d, in the second, is suppressed with false. User 10's a.b on ads is not
        // suppressed.
        assertTrue(policy.suppressPlayback(true, 0, "a.b", null, true));
        assertFalse(policy.suppressPlayback(true, 0, "a.b", null, false));
        assertTrue(policy.suppressPlayback(true, 0, "c.d", null, false));
        assertFalse(policy.suppressPlayback(true, 10, "a.b", "ads", true));
    }

    @Test
    public void policyVisualEffectsAndRingerMode() {
        WhitelistPolicy policy = policy(0, Collections.emptyMap(), set());
        assertEquals(0x007, policy.visualEffects(0, "a.b", 0x1ff));
        assertEquals(0x1ff, policy.visualEffects(0, "e.f", 0x1ff));
        assertEquals(1, WhitelistPolicy.vibrationRingerMode(true, 0, 1));
        assertEquals(0, WhitelistPolicy.vibrationRingerMode(false, 0, 2));
        assertEquals(0, WhitelistPolicy.vibrationRingerMode(true, 0, 3));
        assertEquals(1, WhitelistPolicy.vibrationRingerMode(true, 1, 2));
    }

    @Test
    public void appModesDecodeAndEncode() {
        // Kept are entries with a user prefix and mode 1 or 2, including the one-part package g
        // and a repeated identical entry. Dropped are c.d, given two different modes; modes 4 and
        // 12; ab=1 without a user prefix; an entry without '='; and null.
        Map<String, Integer> decoded = AppModes.decode(new HashSet<>(Arrays.asList(
                "0:a.b=2", "0:c.d=1", "0:c.d=3", "0:e.f=1", "0:e.f=1", "0:g=1", "0:h.i=4", "0:j.k=12",
                "ab=1", "noseparator", null)));
        Map<String, Integer> expected = new HashMap<>();
        expected.put("0:a.b", 2);
        expected.put("0:e.f", 1);
        expected.put("0:g", 1);
        assertEquals(expected, decoded);
        expected.put("0:x.y", 4);
        expected.put("0:z.z", null);
        // encode leaves out the mode 4 and null entries and writes the rest back as key=mode.
        assertEquals(set("0:a.b=2", "0:e.f=1", "0:g=1"), AppModes.encode(expected));
    }

    /**
     * enabled is spliced in raw, so a test can pass JSON that isn't a boolean; app objects go into
     * apps as given.
     */
    private static String backup(int version, String enabled, String app) {
        return "{\"format\":\"HyperOSDndWhitelist\",\"version\":" + version + ",\"enabled\":" + enabled
                + ",\"apps\":[" + app + "]}";
    }

    @Test
    public void profileBackupRefusesInvalidFiles() {
        String good = "{\"package\":\"a.b\",\"mode\":2,\"sound\":true,\"vibration\":true,\"channels\":[]}";
        // Each string breaks one rule: version 4; enabled as a string; a foreign format; a decimal
        // version; a package listed twice; mode 3 under version 2; a string mode; a package
        // starting with a digit; a numeric sound; vibration missing under version 2; an empty
        // channel; a non-string channel.
        List<String> refused = new ArrayList<>(Arrays.asList(
                backup(4, "true", good), backup(2, "\"true\"", good), "{\"format\":\"x\",\"version\":3,\"enabled\":true,\"apps\":[]}",
                "{\"format\":\"HyperOSDndWhitelist\",\"version\":2.0,\"enabled\":true,\"apps\":[]}",
                backup(3, "true", good + "," + good),
                backup(2, "true", good.replace("\"mode\":2", "\"mode\":3")),
                backup(3, "true", good.replace("\"mode\":2", "\"mode\":\"2\"")),
                backup(3, "true", good.replace("a.b", "1a.b")),
                backup(3, "true", good.replace("\"sound\":true", "\"sound\":1")),
                backup(2, "true", good.replace(",\"vibration\":true", "")),
                backup(3, "true", good.replace("[]", "[\"\"]")),
                backup(3, "true", good.replace("[]", "[1]"))));
        for (String json : refused) {
            try {
                ProfileBackup.parse(json);
                fail(json);
            } catch (JSONException expected) {
                // refused
            }
        }
    }

    @Test
    public void profileBackupVersionsAndRoundTrip() throws Exception {
        // Version 1 parses without a vibration key. sound false leaves noSound empty, and the
        // repeated channel x collapses to one.
        ProfileBackup old = ProfileBackup.parse(backup(1, "false",
                "{\"package\":\"a.b\",\"mode\":2,\"sound\":false,\"channels\":[\"x\",\"x\"]}"));
        assertTrue(old.noSound.isEmpty());
        assertEquals(Collections.singleton("x"), old.channels.get("a.b"));
        Map<String, Integer> modes = new HashMap<>();
        modes.put("0:a.b", 3);
        // Only user 0 is captured, so 10:e.f is dropped. c.d has no mode entry and gets 0.
        // '0:a.bc=other' is not taken for a.b, whose channels are only chat.
        ProfileBackup captured = ProfileBackup.capture(0, true, set("0:a.b", "0:c.d", "10:e.f"), modes,
                set("0:a.b=chat", "0:a.bc=other", "0:c.d=x"), set("0:a.b"), set("0:c.d"));
        assertEquals(set("a.b", "c.d"), captured.modes.keySet());
        assertEquals(0, (int) captured.modes.get("c.d"));
        assertEquals(Collections.singleton("chat"), captured.channels.get("a.b"));
        // Parsing the JSON back keeps enabled, modes, channels and both the sound and vibration
        // sets.
        ProfileBackup parsed = ProfileBackup.parse(captured.json());
        assertTrue(parsed.enabled);
        assertEquals(captured.modes, parsed.modes);
        assertEquals(captured.channels, parsed.channels);
        assertEquals(Collections.singleton("a.b"), parsed.noSound);
        assertEquals(Collections.singleton("c.d"), parsed.noVibration);
    }

    /**
     * No receiver and no arguments; every error passed to the reporter lands in reported.
     */
    private static Object run(HookRunner.Original original, HookRunner.Callback callback,
            List<Throwable> reported) throws Throwable {
        return HookRunner.run(null, new Object[0], original, callback, reported::add);
    }

    @Test
    public void hookRunnerPhasesAndErrors() throws Throwable {
        List<Throwable> reported = new ArrayList<>();
        boolean[] ran = new boolean[1];
        HookRunner.Original original = () -> ran[0] = true;
        assertEquals("early", run(original, new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation) {
                invocation.setResult("early");
            }
        }, reported));
        assertFalse(ran[0]);
        // A before callback that throws loses the result it set. The original runs, and its value
        // is returned: true, from the assignment ran[0] = true.
        assertEquals(true, run(original, new HookRunner.Callback() {
            @Override protected void beforeHookedMethod(HookRunner.Invocation invocation) {
                invocation.setResult("dropped");
                throw new IllegalStateException("before");
            }
        }, reported));
        // A throwing after callback likewise loses its result, and the original's true stands.
        // Both throws are reported, making two.
        assertEquals(true, run(original, new HookRunner.Callback() {
            @Override protected void afterHookedMethod(HookRunner.Invocation invocation) {
                invocation.setResult("lost");
                throw new IllegalStateException("after");
            }
        }, reported));
        assertEquals(2, reported.size());
        IllegalStateException thrown = new IllegalStateException("original");
        // With an empty callback, the original's exception reaches the caller as the same
        // instance. An after callback can replace it with a result.
        HookRunner.Original failing = () -> { throw thrown; };
        try {
            run(failing, new HookRunner.Callback() {}, reported);
            fail();
        } catch (IllegalStateException error) {
            assertSame(thrown, error);
        }
        assertEquals("replaced", run(failing, new HookRunner.Callback() {
            @Override protected void afterHookedMethod(HookRunner.Invocation invocation) {
                assertTrue(invocation.hasThrowable());
                invocation.setResult("replaced");
            }
        }, reported));
    }

    @Test
    public void scopesNestAndUnwind() {
        DecisionScope scope = new DecisionScope();
        // enter returns the state it replaces, so outer holds false and inner true. Restoring
        // inner, then outer, walks back to active and then inactive.
        boolean outer = scope.enter(true);
        boolean inner = scope.enter(false);
        assertFalse(scope.active());
        scope.restore(inner);
        assertTrue(scope.active());
        scope.restore(outer);
        assertFalse(scope.active());

        NativeWakeScope wake = new NativeWakeScope();
        // After four enters, the first three exits return false and the scope is still active.
        // Only the fourth exit returns true and ends it.
        assertTrue(wake.enter(true, 0));
        assertFalse(wake.enter(false, 2));
        assertTrue(wake.enter(false, 0));
        assertTrue(wake.enter(false, true));
        assertFalse(wake.exit());
        assertFalse(wake.exit());
        assertFalse(wake.exit());
        assertTrue(wake.active());
        assertTrue(wake.exit());
        assertFalse(wake.active());
    }

    /**
     * Child declares its own private name, hiding Base's, while flag, describe and fail exist only
     * in Base. Lookups must therefore climb to superclasses and take the nearest declaration.
     */
    static class Base {
        private final String name = "base";
        private boolean flag;

        private String describe() { return "base"; }

        private String fail() { throw new IllegalStateException("target"); }
    }

    static final class Child extends Base {
        private final String name = "child";
    }

    @Test
    public void reflectorFindsNearestMembersAndUnwrapsFailures() throws Throwable {
        Child child = new Child();
        assertEquals("child", Reflector.getObjectField(child, "name"));
        Reflector.setBooleanField(child, "flag", true);
        assertTrue(Reflector.getBooleanField(child, "flag"));
        assertEquals("base", Reflector.callMethod(child, "describe"));
        // A null loader still finds java.lang.String.
        assertSame(String.class, Reflector.findClass("java.lang.String", null));
        try {
            // The target's own IllegalStateException arrives unwrapped, with its message intact.
            Reflector.callMethod(child, "fail");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("target", expected.getMessage());
        }
        try {
            Reflector.getObjectField(child, "missing");
            fail();
        } catch (NoSuchFieldException expected) {
            // not in the class or any superclass
        }
    }
}
