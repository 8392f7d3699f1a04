/*
 * Touch listener that reveals an overlay when a gesture ends with ACTION_UP; cancelled gestures
 * and other actions leave it unchanged.
 */
package com.sellania.mobile;

import android.view.MotionEvent;
import android.view.View;

/** Shows the overlay when a touch ends, without consuming the event. */
public final class InlineTapToShow implements View.OnTouchListener {
    private final View overlay;

    public InlineTapToShow(View overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A null overlay turns the listener into a no-op rather than failing.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && overlay != null) {
            overlay.setVisibility(View.VISIBLE);
        }
        return false;
    }
}
