/*
 * Keeps one application-wide bridge between the UI and the Xposed framework's remote preference
 * store. It connects once a service is bound and the user is unlocked, moves any pending local
 * settings into the remote "config" store, and publishes the result through preferences() and
 * status(). The service, preferences, saving and status fields are only changed on the main
 * thread. Writes go to a single background thread, and registered Runnables are told on the main
 * thread after each connect, disconnect or save.
 */
package io.github.de0921188.dnd.whitelist;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SettingsBridge extends Application implements XposedServiceHelper.OnServiceListener {
    /**
     * Set in onCreate, so get() returns null until the Application has been created.
     */
    private static SettingsBridge instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * One worker thread, so settings commits run one at a time and never block the main thread.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private XposedService service;
    private SharedPreferences preferences;
    /**
     * True from the start of a persist call until its result has been handled on the main thread.
     * Any persist call made in that window is dropped, not queued.
     */
    private boolean saving;
    private String status = "尚未連上現代 Xposed 設定服務";

    public static SettingsBridge get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // connect() needs both a bound service and an unlocked user. Each trigger calls it, and
        // whichever comes last does the real work.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connect();
            }
        }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        XposedServiceHelper.registerListener(this);
    }

    @Override
    public void onServiceBind(XposedService service) {
        // Binder callbacks may arrive off the main thread, so the field update and connect() are
        // posted to keep all state changes on one thread.
        main.post(() -> {
            this.service = service;
            connect();
        });
    }

    @Override
    public void onServiceDied(XposedService service) {
        main.post(() -> {
            // Only clears state if the dead service is the current one, so a late death notice for
            // an old binding does not wipe a newer connection.
            if (this.service == service) {
                this.service = null;
                preferences = null;
                status = "設定服務已中斷，請重新開啟 App";
                notifyListeners();
            }
        });
    }

    private void connect() {
        // Returns without notifying and without touching the current status; a later trigger
        // retries.
        if (service == null || !getSystemService(UserManager.class).isUserUnlocked()) {
            return;
        }
        try {
            SharedPreferences current = service.getRemotePreferences("config");
            SharedPreferences legacy = getSharedPreferences("migration_pending", MODE_PRIVATE);
            // Migration runs only while the local store carries the _requested flag. Every other
            // key is copied with its stored type.
            if (legacy.getBoolean("_requested", false)) {
                Map<String, ?> values = legacy.getAll();
                SharedPreferences.Editor editor = current.edit();
                for (Map.Entry<String, ?> entry : values.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (key.equals("_requested")) {
                        continue;
                    }
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Set<?>) {
                        // Set values are copied only if every item is a String; any other item
                        // aborts the whole migration before anything is committed.
                        Set<String> strings = new HashSet<>();
                        for (Object item : (Set<?>) value) {
                            if (!(item instanceof String)) {
                                throw new IllegalArgumentException("Invalid migration set");
                            }
                            strings.add((String) item);
                        }
                        editor.putStringSet(key, strings);
                    } else {
                        throw new IllegalArgumentException("Unsupported migration value");
                    }
                }
                if (!editor.commit()) {
                    throw new IllegalStateException("Migration write failed");
                }
                // Re-reads the remote store and compares each copied value with equals, so a Set
                // matches by content. For example, {"a","b"} equals a stored {"b","a"}.
                Map<String, ?> stored = current.getAll();
                for (Map.Entry<String, ?> entry : values.entrySet()) {
                    if (!entry.getKey().equals("_requested") && !entry.getValue().equals(stored.get(entry.getKey()))) {
                        throw new IllegalStateException("Migration verification failed");
                    }
                }
                // The legacy data is cleared and marked _done only after the write has been
                // verified. Any earlier failure leaves _requested in place, so the next connect
                // retries the migration.
                if (!legacy.edit().clear().putBoolean("_done", true).commit()) {
                    throw new IllegalStateException("Migration acknowledgement failed");
                }
                Log.i("DndWhitelist", "Settings migration committed and verified");
            }
            preferences = current;
            status = service.getFrameworkName() + " 現代設定服務已連線";
        } catch (RuntimeException error) {
            preferences = null;
            status = "設定服務或遷移失敗，請保留舊資料並重新開啟 App";
            Log.e("DndWhitelist", "Modern preferences unavailable", error);
        }
        notifyListeners();
    }

    SharedPreferences preferences() {
        return preferences;
    }

    boolean saving() {
        return saving;
    }

    void persist(SharedPreferences target, boolean enabled, Set<String> apps, Set<String> modes,
            Set<String> channels, Set<String> noSound, Set<String> noVibration) {
        // The caller must pass the instance it read from preferences(). A reference kept from
        // before a service death or rebind no longer matches and is ignored.
        if (saving || target != preferences || target == null) {
            return;
        }
        saving = true;
        writer.execute(() -> {
            boolean committed;
            try {
                committed = target.edit()
                        .putBoolean("enabled", enabled)
                        .putStringSet("apps", apps)
                        .putStringSet("app_modes", modes)
                        .putStringSet("channels", channels)
                        .putStringSet("no_sound", noSound)
                        .putStringSet("no_vibration", noVibration)
                        .commit();
            } catch (RuntimeException error) {
                committed = false;
                Log.w("DndWhitelist", "Settings write failed", error);
            }
            // Copies the outcome into a final local so the main-thread lambda can capture it.
            boolean result = committed;
            // Back on the main thread to clear saving and refresh listeners, whether the commit
            // succeeded or failed.
            main.post(() -> {
                saving = false;
                if (!result) {
                    Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
                }
                notifyListeners();
            });
        });
    }

    String status() {
        return status;
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Iterates over a copy so a listener can add or remove listeners while being run.
        for (Runnable listener : new HashSet<>(listeners)) {
            listener.run();
        }
    }
}
