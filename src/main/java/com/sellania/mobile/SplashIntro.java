/*
 * Shows a one-time launch overlay on top of the activity's window decor view. It shows either a
 * user-supplied image or an animated logo, title, tagline and loading bar. The static shown flag
 * and the savedInstance check limit the intro to the first launch in a process. Every other path
 * jumps straight to post. Run builds the whole view tree in its constructor and animates it in
 * start. finish, or the image path's own timer, fades the overlay out, removes it, and then calls
 * post and AfterSplashAd. The finished flag keeps that hand-off to a single run.
 */
package com.sellania.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public final class SplashIntro {

    /**
     * Default colour passed to AppUi.splashBackground when no other background is supplied.
     */
    private static final int BACKGROUND = 0xFF101114;
    private static final float START_DP = 134.5f;
    /**
     * GROW is the logo's final scale and RISE_DP is how far the logo, glow and rings sit above
     * centre. HOLD_MS is the reference length that the configured hold is measured against to get
     * speed.
     */
    private static final float GROW = 1.36f;
    private static final float RISE_DP = 58f;
    private static final long HOLD_MS = 2150;
    /**
     * Static, so it lasts for the process: a later activity instance in the same process gets no
     * intro.
     */
    private static boolean shown;

    private SplashIntro() { }

    /**
     * Skipped intros and exceptions thrown while building still reach post, so the follow-up
     * prompts run on every path.
     */
    public static void show(Activity activity, Bundle savedInstance) {
        if (shown || savedInstance != null || activity == null) {
            post(activity);
            return;
        }
        shown = true;
        try {
            new Run(activity).start();
        } catch (RuntimeException e) {
            // If the intro fails, still hand off to the follow-up prompts.
            post(activity);
        }
    }

    /**
     * Both tasks check the activity again when they run, because the delays can outlive it. The
     * push prompt also needs window focus, so it is skipped whenever another window holds focus at
     * 9 s.
     */
    private static void post(Activity activity) {
        if (activity != null) {
            // Invite notice first, then the background push prompt.
            Api.MAIN.postDelayed(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Invites.start(activity);
            }, 600);
        }
        if (activity != null) Api.MAIN.postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
            Push.askBackground(activity);
        }, 9_000);
    }

    private static final class Run {
        final Activity activity;
        final ViewGroup decor;
        final boolean animate;
        final long hold;
        final float speed;
        final File customImage;
        final FrameLayout overlay;
        final FrameLayout logo;
        final View glow, sweep, progress;
        final View[] rings = new View[2];
        final LinearLayout words;
        final TextView title, tagline;
        /**
         * Guard read by finish, the image path's end timer, breathe and the pulse listener, so the
         * fade-out and hand-off happen once.
         */
        boolean finished;

        Run(Activity activity) {
            this.activity = activity;
            hold = AppUi.splashMs(activity);
            // speed scales every animation timing to the configured hold. A hold of 2150 gives
            // 1.0, and 1075 gives 0.5, so the 820 ms logo grow becomes 410 ms. 10000 would give
            // 4.65 and is clamped to 2.5.
            speed = Math.max(0.15f, Math.min(2.5f, hold / (float) HOLD_MS));
            customImage = AppUi.splashImage(activity);
            decor = (ViewGroup) activity.getWindow().getDecorView();
            // Below API 26 there is no system query, so animation is always on.
            animate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();

            overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(AppUi.splashBackground(activity, BACKGROUND));
            // Clickable so touches during the intro never reach the content underneath.
            overlay.setClickable(true);
            overlay.setContentDescription("Movies SellaNia");

            glow = new View(activity);
            GradientDrawable halo = new GradientDrawable();
            halo.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            halo.setColors(new int[]{0x7A2F9BFF, 0x302F9BFF, 0x00101114});
            halo.setGradientRadius(dp(190));
            glow.setBackground(halo);
            glow.setAlpha(0f);
            overlay.addView(glow, centered(dp(380), dp(380)));

            for (int i = 0; i < rings.length; i++) {
                View ring = new View(activity);
                GradientDrawable stroke = new GradientDrawable();
                stroke.setShape(GradientDrawable.OVAL);
                stroke.setStroke(dp(2), 0xAA5CC4FF);
                ring.setBackground(stroke);
                ring.setAlpha(0f);
                rings[i] = ring;
                // Both rings share the same centred box. Their vertical offset, scale and fade are
                // set later in ring.
                overlay.addView(ring, centered(dp(182.92f), dp(182.92f)));
            }

            logo = new FrameLayout(activity);
            ImageView mark = new ImageView(activity);
            // Resource resolved by name.
            mark.setImageResource(ViralUi.drawable(activity, "vt_splash_logo"));
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.addView(mark, new FrameLayout.LayoutParams(-1, -1));
            sweep = new View(activity);
            sweep.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}));
            sweep.setRotation(18f);
            sweep.setAlpha(0f);
            logo.addView(sweep, new FrameLayout.LayoutParams(dp(56.49f), dp(215.2f), Gravity.CENTER));
            // The radius comes from the unscaled size. Scaling is applied to the whole view, so
            // the clipped outline grows along with the logo.
            final float corner = dp(START_DP) * 0.20f; // the logo's own 20% corner radius
            logo.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
                }
            });
            logo.setClipToOutline(true);
            logo.setAlpha(0f);
            overlay.addView(logo, centered(dp(START_DP), dp(START_DP)));

            words = new LinearLayout(activity);
            words.setOrientation(LinearLayout.VERTICAL);
            words.setGravity(Gravity.CENTER_HORIZONTAL);
            title = new TextView(activity);
            title.setText("Movies SellaNia");
            title.setTextSize(36);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setTextColor(0xFFFFFFFF);
            title.setIncludeFontPadding(false);
            title.setSingleLine(true);
            title.setShadowLayer(dp(14), 0, 0, 0xCC2F8FFF);
            title.setAlpha(0f);
            words.addView(title, new LinearLayout.LayoutParams(-2, -2));
            tagline = new TextView(activity);
            tagline.setText("MOVIES  ·  SERIES  ·  LIVE TV");
            tagline.setTextSize(13);
            tagline.setLetterSpacing(0.18f);
            tagline.setTextColor(0xFFA9BFD6);
            tagline.setTypeface(Typeface.DEFAULT_BOLD);
            tagline.setAlpha(0f);
            LinearLayout.LayoutParams tagGap = new LinearLayout.LayoutParams(-2, -2);
            tagGap.topMargin = dp(12);
            words.addView(tagline, tagGap);
            progress = new View(activity);
            progress.setAlpha(0f);
            LinearLayout.LayoutParams barGap = new LinearLayout.LayoutParams(dp(132), dp(3));
            barGap.topMargin = dp(26);
            words.addView(progress, barGap);
            // Pinned to the top. placeWords supplies the real offset through topMargin once the
            // overlay's height is known.
            overlay.addView(words, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            // The word group is anchored under the final logo box.
            overlay.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    placeWords());
        }

        /**
         * Rounds and keeps at least 1 ms, so even scaledMs(0) returns 1. At speed 0.15, 80 becomes
         * 12.
         */
        long scaledMs(long value) {
            return Math.max(1, Math.round(value * speed));
        }

        void start() {
            // A custom image that decodes replaces the whole animated intro. If decoding fails,
            // the animated path runs instead.
            if (customImage != null && showImage()) return;
            decor.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
            // The final pose below matches where the animated path ends, so both paths look the
            // same when they hand off.
            if (!animate) {
                // Reduced-motion: the finished composition, held for the same span.
                logo.setAlpha(1f);
                logo.setScaleX(GROW);
                logo.setScaleY(GROW);
                logo.setTranslationY(-dp(RISE_DP));
                glow.setAlpha(1f);
                glow.setTranslationY(-dp(RISE_DP));
                title.setAlpha(1f);
                tagline.setAlpha(1f);
                overlay.postDelayed(this::finish, hold);
                return;
            }

            glow.setScaleX(0.55f);
            glow.setScaleY(0.55f);
            glow.setTranslationY(-dp(RISE_DP));
            glow.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setStartDelay(scaledMs(80)).setDuration(scaledMs(800))
                    .setInterpolator(new DecelerateInterpolator(1.4f)).start();

            logo.setScaleX(0.78f);
            logo.setScaleY(0.78f);
            logo.setAlpha(1f);
            logo.animate().scaleX(GROW).scaleY(GROW).translationY(-dp(RISE_DP))
                    .setStartDelay(scaledMs(60)).setDuration(scaledMs(820))
                    .setInterpolator(new OvershootInterpolator(1.15f)).start();

            // At speed 1 the two rings start at 420 and 940 ms.
            for (int i = 0; i < rings.length; i++) ring(rings[i], scaledMs(420 + (long) i * 520L));

            title.setTranslationY(dp(26));
            title.animate().alpha(1f).translationY(0f)
                    .setStartDelay(scaledMs(430)).setDuration(scaledMs(620))
                    .setInterpolator(new DecelerateInterpolator(1.8f)).start();
            // Letter spacing tightens from 0.42 to 0.03 em while the title rises.
            ValueAnimator spacing = ValueAnimator.ofFloat(0.42f, 0.03f);
            spacing.setStartDelay(scaledMs(430)); spacing.setDuration(scaledMs(950));
            spacing.setInterpolator(new DecelerateInterpolator(2.0f));
            spacing.addUpdateListener(a -> title.setLetterSpacing((float) a.getAnimatedValue()));
            spacing.start();
            // The gradient depends on the title's width, which keeps changing as the spacing
            // animates, so it is rebuilt on every layout.
            title.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> shadeTitle());

            tagline.setTranslationY(dp(14));
            tagline.animate().alpha(1f).translationY(0f)
                    .setStartDelay(scaledMs(700)).setDuration(scaledMs(520))
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();

            // One light pass across the logo, then the loading bar.
            float travel = dp(START_DP) * 1.25f;
            sweep.setTranslationX(-travel);
            sweep.animate().alpha(1f).translationX(travel)
                    .setStartDelay(scaledMs(900)).setDuration(scaledMs(950))
                    .setInterpolator(new AccelerateInterpolator(0.7f))
                    .withEndAction(() -> sweep.setAlpha(0f)).start();
            // The progress bar's shimmer uses a fixed 1100 ms period, not the speed-scaled
            // timings.
            new Shine(new int[]{0xFF1E2A3A, 0xFF22324A}, dp(2), 0, 0, 221, 1100)
                    .attach(progress);
            progress.animate().alpha(1f).setStartDelay(scaledMs(950)).setDuration(scaledMs(300)).start();

            // The pulse begins when the grow and overshoot should be about done.
            logo.postDelayed(this::breathe, scaledMs(950));
            overlay.postDelayed(this::finish, hold);
            // Taps only skip the intro after a short delay.
            overlay.postDelayed(() -> overlay.setOnClickListener(v -> finish()), Math.min(700, hold / 2));
        }

        /**
         * The first decode reads only the size. The sample size then doubles while the halved
         * width still reaches the screen width. For a 4000 px image on a 1080 px screen: 2000 ≥
         * 1080 gives 2, then 1000 < 1080 stops, so 2000 px is decoded. An OutOfMemoryError or null
         * result returns false.
         */
        private boolean showImage() {
            Bitmap photo;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(customImage.getPath(), bounds);
                int target = activity.getResources().getDisplayMetrics().widthPixels;
                while (bounds.outWidth / (options.inSampleSize * 2) >= target) options.inSampleSize *= 2;
                photo = BitmapFactory.decodeFile(customImage.getPath(), options);
            } catch (RuntimeException | OutOfMemoryError e) { return false; }
            if (photo == null) return false;
            ImageView view = new ImageView(activity);
            view.setImageBitmap(photo);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Drops the animated views built in the constructor, so only the image is shown.
            overlay.removeAllViews();
            overlay.addView(view, new FrameLayout.LayoutParams(-1, -1));
            decor.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
            view.setAlpha(0f);
            view.setScaleX(1.04f);
            view.setScaleY(1.04f);
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(Math.min(350, hold / 2)).start();
            // The fade length is a third of the hold, clamped to 150..300 ms. A hold of 2150 gives
            // 300, and a hold of 300 gives 150.
            Runnable end = () -> {
                if (finished) return;
                finished = true;
                overlay.setOnClickListener(null);
                overlay.animate().alpha(0f).setDuration(Math.min(300, Math.max(150, hold / 3)))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                overlay.animate().setListener(null);
                                if (overlay.getParent() == decor) decor.removeView(overlay);
                                post(activity);
                                AfterSplashAd.maybeShow(activity);
                            }
                        }).start();
            };
            overlay.postDelayed(end, hold);
            // A tap ends the image intro early, as in the animated path.
            overlay.setOnClickListener(v -> end.run());
            return true;
        }

        /**
         * Plays twice (repeat count 1). Each pass grows the ring from 0.92 to 1.97 and fades it
         * from 0.75 to 0.
         */
        private void ring(View view, long delay) {
            view.setTranslationY(-dp(RISE_DP));
            ValueAnimator wave = ValueAnimator.ofFloat(0f, 1f);
            wave.setStartDelay(delay); wave.setDuration(scaledMs(1500)); wave.setRepeatCount(1);
            wave.setInterpolator(new DecelerateInterpolator(1.3f));
            wave.addUpdateListener(a -> {
                float p = (float) a.getAnimatedValue();
                float scale = 0.92f + 1.05f * p;
                view.setScaleX(scale); view.setScaleY(scale);
                view.setAlpha((1f - p) * 0.75f);
            });
            wave.start();
        }

        /**
         * Pulses between GROW and 3.5% larger. The listener's finished check cancels this endless
         * loop once the intro ends.
         */
        private void breathe() {
            if (finished) return;
            ValueAnimator pulse = ValueAnimator.ofFloat(GROW, GROW * 1.035f);
            pulse.setDuration(scaledMs(700)); pulse.setRepeatMode(ValueAnimator.REVERSE); pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setInterpolator(new DecelerateInterpolator());
            pulse.addUpdateListener(a -> {
                if (finished) { a.cancel(); return; }
                float v = (float) a.getAnimatedValue();
                logo.setScaleX(v); logo.setScaleY(v);
            });
            pulse.start();
        }

        private void shadeTitle() {
            int width = title.getWidth();
            // Before the first layout the width is 0, and a zero-length gradient is skipped.
            if (width <= 0) return;
            title.getPaint().setShader(new LinearGradient(0, 0, width, 0,
                    new int[]{0xFFE9F1FF, 0xFFFFFFFF, 0xFF8FD0FF, 0xFF3FA3FF},
                    new float[]{0f, 0.35f, 0.70f, 1f}, Shader.TileMode.CLAMP));
            title.invalidate();
        }

        /**
         * With density 1 and height 800, the logo centre is 400-58=342 and half its grown size is
         * round(91.46)=91. That puts the bottom at 433 and the words at 463.
         */
        private void placeWords() {
            int height = overlay.getHeight();
            if (height <= 0) return;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) words.getLayoutParams();
            int logoCenter = height / 2 - dp(RISE_DP);
            int logoBottom = logoCenter + Math.round(dp(START_DP) * GROW / 2f);
            int top = logoBottom + dp(30);
            // setLayoutParams requests another layout, which fires this listener again. Updating
            // only on change stops a layout loop.
            if (params.topMargin != top) { params.topMargin = top; words.setLayoutParams(params); }
        }

        /**
         * The logo swells while the words and overlay fade. The end listener removes the overlay
         * only if it is still attached to the decor view, then runs post and AfterSplashAd.
         */
        private void finish() {
            if (finished) return;
            finished = true;
            overlay.setOnClickListener(null);
            overlay.setClickable(false); // never hold the UI after collapse starts
            logo.animate().cancel();
            logo.animate().scaleX(GROW * 1.18f).scaleY(GROW * 1.18f)
                    .setStartDelay(scaledMs(0))
                    .setDuration(scaledMs(380)).setInterpolator(new AccelerateInterpolator(1.2f)).start();
            words.animate().alpha(0f).translationY(-dp(10))
                    .setStartDelay(scaledMs(0))
                    .setDuration(scaledMs(260)).start();
            overlay.animate().alpha(0f).setStartDelay(scaledMs(90)).setDuration(scaledMs(380))
                    .setInterpolator(new LinearInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            overlay.animate().setListener(null);
                            if (overlay.getParent() == decor) decor.removeView(overlay);
                            post(activity);
                            AfterSplashAd.maybeShow(activity);
                        }
                    }).start();
        }

        /**
         * Converts using the current display density, rounded to whole pixels.
         */
        private int dp(float value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        private FrameLayout.LayoutParams centered(int width, int height) {
            return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        }
    }
}
