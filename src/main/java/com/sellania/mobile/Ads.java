/*
 * Runs Unity Ads for the app: one shared SDK initialization, full-screen interstitial and rewarded
 * ads (optionally preloaded), and home-screen banners. Every request goes through initialize,
 * which stores the settings signature the SDK was started with and queues callbacks until the SDK
 * answers or a 25-second timeout fires. Full-screen work is serialized through the single current
 * Fullscreen, which authorizes a reward when needed, loads (reusing a matching Preload), plays,
 * and reports once through its Completion. HomeBanner reuses the same initialization but keeps a
 * generation counter so callbacks from replaced requests are dropped. SDK callbacks are reposted
 * through Api.MAIN before they touch any state.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortano.app.data.local.RewardAdManager;
import com.unity3d.ads.BannerAd;
import com.unity3d.ads.BannerConfiguration;
import com.unity3d.ads.BannerShowListener;
import com.unity3d.ads.BannerSize;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsError;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.PlayerMetaData;
import com.unity3d.services.banners.BannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * All ad state lives in the one INSTANCE. The fields have no synchronization; every SDK listener
 * reposts its work through Api.MAIN before reading or changing them.
 */
final class Ads {
    static final Ads INSTANCE = new Ads();
    /**
     * For full-screen ads, finish is called at most once per Fullscreen, because Fullscreen.finish
     * clears current before calling it. complete is true only when the SDK reported COMPLETED.
     */
    interface Completion { void finish(boolean complete, String message); }

    private static final String UNAVAILABLE = "This ad is unavailable. Try again later.";
    private static final long REQUEST_TIMEOUT_MS = 25000L;
    /**
     * Callbacks waiting for the initialization that is in flight. initialized drains them all at
     * once.
     */
    private final List<Consumer<String>> waiting = new ArrayList<>();
    /**
     * Signature of the settings the SDK was started with. Empty means never started or the last
     * attempt failed. Non-empty with initialized false means an attempt is still in flight.
     */
    private String sdkKey = "";
    private boolean initialized;
    /**
     * Bumped on every initialization attempt. Results carrying an older run number are ignored.
     */
    private int gate;
    /**
     * The single full-screen ad in progress, or null when idle. Every Fullscreen callback checks
     * current == this, so once finish clears it, late SDK callbacks do nothing.
     */
    private Fullscreen current;
    /**
     * lastInterstitial is stamped when an interstitial actually starts showing. nativeGate is
     * stamped when an interstitial attempt begins, even one that later fails. -1 means never.
     */
    private long lastInterstitial = -1L, nativeGate = -1L;
    /**
     * Keyed by type ("interstitial" or "rewarded"). preloadTried keeps the time of the last
     * preload attempt per type, for the 30-second throttle.
     */
    private final Map<String, Preload> preloads = new HashMap<>();
    private final Map<String, Long> preloadTried = new HashMap<>();
    /**
     * Joins an error code and a trimmed message. For example ("NO_FILL", " none ") gives "NO_FILL
     * · none", while a null or blank message gives just the code.
     */
    private static String detail(String code, String message) {
        return message == null || message.trim().isEmpty() ? code : code + " · " + message.trim();
    }

    /**
     * Returns the "unity" object, or a new empty object when the policy or key is missing, so
     * callers can use opt* lookups without null checks.
     */
    static JSONObject settings(JSONObject policy) {
        JSONObject value = policy == null ? null : policy.optJSONObject("unity");
        return value == null ? new JSONObject() : value;
    }

    /**
     * For type "banner", this needs enabled and bannerEnabled to be true and non-blank bannerId
     * and gameId. Missing booleans read as false.
     */
    static boolean enabled(JSONObject value, String type) {
        return value.optBoolean("enabled") && value.optBoolean(type + "Enabled")
                && !value.optString(type + "Id").trim().isEmpty()
                && !value.optString("gameId").trim().isEmpty();
    }

    /**
     * True only once an initialization has started with a different signature. initialize never
     * restarts the SDK with new settings, so such a change cannot take effect in this process.
     */
    boolean restartRequired(JSONObject value) {
        return !sdkKey.isEmpty() && !sdkKey.equals(UnitySettings.signature(value));
    }

    /**
     * Three outcomes: the callback is answered immediately with null or an error message, queued
     * behind the attempt in flight, or queued behind a new attempt started here.
     */
    private void initialize(Activity host, JSONObject value, Consumer<String> callback) {
        String expected = UnitySettings.signature(value);
        // SDK already started. A different signature is refused, a ready SDK answers null at once,
        // and an attempt in flight gets one more waiter.
        if (!sdkKey.isEmpty()) {
            if (!sdkKey.equals(expected)) callback.accept("Restart Movies SellaNia to apply the new Unity settings.");
            else if (initialized) callback.accept(null);
            else waiting.add(callback);
            return;
        }
        sdkKey = expected;
        waiting.add(callback);
        // Capturing run ties the timeout and both listener results to this attempt only.
        int run = ++gate;
        UnitySettings.record(value, "sdk", "Initializing");
        // Posted before the SDK call. If neither listener fires within 25000 ms, the waiters get
        // "TIMEOUT" and sdkKey is reset, so a later call starts over.
        Api.MAIN.postDelayed(() -> initialized(run, value, "TIMEOUT"), REQUEST_TIMEOUT_MS);
        try {
            SharedPreferences diagnostics = host.getSharedPreferences("sellania_ad_diagnostics", Activity.MODE_PRIVATE);
            // Verbose SDK logging is on when the "verbose" diagnostics preference is set or in
            // test mode. testMode defaults to true when the key is absent.
            UnityAds.setDebugMode(diagnostics.getBoolean("verbose", false) || value.optBoolean("testMode", true));
            UnityAds.initialize(host.getApplicationContext(), value.optString("gameId").trim(),
                    value.optBoolean("testMode", true), new IUnityAdsInitializationListener() {
                        public void onInitializationComplete() {
                            // Hands on to the engine's manager, whose init listener then requests its
                            // rewarded and banner loads.
                            Api.MAIN.post(() -> { initialized(run, value, null); RewardAdManager.INSTANCE.initialize(host.getApplicationContext()); });
                        }

                        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                            Api.MAIN.post(() -> initialized(run, value, detail(error.name(), message)));
                        }
                    });
        } catch (RuntimeException error) {
            // A synchronous throw is handled like a failed initialization: the waiters hear about
            // it immediately and sdkKey is cleared.
            initialized(run, value, "INTERNAL_ERROR");
        }
    }

    private void initialized(int run, JSONObject value, String error) {
        // Drops results from older attempts, and results that come after this attempt was already
        // resolved (waiting is empty then). An example is the timeout firing after success.
        if (gate != run || waiting.isEmpty()) return;
        initialized = error == null;
        // Clearing the key after a failure lets the next initialize call start a fresh attempt
        // instead of returning the mismatch message.
        if (!initialized) sdkKey = "";
        UnitySettings.record(value, "sdk", initialized ? "Ready" : "Initialization failed (" + error + ")");
        // Copying before clearing means a listener that calls initialize again adds to the new
        // waiting list, not the one being iterated. After a failure that starts a new attempt.
        List<Consumer<String>> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (Consumer<String> listener : pending) listener.accept(initialized ? null : "Unity could not initialize (" + error + ").");
    }

    void prepareInterstitial(Activity host, JSONObject value) { prepareFullscreen(host, value, "interstitial"); }
    void prepareRewarded(Activity host, JSONObject value) { prepareFullscreen(host, value, "rewarded"); }

    /**
     * Warms up a full-screen ad so a later show can skip the load. The result is parked in
     * preloads for Fullscreen.load to claim.
     */
    private void prepareFullscreen(Activity host, JSONObject value, String type) {
        // Skips preloading when the type is disabled, the app is not connected, or a full-screen
        // ad is already running. The premium check applies to interstitials only.
        if (!enabled(value, type) || !AdPlacements.connected(host) || current != null
                || (!"rewarded".equals(type) && AdPlacements.premiumNow(host))) return;
        long now = SystemClock.elapsedRealtime();
        String account = Api.get(host).sessionKey();
        String expected = UnitySettings.signature(value, type);
        Preload ready = preloads.get(type);
        // A preload (ready or still loading) for the same settings signature and session that is
        // younger than 240000 ms is reused, so nothing new starts.
        if (ready != null && ready.matches(expected, account) && now - ready.created < 240000L) return;
        Long tried = preloadTried.get(type);
        // Throttles attempts per type to one every 30 seconds, whether or not the last one failed.
        // For example, an attempt at t=10000 blocks new ones until t=40000.
        if (tried != null && now - tried < 30000L) return;
        preloadTried.put(type, now);
        // Replacing the map entry orphans any older Preload of this type. Its callbacks then fail
        // the preloads.get(type) != pending checks.
        Preload pending = new Preload(type, expected, account, now);
        preloads.put(type, pending);
        String placement = value.optString(type + "Id").trim();
        initialize(host, value, error -> {
            // Initialization may finish long after this call. Stop if a newer preload has replaced
            // this one.
            if (preloads.get(type) != pending) return;
            if (error != null) { finishPreload(pending, value, error); return; }
            UnitySettings.record(value, type, "Preloading");
            try {
                UnityAds.load(placement, new IUnityAdsLoadListener() {
                    public void onUnityAdsAdLoaded(String loaded) { Api.MAIN.post(() -> finishPreload(pending, value, null)); }
                    public void onUnityAdsFailedToLoad(String unit, UnityAds.UnityAdsLoadError loadError, String message) {
                        Api.MAIN.post(() -> finishPreload(pending, value, detail(loadError.name(), message)));
                    }
                });
                // Whichever comes first wins: the load result or this timeout. finishPreload
                // ignores later outcomes once the entry is ready or removed.
                Api.MAIN.postDelayed(() -> finishPreload(pending, value, "TIMEOUT"), REQUEST_TIMEOUT_MS);
            } catch (RuntimeException error2) {
                finishPreload(pending, value, error2.toString());
            }
        });
    }

    /**
     * Records the first outcome of a preload. If a Fullscreen has already claimed it through
     * display, the outcome is forwarded to that Fullscreen.
     */
    private void finishPreload(Preload pending, JSONObject value, String error) {
        // Only the first outcome for the current entry counts. A ready preload is never downgraded
        // by a later timeout.
        if (preloads.get(pending.type) != pending || pending.ready) return;
        if (error == null) { pending.ready = true; UnitySettings.record(value, pending.type, "Preloaded"); }
        else { preloads.remove(pending.type); UnitySettings.record(value, pending.type, "Load failed (" + error + ")"); }
        // display is set only when Fullscreen.load found this preload still loading. Forwarding
        // happens only while that Fullscreen is still current.
        Fullscreen display = pending.display;
        if (current == null || current != display) { pending.display = null; return; }
        // A preload handed to a display is removed so it cannot be claimed twice. Delivery goes
        // through onUnityAdsAdLoaded, which reposts and rechecks placement and current.
        if (pending.ready) { preloads.remove(pending.type); display.onUnityAdsAdLoaded(display.placement); }
        else display.fail("Load failed (" + error + ")", UNAVAILABLE);
    }

    /**
     * Fire-and-forget interstitial. It gives no result, and it returns silently when any gate
     * fails.
     */
    void interstitial(Activity host, JSONObject value, View origin, BooleanSupplier allowed) {
        if (!enabled(value, "interstitial") || !AdPlacements.connected(host) || !visible(host, origin) || !allowed.getAsBoolean()) return;
        long now = SystemClock.elapsedRealtime();
        // The interval is never below 60 s. For example, 30 gives 60000 ms, and a missing key
        // gives 180000 ms.
        long interval = Math.max(60L, value.optLong("interstitialIntervalSeconds", 180L)) * 1000L;
        if (lastInterstitial >= 0 && now - lastInterstitial < interval) return;
        // At most one interstitial attempt every 30 seconds, counted from the attempt, not from
        // the display.
        if (nativeGate >= 0 && now - nativeGate < 30000L) return;
        if (current != null) return;
        // Stamped before show, so an attempt that show rejects still starts the 30-second
        // cooldown.
        nativeGate = now;
        show(host, value, "interstitial", origin, allowed, (complete, message) -> { });
    }

    /**
     * Same gates as adBreak except visibility and the allowed check, plus a ready, unclaimed
     * preload matching the current signature and session that is younger than 240000 ms. It
     * changes no state.
     */
    boolean interstitialReady(Activity host, JSONObject value) {
        if (!enabled(value, "interstitial") || current != null) return false;
        long now = SystemClock.elapsedRealtime();
        long interval = Math.max(60L, value.optLong("interstitialIntervalSeconds", 180L)) * 1000L;
        if (lastInterstitial >= 0 && now - lastInterstitial < interval) return false;
        if (nativeGate >= 0 && now - nativeGate < 30000L) return false;
        Preload pending = preloads.get("interstitial");
        return pending != null && pending.ready && pending.display == null
                && pending.matches(UnitySettings.signature(value, "interstitial"), Api.get(host).sessionKey())
                && SystemClock.elapsedRealtime() - pending.created < 240000L;
    }

    /**
     * Returns true only when show was called, and completion then reports the outcome. On false
     * nothing started and completion is never called.
     */
    boolean adBreak(Activity host, JSONObject value, View origin, BooleanSupplier allowed, Completion completion) {
        if (!enabled(value, "interstitial") || !AdPlacements.connected(host) || !visible(host, origin)
                || !allowed.getAsBoolean() || current != null) return false;
        long now = SystemClock.elapsedRealtime();
        long interval = Math.max(60L, value.optLong("interstitialIntervalSeconds", 180L)) * 1000L;
        if (lastInterstitial >= 0 && now - lastInterstitial < interval) return false;
        if (nativeGate >= 0 && now - nativeGate < 30000L) return false;
        nativeGate = now;
        show(host, value, "interstitial", origin, allowed, completion);
        return true;
    }

    /**
     * Abandons an interstitial only if it belongs to this origin and has not reached
     * UnityAds.show. A rewarded ad or one already playing is left alone.
     */
    void cancelPendingInterstitial(View origin) {
        if (current != null && !current.rewarded && current.origin == origin && !current.showStarted)
            current.fail("Playback ended on a different screen", UNAVAILABLE);
    }

    /**
     * Outside test mode, rewards need rewardVerificationReady, a positive rewardedCoins and a
     * signed-in user. Otherwise the caller is told right away. Rewarded ads skip the interstitial
     * interval gates.
     */
    void rewarded(Activity host, JSONObject value, View origin, Completion completion) {
        if (!value.optBoolean("testMode", true)
                && (!value.optBoolean("rewardVerificationReady")
                || value.optInt("rewardedCoins") <= 0
                || !Api.get(host).signedIn())) {
            completion.finish(false, "Video rewards aren’t available right now.");
            return;
        }
        show(host, value, "rewarded", origin, () -> true, completion);
    }

    /**
     * Bypasses the interval and cooldown gates with an always-true allowed. Outside test mode it
     * does nothing and never calls completion.
     */
    void testInterstitial(Activity host, JSONObject value, View origin, Completion completion) {
        if (value.optBoolean("testMode", true)) show(host, value, "interstitial", origin, () -> true, completion);
    }

    /**
     * Every rejection reports through completion, so callers always get exactly one answer once
     * show is entered.
     */
    private void show(Activity host, JSONObject value, String type, View origin, BooleanSupplier allowed, Completion completion) {
        // && binds tighter than ||, so the premium check applies only to non-rewarded types.
        if (current != null || !enabled(value, type) || !visible(host, origin)
                || "rewarded".equals(type) == false && AdPlacements.premiumNow(host)) {
            completion.finish(false, UNAVAILABLE);
            return;
        }
        Fullscreen working = new Fullscreen(host, origin, value, type, allowed, completion);
        // Set before authorize so its callback passes the current == this check, and so any
        // concurrent request is rejected.
        current = working;
        // Reward authorization runs alongside SDK initialization and loading. sendReady plays only
        // once both the ad is loaded and the token is present.
        working.authorize();
        initialize(host, value, error -> {
            // Stop if this ad was replaced or finished while the SDK was initializing.
            if (current != working) return;
            // Visibility, session and allowed are checked again because they may have changed
            // while initialization was pending.
            if (error != null || !working.canShow())
                working.finish(false, error == null ? UNAVAILABLE : error);
            else
                working.load();
        });
    }

    /**
     * True only for a live, non-picture-in-picture host whose origin view is attached, shown and
     * holds window focus.
     */
    private static boolean visible(Activity host, View origin) {
        return !host.isFinishing() && !host.isDestroyed() && !host.isInPictureInPictureMode()
                && origin.isAttachedToWindow() && origin.isShown() && origin.hasWindowFocus();
    }

    private final class Preload {
        final String type, signature, account;
        final long created;
        boolean ready;
        /**
         * The Fullscreen waiting on this preload, set by Fullscreen.load while it is still
         * loading. finishPreload hands the outcome to it.
         */
        Fullscreen display;
        Preload(String placement, String setting, String session, long time) {
            type = placement; signature = setting; account = session; created = time;
        }
        boolean matches(String setting, String session) {
            return signature.equals(setting) && account.equals(session);
        }
    }

    /**
     * Drives one full-screen ad: authorize and init, then load, onUnityAdsAdLoaded, sendReady,
     * play, and finally a show callback or fail, ending in finish. It is also the SDK load and
     * show listener.
     */
    private final class Fullscreen implements IUnityAdsLoadListener, IUnityAdsShowListener {
        final Activity host; final View origin; final JSONObject value;
        final String type, placement; final BooleanSupplier allowed; final Completion completion;
        /**
         * account snapshots the session at creation. canShow fails once the session changes, so an
         * ad started for one user is never shown to another.
         */
        final boolean testMode, rewarded; final Api api; final String account;
        /**
         * token holds the reward server id and stays empty for interstitials and in test mode.
         * loaded is set once on the first load result. showStarted is set just before
         * UnityAds.show.
         */
        String token = ""; boolean loaded, showStarted;

        Fullscreen(Activity host, View origin, JSONObject value, String type, BooleanSupplier allowed, Completion completion) {
            this.host = host; this.origin = origin; this.value = value; this.type = type; this.allowed = allowed; this.completion = completion;
            placement = value.optString(type + "Id").trim();
            testMode = value.optBoolean("testMode", true);
            rewarded = type.equals("rewarded"); api = Api.get(host); account = api.sessionKey();
        }
        boolean canShow() { return visible(host, origin) && account.equals(api.sessionKey()) && allowed.getAsBoolean(); }

        /**
         * Only real rewarded ads need a ticket. Its "sid" becomes the token later passed as the
         * player server id.
         */
        void authorize() {
            if (!rewarded || testMode) return;
            UnitySettings.record(value, type, "Authorizing reward");
            api.read(() -> UnitySettings.ticket(api, value, account), (minted, error) -> {
                if (current != this) return;
                token = minted == null ? "" : minted.optString("sid");
                // If the ad already loaded, sendReady plays now. Otherwise onUnityAdsAdLoaded
                // calls sendReady once loading finishes.
                if (token.isEmpty()) fail("Reward authorization unavailable", error == null ? UNAVAILABLE : error);
                else sendReady();
            });
        }

        /**
         * Claims a matching fresh preload when possible. Otherwise it loads directly with its own
         * 25000 ms timeout.
         */
        void load() {
            Preload pending = preloads.get(type);
            if (pending != null && pending.matches(UnitySettings.signature(value, type), account)
                    && SystemClock.elapsedRealtime() - pending.created < 240000L) {
                // A ready preload is consumed at once. One still loading gets this Fullscreen as
                // display, and its outcome then arrives through finishPreload rather than a
                // timeout here.
                if (pending.ready) { preloads.remove(type); onUnityAdsAdLoaded(placement); }
                else pending.display = this;
                return;
            }
            UnitySettings.record(value, type, "Loading");
            // The timeout fails the ad only if nothing has loaded by then and this ad is still
            // current.
            Api.MAIN.postDelayed(() -> {
                if (current == this && !loaded) fail("Load timed out", "Unity did not respond in time. Try again.");
            }, REQUEST_TIMEOUT_MS);
            try { UnityAds.load(placement, this); }
            catch (RuntimeException error) { fail("Load failed (INTERNAL_ERROR)", UNAVAILABLE); }
        }

        /**
         * Reposted so state is touched only through Api.MAIN. Results for another placement, or
         * repeats after the first, are ignored.
         */
        public void onUnityAdsAdLoaded(String loadedPlacement) {
            Api.MAIN.post(() -> {
                if (current != this || !placement.equals(loadedPlacement) || loaded) return;
                loaded = true;
                UnitySettings.record(value, type, "Loaded");
                // The screen or session may have changed during loading. Then the ad ends quietly
                // with UNAVAILABLE.
                if (!canShow()) finish(false, UNAVAILABLE);
                else sendReady();
            });
        }

        void sendReady() {
            // For example, a non-test rewarded ad that is loaded but has an empty token waits here
            // until authorize calls sendReady.
            if (showStarted || !loaded || rewarded && !testMode && token.isEmpty()) return;
            play();
        }

        public void onUnityAdsFailedToLoad(String loadedPlacement, UnityAds.UnityAdsLoadError error, String message) {
            Api.MAIN.post(() -> {
                // Once an ad has loaded, a late failure report for it is ignored.
                if (current != this || loaded) return;
                String reason = error.name();
                fail("Load failed (" + detail(reason, message) + ")",
                        "NO_FILL".equals(reason) ? "Unity has no ad available for this placement right now."
                                : "Unity could not load this ad (" + reason + ").");
            });
        }

        void play() {
            // For interstitials, settings(null) is an empty object, so the policy comparison below
            // is skipped because length() is 0.
            JSONObject policy = settings(rewarded ? api.cachedRewardAdPolicy() : null);
            // A non-empty cached reward policy that disables the type, or whose signature differs
            // from the one this ad was loaded under, aborts playback.
            if (!canShow() || policy.length() > 0 && (!enabled(policy, type)
                    || !UnitySettings.signature(policy, type).equals(UnitySettings.signature(value, type)))) {
                fail("Playback screen changed", UNAVAILABLE);
                return;
            }
            UnitySettings.record(value, type, "Showing");
            try {
                // The token is committed as the server id before showing. For interstitials and
                // test ads it is the empty string.
                PlayerMetaData metadata = new PlayerMetaData(host);
                metadata.setServerId(token);
                metadata.commit();
                // Set before the show call, so cancelPendingInterstitial and repeated sendReady
                // calls no longer act on this ad.
                showStarted = true;
                UnityAds.show(host, placement, new UnityAdsShowOptions(), this);
                // Watchdog: keeps waiting while the ad covers the host, fails once the host is back without a result.
                Api.MAIN.postDelayed(new Runnable() {
                    public void run() {
                        if (current != Fullscreen.this) return;
                        if (host.isFinishing() || host.isDestroyed()) fail("Ad host closed", UNAVAILABLE);
                        else if (!visible(host, origin) && !host.hasWindowFocus()) Api.MAIN.postDelayed(this, 5000L);
                        else fail("Ad ended without SDK completion", "Ad status unavailable. Try again.");
                    }
                }, 120000L);
            } catch (RuntimeException error) { fail("Show failed (INTERNAL_ERROR)", UNAVAILABLE); }
        }

        public void onUnityAdsShowStart(String ignored) {
            Api.MAIN.post(() -> {
                if (current != this) return;
                // The interval is measured from the moment the interstitial actually appears, not
                // from the request.
                if (!rewarded) lastInterstitial = SystemClock.elapsedRealtime();
                UnitySettings.record(value, type, "Displayed");
            });
        }
        public void onUnityAdsShowClick(String ignored) { }
        public void onUnityAdsShowFailure(String loadedPlacement, UnityAds.UnityAdsShowError error, String message) {
            // fail itself checks current, so a failure reported for an ad that is already finished
            // does nothing.
            Api.MAIN.post(() -> fail("Show failed (" + detail(error.name(), message) + ")", "Unity could not show this ad (" + error.name() + ")."));
        }
        public void onUnityAdsShowComplete(String loadedPlacement, UnityAds.UnityAdsShowCompletionState state) {
            Api.MAIN.post(() -> {
                // Only COMPLETED counts as complete. Any other state is reported as closed.
                boolean complete = state == UnityAds.UnityAdsShowCompletionState.COMPLETED;
                if (current != this) return;
                UnitySettings.record(value, type, complete ? "Completed" : "Closed");
                // For example, a real rewarded ad with a token gives the coins message. A test ad
                // gives "Test ad completed.".
                finish(complete, !complete ? "Ad closed before completion."
                        : testMode ? "Test ad completed." : token.isEmpty() ? "Ad completed." : "Ad completed. Coins appear after Unity verifies the view.");
            });
        }

        void fail(String status, String message) {
            if (current != this) return;
            UnitySettings.record(value, type, status);
            finish(false, message);
        }
        void finish(boolean complete, String message) {
            if (current != this) return;
            // current is cleared before the callback, so the completion can start another
            // full-screen ad immediately.
            current = null;
            completion.finish(complete, message);
        }
    }

    /**
     * Manages the banner in one slot. ACTIVE maps "gameId/bannerId" to the holder currently using
     * that placement, so one placement is used by one slot at a time.
     */
    static final class HomeBanner {
        private static final String TAG = "SellaNiaUnity";
        private static final Map<String, HomeBanner> ACTIVE = new HashMap<>();
        private final FrameLayout slot; private final Runnable dismiss; private final String position;
        private final Rect visibleRect = new Rect();
        private String signature = "", unit = ""; private BannerAd banner; private Runnable timeout;
        /**
         * generation increases on every clear, and callbacks compare their captured run to it.
         * standard allows one fallback to STANDARD. showing means views were added to the slot.
         */
        private int generation; private boolean standard, showing;

        HomeBanner(FrameLayout slot, Runnable dismiss, String position) { this.slot = slot; this.dismiss = dismiss; this.position = position; }

        /**
         * Returns true when settled: cleared because disabled or offline, already showing this
         * signature, or a request started. Returns false when nothing was started because the
         * slot, focus or size does not allow it.
         */
        /** Reapplies refreshed settings at the standard size, with no callbacks. */
        boolean apply(Activity host, JSONObject value) { return apply(host, value, BannerFormat.STANDARD, true, () -> {}, () -> {}); }

        boolean apply(Activity host, JSONObject value, BannerFormat requested, boolean allowStandard, Runnable shown, Runnable unavailable) {
            if (!enabled(value, "banner") || !AdPlacements.connected(host)) { clear(); return true; }
            if (!canUseSlot(host) || !slot.hasWindowFocus()) return false;
            BannerFormat fitted = requested.fit(host, slot);
            if (fitted == null) return false;
            // The key includes the fitted format, so the same settings at a different size trigger
            // a reload.
            String wanted = UnitySettings.signature(value, "banner") + "/" + fitted;
            if (wanted.equals(signature)) return true;
            clear();
            String identity = value.optString("gameId").trim() + "/" + value.optString("bannerId").trim();
            HomeBanner active = ACTIVE.get(identity);
            if (active != null && active != this) {
                // A visible, focused slot keeps the placement. A hidden one gives it up to this
                // slot.
                if (active.slot.hasWindowFocus() && active.visibleParent()) return false;
                active.clear("placement moved to " + position);
            }
            unit = identity;
            ACTIVE.put(unit, this);
            // A fallback is possible only when allowed and the first request is not already
            // STANDARD.
            signature = wanted; standard = allowStandard && fitted != BannerFormat.STANDARD;
            // Read after clear bumped generation, so any callback from the previous request is now
            // stale.
            int run = generation;
            INSTANCE.initialize(host, value, error -> {
                if (run != generation) return;
                if (!attached(host)) { clear(); unavailable.run(); return; }
                if (error != null) { failed(value, error, unavailable); return; }
                load(run, host, value, fitted, shown, unavailable);
            });
            return true;
        }

        private void load(int run, Activity host, JSONObject value, BannerFormat format, Runnable shown, Runnable unavailable) {
            String id = value.optString("bannerId").trim();
            BannerShowListener listener = new BannerShowListener() {
                public void onImpression(BannerAd ad) { Api.MAIN.post(() -> { if (ad == banner && run == generation) UnitySettings.record(value, "banner", "Displayed"); }); }
                public void onClicked(BannerAd ad) { }
                public void onFailedToShow(BannerAd ad, UnityAdsError error) {
                    Api.MAIN.post(() -> { if (ad == banner && run == generation) failed(value, "Display failed (" + describe(error) + ")", unavailable); });
                }
            };
            // Fires only if no banner arrived for this run. loaded removes it on any result.
            timeout = () -> { if (run == generation && banner == null) failed(value, "Load timed out", unavailable); };
            Api.MAIN.postDelayed(timeout, REQUEST_TIMEOUT_MS);
            try {
                BannerConfiguration configuration = new BannerConfiguration.Builder(id, new BannerSize(format.width, format.height), listener).build();
                UnitySettings.record(value, "banner", "Loading");
                Log.i(TAG, "Requesting " + position + " · " + id + " (" + format.width + "x" + format.height + " dp)");
                BannerAd.load(configuration, (ad, error) -> Api.MAIN.post(() -> loaded(run, host, value, format, ad, error, shown, unavailable)));
            } catch (RuntimeException error) { failed(value, "Load failed (" + error + ")", unavailable); }
        }

        private void loaded(int run, Activity host, JSONObject value, BannerFormat format, BannerAd ad, UnityAdsError error, Runnable shown, Runnable unavailable) {
            // A stale or detached result is released. If the run is still current but the host or
            // slot is gone, the slot is cleared and unavailable runs.
            if (run != generation || !attached(host)) { release(ad); if (run == generation) { clear(); unavailable.run(); } return; }
            // A null timeout in the same generation means this run already handled a load result,
            // so the extra ad is released.
            if (timeout == null) { release(ad); return; }
            Api.MAIN.removeCallbacks(timeout); timeout = null;
            if (error != null || ad == null) {
                release(ad);
                // One retry with STANDARD after a load error with code 52100, if STANDARD fits the
                // slot. Setting standard to false prevents a second retry.
                if (standard && error != null && error.getCode() == 52100 && BannerFormat.STANDARD.fit(host, slot) != null) {
                    standard = false; load(run, host, value, BannerFormat.STANDARD, shown, unavailable);
                } else failed(value, "Load failed (" + describe(error) + ")", unavailable);
                return;
            }
            banner = ad;
            // Sizes are converted from dp. With a dismiss action, the 48 dp top margin leaves room
            // for the close row.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PlayerInteraction.dp(host, format.width), PlayerInteraction.dp(host, format.height), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            if (dismiss != null) params.topMargin = PlayerInteraction.dp(host, 48);
            View view = ad.getView();
            // A view that already has a parent cannot be added to the slot, so the banner is
            // treated as failed.
            if (view == null || view.getParent() != null) { failed(value, "Banner view could not be attached", unavailable); return; }
            // shown runs before the slot is resized and filled.
            shown.run();
            format.sizeSlot(host, slot, dismiss != null);
            showing = true;
            slot.addView(view, params);
            if (dismiss != null) addClose(host);
            // An expired banner clears the slot and reports unavailable, but only if it is still
            // this run's banner.
            ad.setOnAdExpired(expired -> Api.MAIN.post(() -> {
                if (expired == banner && run == generation) { UnitySettings.record(value, "banner", "Expired"); Log.i(TAG, "Expired " + position + " · " + value.optString("bannerId")); clear(); unavailable.run(); }
            }));
            slot.setVisibility(View.VISIBLE);
            UnitySettings.record(value, "banner", "Loaded");
            Log.i(TAG, "Loaded " + position + " · " + value.optString("bannerId"));
        }

        /**
         * Adds a 48 dp close button at the top end. The label is inserted at index 1, after the
         * banner view and before the close button, so the button is drawn above it.
         */
        private void addClose(Activity host) {
            TextView close = new TextView(host);
            close.setText("×"); close.setTextSize(24f); close.setTextColor(Color.WHITE); close.setGravity(Gravity.CENTER);
            close.setContentDescription("Close advertisement"); close.setClickable(true); close.setFocusable(true);
            close.setOnClickListener(v -> dismiss.run());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PlayerInteraction.dp(host, 48), PlayerInteraction.dp(host, 48), Gravity.TOP | Gravity.END);
            slot.addView(close, params);
            TextView label = new TextView(host);
            label.setText("Advertisement"); label.setTextColor(0xFFCCCCCC); label.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, PlayerInteraction.dp(host, 48), Gravity.TOP | Gravity.START);
            labelParams.setMarginStart(PlayerInteraction.dp(host, 12)); labelParams.setMarginEnd(PlayerInteraction.dp(host, 48));
            slot.addView(label, 1, labelParams);
        }

        /**
         * True only when the slot's window is visible and its parent view is shown with a
         * non-empty on-screen rectangle.
         */
        private boolean visibleParent() {
            return slot.isAttachedToWindow() && slot.getWindowVisibility() == View.VISIBLE
                    && slot.getParent() instanceof View && ((View) slot.getParent()).isShown()
                    && ((View) slot.getParent()).getGlobalVisibleRect(visibleRect);
        }

        private boolean attached(Activity host) {
            return !host.isFinishing() && !host.isDestroyed() && !host.isInPictureInPictureMode()
                    && slot.isAttachedToWindow() && slot.getParent() instanceof View;
        }

        private boolean canUseSlot(Activity host) { return attached(host) && visibleParent(); }
        private static String describe(UnityAdsError error) {
            return error == null ? "No ad returned" : detail(Integer.toString(error.getCode()), error.getMessage());
        }
        private void failed(JSONObject value, String reason, Runnable unavailable) {
            Log.w(TAG, position + " · " + value.optString("bannerId") + " · " + reason);
            UnitySettings.record(value, "banner", reason); clear(); unavailable.run();
        }
        /**
         * Only BannerView views are destroyed. A null ad or any other view type is left as is.
         */
        private static void release(BannerAd ad) { if (ad != null && ad.getView() instanceof BannerView) ((BannerView) ad.getView()).destroy(); }
        void clear() { clear("placement cleared"); }
        /**
         * Bumping generation invalidates every pending callback and timeout for earlier requests.
         * ACTIVE is emptied only if this holder still owns the placement.
         */
        private void clear(String reason) {
            generation++;
            if (timeout != null) Api.MAIN.removeCallbacks(timeout);
            timeout = null;
            if (ACTIVE.get(unit) == this) ACTIVE.remove(unit);
            signature = ""; unit = "";
            if (showing) { Log.i(TAG, "Cleared " + position + " · " + reason); slot.removeAllViews(); slot.setVisibility(View.GONE); showing = false; }
            BannerAd previous = banner; banner = null; release(previous);
        }
    }
}
