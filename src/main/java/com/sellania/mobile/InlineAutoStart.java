/*
 * Posted on a root view, each run looks up "inlinePlayer" and "play" through Bridge.find. A root
 * that has left the window (the title was closed) or a visible inline player ends the work at
 * once, and a play view with click listeners is clicked right after StartupTiming.start.
 */
package com.sellania.mobile;

import android.view.View;

/** Clicks the play button once it is ready, retrying for a short while. */
public final class InlineAutoStart implements Runnable {
    private final View root;
    private int attempts;

    public InlineAutoStart(View root) {
        this.root = root;
    }

    @Override
    public void run() {
        View host = root;
        if (!host.isAttachedToWindow()) return;
        View player = Bridge.find(host, "inlinePlayer");
        if (player != null && player.getVisibility() == View.VISIBLE) return;
        View play = Bridge.find(host, "play");
        if (play != null && play.hasOnClickListeners()) {
            StartupTiming.start();
            play.performClick();
            return;
        }
        // At most 30 reposts 100 ms apart, about 3 seconds, after which it stops without clicking.
        // The count is per instance, so reposting the same instance never resets it.
        if (attempts < 30) {
            attempts++;
            host.postDelayed(this, 100L);
        }
    }
}
