/*
 * Builds the main screen in code, keeps a copy of the whiteliste state read from SettingsBridge's
 * connected preferences, and redraws everything in render() after each change. refresh() is
 * registered with SettingsBridge and re-reads all seven stored values whenever the bridge reports
 * a change. Every edit goes through edit(), which applies a change only while the store is
 * connected and idle, then persists the whole state together. Installed apps are listed on a
 * worker thread and handed back to the UI thread. The DND button runs a root command on another
 * thread and then shows the mode the system reports.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Main screen: connection status, master switch, DND toggle and the installed apps with their
 * per-app options. State is read again from the connected preferences whenever SettingsBridge
 * reports a change, and every edit is saved through edit().
 */
public final class MainActivity extends Activity {
    /**
     * Screen modes 0 to 3 as WhitelistPolicy reads them: the choice, then the row summary.
     */
    private static final int[] MODES = {R.string.system_mode, R.string.allow_wake,
            R.string.allow_edge, R.string.allow_dark};
    /**
     * Parallel to MODES: index i of either array describes mode i, so options() labels a row's
     * button with ROWS[mode] and offers the MODES strings as the dialog's choices, where the
     * chosen index is saved as the mode.
     */
    private static final int[] ROWS = {R.string.system_row, R.string.row_wake,
            R.string.row_edge, R.string.row_dark};
    // User id is uid / 100000, as in QuickRestart.
    private final int userId = android.os.Process.myUid() / 100000;
    /**
     * Kept in a field so that the same Runnable given to addListener in onCreate is the one passed
     * to removeListener in onDestroy; a second method reference would be a different object.
     */
    private final Runnable listener = this::refresh;
    /**
     * Both helpers get this activity; the more button opens advanced.menu(), the quick restart
     * button opens restart.show(), and picked files come back to advanced through
     * onActivityResult.
     */
    private final AdvancedSettings advanced = new AdvancedSettings(this);
    private final QuickRestart restart = new QuickRestart(this);
    /**
     * Null while SettingsBridge has no connected store; canEdit() and the status colour depend on
     * this.
     */
    private SharedPreferences preferences;
    private boolean enabled;
    /**
     * Ticked apps, as keys from WhitelistPolicy.key(userId, package), which the tests store as
     * "0:com.example.chat"; these start empty, so nothing shows as ticked before the first
     * connected refresh.
     */
    private Set<String> apps = new HashSet<>();
    private Map<String, Integer> modes = new HashMap<>();
    /**
     * Entries are "key=channelId", one for each channel rule; noSound and noVibration hold the
     * keys of apps whose sound or vibration is switched off.
     */
    private Set<String> channels = new HashSet<>();
    private Set<String> noSound = new HashSet<>();
    private Set<String> noVibration = new HashSet<>();
    /**
     * Label and package of each installed app, sorted; null until listed.
     */
    private List<String[]> installed;
    private TextView status;
    private Switch master;
    private Button dnd;
    private EditText search;
    private CheckBox selectedOnly;
    private LinearLayout list;

    /**
     * All view fields are assigned before refresh() runs, because refresh() calls render(), which
     * reads every one of them.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 16, 32, 0);
        page.setBackgroundColor(getColor(R.color.page_background));
        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.subtitle);
        subtitle.setTextColor(getColor(R.color.page_secondary));
        page.addView(subtitle);
        status = new TextView(this);
        page.addView(status);
        master = new Switch(this);
        master.setText(R.string.enable);
        master.setTextColor(getColor(R.color.page_text));
        page.addView(master);
        LinearLayout buttons = new LinearLayout(this);
        // Baseline alignment is off so the two-line DND button lines up with the one-line buttons
        // by their tops and not by the first line of text.
        buttons.setBaselineAligned(false);
        dnd = new Button(this);
        dnd.setOnClickListener(view -> toggleDnd());
        buttons.addView(dnd);
        Button quick = new Button(this);
        quick.setText(R.string.quick_restart);
        quick.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_restart, 0, 0, 0);
        quick.setOnClickListener(view -> restart.show());
        buttons.addView(quick);
        Button more = new Button(this);
        more.setText(R.string.more);
        more.setOnClickListener(view -> advanced.menu());
        buttons.addView(more);
        page.addView(buttons);
        search = new EditText(this);
        search.setHint(R.string.search_hint);
        search.setSingleLine();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each change to the search text rebuilds the list, so filtering follows every
            // keystroke.
            @Override public void afterTextChanged(Editable s) { render(); }
        });
        page.addView(search);
        selectedOnly = new CheckBox(this);
        selectedOnly.setText(R.string.selected_only);
        selectedOnly.setOnCheckedChangeListener((view, checked) -> render());
        page.addView(selectedOnly);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Height 0 with weight 1 gives the scroll view all vertical space left below the fixed
        // controls.
        page.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // From here on each change reported by the bridge reloads state; the first refresh runs
        // while installed is still null, so the list shows the loading text.
        SettingsBridge.get().addListener(listener);
        refresh();
        // Labels are read off the main thread; the list shows loading until they arrive.
        new Thread(() -> {
            PackageManager manager = getPackageManager();
            List<String[]> result = new ArrayList<>();
            for (ApplicationInfo info : manager.getInstalledApplications(0))
                result.add(new String[]{String.valueOf(info.loadLabel(manager)), info.packageName});
            // Sorted by lower-cased label (Locale.ROOT keeps the case folding independent of the
            // device language), with the package name breaking ties between apps of the same
            // label.
            result.sort(Comparator.comparing((String[] app) -> app[0].toLowerCase(Locale.ROOT))
                    .thenComparing(app -> app[1]));
            // installed is assigned only on the UI thread, so render() never reads a list that is
            // still being filled.
            runOnUiThread(() -> {
                installed = result;
                render();
            });
        }, "DndWhitelist-apps").start();
    }

    /**
     * DND may have been switched elsewhere while the screen was away, so its button is drawn again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the bridge no longer calls refresh() on a destroyed activity.
        SettingsBridge.get().removeListener(listener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picks that carry a URI reach AdvancedSettings; the request code is
        // passed on unchanged.
        if (resultCode == RESULT_OK && data != null && data.getData() != null)
            advanced.file(requestCode, data.getData());
    }

    /**
     * Reads the whole state again from the connected store. While disconnected the last state
     * stays on screen and nothing can be edited.
     */
    private void refresh() {
        // When this returns null the earlier values stay in the fields and render() shows them as
        // read-only.
        preferences = SettingsBridge.get().preferences();
        if (preferences != null) {
            enabled = preferences.getBoolean("enabled", false);
            apps = strings("apps");
            // Stored strings such as "0:com.example.chat=3" are turned into a map from app key to
            // mode.
            modes = AppModes.decode(strings("app_modes"));
            channels = strings("channels");
            noSound = strings("no_sound");
            noVibration = strings("no_vibration");
        }
        render();
    }

    private Set<String> strings(String key) {
        // Copied because the set that getStringSet returns must not be modified; edits then work
        // on the copy, and persist writes it back.
        return new HashSet<>(preferences.getStringSet(key, Collections.emptySet()));
    }

    boolean canEdit() {
        // Editing is blocked while disconnected and while an earlier save is still in progress.
        return preferences != null && !SettingsBridge.get().saving();
    }

    /**
     * The single save path: the change is applied and saved only while editing is allowed.
     */
    private void edit(Runnable change) {
        // A refused change is dropped, but render() still runs so a checkbox or switch the user
        // just flipped goes back to the stored state.
        if (canEdit()) {
            change.run();
            // All seven values are written on every edit, not just the one that changed.
            SettingsBridge.get().persist(preferences, enabled, apps, AppModes.encode(modes),
                    channels, noSound, noVibration);
        }
        render();
    }

    ProfileBackup snapshot() {
        return ProfileBackup.capture(userId, enabled, apps, modes, channels, noSound, noVibration);
    }

    /**
     * Takes the backup's master switch, and for each of its packages ticks it and replaces its
     * mode, sound, vibration and channels. Apps that are not in the backup keep their settings.
     */
    void merge(ProfileBackup incoming) {
        edit(() -> {
            enabled = incoming.enabled;
            // Backup keys are bare package names and get this device's user id. For example, a
            // backup entry for com.example.mail with mode 3, sound off and channel inbox gives
            // apps 0:com.example.mail, app_modes 0:com.example.mail=3, no_sound 0:com.example.mail
            // and channels 0:com.example.mail=inbox.
            for (String pkg : incoming.modes.keySet()) {
                String key = WhitelistPolicy.key(userId, pkg);
                apps.add(key);
                modes.put(key, incoming.modes.get(pkg));
                flag(noSound, key, incoming.noSound.contains(pkg));
                flag(noVibration, key, incoming.noVibration.contains(pkg));
                replaceChannels(key, incoming.channels.get(pkg));
            }
        });
    }

    Set<String> channelIds(String key) {
        // With channels holding "0:com.example.chat=calls", the key 0:com.example.chat gives
        // {"calls"}.
        return ProfileBackup.ids(channels, key);
    }

    void updateChannels(String key, Set<String> ids) {
        edit(() -> replaceChannels(key, ids));
    }

    private void replaceChannels(String key, Set<String> ids) {
        // The prefix includes "=", so clearing key 0:com.example.chat removes
        // 0:com.example.chat=calls but not 0:com.example.chatty=x; an empty ids set leaves the app
        // with no channel rules.
        channels.removeIf(item -> item.startsWith(key + "="));
        for (String id : ids) channels.add(key + "=" + id);
    }

    private static void flag(Set<String> set, String key, boolean on) {
        if (on) set.add(key); else set.remove(key);
    }

    void showHelp() {
        new AlertDialog.Builder(this).setTitle(R.string.help_title).setMessage(R.string.help_text)
                .setPositiveButton(R.string.ok, null).show();
    }

    private boolean dndOn() {
        // Any non-zero zen_mode counts as DND on; an unset value reads as 0, which is off.
        return Settings.Global.getInt(getContentResolver(), "zen_mode", 0) != 0;
    }

    /**
     * Runs DndCommand as root the way AdvancedSettings runs ChannelReader, then shows the state
     * that the system reports.
     */
    private void toggleDnd() {
        String source = getApplicationInfo().sourceDir;
        // The target is the opposite of the current state: 0 turns DND off, 1 turns it on.
        int mode = dndOn() ? 0 : 1;
        new Thread(() -> {
            boolean ok = false;
            Process process = null;
            try {
                // The path goes inside single quotes of a shell command.
                if (source.indexOf('\'') >= 0) throw new IOException("Invalid path");
                // su runs app_process with the APK as class path, which starts DndCommand with the
                // mode as its argument. Output goes to /dev/null with errors merged into it, so a
                // full pipe cannot stall the command.
                process = new ProcessBuilder("su", "-c", "CLASSPATH='" + source
                        + "' /system/bin/app_process /system/bin " + DndCommand.class.getName()
                        + " " + mode)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")))
                        .start();
                // Success needs the command to end within 30 seconds with exit code 0; after a
                // timeout the finally block destroys the process that is still running.
                ok = process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0;
            } catch (Exception error) {
                Log.w("DndWhitelist", "DND toggle failed", error);
            } finally {
                if (process != null) process.destroy();
            }
            boolean result = ok;
            runOnUiThread(() -> {
                // The command can finish after the activity is gone, and then nothing is shown.
                if (isDestroyed()) return;
                if (!result) Toast.makeText(this, R.string.dnd_toggle_failed, Toast.LENGTH_LONG).show();
                // render() reads zen_mode again, so the button shows what the system reports and
                // not the mode that was requested.
                render();
            });
        }, "DndWhitelist-dnd").start();
    }

    private void render() {
        boolean editable = canEdit();
        status.setText(SettingsBridge.get().saving() ? getString(R.string.serial_busy)
                : SettingsBridge.get().status());
        status.setTextColor(getColor(preferences == null ? R.color.page_warning : R.color.page_secondary));
        // The old listener is removed before setChecked so that setting the stored state does not
        // call edit() and save again.
        master.setOnCheckedChangeListener(null);
        master.setChecked(enabled);
        master.setEnabled(editable);
        master.setOnCheckedChangeListener((view, checked) -> edit(() -> enabled = checked));
        boolean on = dndOn();
        dnd.setText(getString(R.string.dnd_status, getString(on ? R.string.on : R.string.off))
                + "\n" + getString(on ? R.string.disable_dnd : R.string.enable_dnd));
        dnd.setCompoundDrawablesWithIntrinsicBounds(on ? R.drawable.ic_dnd_moon : R.drawable.ic_dnd_sun,
                0, 0, 0);
        // The rows are rebuilt from scratch on every render.
        list.removeAllViews();
        if (installed == null) {
            TextView loading = new TextView(this);
            loading.setText(R.string.loading);
            list.addView(loading);
            return;
        }
        // An empty query matches every app, since contains("") is true.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (String[] app : installed) {
            String key = WhitelistPolicy.key(userId, app[1]);
            boolean ticked = apps.contains(key);
            // && binds tighter than ||: an app is skipped when "selected only" is on and the app
            // is not ticked, or when the query is in neither its label nor its package. "MAIL"
            // becomes "mail" and matches com.example.mail but not Chat.
            if (selectedOnly.isChecked() && !ticked
                    || !app[0].toLowerCase(Locale.ROOT).contains(query)
                    && !app[1].toLowerCase(Locale.ROOT).contains(query)) continue;
            CheckBox box = new CheckBox(this);
            box.setText(app[0] + "\n" + app[1]);
            box.setTextColor(getColor(R.color.page_text));
            box.setChecked(ticked);
            box.setEnabled(editable);
            box.setOnCheckedChangeListener((view, checked) -> edit(() -> flag(apps, key, checked)));
            list.addView(box);
            // Only ticked apps get an options row under their checkbox.
            if (ticked) list.addView(options(key, app[1], editable));
        }
    }

    /**
     * Screen mode, sound, vibration and channel rules of one ticked app.
     */
    private LinearLayout options(String key, String pkg, boolean editable) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(48, 0, 0, 16);
        row.setBackgroundColor(getColor(R.color.page_divider));
        // An app with no stored mode uses mode 0.
        int mode = modes.getOrDefault(key, 0);
        Button screen = new Button(this);
        screen.setText(ROWS[mode]);
        screen.setOnClickListener(view -> {
            String[] labels = new String[MODES.length];
            for (int i = 0; i < MODES.length; i++) labels[i] = getString(MODES[i]);
            new AlertDialog.Builder(this).setTitle(R.string.mode_hint)
                    .setSingleChoiceItems(labels, mode, (dialog, which) -> {
                        dialog.dismiss();
                        edit(() -> modes.put(key, which));
                    }).setNegativeButton(R.string.cancel, null).show();
        });
        row.addView(screen);
        CheckBox sound = new CheckBox(this);
        sound.setText(R.string.allow_sound);
        // The box shows "allowed", the opposite of membership in noSound, so the checked value is
        // flipped when it is saved; vibration below works the same way.
        sound.setChecked(!noSound.contains(key));
        sound.setOnCheckedChangeListener((view, checked) -> edit(() -> flag(noSound, key, !checked)));
        row.addView(sound);
        CheckBox vibration = new CheckBox(this);
        vibration.setText(R.string.allow_vibration);
        vibration.setChecked(!noVibration.contains(key));
        vibration.setOnCheckedChangeListener((view, checked) -> edit(() -> flag(noVibration, key, !checked)));
        row.addView(vibration);
        Button channel = new Button(this);
        channel.setText(R.string.channels);
        channel.setOnClickListener(view -> advanced.channels(key, pkg, R.string.confirm));
        row.addView(channel);
        // Every control in the row, the channel button included, is disabled while editing is
        // blocked.
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setEnabled(editable);
        return row;
    }
}
