/*
 * Keeps one process-wide record of whether a newer release exists, which APK for it is fully
 * downloaded, and whether the installed build is current. check() runs on the main thread,
 * throttles itself, queues completion callbacks and hands at most one sync() at a time to a single
 * worker thread. The worker restores a stored release on the first check, asks the API, downloads
 * the APK when no matching complete file exists, and persists the release JSON. Every state change
 * is posted back through Api.MAIN and announced by publish(). A finished check may hand the APK to
 * BackgroundInstall.
 */
package com.sellania.mobile;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {

    static final class Ready {
        final ReleaseUpdate release;
        final File apk;

        Ready(ReleaseUpdate release, File apk) {
            this.release = release;
            this.apk = apk;
        }

        /**
         * A file counts only when its byte length equals release.size, so a 9,000,000-byte partial
         * download of a 10,000,000-byte release reports false.
         */
        boolean exists() {
            return apk.isFile() && apk.length() == release.size;
        }
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Throttle for unforced checks (60,000 ms); the periodic job runs every 1,800,000 ms (30
     * minutes).
     */
    private static final long FOREGROUND_INTERVAL = 60L * 1000L;
    private static final long JOB_INTERVAL = 30L * 60L * 1000L;
    private static final int JOB_ID = 5_657_921;

    private static AppUpdates instance;

    private final Context app;
    private final Api api;
    private final SharedPreferences storage;
    /**
     * listeners re-run on every publish(); finished holds one-shot callbacks that are run and
     * cleared when the in-flight check ends.
     */
    private final ArrayList<Runnable> listeners = new ArrayList<>();
    private final ArrayList<Runnable> finished = new ArrayList<>();
    private Ready ready;
    private boolean checked;
    private boolean running;
    private long lastCheck;
    private boolean currentVersion;
    private ReleaseUpdate offered;

    private AppUpdates(Context context) {
        app = context;
        api = Api.get(context);
        storage = context.getSharedPreferences("sellania_updates", Context.MODE_PRIVATE);
    }

    static AppUpdates get(Context context) {
        // The application context is kept, so the singleton never holds an Activity.
        if (instance == null) instance = new AppUpdates(context.getApplicationContext());
        return instance;
    }

    void schedule() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Returning when the job is already pending avoids replacing it, which would restart its
        // period.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(
                JOB_ID,
                new ComponentName(app, AppUpdateJob.class)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setPeriodic(JOB_INTERVAL).build());
    }

    Ready ready() {
        // The file is re-validated on every call, so a deleted or truncated APK yields null even
        // while the field is still set.
        return ready != null && ready.exists() ? ready : null;
    }

    ReleaseUpdate offer() {
        return offered;
    }

    boolean currentVersion() {
        return currentVersion;
    }

    boolean isChecking() {
        return running;
    }

    void observe(Runnable listener) {
        listeners.add(listener);
        // Runs at once so a new observer sees the current state without waiting for a change.
        listener.run();
    }

    void remove(Runnable listener) {
        listeners.remove(listener);
    }

    void check(boolean force, Runnable completed) {
        long now = SystemClock.elapsedRealtime();
        // With lastCheck at 10,000 ms and now at 50,000 ms, 40,000 < 60,000 returns here, and the
        // given callback is dropped, not queued.
        if (!force && checked && now - lastCheck < FOREGROUND_INTERVAL) return;
        // Queued before the running test, so a caller arriving mid-check is still called back when
        // that check completes.
        if (completed != null) finished.add(completed);
        if (running) return;
        running = true;
        // Republishes unchanged state so listeners can read isChecking() turning true.
        publish(ready, currentVersion);
        // Captured here because checked only flips on the main thread when a check finishes.
        boolean startup = !checked;
        Ready cached = ready();
        WORKER.execute(() -> sync(startup, cached));
    }

    /**
     * The ready parameter shadows the field; the worker changes only its local copy, and fields
     * are written only inside posted runnables.
     */
    private void sync(boolean startup, Ready ready) {
        boolean current = false;
        try {
            // Only the first check with no valid APK in memory reads storage, letting the UI offer
            // a stored release before the network answers.
            if (startup && ready == null) {
                ready = cached();
                if (ready != null) {
                    Ready cachedReady = ready;
                    Api.MAIN.post(() -> {
                        offered = cachedReady.release;
                        publish(cachedReady, false);
                    });
                }
            }
            JSONObject response = api.publicUpdate();
            if (response.getBoolean("updateAvailable")) {
                JSONObject latest = response.getJSONObject("latest");
                // Copies the top-level flag into latest so it is kept with the stored JSON.
                if (response.optBoolean("required")) latest.put("required", true);
                ReleaseUpdate release = ReleaseUpdate.from(latest, api.version);
                // The existing APK is reused only for the same release and only while still
                // complete; otherwise found is null and a download follows.
                Ready found = ready != null && release.sameAs(ready.release) && ready.exists()
                        ? new Ready(release, ready.apk) : null;
                // offered is published before any download, so the UI can show the release while
                // the worker is still busy.
                Api.MAIN.post(() -> {
                    offered = release;
                    publish(found, false);
                });
                ready = found;
                if (found == null) {
                    // The stored entry is cleared before downloading and rewritten only after
                    // download() returns, so a failed download leaves nothing for cached() to
                    // restore.
                    storage.edit().remove("latest").apply();
                    ready = new Ready(release, release.download(app));
                }
                storage.edit().putString("latest", latest.toString()).apply();
            } else {
                current = true;
                ready = null;
                storage.edit().remove("latest").apply();
            }
        } catch (Exception exception) {
            // On failure current stays false and the prior offer is kept; completion below still
            // runs.
            Log.w("SellaNiaUpdate", "App Hub check failed", exception);
        } finally {
            // Completion is always reported on the main thread, even when the check failed.
            boolean completedCurrent = current;
            // Effectively-final copies for the lambda; after a failed download this is null.
            Ready downloaded = ready;
            Api.MAIN.post(() -> {
                running = false;
                checked = true;
                lastCheck = SystemClock.elapsedRealtime();
                if (completedCurrent) offered = null;
                publish(downloaded, completedCurrent);
                // Auto-install needs a complete file, no prompt in use, a release not marked
                // required, "auto" mode for that version code, and platform support.
                if (downloaded != null && downloaded.exists()
                        && !UpdatePrompt.inUse()
                        && !downloaded.release.required
                        && "auto".equals(AppUi.installMode(app, downloaded.release.code))
                        && BackgroundInstall.supported(app)) {
                    BackgroundInstall.start(app, downloaded);
                }
                // Copied and cleared before running, so a callback that calls check() again queues
                // into a fresh list instead of being run or cleared by this pass.
                ArrayList<Runnable> callbacks = new ArrayList<>(finished);
                finished.clear();
                for (Runnable callback : callbacks) callback.run();
            });
        }
    }

    private Ready cached() {
        String raw = storage.getString("latest", "");
        // The empty default means nothing is stored.
        if (raw.isEmpty()) return null;
        try {
            ReleaseUpdate release = ReleaseUpdate.from(new JSONObject(raw), api.version);
            return new Ready(release, release.checkedCache(app));
        } catch (Exception exception) {
            // Any parse or cache failure deletes the stored entry so it is not retried on later
            // startups.
            storage.edit().remove("latest").apply();
            return null;
        }
    }

    private void publish(Ready value, boolean isCurrent) {
        ready = value;
        currentVersion = isCurrent;
        // Iterates a copy so a listener can remove itself while being notified.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }
}
