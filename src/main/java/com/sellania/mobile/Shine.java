/*
 * A background drawable that fills a rounded rectangle with a diagonal colour gradient and draws
 * an optional stroked border. At the start of each period it sweeps a soft white highlight band
 * across the shape. A repeating ValueAnimator runs only while the host view is attached to a
 * window and writes phase. draw reads phase to decide whether the band is shown and where it is
 * placed. Paints and geometry are rebuilt in onBoundsChange, so draw does no allocation.
 */
package com.sellania.mobile;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class Shine extends Drawable implements View.OnAttachStateChangeListener {
    static final int GOLD_INK = 0xFF2B1A02;
    static final int SILVER_INK = 0xFF18202B;
    static final int[] GOLD = {0xFFFFF0B8, 0xFFFFD56E, 0xFFD9A03C, 0xFFF6C862};
    static final int[] SILVER = {0xFFFBFCFE, 0xFFDFE4EA, 0xFFAAB3BF, 0xFFE6EAEF};
    static final int[] DARK_GOLD = {0xFF4A3612, 0xFF2A2113, 0xFF17140F};

    private final int[] colors;
    private final float radius;
    private final long period;
    private final int strength;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix move = new Matrix();
    private final RectF box = new RectF();
    private final Path clip = new Path();

    /**
     * A non-null value means the loop is running. start checks it so that repeated attach
     * callbacks never create a second loop.
     */
    private ValueAnimator animator;
    // -1 = rest (no highlight drawn). Otherwise 0..1 sweep position, only used
    // during short bursts at the start of each period.
    private float phase = -1f;

    /**
     * alpha sets the peak opacity of the highlight band and is shifted into the top colour byte,
     * so it is expected in 0..255. periodMs is the length of one full cycle, sweep plus rest.
     */
    Shine(int[] colors, float radiusPx, int borderColor, float borderWidthPx, int alpha, long periodMs) {
        this.colors = colors;
        this.radius = radiusPx;
        this.strength = alpha;
        this.period = periodMs;
        border.setStyle(Paint.Style.STROKE);
        border.setColor(borderColor);
        border.setStrokeWidth(borderWidthPx);
    }

    /**
     * Starts at once if the view is already attached, because the attach callback only fires for
     * future attach events.
     */
    Shine attach(View view) {
        view.setBackground(this);
        view.addOnAttachStateChangeListener(this);
        if (view.isAttachedToWindow()) start();
        return this;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        start();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        stop();
    }

    void start() {
        if (animator != null) return;
        // Skip the loop when the system has animations turned off.
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(period);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            float t = a.getAnimatedFraction();
            // The first 38% of each cycle is the sweep, rescaled to 0..1. The rest of the cycle is
            // idle. With a 1100 ms period, t=0.19 (209 ms) gives phase 0.5, and the band stays
            // hidden for the last 682 ms.
            phase = (t < 0.38f) ? (t / 0.38f) : -1f;
            invalidateSelf();
        });
        animator.start();
    }

    /**
     * phase is reset and a redraw is requested so a stopped drawable never keeps a band frozen
     * mid-sweep.
     */
    void stop() {
        if (animator != null) animator.cancel();
        animator = null;
        phase = -1f;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        box.set(bounds);
        // Insetting by half the stroke width keeps the border stroke, which is centred on box,
        // inside the bounds.
        float half = border.getStrokeWidth() / 2f;
        box.inset(half, half);
        clip.reset();
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);
        // Diagonal body gradient from top-left to bottom-right.
        fill.setShader(new LinearGradient(
                bounds.left, bounds.top, bounds.right, bounds.bottom,
                colors, null, Shader.TileMode.CLAMP));
        // The band is 32% of the width, with a floor of 1 px so the gradient never has zero length
        // on tiny bounds. It slants downward to 35% of the height.
        float w = Math.max(bounds.width() * 0.32f, 1f);
        sweep.setShader(new LinearGradient(
                0f, 0f, w, bounds.height() * 0.35f,
                new int[]{0x00FFFFFF, (strength << 24) | 0xFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        canvas.drawRoundRect(box, radius, radius, fill);
        if (phase >= 0f) {
            float band = b.width() * 0.32f;
            // The band moves from fully off the left edge to fully off the right. At width 100 the
            // band is 32, so x runs from left-32 at phase 0 to left+132 at phase 1.
            move.setTranslate(b.left - band + (b.width() + band * 2f) * phase, b.top);
            sweep.getShader().setLocalMatrix(move);
            canvas.save();
            // Clipping to the rounded path keeps the band from showing outside the corners.
            canvas.clipPath(clip);
            canvas.drawRect(b, sweep);
            canvas.restore();
        }
        // A zero-width stroke is skipped because Android draws width 0 as a hairline.
        if (border.getStrokeWidth() > 0f) {
            canvas.drawRoundRect(box, radius, radius, border);
        }
    }

    @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { fill.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
