/*
 * Lets the user pick installed system packages to restart, then runs the restart as one root shell
 * script on a background thread. show offers only packages the PackageManager resolves, so dialog
 * positions, the selected flags and the packages list stay index-aligned. execute builds the
 * script, runs it through su with output discarded, and posts the result back to the main thread.
 * The running flag stops a second dialog from opening until that result arrives.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class QuickRestart {
    /**
     * Order must match the labels array in show; PACKAGES[i] pairs with labels[i].
     */
    private static final String[] PACKAGES = {"com.android.systemui", "com.miui.home",
            "com.android.settings", "com.miui.securitycenter"};
    private final MainActivity activity;
    /**
     * Set in execute and cleared by the runnable posted to the main looper, so it is only touched
     * on the main thread.
     */
    private boolean running;

    QuickRestart(MainActivity activity) { this.activity = activity; }

    void show() {
        if (running) return;
        int[] labels = {R.string.restart_ui, R.string.restart_home,
                R.string.restart_settings, R.string.restart_security};
        List<String> names = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // A package that is not installed throws NameNotFoundException and is skipped, so names
        // and packages always grow together.
        for (int index = 0; index < PACKAGES.length; index++) try {
            activity.getPackageManager().getApplicationInfo(PACKAGES[index], 0);
            packages.add(PACKAGES[index]);
            names.add(activity.getString(labels[index]));
        } catch (PackageManager.NameNotFoundException ignored) { }
        boolean[] selected = new boolean[packages.size()];
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.quick_restart)
                .setMultiChoiceItems(names.toArray(new String[0]), selected,
                        (d, which, checked) -> selected[which] = checked)
                .setNeutralButton(R.string.select_all, null)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.restart_confirm, null)
                .create();
        // Listeners are attached after the dialog is shown so that these buttons do not dismiss it
        // automatically. Select all therefore keeps the dialog open, and Restart with nothing
        // checked does nothing.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                // setItemChecked only updates the list view, so the array read by Restart is
                // filled as well.
                Arrays.fill(selected, true);
                for (int i = 0; i < selected.length; i++)
                    dialog.getListView().setItemChecked(i, true);
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                List<String> chosen = new ArrayList<>();
                for (int i = 0; i < selected.length; i++) if (selected[i])
                    chosen.add(packages.get(i));
                if (chosen.isEmpty()) return;
                dialog.dismiss();
                execute(chosen);
            });
        });
        dialog.show();
    }

    private void execute(List<String> packages) {
        running = true;
        Toast.makeText(activity, R.string.restart_running, Toast.LENGTH_SHORT).show();
        // set -e stops the script at the first failing command and gives a nonzero exit.
        StringBuilder sequence = new StringBuilder("set -e\n");
        for (String pkg : packages) {
            if (pkg.equals("com.android.systemui")) {
                // SystemUI is ended by sending TERM to each pid reported by pidof. A non-numeric
                // or empty pid aborts with exit 1.
                sequence.append("for task_pid in $(pidof com.android.systemui); do ")
                        .append("case \"$task_pid\" in *[!0-9]*|'') exit 1;; esac; ")
                        .append("kill -TERM \"$task_pid\"; done\n");
            } else {
                // The user id is the uid divided by 100000; for example, uid 1010123 gives user
                // 10, so the stop targets this app's own user.
                sequence.append("am force-stop --user ")
                        .append(android.os.Process.myUid() / 100000).append(" ").append(pkg).append("\n");
                // After the launcher is force-stopped, a HOME intent is started to bring it back.
                if (pkg.equals("com.miui.home"))
                    sequence.append("am start --user ").append(android.os.Process.myUid() / 100000)
                            .append(" -a android.intent.action.MAIN -c android.intent.category.HOME\n");
            }
        }
        new Thread(() -> {
            boolean ok = false;
            Process process = null;
            try {
                process = new ProcessBuilder("su", "-c", sequence.toString())
                        .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")))
                        .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")))
                        .start();
                // Success requires the script to end within 45 seconds with exit status 0. On a
                // timeout ok stays false, and finally destroys the process.
                ok = process.waitFor(45, TimeUnit.SECONDS) && process.exitValue() == 0;
            } catch (Exception error) {
                Log.w("DndWhitelist", "Quick restart failed", error);
            } finally {
                if (process != null) process.destroy();
            }
            boolean result = ok;
            // running is reset on the main thread; the toast is skipped if the activity has been
            // destroyed.
            new Handler(Looper.getMainLooper()).post(() -> {
                running = false;
                if (!activity.isDestroyed()) Toast.makeText(activity,
                        result ? R.string.restart_done : R.string.restart_failed,
                        Toast.LENGTH_LONG).show();
            });
        }, "DndWhitelist-restart").start();
    }
}
