/*
 * Builds and shows a styled modal card on top of an AlertDialog. Callers chain the setters to
 * choose a colour theme, a badge, texts, an optional extra view and up to three actions, then call
 * show. show builds the view tree from those fields, creates the dialog, wires the buttons and
 * plays the entry animations. Only after show do dialog and primaryButton return views, and only
 * then do setBody and setNote act. Before that the getters return null and the setters do nothing.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FancyDialog {
    /**
     * Each pair is the top and bottom colour of the vertical gradient behind the badge.
     */
    static final int[] GOLD_HEADER = {0xFF5A3F12, 0xFF2A1F0E};
    static final int[] BLUE_HEADER = {0xFF123A6B, 0xFF0E1A2E};
    static final int[] GREEN_HEADER = {0xFF0F4A35, 0xFF0C1C17};
    static final int[] RED_HEADER = {0xFF5C1620, 0xFF1D0D10};

    private final Activity host;
    /**
     * By default the theme is blue, the badge is the film emoji and the texts are empty. Buttons
     * and callbacks stay null until set.
     */
    private int[] header = BLUE_HEADER;
    private int badgeColor = 0xFF2F9BFF;
    private String icon = "🎬";
    private String title = "", body = "", note = "";
    private Drawable image;
    private View extra;
    private String primary, secondary, tertiary;
    private Runnable onPrimary, onSecondary, onTertiary, onDismiss;
    private boolean cancelable = true;
    /**
     * Only gold sets this flag. It switches the solid button's gradient and text colour and the
     * note colour. The other themes never reset it, so gold followed by blue keeps the gold
     * buttons.
     */
    private boolean goldButton;
    private AlertDialog dialog;
    private TextView bodyView, noteView;
    private Button primaryButton;

    private FancyDialog(Activity host) {
        this.host = host;
    }

    static FancyDialog with(Activity host) {
        return new FancyDialog(host);
    }

    /**
     * Sets the header, the badge colour and the gold button style together.
     */
    FancyDialog gold() {
        header = GOLD_HEADER;
        badgeColor = 0xFFFFC85A;
        goldButton = true;
        return this;
    }

    FancyDialog blue() {
        header = BLUE_HEADER;
        badgeColor = 0xFF2F9BFF;
        return this;
    }

    FancyDialog green() {
        header = GREEN_HEADER;
        badgeColor = 0xFF1CE096;
        return this;
    }

    FancyDialog red() {
        header = RED_HEADER;
        badgeColor = 0xFFFF6B7A;
        return this;
    }

    FancyDialog icon(String icon) {
        this.icon = icon;
        return this;
    }

    FancyDialog image(Drawable image) {
        this.image = image;
        return this;
    }

    FancyDialog title(String title) {
        // Null texts become empty so that show can use isEmpty to hide a view.
        this.title = title == null ? "" : title;
        return this;
    }

    FancyDialog body(String body) {
        this.body = body == null ? "" : body;
        return this;
    }

    FancyDialog note(String note) {
        this.note = note == null ? "" : note;
        return this;
    }

    FancyDialog extra(View extra) {
        this.extra = extra;
        return this;
    }

    FancyDialog cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    FancyDialog onDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    /**
     * With a null text the button is left out. A button with a null action only dismisses the
     * dialog.
     */
    FancyDialog primary(String text, Runnable action) {
        primary = text;
        onPrimary = action;
        return this;
    }

    FancyDialog secondary(String text, Runnable action) {
        secondary = text;
        onSecondary = action;
        return this;
    }

    FancyDialog tertiary(String text, Runnable action) {
        tertiary = text;
        onTertiary = action;
        return this;
    }

    /**
     * Returns null until show has succeeded.
     */
    AlertDialog dialog() {
        return dialog;
    }

    Button primaryButton() {
        return primaryButton;
    }

    /**
     * Updates the body of a shown card and hides it when the value is empty. The value must not be
     * null, and before show nothing happens.
     */
    void setBody(String value) {
        if (bodyView != null) {
            bodyView.setText(value);
            bodyView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    void setNote(String value) {
        if (noteView != null) {
            noteView.setText(value);
            noteView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Set by keepOpenOnPrimary and read when the primary button is clicked.
     */
    private boolean keepOpen;

    AlertDialog show() {
        // A finishing or destroyed activity cannot host a dialog, so show builds nothing and
        // returns null.
        if (host.isFinishing() || host.isDestroyed()) return null;
        int pad = ViralUi.dp(host, 24);
        FrameLayout holder = new FrameLayout(host);
        LinearLayout card = ViralUi.column(host);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF17181B);
        // The card's corner radius reuses the 24 dp padding value.
        cardBg.setCornerRadius(pad);
        cardBg.setStroke(ViralUi.dp(host, 1), 0x33FFFFFF);
        card.setBackground(cardBg);
        // Clipping to the outline keeps the square-cornered header inside the rounded card.
        card.setClipToOutline(true);

        FrameLayout headerView = new FrameLayout(host);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, header);
        // The eight values are x/y radius pairs starting at top-left and going clockwise. So only
        // the top two corners are rounded, to match the card.
        gradient.setCornerRadii(new float[]{pad, pad, pad, pad, 0, 0, 0, 0});
        headerView.setBackground(gradient);

        View glow = new View(host);
        GradientDrawable glowBg = new GradientDrawable();
        glowBg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Masking with 0x00FFFFFF keeps the badge colour's RGB and the OR sets a new alpha. For
        // example, 0xFF2F9BFF becomes 0x662F9BFF, which fades out to fully transparent at the
        // edge.
        glowBg.setColors(new int[]{(badgeColor & 0x00FFFFFF) | 0x66000000, 0x00000000});
        glowBg.setGradientRadius(ViralUi.dp(host, 90));
        glow.setBackground(glowBg);
        headerView.addView(glow, new FrameLayout.LayoutParams(ViralUi.dp(host, 200), ViralUi.dp(host, 200), Gravity.CENTER));

        View badge;
        // An image replaces the emoji badge and is drawn larger, at 96 dp against 84 dp.
        if (image != null) {
            ImageView picture = new ImageView(host);
            picture.setImageDrawable(image);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setClipToOutline(true);
            picture.setBackground(ViralUi.shape(host, 0xFF0F1012, 22));
            badge = picture;
        } else {
            TextView emoji = new TextView(host);
            emoji.setText(icon);
            emoji.setTextSize(40);
            emoji.setGravity(Gravity.CENTER);
            GradientDrawable orb = new GradientDrawable();
            orb.setShape(GradientDrawable.OVAL);
            // The same alpha masking gives a fill that fades between two alphas and a more opaque
            // ring, all in the badge colour.
            orb.setColors(new int[]{(badgeColor & 0x00FFFFFF) | 0x55000000, (badgeColor & 0x00FFFFFF) | 0x22000000});
            orb.setStroke(ViralUi.dp(host, 2), (badgeColor & 0x00FFFFFF) | 0xAA000000);
            emoji.setBackground(orb);
            badge = emoji;
        }
        int badgeSize = image != null ? ViralUi.dp(host, 96) : ViralUi.dp(host, 84);
        headerView.addView(badge, new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.CENTER));
        // -1 means MATCH_PARENT and -2 means WRAP_CONTENT in these layout params. The header is
        // full width and 132 dp tall.
        card.addView(headerView, new LinearLayout.LayoutParams(-1, ViralUi.dp(host, 132)));

        LinearLayout content = ViralUi.column(host);
        int contentPadding = ViralUi.dp(host, 22);
        content.setPadding(contentPadding, ViralUi.dp(host, 16), contentPadding, contentPadding);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView heading = ViralUi.text(host, title, 21, 0xFFFAFAFA, true);
        heading.setGravity(Gravity.CENTER);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(heading, new LinearLayout.LayoutParams(-1, -2));

        bodyView = ViralUi.text(host, body, 15, 0xFFD6D7DA, false);
        bodyView.setGravity(Gravity.CENTER);
        bodyView.setLineSpacing(ViralUi.dp(host, 3), 1.0f);
        bodyView.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        ViralUi.add(content, bodyView, 10);

        if (extra != null) ViralUi.add(content, extra, 14);

        // The note is warm yellow under the gold theme and light blue otherwise.
        noteView = ViralUi.text(host, note, 13, goldButton ? 0xFFFFCD60 : 0xFF8FD8FF, true);
        noteView.setGravity(Gravity.CENTER);
        noteView.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        ViralUi.add(content, noteView, 10);
        card.addView(content, new LinearLayout.LayoutParams(-1, -2));

        AlertDialog.Builder builder = new AlertDialog.Builder(host).setView(holder).setCancelable(cancelable);
        // The dialog is created before the buttons because their click handlers read the dialog
        // field to dismiss it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);

        if (primary != null) {
            primaryButton = bigButton(primary, true, onPrimary);
            ViralUi.add(content, primaryButton, 18);
        }
        if (secondary != null) ViralUi.add(content, bigButton(secondary, false, onSecondary), 10);
        // The tertiary action is a plain text link. It always dismisses before running its
        // optional action.
        if (tertiary != null) {
            TextView skip = ViralUi.text(host, tertiary, 14, 0xFFB8B8BA, true);
            skip.setGravity(Gravity.CENTER);
            skip.setPadding(0, ViralUi.dp(host, 8), 0, ViralUi.dp(host, 2));
            skip.setOnClickListener(view -> {
                dialog.dismiss();
                if (onTertiary != null) onTertiary.run();
            });
            ViralUi.add(content, skip, 6);
        }
        // onDismiss runs however the dialog closes, including after any button click or a cancel.
        if (onDismiss != null) dialog.setOnDismissListener(value -> onDismiss.run());
        holder.addView(card, new FrameLayout.LayoutParams(-1, -2));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is styled after dialog.show(). Its transparent background lets the card's
            // rounded corners show instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            int margin = ViralUi.dp(host, 36);
            // Width is the smaller of 430 dp and the screen width minus 36 dp. At density 3 on a
            // 1080 px screen that is min(1290, 972) = 972 px.
            window.setLayout(Math.min(ViralUi.dp(host, 430), host.getResources().getDisplayMetrics().widthPixels - margin), -2);
            window.setDimAmount(0.72f);
        }
        TvEdition.dialog(dialog);
        // When TvEdition.on reports true, focus moves to the primary button so it starts selected.
        if (primaryButton != null && TvEdition.on(host)) primaryButton.requestFocus();

        // The card pops in from 88% scale and zero alpha with a slight overshoot. The glow fades
        // in after 150 ms and the badge springs up from 40% after 120 ms.
        card.setScaleX(0.88f);
        card.setScaleY(0.88f);
        card.setAlpha(0f);
        card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(360)
                .setInterpolator(new OvershootInterpolator(1.25f)).start();
        glow.setAlpha(0f);
        glow.animate().alpha(1f).setStartDelay(150).setDuration(700).setInterpolator(new DecelerateInterpolator()).start();
        badge.setScaleX(0.4f);
        badge.setScaleY(0.4f);
        badge.animate().scaleX(1f).scaleY(1f).setStartDelay(120).setDuration(520)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();
        return dialog;
    }

    private Button bigButton(String text, boolean solid, Runnable action) {
        // The empty listener passed here is replaced by setOnClickListener below, since a view
        // keeps only one click listener.
        Button button = ViralUi.button(host, text, solid, () -> {
        });
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(ViralUi.dp(host, 50));
        if (solid) {
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    goldButton ? new int[]{0xFFFFE08A, 0xFFD9A03C} : new int[]{0xFF2FD3A0, 0xFF1CE096});
            bg.setCornerRadius(ViralUi.dp(host, 26));
            button.setBackground(bg);
            button.setTextColor(goldButton ? 0xFF2B1A02 : 0xFF07140F);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF26282D);
            bg.setCornerRadius(ViralUi.dp(host, 26));
            button.setBackground(bg);
            button.setTextColor(0xFFFAFAFA);
        }
        button.setOnClickListener(view -> {
            // The secondary button always dismisses. The primary button stays open only when
            // keepOpen is set and it has an action, so that action can update the card through
            // setBody or setNote or close it with dismiss.
            if (!solid || action == null || !keepOpen) dialog.dismiss();
            if (action != null) action.run();
        });
        // Each button is full width with a fixed 50 dp height.
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, ViralUi.dp(host, 50)));
        return button;
    }

    /** Primary action runs without dismissing the dialog. */
    FancyDialog keepOpenOnPrimary() {
        keepOpen = true;
        return this;
    }
}
