/*
 * Keeps a player's centre controls hidden whenever the player is in state 1 or 2, when it has no
 * player of the expected type, or when its controller is turned off. bind applies the fade
 * transition and attaches one watcher per player view, marked through the view's tag. The watcher
 * runs 150 ms later and then reposts itself every 250 ms on the main looper. The loop ends by not
 * reposting once the activity is finishing or destroyed.
 */
package com.sellania.mobile;

import android.R;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class CinemaBufferWatch implements Runnable {
    private final Activity host;
    private final PlayerView player;
    private final View center;
    private final Handler main = new Handler(Looper.getMainLooper());

    private CinemaBufferWatch(Activity host, PlayerView player, View center) {
        this.host = host;
        this.player = player;
        this.center = center;
    }

    public static void bind(Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        View root = activity.getWindow().getDecorView();
        View playerView = Bridge.find(root, "playerView");
        if (!(playerView instanceof PlayerView)) return;
        View center = Bridge.find(root, "exo_center_controls");
        // A view already tagged with a watcher gets no second polling loop. The new tag replaces
        // any other tag the view held.
        if (center == null || playerView.getTag() instanceof CinemaBufferWatch) return;

        CinemaBufferWatch watch = new CinemaBufferWatch(activity, (PlayerView) playerView, center);
        playerView.setTag(watch);
        watch.main.postDelayed(watch, 150L);
    }

    @Override
    public void run() {
        if (host.isFinishing() || host.isDestroyed()) return;

        Player media = player.getPlayer();
        // 1 is the idle state, 2 the buffering state
        int state = media instanceof ExoPlayer ? media.getPlaybackState() : 1;
        int visibility = state == 2 || state == 1 || !player.getUseController()
                ? View.GONE
                : View.VISIBLE;
        // Visibility is written only when it changes, which avoids a layout request on every 250
        // ms tick.
        if (center.getVisibility() != visibility) center.setVisibility(visibility);
        main.postDelayed(this, 250L);
    }
}
