/*
 * Draws a vertical level pill for the gesture overlay: a dark rounded body, an icon at the top, a
 * track filled from the bottom in proportion to the level, and the value as text. setLevel stores
 * the value and redraws, and onDraw lays everything out from the view's current size.
 */
package com.sellania.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

final class PlayerLevel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fraction;
    private boolean brightness;
    private String percent = "0%";
    /**
     * Each icon is null when the app has no drawable with that name, and onDraw then leaves the
     * icon out.
     */
    private final Drawable brightnessIcon = icon("ic_player_brightness");
    private final Drawable volumeIcon = icon("ic_player_volume");

    PlayerLevel(Context context) {
        super(context);
        setTag("vt-player-level");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The label shows the raw value, not a computed percentage; volume 150 of 200 reads "150%"
     * with a fill of 0.75.
     */
    void setLevel(boolean brightness, int percent, int max) {
        this.brightness = brightness;
        fraction = Math.max(0f, Math.min(1f, percent / (float) max));
        this.percent = percent + "%";
        setContentDescription((brightness ? "Brightness " : "Volume ") + this.percent);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float center = width / 2f;
        paint.setColor(0xb5161920);
        canvas.drawRoundRect(0, 0, width, height, dp(12), dp(12), paint);

        Drawable icon = brightness ? brightnessIcon : volumeIcon;
        if (icon != null) {
            int size = dp(9);
            icon.setBounds((int) center - size, dp(9), (int) center + size, dp(9) + size * 2);
            icon.draw(canvas);
        }

        // The track runs from 34 dp below the top to 30 dp above the bottom. It is skipped when
        // the view is too short to leave any room.
        float top = dp(34);
        float bottom = height - dp(30);
        if (bottom > top) {
            float half = dp(3);
            paint.setColor(0x58ffffff);
            canvas.drawRoundRect(center - half, top, center + half, bottom, half, half, paint);
            paint.setColor(0xff29c6e0);
            // For example, an 80 px track at fraction 0.75 fills 60 px upward from the bottom.
            float filled = (bottom - top) * fraction;
            if (filled > 0) {
                canvas.drawRoundRect(center - half, bottom - filled, center + half, bottom, half, half, paint);
            }
        }

        paint.setColor(0xffffffff);
        paint.setTextSize(dp(11));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(percent, center, height - dp(10), paint);
    }

    private int dp(int value) {
        return PlayerInteraction.dp(getContext(), value);
    }

    private Drawable icon(String name) {
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        if (id == 0) return null;
        // mutate keeps the white tint from affecting other users of the same drawable.
        Drawable drawable = getContext().getDrawable(id).mutate();
        drawable.setTint(0xffffffff);
        return drawable;
    }
}
