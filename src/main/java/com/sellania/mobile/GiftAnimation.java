/*
 * Decorative view that draws a gift box whose lid lifts while confetti bursts out, repeated on a
 * timer. Attach, window focus and visibility changes all call restart, which cancels pending work
 * and schedules open 550 ms later, but only while visible. open animates phase from 0 to 1 over
 * 980 ms and reposts itself every 2200 ms, leaving a 1220 ms pause with the box closed. onDraw
 * derives every position from phase, and detaching stops everything.
 */
package com.sellania.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class GiftAnimation extends View {
    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path bow = new android.graphics.Path();
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the posts made with it.
     */
    private final Runnable replay = this::open;
    private ValueAnimator animation;
    /**
     * At both 0 and 1 the drawing is the closed box with no confetti, because sin(pi*phase) is 0
     * there.
     */
    private float phase;
    private static final int[] CONFETTI = {
        0xffffe5a1, 0xffffc159, 0xff58eab7, 0xffff9fa4, 0xffb3e8ff,
        0xffffe5a1, 0xff58eab7
    };

    GiftAnimation(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The bow's two loops meet at (24,20) in the 48x52 drawing grid.
        bow.moveTo(24, 20);
        bow.cubicTo(12, 19, 12, 10, 17, 12);
        bow.cubicTo(20, 13, 22, 17, 24, 20);
        bow.cubicTo(26, 17, 28, 13, 31, 12);
        bow.cubicTo(36, 10, 36, 19, 24, 20);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        restart();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        restart();
    }

    private boolean visible() {
        // On API 26 and later, disabling animators system-wide keeps the box still.
        return isAttachedToWindow() && isShown() && hasWindowFocus()
            && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled());
    }

    private void restart() {
        // Stopping first keeps repeated focus or visibility events from stacking several delayed
        // posts.
        stop();
        if (visible()) postDelayed(replay, 550);
    }

    private void stop() {
        removeCallbacks(replay);
        if (animation != null) animation.cancel();
        // Resetting phase redraws the box closed after a cancel.
        phase = 0f;
        invalidate();
    }

    private void open() {
        // Conditions are checked again because focus or visibility may have changed during the
        // delay.
        if (!visible()) return;
        animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(980);
        animation.setInterpolator(new LinearInterpolator());
        animation.addUpdateListener(done -> {
            phase = (Float) done.getAnimatedValue();
            invalidate();
        });
        animation.start();
        // The next cycle is posted from the start of this one, so cycles are 2200 ms apart.
        postDelayed(replay, 2200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing is laid out on a 48x52 grid, scaled to fit and centred
        float scale = Math.min(getWidth() / 48f, getHeight() / 52f);
        canvas.save();
        canvas.translate((getWidth() - 48f * scale) / 2f, (getHeight() - 52f * scale) / 2f);
        canvas.scale(scale, scale);
        double angle = phase * 3.141592653589793;
        // burst rises from 0 to 1 at phase 0.5 and falls back, driving both the confetti height
        // and the lid lift.
        float burst = (float) Math.sin(angle);
        if (phase > 0f && phase < 1f) {
            for (int i = 0; i < CONFETTI.length; i++) {
                // i-3 runs from -3 to 3, so the pieces spread evenly about x=24, and their spacing
                // widens from 2 to 6 units as phase grows.
                float side = (i - 3) * (2f + phase * 4f);
                float x = 24f + side;
                // i%3 gives three peak heights of 11, 16 and 21 units.
                float y = 27f - burst * (11 + (i % 3) * 5) - phase * 4f;
                paint.setColor(CONFETTI[i]);
                // Alpha is 255*min(1, 3*burst), fully opaque for phase between about 0.11 and
                // 0.89.
                paint.setAlpha(Math.round(255f * Math.min(1f, burst * 3f)));
                canvas.save();
                canvas.rotate(i * 27 + phase * 170f, x, y);
                canvas.drawRoundRect(x - 1.25f, y - 1.7f, x + 1.25f, y + 1.7f, .7f, .7f, paint);
                canvas.restore();
            }
        }
        // The box body is drawn before the lid so the lid covers its top edge.
        round(canvas, 7, 23, 41, 46, 4, 0xffffdf85);
        round(canvas, 8, 25, 40, 45, 3, 0xffd48c28);
        round(canvas, 8, 25, 39, 41, 3, 0xffe6a940);
        round(canvas, 20.5f, 24, 27.5f, 45, 1, 0xffffdf77);
        paint.setColor(0x773f2011);
        canvas.drawOval(9, 23, 39, 30, paint);
        canvas.save();
        // The lid lifts and tilts with the burst
        canvas.translate(0f, -8f * burst);
        // At full burst the lid rises 8 units and tilts 14 degrees counter-clockwise about
        // (24,23).
        canvas.rotate(-14f * burst, 24f, 23f);
        paint.setColor(0xffffdf7e);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawPath(bow, paint);
        // The paint is shared, so FILL must be restored before the lid rectangles and the next
        // frame.
        paint.setStyle(android.graphics.Paint.Style.FILL);
        round(canvas, 5.5f, 19, 42.5f, 29, 3, 0xffedb74e);
        round(canvas, 6, 19, 42, 23.5f, 2, 0xffffdc7b);
        round(canvas, 20.5f, 19, 27.5f, 29, 1, 0xffffefae);
        canvas.restore();
        // The two restores match the saves made before scaling and before moving the lid.
        canvas.restore();
    }

    private void round(Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }
}
