/*
 * Polls every 250 ms while the root is attached. It hides the loading overlay once the noSource
 * view is visible or the inline player's getPlaybackState() reports 3 or 4, and shows the overlay otherwise. Each
 * visibility change calls InlineControls.loadingChanged. A detached root or a missing overlay ends
 * the loop, since nothing is reposted.
 */
package com.sellania.mobile;

import android.view.View;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class DetailLoading implements Runnable {
	private final View root;
	public DetailLoading(View root) { this.root = root; }
	@Override public void run() {
		if (!root.isAttachedToWindow()) return;
		View overlay = Bridge.find(root, "vtLoadOverlay");
		if (overlay == null) return;
		// The overlay hides once there is no source or the inline player is ready or ended.
		View noSource = Bridge.find(root, "noSource");
		boolean hide = noSource != null && noSource.getVisibility() == 0;
		if (!hide) {
			View player = Bridge.find(root, "inlinePlayer");
			if (player instanceof PlayerView) {
				Player playerInstance = ((PlayerView) player).getPlayer();
				if (playerInstance instanceof ExoPlayer) {
					int state = playerInstance.getPlaybackState();
					// StartupTiming.ready is called on every poll that sees 3; state 4 hides the
					// overlay without calling it.
					if (state == 3) {
						hide = true;
						StartupTiming.ready();
					} else if (state == 3 || state == 4) {
						hide = true;
					}
				}
			}
		}
		int visibility = hide ? 8 : 0;
		if (overlay.getVisibility() != visibility) {
			overlay.setVisibility(visibility);
			InlineControls.loadingChanged(root);
		}
		root.postDelayed(this, 250L);
	}
}
