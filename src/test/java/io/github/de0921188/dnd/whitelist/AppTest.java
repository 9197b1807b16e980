/*
 * Drives the settings app through its launcher activity and checks what lands in the "config"
 * preferences and on screen. Each test resets the Xposed framework, installs three apps and two
 * channels for Chat, launches the activity the way a launcher would, and waits for the worker
 * thread's app list to show Chat. The helpers find views by text with a depth-first search, click
 * them, and wait for SettingsBridge to finish saving before the next step, since edits are refused
 * during a save. Tests that need system_server's answers start DndHook's system_server entry
 * first.
 */
package io.github.de0921188.dnd.whitelist;

import static io.github.de0921188.dnd.whitelist.Host.context;
import static io.github.de0921188.dnd.whitelist.Host.until;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ParceledListSlice;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.server.notification.NotificationServiceStandIn;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings app's jobs, from its launcher activity with SettingsBridge and the framework stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Chat's key as the stored sets hold it: user 0, a colon, then the package.
     */
    private static final String CHAT = "0:com.example.chat";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        XposedFramework.reset();
        Host.install("com.example.chat", "Chat", 10123);
        Host.install("com.example.mail", "Mail", 10124);
        Host.install("com.android.systemui", "System UI", 10050);
        NotificationServiceStandIn.install(context());
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH; the order of these two channels is
        // the order the channel dialog lists them in.
        NotificationManager.getService().createNotificationChannelsForPackage("com.example.chat", 10123,
                new ParceledListSlice<>(Arrays.asList(new NotificationChannel("messages", "Messages", 4),
                        new NotificationChannel("calls", "Calls", 4))));
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // The app list fills in from a worker thread, so the test waits for Chat's checkbox before
        // it goes on.
        until(() -> find(CheckBox.class, "com.example.chat") != null);
    }

    private <T extends TextView> T find(Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // Matches when the text contains the search string, returning the first match in
        // depth-first order.
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private void click(String text) throws InterruptedException {
        find(TextView.class, text).performClick();
        // Waits for the save to end; without this the next click would be refused while canEdit()
        // is false.
        until(() -> !SettingsBridge.get().saving());
    }

    private static SharedPreferences config() {
        // The tests read saved values from this preferences file.
        return context().getSharedPreferences("config", 0);
    }

    private static Set<String> stored(String key) {
        return config().getStringSet(key, Collections.emptySet());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        until(() -> !SettingsBridge.get().saving());
    }

    private void more(int item) throws InterruptedException {
        click("更多");
        shadowOf(dialog()).clickOnItem(item);
        until(() -> true);
    }

    private static void startSystemServer() throws InterruptedException {
        // Calls the hook's system_server start directly so that channel lists and diagnostics get
        // an answer.
        new DndHook().onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam(
                AppTest.class.getClassLoader()));
        until(() -> true);
    }

    @Test
    public void mainScreenShowsStatusSwitchAndFilteredApps() throws Exception {
        assertNotNull(find(TextView.class, "Xposed stand-in 現代設定服務已連線"));
        assertNotNull(find(CheckBox.class, "Mail"));
        // Filtering ignores case: "MAIL" hides Chat and keeps Mail.
        find(EditText.class, "").setText("MAIL");
        assertNull(find(CheckBox.class, "Chat"));
        assertNotNull(find(CheckBox.class, "com.example.mail"));
        find(EditText.class, "").setText("");
        // With nothing ticked, "selected only" hides every app, Mail included.
        find(CheckBox.class, "只顯示已勾選").performClick();
        assertNull(find(CheckBox.class, "com.example.mail"));
    }

    @Test
    public void tickAndMasterSwitchReachTheModuleAndWaitForTheSave() throws Exception {
        // Straight after the first tick the save is still running: the activity refuses edits, the
        // other checkboxes are disabled, and the status shows the busy text.
        find(CheckBox.class, "com.example.chat").performClick();
        assertTrue(SettingsBridge.get().saving());
        assertFalse(activity.canEdit());
        assertFalse(find(CheckBox.class, "com.example.mail").isEnabled());
        assertNotNull(find(TextView.class, "正在儲存設定"));
        until(() -> !SettingsBridge.get().saving());
        click("啟用白名單");
        assertEquals(Collections.singleton(CHAT), stored("apps"));
        assertTrue(config().getBoolean("enabled", false));
        // The module's own config reader sees the same stored values and allows Chat for user 0.
        assertTrue(new HookConfig(new DndHook()).get().allows(0, "com.example.chat"));
        click("com.example.chat");
        assertEquals(Collections.emptySet(), stored("apps"));
    }

    @Test
    public void perAppModeSoundAndVibrationAreSaved() throws Exception {
        click("com.example.chat");
        click("跟隨系統");
        // Item 3 of the mode dialog is stored as CHAT=3 and the row then shows that mode's
        // summary.
        shadowOf(dialog()).clickOnItem(3);
        until(() -> !SettingsBridge.get().saving());
        // Unticking sound and vibration adds Chat's key to no_sound and no_vibration.
        click("允許聲音");
        click("允許震動");
        assertEquals(Collections.singleton(CHAT + "=3"), stored("app_modes"));
        assertEquals(Collections.singleton(CHAT), stored("no_sound"));
        assertEquals(Collections.singleton(CHAT), stored("no_vibration"));
        assertNotNull(find(TextView.class, "黑屏"));
    }

    @Test
    public void channelsArePickedFromSystemServersList() throws Exception {
        // With system_server hooked, the dialog lists Chat's two channels in creation order, so
        // item 1 is "calls".
        startSystemServer();
        click("com.example.chat");
        click("通知頻道");
        until(() -> dialog() != null && dialog().isShowing());
        assertEquals(Arrays.asList("Messages", "Calls"), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton(CHAT + "=calls"), stored("channels"));
        assertEquals(Collections.singleton("calls"), activity.channelIds(CHAT));
    }

    @Test
    public void withoutSystemServerChannelsComeFromRootOrManualEntry() throws Exception {
        // Without system_server there is no list: the positive button tries root and fails with a
        // toast, and the neutral button opens manual entry.
        click("com.example.chat");
        click("通知頻道");
        until(() -> dialog() != null);
        assertEquals("系統沒有回報頻道清單，可改用 root 讀取或手動輸入", shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> "讀取頻道失敗".equals(ShadowToast.getTextOfLatestToast()));
        click("通知頻道");
        press(DialogInterface.BUTTON_NEUTRAL);
        // Input "b", " ", "a", "b" on separate lines: the blank line is dropped and the repeated b
        // kept once, giving rules a and b.
        find(dialog().getWindow().getDecorView(), EditText.class, "").setText("b\n \na\nb");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new TreeSet<>(Arrays.asList(CHAT + "=a", CHAT + "=b")), stored("channels"));
    }

    @Test
    public void helpOpensFromMore() throws Exception {
        more(0);
        assertEquals("使用說明", shadowOf(dialog()).getTitle());
    }

    @Test
    public void diagnosticsShowServiceHooksAndMetrics() throws Exception {
        startSystemServer();
        more(1);
        until(() -> shadowOf(dialog()).getMessage() != null
                && shadowOf(dialog()).getMessage().toString().contains("SystemUI"));
        String report = shadowOf(dialog()).getMessage().toString();
        assertTrue(report, report.contains("設定服務 · 已連線"));
        assertTrue(report, report.contains("shouldIntercept · 已掛鉤"));
        assertTrue(report, report.contains("錯誤 0 次 · 取樣 0 次 · 平均 0 µs"));
    }

    @Test
    public void exportWritesTheBackupAndImportMergesItAfterThePreview() throws Exception {
        // Exports with Chat ticked at the default mode, so the backup maps com.example.chat to 0.
        click("com.example.chat");
        File file = File.createTempFile("backup", ".json");
        more(2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> "設定已匯出".equals(ShadowToast.getTextOfLatestToast()));
        ProfileBackup exported = ProfileBackup.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(Collections.singletonMap("com.example.chat", 0), exported.modes);

        // Chat is already ticked (conflict), Mail is installed but not ticked, and org.gone is not
        // installed; the preview counts them as 2 new, 1 conflict and 1 not installed.
        Files.write(file.toPath(), ("{\"format\":\"HyperOSDndWhitelist\",\"version\":3,\"enabled\":true,\"apps\":["
                + "{\"package\":\"com.example.chat\",\"mode\":1,\"sound\":true,\"vibration\":true,\"channels\":[]},"
                + "{\"package\":\"com.example.mail\",\"mode\":3,\"sound\":false,\"vibration\":true,\"channels\":[\"inbox\"]},"
                + "{\"package\":\"org.gone\",\"mode\":0,\"sound\":true,\"vibration\":true,\"channels\":[]}]}")
                .getBytes(StandardCharsets.UTF_8));
        more(3);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> "匯入設定".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("新增 2 個、衝突 1 個、未安裝 1 個\n白名單總開關：開啟\n\ncom.example.chat\n\n未安裝：\norg.gone",
                shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(config().getBoolean("enabled", false));
        // The merge also stores the uninstalled package, and Chat's mode changes from 0 to the
        // backup's 1.
        assertEquals(new TreeSet<>(Arrays.asList(CHAT, "0:com.example.mail", "0:org.gone")), stored("apps"));
        assertEquals(new TreeSet<>(Arrays.asList(CHAT + "=1", "0:com.example.mail=3", "0:org.gone=0")),
                stored("app_modes"));
        assertEquals(Collections.singleton("0:com.example.mail"), stored("no_sound"));
        assertEquals(Collections.singleton("0:com.example.mail=inbox"), stored("channels"));
    }

    @Test
    public void quickRestartListsInstalledSystemPackages() throws Exception {
        click("快速重啟");
        assertEquals("快速重啟", shadowOf(dialog()).getTitle());
        // Only the installed SystemUI package is listed, under the name from the app's own text
        // and not the label it was installed with.
        assertEquals(Collections.singletonList("系統介面"), Arrays.asList(shadowOf(dialog()).getItems()));
    }

    @Test
    public void dndToggleShowsTheStateAndFailsWithoutRoot() throws Exception {
        // DND turned on from elsewhere while the app is in the background shows on return.
        getInstrumentation().callActivityOnPause(activity);
        Settings.Global.putInt(context().getContentResolver(), "zen_mode", 1);
        getInstrumentation().callActivityOnResume(activity);
        assertNotNull(find(TextView.class, "勿擾模式：開啟"));
        // Without root the toggle fails, shows the failure toast, and leaves the button on the
        // state the system reports.
        click("勿擾模式：");
        until(() -> "切換勿擾失敗，需要 root 權限".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find(TextView.class, "勿擾模式：開啟\n關閉勿擾"));
    }

    @Test
    public void legacySettingsMigrateOnConnect() throws Exception {
        // A legacy file marked _requested is moved into config when the user-unlock broadcast
        // arrives; afterwards it holds only _done=true, and the screen shows Chat ticked.
        SharedPreferences legacy = context().getSharedPreferences("migration_pending", 0);
        legacy.edit().putBoolean("_requested", true).putBoolean("enabled", true)
                .putStringSet("apps", Collections.singleton(CHAT)).putInt("screen_mode", 2).commit();
        context().sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        until(() -> config().getBoolean("enabled", false));
        assertEquals(Collections.singleton(CHAT), stored("apps"));
        assertEquals(2, config().getInt("screen_mode", 0));
        assertEquals(Collections.singletonMap("_done", true), legacy.getAll());
        assertTrue(find(CheckBox.class, "com.example.chat").isChecked());
    }
}
