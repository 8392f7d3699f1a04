/*
 * Attaches inline banner and interstitial ads to a PlayerView. bind tags the view with one
 * PlayerAds, and attach, detach, focus changes, Player.Listener callbacks and a 750 ms tick all lead into
 * refresh. refresh resolves a Playback record per player and media item, keeps its watch clock and
 * fetches the ad policy at most every 25 seconds. showAds then places banners, preloads and starts
 * mid-playback breaks, or shows an end interstitial. On detach, offerExit arms one static pending
 * exit ad, which checkExit shows on another resumed activity unless a live view picks the same
 * player or playback back up first.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import com.nortano.app.ui.player.PlayerActivity;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

public final class PlayerAds implements Player.Listener, View.OnAttachStateChangeListener {
    /**
     * Delay between refresh runs while the window has focus; also the step between checkExit
     * retries.
     */
    private static final long TICK_MILLIS = 750L;
    /**
     * Preloading starts this far ahead of the interstitial delay: with a 60 s delay,
     * prepareInterstitial begins at 30 s watched.
     */
    private static final long PRELOAD_LEAD_MS = 30L * 1000L;
    /**
     * Wait after detach before the first checkExit, so a view that re-attaches the same player in
     * that time can cancel the exit ad.
     */
    private static final long EXIT_GRACE_MS = 1500L;
    /**
     * Total life of a pending exit ad, counted from ExitAd.created rather than from each retry.
     */
    private static final long EXIT_WINDOW_MS = 15L * 1000L;
    private static final long BREAK_RETRY_MS = 30L * 1000L;
    /** Break interval in seconds when the policy sets none; never below 60. */
    private static final int DEFAULT_BREAK_SECONDS = 600;
    /**
     * Value compared against player.getPlaybackState() to tell finished playback from running playback.
     */
    private static final int ENDED = 4;

    /**
     * Keyed by player, so every PlayerAds showing the same player shares one Playback and its
     * watched time; weak keys let an entry go when its player does.
     */
    private static final WeakHashMap<ExoPlayer, Playback> PLAYBACKS = new WeakHashMap<>();
    /**
     * Instances with a connected player; checkExit scans them to see whether an exit ad has been
     * overtaken.
     */
    private static final Set<PlayerAds> LIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One shared Runnable, so removeCallbacks can cancel a check that was posted earlier.
     */
    private static final Runnable CHECK_EXIT = PlayerAds::checkExit;
    /**
     * At most one exit ad waits process-wide; a newer offer replaces it.
     */
    private static ExitAd pendingExit;

    private final Activity host;
    private final PlayerView screen;
    private final FrameLayout slot;
    /**
     * Chooses the cinema banner placement, the 120 s default banner delay and the cinemaWatched
     * counter.
     */
    private final boolean cinema;
    private final AdPanel banner;
    /**
     * Scratch rectangle reused by every visible() call.
     */
    private final Rect visiblePlayer = new Rect();
    /**
     * One Timeline.Window reused for every timeline.getWindow call in media().
     */
    private final Timeline.Window window = new Timeline.Window();
    /**
     * The same instance is posted and removed, so removeCallbacks always finds the pending tick.
     */
    private final Runnable tick = this::refresh;
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener =
            hasFocus -> refresh();

    private ExoPlayer player;
    private Playback playback;
    private JSONObject policy;
    /**
     * Session key that policy was fetched under; a change discards the policy.
     */
    private String account;
    /**
     * elapsedRealtime deadline for the next policy fetch; 0 forces a fetch on the next refresh.
     */
    private long nextPolicy;
    /**
     * elapsedRealtime before which banner.apply is not called again; 0 means no wait.
     */
    private long nextBanner;
    /**
     * Bumped by clearBanner; policy callbacks capture it and drop their response if it has
     * changed.
     */
    private int generation;

    private PlayerAds(Activity host, PlayerView screen, FrameLayout slot) {
        this.host = host;
        this.screen = screen;
        this.slot = slot;
        cinema = host instanceof PlayerActivity;
        // Closing the banner marks the playback dismissed, so showAds won't bring the banner back
        // for this media item.
        banner = new AdPanel(host, slot, cinema ? "cinema_banner" : "player_banner", () -> {
            if (playback != null) playback.dismissed = true;
            clearBanner();
            refresh();
        });
    }

    static void bind(View root, PlayerView screen, String id) {
        // Only a FrameLayout found under the given id can host the banner.
        View found = PlayerInteraction.find(root, id);
        if (!(found instanceof FrameLayout)) return;
        int key = tagKey(screen);
        // Key 0 means the id resource doesn't exist; an existing tag means the view is already
        // bound, so listeners are never added twice.
        if (key == 0 || screen.getTag(key) != null) return;
        Context context = screen.getContext();
        // Unwrap the context chain until an Activity turns up, since the view's context may be a
        // wrapper around it.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) return;
        PlayerAds ads = new PlayerAds((Activity) context, screen, (FrameLayout) found);
        screen.setTag(key, ads);
        screen.addOnAttachStateChangeListener(ads);
        // The attach listener fires only on later attaches, so an already attached view is
        // connected by hand.
        if (screen.isAttachedToWindow()) ads.onViewAttachedToWindow(screen);
    }

    public static void pictureMode(Activity activity, boolean enabled) {
        PlayerAds ads = state(PlayerInteraction.find(activity.getWindow().getDecorView(),
                "playerView"));
        if (ads == null) return;
        // Entering picture-in-picture drops the banner at once; visible() also fails there, so
        // refresh won't show it again.
        if (enabled) ads.clearBanner();
        ads.refresh();
    }

    static void playerChanged(View screen) {
        PlayerAds ads = state(screen);
        if (ads != null) ads.connect();
    }

    private static int tagKey(View view) {
        // Looked up by name at run time; returns 0 when the resource is missing, which every
        // caller treats as unbound.
        return view.getResources().getIdentifier("vtInlineAd", "id",
                view.getContext().getPackageName());
    }

    private static PlayerAds state(View screen) {
        if (screen == null) return null;
        int key = tagKey(screen);
        Object tag = key == 0 ? null : screen.getTag(key);
        return tag instanceof PlayerAds ? (PlayerAds) tag : null;
    }

    private void connect() {
        // A detached view counts as having no player, so connect then fully disconnects.
        Player current = screen.isAttachedToWindow() ? screen.getPlayer() : null;
        ExoPlayer media = current instanceof ExoPlayer ? (ExoPlayer) current : null;
        // Registration only moves when the player object itself changes; the same player just
        // refreshes.
        if (media != player) {
            disconnect();
            player = media;
            if (player != null) player.addListener(this);
        }
        if (player != null) LIVE.add(this);
        else LIVE.remove(this);
        refresh();
    }

    private void disconnect() {
        LIVE.remove(this);
        // Bank the running time before playback is nulled, or the last stretch would be lost.
        updateClock(false);
        if (player != null) player.removeListener(this);
        player = null;
        playback = null;
        clearBanner();
        Ads.INSTANCE.cancelPendingInterstitial(screen);
    }

    private void clearBanner() {
        // Invalidates in-flight policy callbacks and lets the next banner show without waiting.
        generation++;
        nextBanner = 0L;
        screen.removeCallbacks(tick);
        banner.clear();
    }

    private boolean visible() {
        return screen.isShown()
                && slot.isAttachedToWindow()
                && screen.getWindowVisibility() == View.VISIBLE
                && !host.isFinishing()
                && !host.isDestroyed()
                && !host.isInPictureInPictureMode()
                && screen.getGlobalVisibleRect(visiblePlayer);
    }

    /**
     * One view owns a Playback's clock at a time. A non-owner may take it over but never stop it,
     * so a hidden inline view can't halt the cinema view's count.
     */
    private void updateClock(boolean active) {
        if (playback == null) return;
        long now = SystemClock.elapsedRealtime();
        View current = playback.clockOwner.get();
        if (current != screen) {
            if (!active) return;
            // Example: the inline view has owned the clock since 10000 ms and the cinema view
            // starts at 25000 ms; 15000 ms go to inlineWatched, then cinema takes over.
            accruePlayback(now);
            // Another view owned the clock: settle its time, then take it over.
            playback.clockOwner = new WeakReference<>(screen);
            playback.clockInCinema = cinema;
            playback.started = now;
            return;
        }
        accruePlayback(now);
        // -1 marks the clock as stopped; accruePlayback then adds nothing.
        playback.started = active ? now : -1L;
    }

    private void accruePlayback(long now) {
        // Adds the time since started without moving started; callers reset it afterwards.
        if (playback.started < 0L) return;
        long elapsed = now - playback.started;
        playback.watched += elapsed;
        if (playback.clockInCinema) playback.cinemaWatched += elapsed;
        else playback.inlineWatched += elapsed;
    }

    private Playback media() {
        Timeline timeline = player.getCurrentTimeline();
        // With an empty timeline or no current item, the existing record, which may be null, stays
        // in use.
        if (timeline.isEmpty()) return PLAYBACKS.get(player);
        MediaItem item = timeline.getWindow(
                player.getCurrentMediaItemIndex(), window, 0L).mediaItem;
        if (item == null) return PLAYBACKS.get(player);
        Uri uri = item.localConfiguration == null ? null : item.localConfiguration.uri;
        String scheme = uri == null ? null : uri.getScheme();
        // Only file and content schemes count as offline media, which switches placements to the
        // offline ones.
        boolean local = scheme != null
                && ("file".equals(scheme) || "content".equals(scheme));
        // The key is item.mediaId when non-empty, otherwise the URI with its query and fragment removed,
        // so links that differ only there count as one item.
        String key = item.mediaId != null && !item.mediaId.isEmpty()
                ? item.mediaId
                : uri == null ? "" : uri.buildUpon().clearQuery().fragment(null).build()
                .toString();
        Playback current = PLAYBACKS.get(player);
        if (current != null && key.equals(current.media) && current.local == local) {
            return current;
        }
        // A new key or local flag starts a fresh Playback, resetting watched time, break schedule
        // and every one-shot flag for that player.
        Playback created = new Playback();
        created.media = key;
        created.local = local;
        PLAYBACKS.put(player, created);
        return created;
    }

    private void refresh() {
        screen.removeCallbacks(tick);
        if (player == null || !screen.isAttachedToWindow()) return;
        Playback media = media();
        // On a switch, stop the old clock while playback still points at it, then drop banner and
        // pending interstitial, and force a policy fetch.
        if (playback != media) {
            updateClock(false);
            clearBanner();
            Ads.INSTANCE.cancelPendingInterstitial(screen);
            playback = media;
            nextPolicy = 0L;
        }
        // The tick is reposted only with focus and a visible window; otherwise the focus listener
        // or an attach restarts it.
        if (screen.hasWindowFocus()
                && screen.getWindowVisibility() == View.VISIBLE
                && !host.isFinishing()
                && !host.isDestroyed()) {
            screen.postDelayed(tick, TICK_MILLIS);
        }
        if (media == null) return;
        boolean visible = visible();
        boolean onScreen = visible && screen.hasWindowFocus();
        // Time is counted only while on screen, focused and while player.isPlaying() holds.
        boolean watching = onScreen && player.isPlaying();
        updateClock(watching);
        if (onScreen && PremiumAccess.apply(host, player, media.local)
                && !media.showedQualityNotice) {
            media.showedQualityNotice = true;
            Toast.makeText(host, "This title needs Premium for HD playback.",
                    Toast.LENGTH_SHORT).show();
        }
        // The banner goes when the view is hidden or locked, but not on a mere focus loss.
        if (!visible || locked()) banner.clear();
        if (!onScreen || locked()) return;

        Api api = Api.get(host);
        String authority = api.sessionKey();
        // A new session key discards the old policy and forces an immediate refetch.
        if (!authority.equals(account)) {
            account = authority;
            policy = null;
            nextPolicy = 0L;
            banner.clear();
        }
        long now = SystemClock.elapsedRealtime();
        if (nextPolicy <= now) {
            // The deadline is pushed forward before the request, so later ticks don't fire
            // duplicate requests while it is pending.
            nextPolicy = now + 25L * 1000L;
            int session = generation;
            AdPlacements.request(host, (response, failure) -> {
                // Drops the response if the banner was cleared, the playback changed or the
                // session key changed while the request ran.
                if (session != generation || playback != media
                        || !authority.equals(api.sessionKey())) {
                    return;
                }
                policy = response;
                // A null response is retried 15 s after it arrives.
                if (response == null) nextPolicy = SystemClock.elapsedRealtime() + 15L * 1000L;
                // Recomputed at response time, since the values from the tick that sent the
                // request may be stale.
                boolean scheduled = visible() && screen.hasWindowFocus();
                boolean startable = player != null
                        && player.isPlaying();
                showAds(media, scheduled, startable);
            });
        }
        // Runs on every tick with whatever policy is held; a null policy clears the banner.
        showAds(media, onScreen, watching);
    }

    private boolean locked() {
        return host instanceof PlayerActivity && ((PlayerActivity) host).locked;
    }

    /** Pending exit ad, with everything it was created against. */
    private static final class ExitAd {
        /**
         * Held weakly so a waiting exit ad doesn't keep the player alive.
         */
        final WeakReference<ExoPlayer> player;
        final Playback playback;
        final JSONObject policy;
        final JSONObject configuration;
        final String position;
        final String account;
        final long created = SystemClock.elapsedRealtime();

        ExitAd(ExoPlayer player, Playback playback, JSONObject policy,
                JSONObject configuration, String position, String account) {
            this.player = new WeakReference<>(player);
            this.playback = playback;
            this.policy = policy;
            this.configuration = configuration;
            this.position = position;
            this.account = account;
        }
    }

    /**
     * Per-media record shared by every view on the same player; all durations are milliseconds of
     * elapsedRealtime.
     */
    private static final class Playback {
        String media;
        boolean local;
        long started = -1L;
        long watched;
        /** Playtime split by whether the clock owner was the cinema or the inline view. */
        long cinemaWatched;
        long inlineWatched;
        boolean clockInCinema;
        /**
         * -1 until the first eligible showAds run sets it to the interstitial delay.
         */
        long nextBreak = -1L;
        boolean breakActive;
        /**
         * Set only by pauseForAd, so resumeAfterAd never restarts playback it didn't pause.
         */
        boolean pausedForAd;
        WeakReference<View> clockOwner = new WeakReference<>(null);
        boolean dismissed;
        /**
         * Allows one end or exit interstitial per Playback, whether or not it actually showed.
         */
        boolean interstitialRequested;
        boolean showedQualityNotice;
    }

    /** Arms a delayed interstitial after the player view leaves the window. */
    private void offerExit(ExoPlayer player, Playback playback, JSONObject policy,
            String account) {
        // Nothing is armed across a configuration change, after an interstitial was already
        // requested, or during a break.
        if (player == null || playback == null || policy == null || account == null
                || !policy.optBoolean("adsEnabled", true)
                || host.isChangingConfigurations()
                || playback.interstitialRequested || playback.breakActive) return;
        String placement = (playback.local ? "offline" : "player") + "_interstitial";
        JSONObject slot = AdPlacements.slot(policy, placement);
        String provider = slot.optString("provider", "OFF");
        if (!"UNITY".equals(provider) && !"HOUSE".equals(provider)) return;
        // delaySeconds is converted to milliseconds; with the default 60 the viewer must have
        // watched 60000 ms for the exit ad.
        long delay = slot.optLong("delaySeconds", 60L) * 1000L;
        if (playback.watched < delay) return;
        pendingExit = new ExitAd(player, playback, policy, slot, placement, account);
        // Re-posting restarts the grace period for the newest offer.
        Api.MAIN.removeCallbacks(CHECK_EXIT);
        Api.MAIN.postDelayed(CHECK_EXIT, EXIT_GRACE_MS);
    }

    private static void checkExit() {
        ExitAd session = pendingExit;
        if (session == null) return;
        // Measured from when the exit ad was armed, not from this retry.
        long elapsed = SystemClock.elapsedRealtime() - session.created;
        ExoPlayer player = session.player.get();
        // Any attached live view on the same player or playback means the viewer came back, so the
        // ad is dropped.
        for (PlayerAds entry : LIVE) {
            if (entry.screen.isAttachedToWindow()
                    && (entry.player == player || entry.playback == session.playback)) {
                // A re-attached player cancels the pending ad.
                pendingExit = null;
                return;
            }
        }
        Activity activity = UpdatePrompt.resumed();
        // Landing in another PlayerActivity also cancels the exit ad.
        if (activity instanceof PlayerActivity) {
            pendingExit = null;
            return;
        }
        View root = activity == null || activity.getWindow() == null
                ? null : activity.getWindow().getDecorView();
        // When the resumed activity can't take the ad yet, or the session changed, the check
        // retries.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || root == null || !root.hasWindowFocus() || UpdatePrompt.visible()
                || !session.account.equals(Api.get(activity).sessionKey())) {
            // Example: armed 14300 ms ago, 14300 + 750 = 15050 exceeds 15000, so the ad is dropped
            // rather than retried.
            if (elapsed + TICK_MILLIS <= EXIT_WINDOW_MS) {
                Api.MAIN.postDelayed(CHECK_EXIT, TICK_MILLIS);
            } else pendingExit = null;
            return;
        }
        pendingExit = null;
        // Marked before showing, so an exit ad is attempted at most once per Playback.
        session.playback.interstitialRequested = true;
        // Passed to the ad code so it can recheck that this activity still holds the screen under
        // the same session.
        BooleanSupplier exitStillOwnsScreen = () -> UpdatePrompt.resumed() == activity
                && root.hasWindowFocus()
                && session.account.equals(Api.get(activity).sessionKey());
        if ("UNITY".equals(session.configuration.optString("provider"))) {
            JSONObject settings = AdPlacements.withInterval(
                    Ads.settings(session.policy), session.configuration);
            // Without a connection or a ready ad nothing is shown, and the Playback stays marked
            // as requested.
            if (AdPlacements.connected(activity)
                    && Ads.INSTANCE.interstitialReady(activity, settings)) {
                Ads.INSTANCE.adBreak(activity, settings, root, exitStillOwnsScreen,
                        (shown, error) -> {
                        });
            }
        } else {
            HouseCreative.interstitial(activity, session.configuration, session.position,
                    session.playback.local, exitStillOwnsScreen, () -> {
                    }, () -> {
                    });
        }
    }

    private void showAds(Playback media, boolean onScreen, boolean watching) {
        if (!onScreen || locked() || player == null) return;
        if (policy == null || !policy.optBoolean("adsEnabled", true)) {
            banner.clear();
            return;
        }
        String placement = media.local ? "offline" : "player";
        // Cinema playback of non-local media uses cinema_banner; everything else uses
        // offline_banner or player_banner.
        String bannerPlacement = cinema && !media.local ? "cinema_banner" : placement + "_banner";
        JSONObject bannerSlot = AdPlacements.slot(policy, bannerPlacement);
        String bannerProvider = bannerSlot.optString("provider", "OFF");
        // A UNITY banner also needs Ads.enabled to allow banners in the policy settings.
        boolean bannerDisabled = "OFF".equals(bannerProvider)
                || ("UNITY".equals(bannerProvider)
                && !Ads.enabled(Ads.settings(policy), "banner"));
        if (bannerDisabled) banner.clear();
        String interstitialPlacement = placement + "_interstitial";
        JSONObject interstitialSlot = AdPlacements.slot(policy, interstitialPlacement);
        long interstitialDelay = interstitialSlot.optLong("delaySeconds", 60L) * 1000L;
        // Interstitials only after the slot's delay of watched time.
        boolean episodeEligible = media.watched >= interstitialDelay;
        if (player.getPlaybackState() == ENDED) {
            // Playback ended: drop the banner and try the end interstitial.
            banner.clear();
            // The end interstitial needs the same watched time as mid-playback breaks.
            if (episodeEligible) showInterstitial(media, interstitialPlacement, interstitialSlot);
            return;
        }
        // Banners, preloading and breaks need active playback; the ended case above doesn't.
        if (!watching) return;

        long bannerDelay = bannerSlot.optLong("delaySeconds", cinema ? 120L : 60L) * 1000L;
        // Offline media uses total watched time; otherwise only time watched in this kind of view
        // counts toward its banner delay.
        long playbackWatched = media.local ? media.watched
                : cinema ? media.cinemaWatched : media.inlineWatched;
        if (!media.dismissed && playbackWatched >= bannerDelay
                && nextBanner <= SystemClock.elapsedRealtime()) {
            banner.apply(policy, bannerPlacement, () ->
                    nextBanner = SystemClock.elapsedRealtime() + 45L * 1000L);
        }

        if (media.watched + PRELOAD_LEAD_MS >= interstitialDelay
                && "UNITY".equals(interstitialSlot.optString("provider"))) {
            Ads.INSTANCE.prepareInterstitial(host,
                    AdPlacements.withInterval(Ads.settings(policy), interstitialSlot));
        }

        if (episodeEligible && !media.breakActive) {
            // The first break falls at the interstitial delay: with delay 60 s and interval 600 s,
            // breaks come at 60 s and then 660 s of watched time.
            if (media.nextBreak < 0L) media.nextBreak = interstitialDelay;
            if (media.watched >= media.nextBreak) {
                startAdBreak(media, interstitialPlacement, interstitialSlot);
            }
        }
    }

    /**
     * Mid-playback ad break: marks the break active, pauses the player while the
     * ad runs and resumes it on every completion path. The next break is
     * scheduled one interval of watched time later, or BREAK_RETRY_MS later when
     * no ad could be shown.
     */
    private void startAdBreak(Playback media, String placement, JSONObject configuration) {
        // Example: intervalSeconds 30 gives max(60, 30) × 1000 = 60000 ms until the next break.
        long intervalMillis = Math.max(60,
                configuration.optInt("intervalSeconds", DEFAULT_BREAK_SECONDS)) * 1000L;
        String authority = Api.get(host).sessionKey();
        // Rechecked by the ad code, so the ad is skipped if the view moved on or the session
        // changed.
        BooleanSupplier stillValid = () -> onScreen(media)
                && authority.equals(Api.get(host).sessionKey());
        switch (configuration.optString("provider")) {
            case "UNITY":
                JSONObject settings = AdPlacements.withInterval(
                        Ads.settings(policy), configuration);
                if (!AdPlacements.connected(host)
                        || !Ads.INSTANCE.interstitialReady(host, settings)) {
                    // Not ready: retry after a short stretch of watched time.
                    media.nextBreak = media.watched + BREAK_RETRY_MS;
                    return;
                }
                // Marked active before pausing, so showAds won't start a second break while this
                // one runs.
                media.breakActive = true;
                pauseForAd(media);
                // A false return means no ad started, so playback is resumed right away and a
                // retry scheduled.
                if (Ads.INSTANCE.adBreak(host, settings, screen, stillValid,
                        (shown, error) -> resumeAfterAd(media))) {
                    media.nextBreak = media.watched + intervalMillis;
                } else {
                    media.nextBreak = media.watched + BREAK_RETRY_MS;
                    resumeAfterAd(media);
                }
                return;
            case "HOUSE":
                media.breakActive = true;
                // The next break is booked before the creative shows; its callbacks handle the
                // pause and both completion paths.
                media.nextBreak = media.watched + intervalMillis;
                HouseCreative.interstitial(host, configuration, placement, media.local,
                        stillValid, () -> pauseForAd(media),
                        () -> resumeAfterAd(media),
                        () -> resumeAfterAd(media));
                return;
            default:
                // Unknown or OFF providers are rechecked after 30 s of watched time.
                media.nextBreak = media.watched + BREAK_RETRY_MS;
        }
    }

    private void pauseForAd(Playback media) {
        ExoPlayer target = player;
        // Only the Playback this view currently shows is paused, and only once per break.
        if (target == null || playback != media || media.pausedForAd) return;
        media.pausedForAd = true;
        target.setPlayWhenReady(false);
    }

    /** Resumes at most once per ad pause; safe to call from every completion path. */
    private void resumeAfterAd(Playback media) {
        // Posted to the main thread; breakActive clears even when nothing was paused, so later
        // breaks can start.
        Api.MAIN.post(() -> {
            media.breakActive = false;
            if (!media.pausedForAd) return;
            media.pausedForAd = false;
            ExoPlayer target = player;
            // Playback restarts only if this view still shows the same, unfinished player and
            // playback; refresh then re-runs the schedule.
            if (target != null && playback == media
                    && PLAYBACKS.get(target) == media
                    && screen.getPlayer() == target
                    && target.getPlaybackState() != ENDED
                    && !host.isFinishing() && !host.isDestroyed()) {
                target.setPlayWhenReady(true);
            }
            refresh();
        });
    }

    /** True while this view still shows the same, unfinished playback. */
    private boolean onScreen(Playback media) {
        return player != null
                && screen.getPlayer() == player
                && playback == media
                && PLAYBACKS.get(player) == media
                && player.getPlaybackState() != ENDED
                && screen.hasWindowFocus()
                && visible()
                && !locked();
    }

    private void showInterstitial(Playback media, String placement, JSONObject configuration) {
        // The flag is set before the provider check, so one attempt is made per Playback even if
        // nothing is shown.
        if (media.interstitialRequested || !finishedOnScreen(media)) return;
        media.interstitialRequested = true;
        String authority = Api.get(host).sessionKey();
        BooleanSupplier stillAllowed = () -> finishedOnScreen(media)
                && authority.equals(Api.get(host).sessionKey());
        switch (configuration.optString("provider")) {
            case "UNITY":
                if (AdPlacements.connected(host)) {
                    Ads.INSTANCE.interstitial(host,
                            AdPlacements.withInterval(Ads.settings(policy), configuration),
                            screen, stillAllowed);
                }
                return;
            case "HOUSE":
                HouseCreative.interstitial(host, configuration, placement, media.local,
                        stillAllowed, () -> {
                        }, () -> {
                        });
        }
    }

    private boolean finishedOnScreen(Playback media) {
        // Mirrors onScreen but requires the ENDED state and ignores the lock.
        return player != null
                && screen.getPlayer() == player
                && playback == media
                && PLAYBACKS.get(player) == media
                && player.getPlaybackState() == ENDED
                && screen.hasWindowFocus()
                && visible();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean flag, int value) {
        // Every Player.Listener callback here just reruns refresh, which reads player state itself, so the
        // arguments go unused.
        refresh();
    }

    @Override
    public void onPlaybackStateChanged(int value) {
        refresh();
    }

    @Override
    public void onIsPlayingChanged(boolean flag) {
        refresh();
    }

    @Override
    public void onMediaItemTransition(MediaItem item, int reason) {
        refresh();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The focus listener is added before connect, so the first refresh already gets focus
        // changes.
        screen.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        connect();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        android.view.ViewTreeObserver observer = screen.getViewTreeObserver();
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so that case
        // is skipped.
        if (observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(focusListener);
        }
        // Capture the state before disconnect clears the fields.
        ExoPlayer ended = player;
        Playback endedPlayback = playback;
        JSONObject endedPolicy = policy;
        String endedAccount = account;
        disconnect();
        // Runs after disconnect, so this view is out of LIVE and can't cancel its own exit ad.
        offerExit(ended, endedPlayback, endedPolicy, endedAccount);
    }
}
