/*
 * Reads the daily free-download counters from the responses before and after a download and, when
 * AppUi.freeLeftMessage allows it, reports them 1.2 s later. When none are left it shows a gold
 * dialog offering invites; otherwise a short bar slides up over the activity window and removes
 * itself.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Shows how many free downloads are left today after a download starts:
 * the server-reported `left` of the later response when present, else the
 * earlier count minus one. */
final class FreeLeft {
    private FreeLeft() {}

    static void show(Activity host, JSONObject before, JSONObject after) {
        if (host == null || !AppUi.freeLeftMessage(host)) return;
        // Values from the later response win and the earlier one is the fallback. With neither
        // present, limit stays 0 and nothing is shown.
        JSONObject daily = after == null ? null : after.optJSONObject("dailyFree");
        JSONObject seen = before == null ? null : before.optJSONObject("dailyFree");
        int limit = daily != null ? daily.optInt("limit")
                : seen == null ? 0 : seen.optInt("limit");
        // If the later response has no "left", the earlier count is reduced by one and floored at
        // 0. So an earlier 3 gives 2, and an earlier 0 stays 0. With no earlier response the
        // result is -1 and nothing is shown.
        int left = daily != null && daily.has("left") ? daily.optInt("left")
                : seen == null ? -1 : Math.max(0, seen.optInt("left") - 1);
        if (limit <= 0 || left < 0) return;
        final int leftNow = left;
        final int limitNow = limit;
        Api.MAIN.postDelayed(() -> {
            // The activity may have closed during the 1200 ms delay.
            if (host.isFinishing() || host.isDestroyed()) return;
            if (leftNow == 0) {
                FancyDialog.with(host).gold().icon("🎬")
                        .title("That was today's last free download")
                        .body("You've used today's " + limitNow + " free downloads. "
                                + "More free downloads tomorrow, or download now with coins. "
                                + "Get Premium free by inviting friends!")
                        .primary("Invite friends", () -> PremiumActivity.open(host, null))
                        .tertiary("OK", null).show();
            } else {
                // Exactly one left uses the gold style. Otherwise, for example, leftNow 2 with
                // limit 5 reads "✓ Free download started · 2 of 5 left today".
                bar(host, leftNow == 1
                                ? "⭐ Last free download for today"
                                : "✓ Free download started · "
                                        + leftNow + " of " + limitNow + " left today",
                        leftNow == 1);
            }
        }, 1200);
    }

    private static void bar(Activity host, String text, boolean last) {
        // Adding the bar to the decor view lays it over all activity content, 96 dp above the
        // bottom edge.
        ViewGroup root = (ViewGroup) host.getWindow().getDecorView();
        TextView value = ViralUi.text(host, text, 15, last ? 0xFF2B1A02 : 0xFFFAFAFA, true);
        value.setGravity(Gravity.CENTER);
        int pad = ViralUi.dp(host, 14);
        value.setPadding(pad + ViralUi.dp(host, 4), pad, pad + ViralUi.dp(host, 4), pad);
        GradientDrawable shape = last
                ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFE08A, 0xFFD9A03C})
                : new GradientDrawable();
        if (!last) {
            shape.setColor(0xF0202226);
            shape.setStroke(ViralUi.dp(host, 1), 0x5532D39A);
        }
        shape.setCornerRadius(ViralUi.dp(host, 18));
        value.setBackground(shape);
        value.setElevation(ViralUi.dp(host, 8));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.bottomMargin = ViralUi.dp(host, 96);
        root.addView(value, layout);
        // The bar starts 40 dp low and transparent and slides up over 280 ms. After 3200 ms it
        // fades while moving down 20 dp and removes itself, so each call adds one view and later
        // takes it away.
        value.setTranslationY(ViralUi.dp(host, 40));
        value.setAlpha(0f);
        value.animate().translationY(0).alpha(1).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
        value.postDelayed(() -> value.animate().alpha(0).translationY(ViralUi.dp(host, 20)).setDuration(260)
                .withEndAction(() -> root.removeView(value)).start(), 3200);
    }
}
