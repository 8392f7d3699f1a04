/*
 * Builds the app's dark-themed interface in code: palette constants, rounded backgrounds, text
 * views, linear layouts, pill buttons, a confirmation dialog and an external link opener. The
 * helpers build on each other: card uses column, shape and add, and confirm uses text, row, button
 * and add. Sizes are passed in dp and converted through PlayerInteraction.dp.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;

final class ViralUi {
    static final int BACKGROUND = 0xFF111112, GREEN = 0xFF1CE096, SURFACE = 0xFF242424;
    static final int INSET = 0xFF151616, TEXT = 0xFFFAFAFA, MUTED = 0xFFB8B8BA, GOLD = 0xFFFFCD60;

    private ViralUi() { }

    static int dp(Context context, int value) { return PlayerInteraction.dp(context, value); }

    /**
     * The radius is given in dp.
     */
    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius)); return drawable;
    }

    /**
     * setTextSize(float) takes sp. Font padding is removed so that vertical spacing comes only
     * from the margins set by add.
     */
    static TextView text(Context context, CharSequence value, int sizeSp, int color, boolean bold) {
        TextView out = new TextView(context); out.setText(value); out.setTextSize(sizeSp);
        out.setTextColor(color); out.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        out.setIncludeFontPadding(false); return out;
    }

    static LinearLayout column(Context context) {
        LinearLayout out = new LinearLayout(context); out.setOrientation(LinearLayout.VERTICAL); return out;
    }

    static LinearLayout row(Context context) { LinearLayout out = new LinearLayout(context); out.setGravity(Gravity.CENTER_VERTICAL); return out; }

    /**
     * The child fills the parent's width, wraps its height and gets a top margin in dp.
     */
    static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp); parent.addView(child, params);
    }

    /**
     * Appended to the parent with a 14 dp top margin and returned empty for the caller to fill.
     */
    static LinearLayout card(LinearLayout parent) {
        Context context = parent.getContext(); LinearLayout out = column(context);
        out.setBackground(shape(context, SURFACE, 16)); int p = dp(context, 17); out.setPadding(p, p, p, p);
        add(parent, out, 14); return out;
    }

    /**
     * Primary buttons get a green fill with dark text; secondary ones get a transparent fill, a
     * thin outline and green text. Both minimum-height setters are called because TextView and
     * View keep separate minimums. Clearing the state list animator removes the default press
     * elevation.
     */
    static Button button(Context context, String label, boolean primary, Runnable action) {
        Button out = new Button(context); out.setAllCaps(false); out.setText(label);
        out.setTextSize(14); out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        out.setTextColor(primary ? BACKGROUND : GREEN);
        out.setMinHeight(dp(context, 46)); out.setMinimumHeight(dp(context, 46));
        out.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        GradientDrawable base = shape(context, primary ? GREEN : 0x00242424, 24);
        if (!primary) base.setStroke(dp(context, 1), 0xFF4A4B4A);
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3520AA86), base, null));
        out.setStateListAnimator(null);
        out.setOnClickListener(view -> action.run()); return out;
    }

    /** Themed confirmation dialog: primary action, cancel button and an optional highlighted consequence line. */
    static AlertDialog confirm(Activity activity, String title, String body, String consequence,
            String positive, String cancel, Runnable confirmed, Runnable cancelled) {
        return confirm(activity, title, body, consequence, positive, cancel, confirmed, cancelled, false);
    }

    static AlertDialog confirm(Activity activity, String title, String body, String consequence,
            String positive, String cancel, Runnable confirmed, Runnable cancelled,
            boolean earnCoins) {
        // consequence must not be null, since isEmpty is called on it; an empty string omits the
        // highlighted line.
        LinearLayout content = column(activity);
        content.setBackground(shape(activity, SURFACE, 20));
        int padding = dp(activity, 20); content.setPadding(padding, padding, padding, padding);
        add(content, text(activity, title, 21, TEXT, true), 0);
        add(content, text(activity, body, 16, TEXT, false), 12);
        if (!consequence.isEmpty()) add(content, text(activity, consequence, 14, GOLD, true), 10);
        // The dialog is created before the buttons so their lambdas can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        LinearLayout actions = row(activity);
        actions.addView(button(activity, cancel, false, dialog::dismiss), new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        confirmParams.setMarginStart(dp(activity, 8));
        actions.addView(button(activity, positive, true, () -> {
            // The dismiss listener is cleared first, so confirming runs only confirmed and never
            // cancelled.
            dialog.setOnDismissListener(null); dialog.dismiss(); confirmed.run();
        }), confirmParams);
        add(content, actions, 18);
        if (earnCoins) {
            // Dismissing here fires the dismiss listener, so cancelled runs before the rewards
            // screen opens.
            add(content, button(activity, "Earn coins", false, () -> {
                dialog.dismiss();
                MeChrome.openRewards(activity);
            }), 10);
        }
        // Every other way of closing runs cancelled: the cancel button, back, or a tap outside.
        dialog.setOnDismissListener(ignored -> cancelled.run());
        dialog.show(); TvEdition.dialog(dialog);
        // The window is adjusted after show; the transparent background lets the rounded content
        // shape show through.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int margin = dp(activity, 32);
            // At density 2 on a 720 px wide screen this gives min(920, 720 − 64) = 656 px.
            int width = Math.min(dp(activity, 460), activity.getResources().getDisplayMetrics().widthPixels - margin);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    static int drawable(Context context, String name) {
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Opens an https URL with a host and no user info in an external app; returns false for anything else. */
    static boolean external(Context context, String url) {
        try {
            // A malformed string throws here and returns false through the catch.
            URI parsed = new URI(url);
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null || parsed.getUserInfo() != null)
                return false;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-activity context needs NEW_TASK.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can handle the intent, the resulting exception is caught and false is
            // returned.
            context.startActivity(intent); return true;
        } catch (Exception ignored) { return false; }
    }
}
