/*
 * Backs MainActivity's "more" menu: help, diagnostics, JSON backup and the channel picker. The
 * document picker's result comes back through file(), which does the I/O on a worker thread and
 * returns to the UI thread for toasts or the import preview, whose positive button calls ui.merge.
 * Diagnostics and channel listing rely on query(), an ordered broadcast whose result extras reach
 * a callback. If the channel reply is unusable, the user can list channels through a root process
 * or type ids by hand, and both routes end in ui.updateChannels for the key.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.json.JSONArray;

final class AdvancedSettings {
    /**
     * Request codes for startActivityForResult; file() ignores any other code, so results meant
     * for other screens pass through untouched.
     */
    private static final int EXPORT = 4801;
    private static final int IMPORT = 4802;
    /**
     * A 1 MiB (1,048,576 bytes) cap on both the exported JSON and the bytes read on import; going
     * over it throws an IOException that ends as the io_error toast.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    private final MainActivity ui;

    AdvancedSettings(MainActivity ui) {
        this.ui = ui;
    }

    void menu() {
        String[] items = IntStream.of(R.string.help_button, R.string.diagnostics, R.string.export_file,
                        R.string.import_file)
                .mapToObj(ui::getString).toArray(String[]::new);
        // Item indexes follow the IntStream order: 0 help, 1 diagnostics, 2 export, 3 import, so
        // reordering the strings means changing these branches too. Export and import are offered
        // only while ui.canEdit() holds.
        new AlertDialog.Builder(ui).setTitle(R.string.more).setItems(items, (d, i) -> {
            if (i == 0) ui.showHelp();
            else if (i == 1) diagnostics();
            else if (ui.canEdit()) {
                // Index 2 creates a new document for export; the remaining index here, 3, opens an
                // existing one for import.
                Intent intent = new Intent(i == 2 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                        .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE);
                if (i == 2) intent.putExtra(Intent.EXTRA_TITLE, "HyperOSDndWhitelist.json");
                ui.startActivityForResult(intent, i == 2 ? EXPORT : IMPORT);
            }
        }).show();
    }

    /**
     * Dialogs and toasts are skipped once the activity is finishing or destroyed, since thread and
     * broadcast callbacks can arrive late.
     */
    private boolean active() {
        return !ui.isDestroyed() && !ui.isFinishing();
    }

    private void toast(int id) {
        if (active()) Toast.makeText(ui, id, Toast.LENGTH_LONG).show();
    }

    void file(int request, Uri uri) {
        if ((request != EXPORT && request != IMPORT) || !ui.canEdit()) return;
        // Read on the calling thread before the worker starts, so the worker never calls
        // ui.snapshot() itself.
        ProfileBackup snapshot = ui.snapshot();
        new Thread(() -> {
            try {
                if (request == EXPORT) {
                    byte[] data = snapshot.json().getBytes(StandardCharsets.UTF_8);
                    if (data.length > MAX_BYTES) throw new IOException("size");
                    // Mode "wt" truncates the target, so a shorter export leaves no bytes of an
                    // older file behind; a null stream fails requireNonNull and shows io_error.
                    try (OutputStream out = ui.getContentResolver().openOutputStream(uri, "wt")) {
                        Objects.requireNonNull(out).write(data);
                    }
                    ui.runOnUiThread(() -> toast(R.string.exported));
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try (InputStream in = ui.getContentResolver().openInputStream(uri)) {
                        byte[] bytes = new byte[8192];
                        int count;
                        while ((count = Objects.requireNonNull(in).read(bytes)) != -1) {
                            // Checked before each write, so the buffer never passes MAX_BYTES:
                            // with 1,045,000 bytes buffered, an 8,192-byte read gives 1,053,192 >
                            // 1,048,576 and the import is rejected.
                            if (buffer.size() + count > MAX_BYTES) throw new IOException("size");
                            buffer.write(bytes, 0, count);
                        }
                    }
                    ProfileBackup preview = ProfileBackup.parse(buffer.toString("UTF-8"));
                    // Packages the device cannot resolve are collected as missing, sorted by the
                    // TreeSet; the lookups run here, off the UI thread.
                    Set<String> missing = new TreeSet<>();
                    for (String pkg : preview.modes.keySet()) {
                        try {
                            ui.getPackageManager().getApplicationInfo(pkg, 0);
                        } catch (PackageManager.NameNotFoundException error) {
                            missing.add(pkg);
                        }
                    }
                    ui.runOnUiThread(() -> preview(preview, missing));
                }
            } catch (Exception error) {
                ui.runOnUiThread(() -> toast(R.string.io_error));
            }
        }, "DndWhitelist-backup").start();
    }

    /**
     * Compares against a fresh snapshot: a package absent locally is an addition, one present but
     * differing in mode, sound, vibration or channels is a conflict, and an identical one is
     * neither. Example: incoming {a, b} with local {b, another mode} gives 1 addition and
     * conflicts [b].
     */
    private void preview(ProfileBackup incoming, Set<String> missing) {
        if (!active() || !ui.canEdit()) return;
        ProfileBackup current = ui.snapshot();
        Set<String> conflicts = new TreeSet<>();
        int additions = 0;
        for (String pkg : incoming.modes.keySet()) {
            if (!current.modes.containsKey(pkg)) additions++;
            else if (!current.modes.get(pkg).equals(incoming.modes.get(pkg))
                    || current.noSound.contains(pkg) != incoming.noSound.contains(pkg)
                    || current.noVibration.contains(pkg) != incoming.noVibration.contains(pkg)
                    || !current.channels.get(pkg).equals(incoming.channels.get(pkg))) conflicts.add(pkg);
        }
        // Format arguments in order: additions, conflict count, missing count, then the incoming
        // on/off label.
        String message = ui.getString(R.string.preview, additions, conflicts.size(), missing.size(),
                ui.getString(incoming.enabled ? R.string.on : R.string.off));
        if (!conflicts.isEmpty()) message += "\n\n" + String.join("\n", conflicts);
        if (!missing.isEmpty()) message += "\n\n" + ui.getString(R.string.uninstalled) + "\n" + String.join("\n", missing);
        // Only the positive button calls ui.merge; cancel leaves local settings unchanged.
        new AlertDialog.Builder(ui).setTitle(R.string.import_file).setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.import_file, (d, n) -> ui.merge(incoming)).show();
    }

    /**
     * Sends RuntimeStatus.QUERY as an ordered broadcast limited to receiverPackage, adding the
     * package extra when pkg is non-null. done gets the final result extras, or null when none
     * were set or the send throws; it is not called once the activity is inactive.
     */
    private void query(String receiverPackage, String pkg, Consumer<Bundle> done) {
        Intent request = new Intent(RuntimeStatus.QUERY).setPackage(receiverPackage);
        if (pkg != null) request.putExtra("package", pkg);
        try {
            ui.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent value) {
                    if (active()) done.accept(getResultExtras(false));
                }
            }, null, 0, null, null);
        } catch (RuntimeException error) {
            if (active()) done.accept(null);
        }
    }

    private void diagnostics() {
        // The SystemUI query starts only after the framework reply, so the report is built once
        // with both results in hand.
        query("android", null, frameworkStatus -> query("com.android.systemui", null, systemUiStatus -> {
            StringBuilder report = new StringBuilder(ui.getString(R.string.diag_hint));
            report.append("\n\n").append(ui.getString(R.string.diag_service)).append(" · ")
                    .append(ui.getString(SettingsBridge.get().preferences() == null
                            ? R.string.disconnected : R.string.connected));
            append(report, "system_server", frameworkStatus);
            append(report, "SystemUI", systemUiStatus);
            new AlertDialog.Builder(ui).setTitle(R.string.diagnostics).setMessage(report)
                    .setPositiveButton(R.string.ok, null).show();
        }));
    }

    private void append(StringBuilder report, String title, Bundle status) {
        report.append("\n\n").append(title).append("\n");
        // A missing reply, or one without the _errors key, counts as unknown, since the metrics
        // line below reads that key.
        if (status == null || !status.containsKey("_errors")) {
            report.append(ui.getString(R.string.unknown));
            return;
        }
        // Keys are sorted for a stable report; underscore keys are metrics, and every other key is
        // a hook name shown as found when its count is above zero.
        for (String key : new TreeSet<>(status.keySet())) {
            if (key.startsWith("_")) continue;
            report.append(key).append(" · ").append(ui.getString(status.getInt(key) > 0
                    ? R.string.found : R.string.missing)).append("\n");
        }
        report.append(ui.getString(R.string.metrics, status.getInt("_errors"),
                status.getInt("_samples"), status.getLong("_us")));
    }

    void channels(String key, String pkg, int positive) {
        query("android", pkg, reply -> {
            Set<String> selected = ui.channelIds(key);
            // _ids and _labels are parallel lists paired by index; a missing list or differing
            // sizes sends the user to the fallback dialog instead.
            ArrayList<String> ids = reply == null ? null : reply.getStringArrayList("_ids");
            ArrayList<String> names = reply == null ? null : reply.getStringArrayList("_labels");
            if (ids == null || names == null || names.size() != ids.size()) {
                new AlertDialog.Builder(ui).setTitle(R.string.channels).setMessage(R.string.query_unavailable)
                        .setPositiveButton(R.string.read_root, (d, i) -> rootChannels(key, pkg, positive))
                        .setNeutralButton(R.string.manual, (d, i) -> manual(key, selected, positive))
                        .setNegativeButton(R.string.cancel, null).show();
                return;
            }
            choose(key, positive, selected, ids, names);
        });
    }

    // Runs ChannelReader through su to list the package's channels; the process is killed after 30 seconds.
    private void rootChannels(String key, String pkg, int positive) {
        new Thread(() -> {
            Process process = null;
            try {
                int uid = ui.getPackageManager().getApplicationInfo(pkg, 0).uid;
                String source = ui.getApplicationInfo().sourceDir;
                // Both values sit inside single quotes in the shell command below, so a package
                // outside this character set or a path holding a quote is refused.
                if (!pkg.matches("[A-Za-z0-9_.]+") || source.indexOf('\'') >= 0)
                    throw new IOException("Invalid package path");
                // Starts ChannelReader's main through app_process with this APK as classpath,
                // passing the package and its uid, the two arguments ChannelReader requires.
                String command = "CLASSPATH='" + source + "' /system/bin/app_process /system/bin "
                        + ChannelReader.class.getName() + " '" + pkg + "' " + uid;
                process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable timeout = process::destroyForcibly;
                String json = null;
                // The forced kill is posted to the main looper, so a hung su or reader cannot hold
                // this thread forever.
                handler.postDelayed(timeout, 30_000);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) if (line.startsWith("[")) json = line;
                    if (process.waitFor() != 0 || json == null) throw new IOException("Query failed");
                    JSONArray reported = new JSONArray(json);
                    ArrayList<String> ids = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();
                    // Each element is an [id, name] pair, matching what ChannelReader prints.
                    for (int i = 0; i < reported.length(); i++) {
                        JSONArray channel = reported.getJSONArray(i);
                        ids.add(channel.getString(0));
                        names.add(channel.getString(1));
                    }
                    ui.runOnUiThread(() -> {
                        if (active()) choose(key, positive, ui.channelIds(key), ids, names);
                    });
                } finally {
                    handler.removeCallbacks(timeout);
                }
            } catch (Exception error) {
                ui.runOnUiThread(() -> toast(R.string.query_failed));
            } finally {
                if (process != null) process.destroy();
            }
        }, "DndWhitelist-channel-query").start();
    }

    /**
     * The ids and names lists are extended in place.
     */
    private void choose(String key, int positive, Set<String> selected, ArrayList<String> ids, ArrayList<String> names) {
        // With nothing reported and nothing selected there is no list to show, only a notice.
        if (ids.isEmpty() && selected.isEmpty()) {
            new AlertDialog.Builder(ui).setTitle(R.string.channels).setMessage(R.string.no_channels)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        // Selected ids the query did not report are added with the id as their label, so they stay
        // visible and can be unchecked.
        for (String id : selected) if (!ids.contains(id)) {
            ids.add(id);
            names.add(id);
        }
        boolean[] checked = new boolean[ids.size()];
        String[] items = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            checked[i] = selected.contains(ids.get(i));
            // A label shared by several channels gets its id on a second line; for names [Alerts,
            // Alerts, News] the first two show name plus id, News shows alone.
            items[i] = Collections.frequency(names, names.get(i)) > 1 ? names.get(i) + "\n" + ids.get(i) : names.get(i);
        }
        new AlertDialog.Builder(ui).setTitle(R.string.channel_note)
                .setMultiChoiceItems(items, checked, (d, i, value) -> {
                    // Checkbox changes edit selected directly; the positive button saves it and
                    // the manual button carries the current edits into manual().
                    if (value) selected.add(ids.get(i)); else selected.remove(ids.get(i));
                })
                .setNeutralButton(R.string.manual, (d, i) -> manual(key, selected, positive))
                .setPositiveButton(positive, (d, i) -> ui.updateChannels(key, selected))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * One id per line. Blank lines, spaces-only ones too, are dropped, duplicates collapse and the
     * result is sorted; an empty field saves an empty set.
     */
    private void manual(String key, Set<String> selected, int positive) {
        EditText input = new EditText(ui);
        input.setMinLines(3);
        input.setHint(R.string.manual_hint);
        input.setText(String.join("\n", selected));
        new AlertDialog.Builder(ui).setTitle(R.string.channels).setView(input)
                .setPositiveButton(positive, (d, i) -> {
                    Set<String> result = new TreeSet<>();
                    // Only the emptiness test trims; a kept id is stored with any surrounding
                    // spaces it had.
                    for (String id : input.getText().toString().split("\n")) if (!id.trim().isEmpty()) result.add(id);
                    ui.updateChannels(key, result);
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
