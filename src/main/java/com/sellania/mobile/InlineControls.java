/*
 * Drives the inline player's overlay views from playback state. attach runs once per PlayerView
 * and stores the instance in a tag keyed by the resume view's id. It then registers this object as
 * the view's attach listener and as a Player.Listener on the current ExoPlayer. playerChanged and
 * loadingChanged find that tag and call connect, which rebinds when the player instance changes.
 * Every callback ends in refresh, which recomputes the visibility of gate, controls and resume.
 */
package com.sellania.mobile;

import android.view.View;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class InlineControls implements Player.Listener, View.OnAttachStateChangeListener {
    private final PlayerView screen;
    private final View gate;
    private final View controls;
    private final View resume;
    private final View leftPlayPause;
    private final View loading;
    private ExoPlayer player;
    /**
     * Compared with the value returned by the player's getPlaybackState().
     */
    private static final int BUFFERING = 2;
    private static final int READY = 3;
    private static final int ENDED = 4;

    private InlineControls(PlayerView screen, View gate, View controls, View resume, View leftPlayPause, View loading) {
        this.screen = screen;
        this.gate = gate;
        this.controls = controls;
        this.resume = resume;
        this.leftPlayPause = leftPlayPause;
        this.loading = loading;
    }

    /**
     * All six views must exist and the player must be a PlayerView, otherwise nothing is wired.
     */
    public static void attach(View root) {
        View playerView = PlayerInteraction.find(root, "inlinePlayer");
        View resume = PlayerInteraction.find(root, "vtInlineResume");
        View gate = PlayerInteraction.find(root, "vtInlineControlsGate");
        View controls = PlayerInteraction.find(root, "inlineControls");
        View compactPlayPause = PlayerInteraction.find(root, "inlinePlaySmall");
        View loading = PlayerInteraction.find(root, "vtLoadOverlay");
        if (!(playerView instanceof PlayerView) || resume == null || gate == null || controls == null || compactPlayPause == null || loading == null) return;
        // The tag check makes repeated attach calls on the same root harmless.
        if (playerView.getTag(resume.getId()) instanceof InlineControls) return;
        InlineControls state = new InlineControls((PlayerView) playerView, gate, controls, resume, compactPlayPause, loading);
        playerView.setTag(resume.getId(), state);
        playerView.setOnTouchListener(null);
        playerView.setContentDescription("Show playback controls");
        // A tap on the video forces the controls visible and re-evaluates the gate and resume
        // button.
        playerView.setOnClickListener(view -> {
            controls.setVisibility(View.VISIBLE);
            state.refresh();
        });
        // canResume is checked again because the button may still be visible from an earlier
        // state; on success it hides itself and delegates to the compact play/pause click.
        resume.setOnClickListener(view -> {
            if (!state.canResume()) return;
            resume.setVisibility(View.GONE);
            compactPlayPause.performClick();
            state.refresh();
        });
        playerView.addOnAttachStateChangeListener(state);
        TrackOptions.bindInline(root, state.screen);
        PlayerAds.bind(root, state.screen, "vtInlineAd");
        state.connect();
    }

    /**
     * The tag was stored on the PlayerView in attach, so root here must be that view;
     * loadingChanged passes it for that reason.
     */
    public static void playerChanged(View root) {
        PlayerAds.playerChanged(root);
        int id = root.getResources().getIdentifier("vtInlineResume", "id", root.getContext().getPackageName());
        if (id == 0) return;
        Object state = root.getTag(id);
        if (state instanceof InlineControls) ((InlineControls) state).connect();
    }

    public static void loadingChanged(View root) {
        View player = PlayerInteraction.find(root, "inlinePlayer");
        if (player != null) playerChanged(player);
    }

    private void connect() {
        // Treated as no player while the view is detached or when getPlayer is not an ExoPlayer.
        ExoPlayer current = screen.isAttachedToWindow() ? screen.getPlayer() instanceof ExoPlayer ? (ExoPlayer) screen.getPlayer() : null : null;
        // removeListener and addListener run only when the instance changes, so repeated connect calls with the same
        // player change nothing.
        if (player != current) {
            if (player != null) player.removeListener(this);
            player = current;
            if (player != null) player.addListener(this);
        }
        if (player != null) screen.setClickable(true);
        refresh();
    }

    /**
     * With no player the state is -1, which never matches, so the gate is hidden.
     */
    private boolean controlsAllowed(int state) {
        return screen.getVisibility() == View.VISIBLE
                && (state == BUFFERING || state == READY || state == ENDED);
    }

    /**
     * Resume shows only in READY with the video visible, no loading overlay, controls shown and
     * getPlayWhenReady() false.
     */
    private boolean canResume() {
        return player != null && player.getPlaybackState() == READY && controlsAllowed(READY)
                && loading.getVisibility() != View.VISIBLE
                && controls.getVisibility() == View.VISIBLE && !player.getPlayWhenReady();
    }

    private void refresh() {
        int state = player == null ? -1 : player.getPlaybackState();
        int gateVisibility = controlsAllowed(state) ? View.VISIBLE : View.GONE;
        if (gate.getVisibility() != gateVisibility) gate.setVisibility(gateVisibility);
        // Controls are forced visible while buffering or while the loading overlay shows; this
        // method never hides them.
        if (gateVisibility == View.VISIBLE
                && (state == BUFFERING || loading.getVisibility() == View.VISIBLE)) {
            controls.setVisibility(View.VISIBLE);
        }
        int visibility = canResume() ? View.VISIBLE : View.GONE;
        if (resume.getVisibility() != visibility) resume.setVisibility(visibility);
    }

    /**
     * Both player callbacks ignore their arguments and just recompute visibility.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        refresh();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        refresh();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        connect();
    }

    /**
     * After dropping the player, refresh sees state -1, so the gate and resume button are hidden
     * until the next attach reconnects.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
        if (player != null) {
            player.removeListener(this);
            player = null;
        }
        refresh();
    }
}
