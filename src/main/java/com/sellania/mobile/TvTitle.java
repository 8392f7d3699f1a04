/*
 * Changes the player page into a TV layout that fits one screen. layout finds the page's views by
 * key through PlayerInteraction.find. It lifts the player's container into a new horizontal row,
 * inserted at the container's old index in its LinearLayout parent, and moves the title block,
 * details and action row into a column beside it. Two large buttons are added: one calls
 * fullScreen and one clicks the page's download pill. The row carries TAG, so repeated calls
 * return without changes. fullScreen clicks the inline full-screen button, or starts playback and
 * retries until that button appears.
 */
package com.sellania.mobile;

import android.content.Context;
import android.graphics.Outline;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rearranges the TV player page into one row: the player on the left, and the title,
 * details, actions and large Play/Download buttons in a column on the right.
 *
 * Existing views are moved, not duplicated; the new buttons drive the page's own
 * full-screen and download controls.
 */
final class TvTitle {

    /** The player's share of the screen width. */
    private static final float PLAYER_SHARE = 0.52f;

    /** Marks the built row so the layout is only applied once. */
    private static final String TAG = "tv-title-row";

    private TvTitle() {
    }

    static void layout(View root) {
        /* Any unexpected page structure leaves the page as it was. */
        try {
            // The tagged row means this page has already been rearranged.
            if (root.findViewWithTag(TAG) != null) return;

            View player = PlayerInteraction.find(root, "player");
            View title = PlayerInteraction.find(root, "title");
            View metaRow = PlayerInteraction.find(root, "metaRow");
            View actions = PlayerInteraction.find(root, "actions");
            // Only the player and title are required; metaRow and actions are moved only when they
            // are found.
            if (player == null || title == null) return;
            // The player's parent and grandparent must both be LinearLayouts, because the new row
            // is inserted into the grandparent.
            if (!(player.getParent() instanceof LinearLayout)) return;
            LinearLayout playerOld = (LinearLayout) player.getParent();
            if (!(playerOld.getParent() instanceof LinearLayout)) return;
            LinearLayout parent = (LinearLayout) playerOld.getParent();

            Context c = root.getContext();
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            int pad = ViralUi.dp(c, 28);
            // Example: a 1920-pixel-wide screen gives round(998.4) = 998 for the width and 998 * 9
            // / 16 = 561 for the height (integer division).
            int playerWidth = Math.round(dm.widthPixels * PLAYER_SHARE);
            int playerHeight = playerWidth * 9 / 16;

            LinearLayout row = new LinearLayout(c);
            row.setTag(TAG);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, ViralUi.dp(c, 18), pad, ViralUi.dp(c, 10));
            row.setBackgroundColor(0xFF000000);

            // The index is read before removal so the row takes the container's old place.
            int at = parent.indexOfChild(playerOld);
            parent.removeView(playerOld);
            row.addView(playerOld, new LinearLayout.LayoutParams(playerWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            /* Pin the player to a 16:9 height for its new width. */
            keepHeight(player, playerHeight);
            /* Round the player's corners. */
            int corner = ViralUi.dp(c, 14);
            player.setOutlineProvider(new ViewOutlineProvider() {
                public void getOutline(View v, Outline o) {
                    // Built from the view's current size on each request, so the rounding follows
                    // later resizes.
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner);
                }
            });
            player.setClipToOutline(true);

            LinearLayout side = new LinearLayout(c);
            side.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 gives the column all the width left over after the player
            // and margin.
            LinearLayout.LayoutParams sideLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            sideLp.setMarginStart(ViralUi.dp(c, 26));
            row.addView(side, sideLp);

            parent.addView(row, at,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            /* The title block moves with its container, and the title is enlarged. */
            move(title.getParent() instanceof View ? (View) title.getParent() : title, side, 0);
            if (title instanceof TextView) {
                TextView tv = (TextView) title;
                tv.setTextSize(26f);
                tv.setMaxLines(2);
                tv.setSingleLine(false);
            }

            if (metaRow != null) move(metaRow, side, ViralUi.dp(c, 10));

            /* The action row moves whole. */
            View actionsRow = actions == null ? null : (View) actions.getParent();
            if (actionsRow != null) move(actionsRow, side, ViralUi.dp(c, 16));

            View fullscreen = PlayerInteraction.find(root, "inlineFullscreen");
            View download = PlayerInteraction.find(root, "downloadPill");

            TextView playFull = big(c, "▶   Play in Full Screen", true);
            playFull.setOnClickListener(v -> fullScreen(root));
            ViralUi.add(side, playFull, 20);
            /* Drives the page's own download pill. */
            TextView grab = big(c, "⬇   Download", false);
            grab.setOnClickListener(v -> {
                // Looked up again at click time instead of using the view found earlier.
                View realPill = PlayerInteraction.find(root, "downloadPill");
                if (realPill != null) realPill.performClick();
            });
            ViralUi.add(side, grab, 10);

            TextView hint = ViralUi.text(c, "Press OK on the picture to play in full screen",
                    12, 0xFFB8B8BA, false);
            ViralUi.add(side, hint, 10);

            if (download != null) {
                /* Hide the original pill but keep it in layout, and mirror its visibility on
                 * the big Download button. */
                download.setAlpha(0f);
                download.setFocusable(false);
                Runnable sync = () -> grab.setVisibility(
                        download.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                sync.run();
                // Runs after every layout pass of the tree, so later visibility changes of the
                // pill reach the big button; the listener is never removed.
                download.getViewTreeObserver().addOnGlobalLayoutListener(sync::run);
            }

            // The hint is hidden when no full-screen button existed when the page was rearranged.
            if (fullscreen == null) hint.setVisibility(View.GONE);

            /* Start focus on the full-screen button. */
            playFull.postDelayed(playFull::requestFocus, 350);
        } catch (Throwable ignored) {
        }
    }

    private static void move(View child, LinearLayout into, int topMargin) {
        // A view can have only one parent, so adding it to the column before removing it would
        // throw.
        if (child.getParent() instanceof ViewGroup)
            ((ViewGroup) child.getParent()).removeView(child);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        /* Drop side padding so everything in the column lines up at the same edge. */
        child.setPadding(0, child.getPaddingTop(), 0, child.getPaddingBottom());
        into.addView(child, lp);
    }

    /** Sets the view's height and puts it back whenever a layout pass changes it. */
    private static void keepHeight(View view, int height) {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        // Matching the parent's width makes the player fill its container, which the row sized to
        // playerWidth.
        lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = height;
        view.setLayoutParams(lp);
        // The page can reset the height during a later layout; this puts it back.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            android.view.ViewGroup.LayoutParams cur = v.getLayoutParams();
            if (cur != null && cur.height != height) {
                cur.height = height;
                // Posted rather than set inside the callback, which runs during a layout pass.
                v.post(() -> v.setLayoutParams(cur));
            }
        });
    }

    private static TextView big(Context c, String label, boolean gold) {
        // The gold style pairs dark text with the gold pill; the plain style uses light text on a
        // translucent rounded shape.
        TextView b = ViralUi.text(c, label, 17, gold ? 0xFF16120A : 0xFFFAFAFA, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(ViralUi.dp(c, 18), ViralUi.dp(c, 13), ViralUi.dp(c, 18), ViralUi.dp(c, 13));
        b.setBackground(gold ? PremiumUi.goldPill(c) : ViralUi.shape(c, 0x33FFFFFF, 26));
        b.setFocusable(true);
        b.setClickable(true);
        return b;
    }

    /** Clicks the player's full-screen button; if it is not ready yet, starts playback and
     *  keeps looking for the button for up to ten seconds. */
    static void fullScreen(View root) {
        View button = PlayerInteraction.find(root, "inlineFullscreen");
        // The button must be both shown and enabled; a hidden or disabled button falls through to
        // the retry path.
        if (button != null && button.isShown() && button.isEnabled()) {
            button.performClick();
            return;
        }
        View play = PlayerInteraction.find(root, "play");
        // Playback is started first, and the button is then looked for again.
        if (play != null) play.performClick();
        long start = SystemClock.elapsedRealtime();
        // The one-element array lets the lambda post itself again.
        Runnable[] again = new Runnable[1];
        again[0] = () -> {
            // Stops retrying once the page has left the window.
            if (!root.isAttachedToWindow()) return;
            View b = PlayerInteraction.find(root, "inlineFullscreen");
            if (b != null && b.isShown() && b.isEnabled()) {
                b.performClick();
            } else if (SystemClock.elapsedRealtime() - start < 10_000) {
                root.postDelayed(again[0], 300);
            }
        };
        root.postDelayed(again[0], 300);
    }
}
