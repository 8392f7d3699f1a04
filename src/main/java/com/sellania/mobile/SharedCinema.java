/*
 * Hands one already-prepared ExoPlayer from an inline detail screen to a fullscreen
 * PlayerActivity and back, so the media is never prepared again. All state is static and shared
 * across both screens, and calls must follow a set order. stage records the fragment's player and
 * view as pending. attach moves playback to the activity and marks the session active.
 * suppressInitialResolve then lets the activity skip its first source lookup once. restore hands
 * the player back, and clear drops everything.
 */
package com.sellania.mobile;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.nortano.app.ui.detail.DetailFragment;
import com.nortano.app.ui.player.PlayerActivity;

import app.playback.VolumeAudioProcessor;
import app.playback.PlayerListener;

public final class SharedCinema {
    private static ExoPlayer player;
    private static PlayerView inlineView;
    private static DetailFragment fragment;
    private static PlayerListener listener;
    private static boolean wasPlaying;
    private static boolean active;
    private static boolean pending;
    private static boolean skipInitial;

    /**
     * All fields are reset before checking the input, so a rejected stage leaves no leftover
     * session. Fields are captured and pending is set only when the fragment, its player, binding
     * and inline view all exist.
     */
    public static void stage(DetailFragment from) {
        pending = false;
        active = false;
        skipInitial = false;
        wasPlaying = false;
        listener = null;
        player = null;
        inlineView = null;
        fragment = null;
        if (from == null || from.getMediaPlayer() == null || from.getBinding() == null || from.getBinding().inlinePlayer == null) {
            return;
        }
        // The playing state is read before any view is detached, so attach can resume playback
        // that was running on the detail screen.
        wasPlaying = from.getMediaPlayer().isPlaying();
        player = from.getMediaPlayer();
        inlineView = from.getBinding().inlinePlayer;
        fragment = from;
        pending = true;
    }

    /**
     * Fails unless an earlier stage succeeded and the activity has a view. Clearing pending on
     * success makes a second attach without a new stage return false.
     */
    public static boolean attach(PlayerActivity activity) {
        if (!pending || player == null || inlineView == null
                || activity.binding == null || activity.binding.playerView == null) {
            return false;
        }
        PlayerView fullscreen = activity.binding.playerView;
        // The inline view is unbound first so the player renders into only one view at a time.
        inlineView.setPlayer(null);
        fullscreen.setPlayer(player);
        activity.player = player;
        if (activity.volumeController != null) {
            activity.volumeController.attach(player, fragment.getVolume().getVolumeProcessor() != null ? fragment.getVolume().getVolumeProcessor() : new VolumeAudioProcessor());
        }
        listener = new PlayerListener(activity);
        player.addListener(listener);
        if (wasPlaying) {
            player.play();
        }
        active = true;
        // Arms a one-shot flag. The next suppressInitialResolve returns true once and every later
        // call returns false.
        skipInitial = true;
        pending = false;
        Log.i("SellaNiaSession", "SHARED_PLAYER_ATTACHED: no new media preparation");
        return true;
    }

    /**
     * If any piece is missing, including an inline view no longer attached to a window, all state
     * is cleared and the player stays with the activity.
     */
    public static boolean restore(PlayerActivity activity) {
        if (!active || inlineView == null || activity.player == null || fragment == null
                || !inlineView.isAttachedToWindow() || activity.binding == null) {
            clear();
            return false;
        }
        PlayerView fullscreen = activity.binding.playerView;
        // The fullscreen listener is removed before hand-back so the activity stops receiving this
        // player's events.
        if (listener != null && player != null) player.removeListener(listener);
        fullscreen.setPlayer(null);
        inlineView.setPlayer(activity.player);
        fragment.setMediaPlayer(activity.player);
        // The activity drops its reference so it no longer holds the player now owned by the
        // fragment.
        activity.player = null;
        clear();
        Log.i("SellaNiaSession", "SHARED_PLAYER_RESTORED: kept buffered media and position");
        return true;
    }

    /**
     * True only during an active session whose activity is finishing, that is, while leaving
     * fullscreen with the player about to be handed back.
     */
    public static boolean shouldKeepPlayingOnPause(PlayerActivity activity) {
        return active && activity.isFinishing();
    }

    public static boolean suppressInitialResolve(PlayerActivity activity) {
        if (!active || !skipInitial) return false;
        skipInitial = false;
        Log.i("SellaNiaSession", "SKIPPED_REDUNDANT_CINEMA_SOURCE_RESOLVE");
        return true;
    }

    public static void clear() {
        pending = false;
        active = false;
        skipInitial = false;
        wasPlaying = false;
        listener = null;
        player = null;
        inlineView = null;
        fragment = null;
    }
}
