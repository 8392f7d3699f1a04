/*
 * Gates video quality for free accounts against a 480-pixel cap, using the cached premium
 * entitlement JSON, whose allQualities flag lifts the cap. warm refreshes that entitlement at most
 * once per session key, with a ten-second backoff after a failed read. showSource, preferredSource
 * and mayOpen filter and pick sources from whatever is cached, treating an unknown entitlement as
 * permissive where noted. apply clamps a player's b and t selection values, saving the originals
 * per player in LIMITS so restore can put them back.
 */
package com.sellania.mobile;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.feed.StreamSource;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;



/**
 * Turns the premium cap on and off around a player.
 */
public final class PremiumAccess {
    static final int FREE_MAX_HEIGHT = 480;
    private static final int DEFAULT_SELECTION = -2;
    private static final int VIDEO = 2;
    /**
     * Weak keys let an entry vanish once its player is collected; each value holds the player's b
     * and t from before its first cap.
     */
    private static final WeakHashMap<ExoPlayer, VideoLimit> LIMITS =
            new WeakHashMap<>();
    /**
     * requestedFor, requestInProgress and retryAt together describe the latest refresh; a result
     * whose key no longer matches requestedFor is dropped without touching the other two.
     */
    private static String requestedFor;
    private static boolean requestInProgress;
    private static long retryAt;

    private PremiumAccess() {
    }

    /**
     * Starts an entitlement refresh unless the cached one is fresh, or a request for the same
     * session is still running or waiting for its retry time.
     */
    static void warm(final Context context) {
        final Api api = Api.get(context);
        if (api.premiumFresh()) {
            return;
        }
        final String key = api.sessionKey();
        final long now = SystemClock.elapsedRealtime();
        // For the same session, a call is skipped while a read is outstanding or before retryAt; a
        // new session key always starts a read.
        if (key.equals(requestedFor) && (requestInProgress || now < retryAt)) {
            return;
        }
        requestedFor = key;
        requestInProgress = true;
        api.read(() -> api.premium(false), (value, error) -> {
            if (!key.equals(requestedFor)) {
                return;
            }
            requestInProgress = false;
            // A null value counts as failure and delays the next attempt by 10 s of elapsed
            // realtime; success clears retryAt, so only premiumFresh gates later calls.
            retryAt = value == null
                    ? SystemClock.elapsedRealtime() + 10_000L : 0;
        });
    }

    private static JSONObject current() {
        final Context context = ViralInsights.context();
        // Returns null when there is no application context, which callers treat the same as an
        // entitlement not yet known.
        return context == null ? null : Api.get(context).cachedPremium();
    }

    static boolean allQualities(final JSONObject premium) {
        return premium != null && premium.optBoolean("allQualities");
    }

    /** Returns whether a source is offered: every quality is allowed or it is within the free cap. */
    public static boolean showSource(final StreamSource source) {
        // With no entitlement cached the free cap still applies, so only sources at or below 480
        // are shown.
        return source != null
                && (allQualities(current()) || source.getHeight() <= FREE_MAX_HEIGHT);
    }

    /**
     * Returns the index of a cap-compatible source, DEFAULT_SELECTION when every quality is allowed
     * or the entitlement is not known yet, or -1 when no source fits the free cap.
     */
    public static int preferredSource(final int current, final List<StreamSource> sources) {
        final JSONObject premium = current();
        if (allQualities(premium)) {
            return DEFAULT_SELECTION;
        }
        // Example, heights [1080, 720, 480, 360, 0] without allQualities: current 360 returns 3 at
        // once; current 720 returns 2, the tallest at or under the cap; current 0 returns 4, the
        // first unknown height.
        int firstUnknown = -1;
        int bestBelowCap = -1;
        int bestHeight = 0;
        for (int i = 0; i < sources.size(); i++) {
            final int height = sources.get(i).getHeight();
            if (height == 0 && firstUnknown < 0) {
                firstUnknown = i;
            }
            if (height <= FREE_MAX_HEIGHT && height > 0) {
                if (height == current) {
                    return i;
                }
                if (height > bestHeight) {
                    bestHeight = height;
                    bestBelowCap = i;
                }
            }
        }
        // An unknown current height prefers an unknown-height source over the tallest capped one.
        if (current <= 0 && firstUnknown >= 0) {
            return firstUnknown;
        }
        if (bestBelowCap >= 0) {
            return bestBelowCap;
        }
        if (firstUnknown >= 0) {
            return firstUnknown;
        }
        // Only a known entitlement with nothing playable yields -1; an unknown entitlement falls
        // back to the player's default choice.
        return premium == null ? DEFAULT_SELECTION : -1;
    }

    /** Blocks only when the cached entitlement is known and the source is over the cap. */
    public static boolean mayOpen(final Context context, final StreamSource source) {
        final JSONObject premium = Api.get(context).cachedPremium();
        // An unknown entitlement never blocks, so HD opens until the first entitlement read
        // completes.
        if (premium != null && source.getHeight() > FREE_MAX_HEIGHT && !allQualities(premium)) {
            Toast.makeText(context, "HD playback requires Premium.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Applies or removes the free-tier cap. The player's original video limit is remembered once
     * and restored when the cap is lifted. Returns true when the entitlement is known and every
     * supported video track is above the free cap.
     */
    static boolean apply(final Context context, final ExoPlayer player, final boolean locked) {
        if (locked) {
            restore(player);
            return false;
        }
        final JSONObject premium = Api.get(context).cachedPremium();
        // The refresh starts after the cache is read, so this call decides on the older value and
        // a fresh result only affects the next call.
        warm(context);
        if (allQualities(premium)) {
            restore(player);
            return false;
        }
        final DefaultTrackSelector.Parameters selection = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
        VideoLimit limit = LIMITS.get(player);
        // Saved only once, so later calls on an already capped player don't overwrite the
        // originals with capped values.
        if (limit == null) {
            limit = new VideoLimit(selection.maxVideoHeight, selection.exceedVideoConstraintsIfNecessary);
            LIMITS.put(player, limit);
        }
        // The parameters are rebuilt only when maxVideoHeight is over the cap or exceedVideoConstraintsIfNecessary is set, so an already capped
        // selection is left untouched. Example: 1080 becomes 480 and exceeding becomes false.
        if (selection.maxVideoHeight > FREE_MAX_HEIGHT || selection.exceedVideoConstraintsIfNecessary) {
            final DefaultTrackSelector.Parameters.Builder builder = selection.buildUpon();
            builder.setMaxVideoSize(selection.maxVideoWidth, Math.min(selection.maxVideoHeight, FREE_MAX_HEIGHT));
            builder.setExceedVideoConstraintsIfNecessary(false);
            builder.clearOverridesOfType(VIDEO);
            player.setTrackSelectionParameters(builder.build());
        }
        return premium != null && hasHdOnly(player);
    }

    private static void restore(final ExoPlayer player) {
        // remove makes restore a no-op on a player that was never capped or was already restored.
        final VideoLimit limit = LIMITS.remove(player);
        if (limit == null) {
            return;
        }
        final DefaultTrackSelector.Parameters current = (DefaultTrackSelector.Parameters) player.getTrackSelectionParameters();
        final DefaultTrackSelector.Parameters.Builder builder = current.buildUpon();
        builder.setMaxVideoSize(current.maxVideoWidth, limit.height);
        builder.setExceedVideoConstraintsIfNecessary(limit.exceed);
        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * Returns true only when at least one supported track in a video group has a height above the cap and
     * none has a height at or below it; no supported video track gives false.
     */
    private static boolean hasHdOnly(final ExoPlayer player) {
        boolean overCap = false;
        for (final Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != VIDEO) {
                // Only video renditions are restricted.
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                if (group.getTrackFormat(i).height <= FREE_MAX_HEIGHT) {
                    return false;
                }
                overCap = true;
            }
        }
        return overCap;
    }

    private static final class VideoLimit {
        final int height;
        final boolean exceed;
        VideoLimit(final int height, final boolean exceed) {
            this.height = height;
            this.exceed = exceed;
        }
    }
}
