/*
 * Tracks foreground sessions, video playback and downloads, and posts each as a JSON report to the
 * app's server from one background thread. A single instance receives lifecycle callbacks for
 * every activity. Resume starts a session and a main-thread sampling loop that sends heartbeats
 * and inspects the on-screen player. Pause stops the loop and, if nothing resumes within two
 * seconds, ends the session. Download lists arrive through static hooks and are compared with the
 * previous snapshot. Everything is gated by a stored "enabled" flag that setEnabled can flip at
 * runtime, which also switches analytics collection.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ViralInsights implements Application.ActivityLifecycleCallbacks {
    /**
     * The player is sampled every 3 s, but a heartbeat goes out at most once per 60 s of that
     * sampling.
     */
    private static final long SAMPLE_MS = 3_000, HEARTBEAT_MS = 60_000;
    /**
     * One worker thread runs reports in submission order, so a session's install report always
     * precedes its SESSION_START event, and no network call runs on the main thread.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Keys and values are both weak, so the map keeps neither an inline player view nor its
     * controller alive.
     */
    private static final WeakHashMap<View, WeakReference<Object>> INLINE = new WeakHashMap<>();
    private static volatile ViralInsights instance;

    private final Context app; private final Handler timer = new Handler(Looper.getMainLooper());
    private final Map<Long, Download> downloads = new HashMap<>();
    /**
     * firebaseAnalyticsId is written on the worker thread by syncAnalytics and read there by
     * presence reports, while session is set and cleared on the main thread.
     */
    private volatile String session, firebaseAnalyticsId;
    /**
     * A live referent means an activity is in the foreground; pause clears it rather than
     * replacing the reference.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    private long sessionStarted, lastHeart;
    /**
     * hasSnapshot makes the first download list a silent baseline; checkedAnalytics limits
     * syncAnalytics to one run until it fails or reporting is re-enabled.
     */
    private boolean hasSnapshot, checkedAnalytics;
    private Playback watching;

    private final Runnable end = this::background;
    /**
     * Reposts itself every SAMPLE_MS; when no activity is current or reporting is disabled it
     * returns without reposting, so the loop stays stopped until a resume or setEnabled posts it
     * again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Activity activity = current.get();
            if (activity == null || !enabled(app)) return;
            long now = SystemClock.elapsedRealtime();
            // With a session begun at t=0 and the first tick at 0.9 s, ticks fall near 0.9, 3.9,
            // …, 60.9 s, so the first heartbeat goes out near 60.9 s.
            if (now - lastHeart >= HEARTBEAT_MS) { lastHeart = now; event("HEARTBEAT", null, 0L, null); }
            sample(activity);
            timer.postDelayed(this, SAMPLE_MS);
        }
    };

    private ViralInsights(Application application) {
        app = application;
        // Registering on the Application delivers lifecycle callbacks for every activity, not just
        // the one passed to initialize.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Only the first call has any effect. The resume callback is invoked directly because the
     * calling activity may already have passed its resume before the callbacks were registered.
     */
    public static void initialize(Activity activity) {
        if (instance != null) return;
        instance = new ViralInsights(activity.getApplication());
        instance.onActivityResumed(activity);
    }

    static Activity foreground() { ViralInsights value = instance; return value == null ? null : value.current.get(); }
    /**
     * Remembers which controller owns the view found under "inlinePlayer", so sample can read the
     * movie id and title from that controller.
     */
    public static void bindInline(Object controller, View view) {
        View playerView = PlayerInteraction.find(view, "inlinePlayer");
        if (playerView != null) INLINE.put(playerView, new WeakReference<>(controller));
    }

    static Context context() { ViralInsights value = instance; return value == null ? null : value.app; }
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sellania_insights", Context.MODE_PRIVATE);
    }
    /**
     * A flag that was never stored counts as enabled.
     */
    static boolean enabled(Context context) { return prefs(context).getBoolean("enabled", true); }

    /**
     * Enabling while an activity is shown resets the analytics check, begins a session if none
     * exists and restarts the loop; enabling in the background only stores the flag. Disabling
     * stops collection, drops the session and playback without SESSION_END or PLAYBACK_END, and
     * sends a presence report with telemetry off. That report is pushed with requireEnabled false,
     * so it still goes out.
     */
    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
        ViralInsights insights = instance;
        if (insights == null) return;
        if (enabled && insights.current.get() != null) {
            insights.checkedAnalytics = false;
            insights.begin();
            insights.timer.removeCallbacks(insights.tick);
            insights.timer.post(insights.tick);
        } else if (!enabled) {
            insights.collect(false);
            insights.session = null;
            insights.watching = null;
            insights.timer.removeCallbacks(insights.tick);
            insights.presence(false);
        }
    }

    private static String installId(Context context) {
        return context.getSharedPreferences("sellania_account", Context.MODE_PRIVATE).getString("install", "");
    }

    /**
     * The enabled check runs on the worker at send time, so reports queued just before disabling
     * are dropped. A guest is registered before any send if needed, and a failed report is logged
     * and discarded without retry.
     */
    private static void push(Context context, boolean requireEnabled, Report report) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            if (requireEnabled && !enabled(app)) return;
            try { Api api = Api.get(app); if (!api.signedIn()) api.registerGuest(); report.send(api); }
            catch (Exception ignored) { Log.d("SellaNiaInsights", "Activity report could not be delivered"); }
        });
    }

    private static boolean notifications(Context context) {
        return Notices.isEnabled(context);
    }

    /**
     * Uses requireEnabled false, so device state is sent even while insights are disabled.
     */
    public static void syncDevice(Context context) {
        Context app = context.getApplicationContext();
        push(app, false, api -> api.call("/app/device-state", Api.data(
            "installId", installId(app), "appVersionName", api.version.name,
            "appVersionCode", api.version.code, "notificationPermission", notifications(app),
            "deviceName", Build.MANUFACTURER + " " + Build.MODEL)));
    }

    /**
     * Failures, including a LinkageError from a missing analytics library, are swallowed. On
     * disable the cached instance id is cleared so later presence reports cannot carry it.
     */
    private void collect(boolean enabled) {
        try {
            FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(enabled);
            if (!enabled) firebaseAnalyticsId = null;
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Runs on the worker thread. Collection is turned on only when the local flag and the server's
     * "telemetry" feature are both true. The instance id is then reported through presence. Any
     * failure resets checkedAnalytics, so the next begin tries again.
     */
    private void syncAnalytics(Api api) {
        try {
            JSONObject features = api.call("/app/bootstrap", null).optJSONObject("features");
            boolean collect = enabled(app) && features != null && features.optBoolean("telemetry");
            collect(collect);
            if (!collect) return;
            firebaseAnalyticsId = AppMeasurement.getInstance(app).getAppInstanceId();
            if (firebaseAnalyticsId != null && enabled(app)) {
                api.call("/app/insights/presence", Api.data(
                    "installId", installId(app), "kind", "BACKGROUND", "telemetryEnabled", true,
                    "analyticsInstanceId", firebaseAnalyticsId));
            }
        } catch (Exception | LinkageError ignored) { checkedAnalytics = false; }
    }

    private void begin() {
        // A session that already exists is kept, so moving between activities inside one session
        // does not start a new one.
        if (!enabled(app) || session != null) return;
        session = UUID.randomUUID().toString();
        sessionStarted = lastHeart = SystemClock.elapsedRealtime();
        push(app, true, api -> {
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            api.call("/app/insights/install", Api.data(
                "installId", installId(app), "appVersionName", api.version.name,
                "appVersionCode", api.version.code, "buildVariant", "release",
                "packageName", app.getPackageName(), "manufacturer", Build.MANUFACTURER,
                "model", Build.MODEL, "androidVersion", Build.VERSION.RELEASE,
                "sdkInt", Build.VERSION.SDK_INT, "locale", Locale.getDefault().toLanguageTag(),
                "timezone", TimeZone.getDefault().getID(), "screenWidthPx", metrics.widthPixels,
                "screenHeightPx", metrics.heightPixels, "densityDpi", metrics.densityDpi,
                "notificationPermission", notifications(app)));
        });
        // event captures session after it is assigned above, so SESSION_START carries the new id.
        event("SESSION_START", null, 0L, null);
        syncDevice(app);
        if (!checkedAnalytics) { checkedAnalytics = true; push(app, true, this::syncAnalytics); }
    }

    /**
     * Runs two seconds after the last pause; if an activity resumed meanwhile, the resume removed
     * this callback and the current check returns early.
     */
    private void background() {
        if (current.get() != null) return;
        if (session != null) {
            // Duration in milliseconds: a session started at elapsed 10,000 and ending at 70,000
            // reports valueMs 60,000.
            event("SESSION_END", null, SystemClock.elapsedRealtime() - sessionStarted, null);
            session = null;
        }
        if (enabled(app)) presence(true);
    }

    private void presence(boolean telemetry) {
        push(app, false, api -> api.call("/app/insights/presence", Api.data(
            "installId", installId(app), "kind", "BACKGROUND",
            "telemetryEnabled", telemetry, "analyticsInstanceId", telemetry ? firebaseAnalyticsId : null)));
    }

    /**
     * The session id is read now rather than on the worker, because background clears the field
     * right after queueing SESSION_END.
     */
    private void event(String type, Long movieId, Long valueMs, JSONObject metadata) {
        String activeSession = session;
        push(app, true, api -> api.call("/app/insights/event", Api.data(
            "installId", installId(app), "appVersionCode", api.version.code,
            "event", type, "sessionId", activeSession, "movieId", movieId,
            "valueMs", valueMs, "data", metadata)));
    }

    /**
     * Notification and update scheduling run even when insights are disabled. Removing the pending
     * end keeps a session alive across an activity switch within the two-second grace period.
     */
    @Override public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        Notices.schedule(app);
        AppUpdates.get(app).schedule();
        AppUpdates.get(app).check(false, null);
        timer.removeCallbacks(end); timer.removeCallbacks(tick);
        if (!enabled(app)) return;
        begin();
        timer.postDelayed(tick, 900L);
    }

    @Override public void onActivityPaused(Activity activity) {
        // Pauses from an activity other than the tracked one are ignored, as when an old activity
        // pauses after a new one has resumed.
        if (current.get() != activity) return;
        finishPlayback();
        timer.removeCallbacks(tick);
        current.clear();
        timer.postDelayed(end, 2_000L);
    }

    @Override public void onActivityCreated(Activity ignored, Bundle saved) { }
    @Override public void onActivityStarted(Activity ignored) { }
    @Override public void onActivityStopped(Activity ignored) { }
    @Override public void onActivitySaveInstanceState(Activity ignored, Bundle state) { }
    @Override public void onActivityDestroyed(Activity ignored) { }

    /**
     * Looks for "playerView" first, then "inlinePlayer", and reads the player by reflection
     * through Bridge. An absent or hidden player ends any playback. Any exception, such as a
     * failed cast, skips this sample and leaves state unchanged.
     */
    private void sample(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView(), playerView = PlayerInteraction.find(root, "playerView");
            if (playerView == null) playerView = PlayerInteraction.find(root, "inlinePlayer");
            if (playerView == null || !playerView.isShown()) { finishPlayback(); return; }
            Object player = Bridge.invoke(playerView, "getPlayer");
            // With no player object the sample returns without ending the current playback.
            if (player == null) return;
            boolean playing = (Boolean) Bridge.invoke(player, "getPlayWhenReady") && ((Number) Bridge.invoke(player, "getPlaybackState")).intValue() == 3;
            long position = ((Number) Bridge.invoke(player, "getCurrentPosition")).longValue();
            String subject = activity.getIntent().getStringExtra("subject_id"), title = activity.getIntent().getStringExtra("title");
            int season = activity.getIntent().getIntExtra("season", 0), episode = activity.getIntent().getIntExtra("episode", 0);
            WeakReference<Object> inlineRef = INLINE.get(playerView); Object inline = inlineRef == null ? null : inlineRef.get();
            // A bound inline controller's movie overrides the id and title taken from intent
            // extras.
            if (inline != null) {
                Object movie = Bridge.invoke(inline, "getMediaItem");
                if (movie != null) { subject = (String) Bridge.invoke(movie, "getId"); title = (String) Bridge.invoke(movie, "getTitle"); }
            }
            if (title == null) {
                View label = PlayerInteraction.find(root, "title");
                if (label instanceof TextView) title = ((TextView) label).getText().toString();
            }
            // A different player, season, episode or title ends the old playback first, so the
            // code below can start a new one in the same sample.
            if (watching != null && (watching.player != player || watching.season != season || watching.episode != episode
                || !Objects.equals(watching.title, title))) finishPlayback();
            // A new playback starts only while playing; a paused player with nothing tracked
            // produces no event.
            if (watching == null && playing) {
                watching = new Playback(player, subject, title, season, episode, position);
                event("PLAYBACK_START", watchedMovie(subject, season, episode), null, watching.details());
            } else if (watching != null) {
                watching.update(playing, position);
                // Progress goes out per 30 s of counted time: with watched 31,000 and sent 0,
                // valueMs is 31,000, sent becomes 31,000, and the next report waits for watched ≥
                // 61,000.
                if (watching.watched - watching.sent >= 30_000L) {
                    event("PLAYBACK_PROGRESS", watchedMovie(subject, season, episode), watching.watched - watching.sent, watching.details());
                    watching.sent = watching.watched;
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * The key is the one downloadAuthorized stores; a missing or zero id yields null.
     */
    private Long watchedMovie(String subject, int season, int episode) {
        if (subject == null) return null;
        long movieId = prefs(app).getLong("movie:" + subject + ":" + season + ":" + episode, 0L);
        return movieId > 0 ? movieId : null;
    }

    private void finishPlayback() {
        if (watching == null) return;
        // The field is cleared before the event, and valueMs carries the total watched time.
        Playback value = watching; watching = null;
        event("PLAYBACK_END", watchedMovie(value.subject, value.season, value.episode), value.watched, value.details());
    }

    /**
     * When movieId is positive, it is stored under both the download id and the
     * subject/season/episode key, so later download and playback events can carry it. Errors are
     * swallowed.
     */
    public static void downloadAuthorized(Object download, long movieId, JSONObject request) {
        ViralInsights value = instance; if (value == null) return;
        try {
            long id = ((Number) Bridge.invoke(download, "getId")).longValue();
            if (movieId > 0) prefs(value.app).edit().putLong("download:" + id, movieId)
                .putLong("movie:" + request.optString("subjectId") + ":" + request.optInt("season") + ":" + request.optInt("episode"), movieId).apply();
            value.reportDownload("DOWNLOAD_START", Download.read(download));
        } catch (Exception ignored) { }
    }

    public static void observeDownloads(ArrayList<?> downloads) { ViralInsights value = instance; if (value != null) value.updateDownloads(downloads); }
    /**
     * The first call only records a baseline. Later calls report downloads newly complete, and
     * previously complete ones now absent as deleted, also removing their stored movie id. An
     * incomplete download that vanishes is not reported. An entry that fails to read is left out
     * of the new snapshot, so if it was complete before, it counts as deleted.
     */
    private synchronized void updateDownloads(ArrayList<?> nativeDownloads) {
        Map<Long, Download> next = new HashMap<>();
        for (Object native_ : nativeDownloads) {
            try {
                Download download = Download.read(native_); next.put(download.id, download);
                Download old = downloads.get(download.id);
                if (hasSnapshot && download.complete && (old == null || !old.complete)) reportDownload("DOWNLOAD_COMPLETE", download);
            } catch (Exception ignored) { }
        }
        if (hasSnapshot) for (Download old : downloads.values())
            if (old.complete && !next.containsKey(old.id)) {
                reportDownload("DOWNLOAD_DELETE", old);
                prefs(app).edit().remove("download:" + old.id).apply();
            }
        downloads.clear(); downloads.putAll(next); hasSnapshot = true;
    }

    private void reportDownload(String type, Download download) {
        try {
            long movieId = prefs(app).getLong("download:" + download.id, 0L);
            event(type, movieId > 0 ? movieId : null, null, Api.data("title", download.title,
                "quality", download.quality, "subjectId", download.subject, "episodeLabel", download.episodeLabel, "bytes", download.bytes));
        } catch (Exception ignored) { }
    }

    private interface Report { void send(Api api) throws Exception; }
    /**
     * String.valueOf stores a null getter result as the text "null".
     */
    private static final class Download {
        long id; String subject, title, quality, episodeLabel; boolean complete; long bytes;
        static Download read(Object authorized) throws Exception {
            Download download = new Download();
            download.id = ((Number) Bridge.invoke(authorized, "getId")).longValue();
            download.bytes = ((Number) Bridge.invoke(authorized, "getDownloadedBytes")).longValue();
            download.subject = String.valueOf(Bridge.invoke(authorized, "getMediaId"));
            download.title = String.valueOf(Bridge.invoke(authorized, "getTitle"));
            download.quality = String.valueOf(Bridge.invoke(authorized, "getQuality"));
            download.episodeLabel = String.valueOf(Bridge.invoke(authorized, "getLabel"));
            download.complete = "COMPLETE".equals(Bridge.invoke(authorized, "getStatus"));
            return download;
        }
    }

    private static final class Playback {
        final Object player; final String subject, title; final int season, episode;
        /**
         * previouslyPlaying starts true because a Playback is created only while playing.
         */
        long pos, watched, sent, tick = SystemClock.elapsedRealtime(); boolean previouslyPlaying = true;
        Playback(Object player, String subject, String title, int season, int episode, long position) {
            this.player = player; this.subject = subject; this.title = title; this.season = season; this.episode = episode; pos = position;
        }
        /**
         * Samples 3 s apart with the position advanced 3,000 add about 3,000 ms. A 60 s seek adds
         * nothing for that interval, and an interval after a pause adds nothing. A 9 s gap with a
         * 9,000 advance adds only 6,000.
         */
        void update(boolean playing, long position) {
            long now = SystemClock.elapsedRealtime(), expected = position - pos;
            // Count elapsed time only while the position advanced by a plausible amount since the last sample.
            if (previouslyPlaying && playing && expected > 100L && expected < 12_000L)
                watched += Math.min(now - tick, 6_000L);
            tick = now; pos = position; previouslyPlaying = playing;
        }
        JSONObject details() { try {
            return Api.data("subjectId", subject, "title", title, "season", season, "episode", episode,
                "watchMs", watched, "positionMs", pos);
        } catch (Exception ignored) { return new JSONObject(); } }
    }
}
