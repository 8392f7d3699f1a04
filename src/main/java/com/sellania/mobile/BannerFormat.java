/*
 * Chooses a banner size (dp) and fits it to a slot: forPlacement picks by configured name or
 * placement, fit() checks the parent's free width and may downgrade or reject, and sizeSlot() sets
 * the slot height.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

enum BannerFormat {
    STANDARD(320, 50),
    RECTANGLE(300, 250),
    WIDE(728, 90);

    static final int CLOSE_ROW_DP = 48;

    final int width;
    final int height;

    BannerFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    static BannerFormat forPlacement(String placement, String configured) {
        // configured must be non-null, since a switch on null String throws; unknown names fall
        // back by placement.
        switch (configured) {
            case "RECTANGLE":
                return RECTANGLE;
            case "STANDARD":
                return STANDARD;
            case "WIDE":
                return WIDE;
            default:
                if ("movie".equals(placement)) return RECTANGLE;
                if ("cinema_banner".equals(placement)) return WIDE;
                return STANDARD;
        }
    }

    BannerFormat fit(Activity activity, FrameLayout slot) {
        // Returns null while the slot has no View parent.
        if (!(slot.getParent() instanceof View)) return null;
        View parent = (View) slot.getParent();
        // A 1080 px parent with 32 px padding and 16 px margins on each side leaves 984 px,
        // compared against dp(activity, width).
        int available = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (slot.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) slot.getLayoutParams();
            available -= margins.leftMargin + margins.rightMargin;
        }
        if (available >= PlayerInteraction.dp(activity, width)) return this;
        // Only WIDE downgrades; RECTANGLE or STANDARD that do not fit give null.
        if (this == WIDE && available >= PlayerInteraction.dp(activity, STANDARD.width)) {
            return STANDARD;
        }
        return null;
    }

    void sizeSlot(Activity activity, FrameLayout slot, boolean closeRow) {
        ViewGroup.LayoutParams params = slot.getLayoutParams();
        int height = PlayerInteraction.dp(activity,
                this.height + (closeRow ? CLOSE_ROW_DP : 0));
        // Skipping equal heights avoids a needless re-layout.
        if (params == null || params.height == height) return;
        params.height = height;
        slot.setLayoutParams(params);
    }
}
