/*
 * Shows reward celebrations (coin, Premium and friend dialogs) one at a time, and turns reward
 * feed notices into those dialogs or into system notifications. enqueue posts to Api.MAIN and
 * either runs the dialog or parks it in QUEUE while another is showing. Every dialog path must
 * call next() exactly once, on dismiss, on a failed show or on a finished activity, or later
 * celebrations stall. A per-session coin balance in shared preferences lets balance() celebrate
 * only real increases, and expect() raises it for coins already celebrated.
 */
package com.sellania.mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class Celebrate {
    static final String FEED = "/onstream-client/rewards/feed";
    private static final String PREFS = "sellania_celebrate";
    private static final String CHANNEL = "sellania_rewards";
    /**
     * QUEUE and showing form the single-dialog gate. enqueue reads and writes them only inside its
     * Api.MAIN post.
     */
    private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
    private static boolean showing;
    private static boolean feedRunning;
    /**
     * This holds the elapsedRealtime of the last feed request that started, and 0 means none yet.
     * It is set when the request starts, so a failed fetch also waits the full minute.
     */
    private static long lastFeed;

    private Celebrate() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String balanceKey(Context context) {
        // The key is derived from the current session key, so each session keeps its own balance
        // baseline.
        return "bal_" + Notices.deliveryKey(Api.get(context).sessionKey());
    }

    /**
     * Raises the stored baseline by coins that were already celebrated, so the next balance() call
     * does not celebrate them again. With 50 stored, expect(30) stores 80, and balance(80) then
     * shows nothing. The call does nothing when no baseline exists yet, and negative amounts add
     * 0.
     */
    static void expect(Context context, int coins) {
        SharedPreferences p = prefs(context);
        String key = balanceKey(context);
        int previous = p.getInt(key, -1);
        if (previous >= 0) {
            p.edit().putInt(key, previous + Math.max(0, coins)).apply();
        }
    }

    /**
     * Always stores the new balance. The first call only records it and shows nothing. After that,
     * a rise from 80 to 95 shows "+15 coins!" with "New balance: 95 coins". A drop or an unchanged
     * balance shows nothing.
     */
    static void balance(Activity activity, int coins, String reason) {
        if (activity == null || coins < 0) return;
        SharedPreferences p = prefs(activity);
        String key = balanceKey(activity);
        int previous = p.getInt(key, -1);
        p.edit().putInt(key, coins).apply();
        if (previous >= 0 && coins > previous) {
            int delta = coins - previous;
            enqueue(activity, () -> showCoins(activity, delta, "+" + delta + " coins!",
                    reason == null || reason.isEmpty() ? "Your reward was added to your wallet." : reason, coins));
        }
    }

    static void coins(Activity activity, int amount, String title, String body) {
        if (activity == null || amount <= 0) return;
        // Credits the baseline before showing, so a later server balance that includes these coins
        // does not pop a second dialog.
        expect(activity, amount);
        enqueue(activity, () -> showCoins(activity, amount, title == null ? "+" + amount + " coins!" : title, body, -1));
    }

    static void premium(Activity activity, int days, String title, String body) {
        if (activity == null) return;
        enqueue(activity, () -> showPremium(activity, days, title, body, false));
    }

    private static void enqueue(Activity activity, Runnable run) {
        // When AppUi.rewardPopup is false, the celebration is dropped rather than queued.
        if (!AppUi.rewardPopup(activity)) return;
        Api.MAIN.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (showing) QUEUE.add(run);
            else {
                showing = true;
                run.run();
            }
        });
    }

    /**
     * Clears the gate and then starts the next queued dialog after 250 ms. showing is set back to
     * true at once, so calls arriving during the delay queue behind that dialog.
     */
    private static void next() {
        showing = false;
        Runnable run = QUEUE.poll();
        if (run != null) {
            showing = true;
            Api.MAIN.postDelayed(run, 250);
        }
    }

    private static void showCoins(Activity activity, int amount, String title, String body, int total) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            next();
            return;
        }
        FrameLayout visual = new FrameLayout(activity);
        CoinBurst rain = new CoinBurst(activity, false);
        visual.addView(rain, new FrameLayout.LayoutParams(-1, ViralUi.dp(activity, 120)));
        LinearLayout box = ViralUi.column(activity);
        box.setGravity(Gravity.CENTER);
        TextView number = ViralUi.text(activity, "+0", 40, 0xFFFFCD60, true);
        number.setGravity(Gravity.CENTER);
        box.addView(number, new LinearLayout.LayoutParams(-1, -2));
        TextView word = ViralUi.text(activity, "coins", 15, 0xFFB8B8BA, true);
        word.setGravity(Gravity.CENTER);
        box.addView(word, new LinearLayout.LayoutParams(-1, -2));
        visual.addView(box, new FrameLayout.LayoutParams(-1, ViralUi.dp(activity, 120)));

        // The note is empty when total is -1, which is what the coins() and feed paths pass.
        FancyDialog dialog = FancyDialog.with(activity).gold().icon("\uD83E\uDE99")
                .title(title)
                .body(body == null ? "" : body)
                .note(total >= 0 ? "New balance: " + total + " coins" : "")
                .extra(visual)
                .primary("Awesome!", null)
                .secondary("Earn more coins", () -> MeChrome.openRewards(activity))
                .onDismiss(Celebrate::next);
        // A null from show releases the queue here, because no dismiss callback is expected from
        // this dialog.
        if (dialog.show() == null) {
            next();
            return;
        }
        visual.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        ValueAnimator roll = ValueAnimator.ofInt(0, amount);
        // The duration is amount × 2 + 500 ms, capped at 1400. Thus 100 coins roll for 700 ms, and
        // 450 or more roll for 1400 ms.
        roll.setDuration(Math.min(1400L, amount * 2L + 500L));
        roll.setStartDelay(250L);
        roll.setInterpolator(new DecelerateInterpolator(1.6f));
        roll.addUpdateListener(a -> number.setText("+" + a.getAnimatedValue()));
        roll.start();
        rain.play();
    }

    private static void showPremium(Activity activity, int days, String title, String body, boolean claim) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            next();
            return;
        }
        CoinBurst rain = new CoinBurst(activity, true);
        FrameLayout visual = new FrameLayout(activity);
        visual.addView(rain, new FrameLayout.LayoutParams(-1, ViralUi.dp(activity, 90)));
        TextView badge = ViralUi.text(activity, days > 0 ? "\u265B  " + PremiumUi.duration(days) + " Premium" : "\u265B  Premium", 17, 0xFF2B1A02, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(ViralUi.dp(activity, 16), ViralUi.dp(activity, 8), ViralUi.dp(activity, 16), ViralUi.dp(activity, 8));
        badge.setBackground(PremiumUi.goldPill(activity));
        visual.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        FancyDialog dialog = FancyDialog.with(activity).gold().icon("\uD83D\uDC51")
                .title(title)
                .body(body == null ? "" : body)
                .extra(visual)
                .onDismiss(Celebrate::next);
        // claim is true only for "tier_ready" notices. In that case both buttons open
        // PremiumActivity.
        if (claim) {
            dialog.primary("Claim now", () -> PremiumActivity.open(activity, null))
                    .tertiary("Keep inviting for more", () -> PremiumActivity.open(activity, null));
        } else {
            dialog.primary("Enjoy Premium", null)
                    .secondary("See my Premium", () -> PremiumActivity.open(activity, null));
        }
        if (dialog.show() == null) {
            next();
            return;
        }
        visual.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        rain.play();
    }

    private static void showFriend(Activity activity, String title, String body) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            next();
            return;
        }
        if (FancyDialog.with(activity).green().icon("\uD83D\uDE4C")
                .title(title)
                .body(body)
                .primary("See my progress", () -> PremiumActivity.open(activity, null))
                .tertiary("Close", null)
                .onDismiss(Celebrate::next)
                .show() == null) next();
    }

    /**
     * Polls the reward feed at most once a minute and never with a request already in flight. It
     * needs a signed-in or guest session.
     */
    static void checkFeed(Activity activity) {
        if (activity == null || feedRunning) return;
        long now = SystemClock.elapsedRealtime();
        if (lastFeed != 0 && now - lastFeed < 60_000) return;
        Api api = Api.get(activity);
        if (!api.signedIn() && !api.hasGuestSession()) return;
        feedRunning = true;
        lastFeed = now;
        api.read(() -> api.call(FEED, null), (body, error) -> {
            // The flag is cleared before the finished-activity check, so a closed screen does not
            // block later polls.
            feedRunning = false;
            if (body == null || activity.isFinishing() || activity.isDestroyed()) return;
            JSONArray notices = body.optJSONArray("notices");
            if (notices == null) return;
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.optJSONObject(i);
                if (notice != null) showNotice(activity, notice);
            }
        });
    }

    /**
     * Chooses the dialog in this order: "tier_ready" shows a claim dialog, "friend_joined" shows a
     * friend dialog, and otherwise any positive coins show a coin dialog after crediting the
     * baseline. Everything else shows a Premium dialog. Missing numbers read as 0, so {"days":7}
     * gives a 7-day Premium dialog and {"coins":30} a "+30" roll.
     */
    static void showNotice(Activity activity, JSONObject notice) {
        String kind = notice.optString("kind");
        String title = notice.optString("title", "Reward unlocked!");
        String body = notice.optString("body");
        int days = notice.optInt("days");
        int coins = notice.optInt("coins");
        if ("tier_ready".equals(kind)) {
            enqueue(activity, () -> showPremium(activity, days, title, body, true));
        } else if ("friend_joined".equals(kind)) {
            enqueue(activity, () -> showFriend(activity, title, body));
        } else if (coins > 0) {
            expect(activity, coins);
            enqueue(activity, () -> showCoins(activity, coins, title, body, -1));
        } else {
            enqueue(activity, () -> showPremium(activity, days, title, body, false));
        }
    }

    /**
     * Skips the fetch when UpdatePrompt.resumed() is non-null, when reward notifications are off,
     * or when there is no session. done runs exactly once on every path, and the finally block
     * runs it even if posting throws.
     */
    static void backgroundFeed(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        Api api = Api.get(app);
        if (UpdatePrompt.resumed() != null || !AppUi.rewardNotify(app) || (!api.signedIn() && !api.hasGuestSession())) {
            if (done != null) done.run();
            return;
        }
        api.read(() -> api.call(FEED, null), (body, error) -> {
            try {
                JSONArray notices = body == null ? null : body.optJSONArray("notices");
                // The server can hold back notifications with "notify": false, and the default is
                // to notify.
                if (notices != null && body.optBoolean("notify", true)) notify(app, notices);
            } finally {
                if (done != null) done.run();
            }
        });
    }

    private static void notify(Context context, JSONArray notices) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Notification channels exist only from API 26, and the builder below uses the same check
        // to attach this channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Rewards", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice == null) continue;
            Intent open = new Intent(context, PremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Coin notices open the rewards page of AccountActivity, and all others open
            // PremiumActivity.
            if (notice.optInt("coins") > 0) {
                open = new Intent(context, AccountActivity.class)
                        .putExtra("sellania_page", "rewards")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The request code is the notice id masked to a non-negative int, so each notice gets
            // its own PendingIntent. For example, id 4294967301 masks to 5. FLAG_UPDATE_CURRENT
            // refreshes the extras of a matching one.
            PendingIntent action = PendingIntent.getActivity(context, (int) (notice.optLong("id") & 0x7fffffff), open, flags);
            String message = notice.optString("body");
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL)
                    : new Notification.Builder(context);
            builder.setSmallIcon(ViralUi.drawable(context, "vt_gift"))
                    .setColor(0xFFFFCD60).setContentTitle(notice.optString("title", "Movies SellaNia reward"))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(action).setAutoCancel(true);
            try {
                // Tagging by notice id makes a re-sent notice replace the earlier notification
                // instead of stacking. A SecurityException stops posting the remaining notices.
                manager.notify("vt-reward-" + notice.optLong("id"), 0, builder.build());
            } catch (SecurityException unused) {
                return;
            }
        }
    }

    /**
     * Draws a 1.5-second burst of 26 particles whose angle, speed (0.45 to 1.0) and start spin are
     * fixed when the view is built. Every third particle is a two-circle coin, and the rest are
     * spinning confetti strips.
     */
    static final class CoinBurst extends View {
        private static final int[] CONFETTI = {0xFFFFE5A1, 0xFFFFC159, 0xFF58EAB7, 0xFFFF9FA4, 0xFFB3E8FF};
        private final boolean premium;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] angle = new float[26];
        private final float[] speed = new float[26];
        private final float[] spin = new float[26];
        private final int[] color = new int[26];
        private float phase;

        CoinBurst(Context context, boolean premium) {
            super(context);
            this.premium = premium;
            Random random = new Random();
            for (int i = 0; i < angle.length; i++) {
                angle[i] = (float) (random.nextFloat() * Math.PI * 2.0);
                speed[i] = 0.45f + random.nextFloat() * 0.55f;
                spin[i] = random.nextFloat() * 360f;
                color[i] = CONFETTI[i % CONFETTI.length];
            }
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void play() {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1500);
            animator.setInterpolator(new DecelerateInterpolator(1.4f));
            animator.addUpdateListener(a -> {
                phase = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until play() moves phase above 0.
            if (phase <= 0f) return;
            float centreX = getWidth() / 2f;
            float centreY = getHeight() / 2f;
            // Particles fly out to speed × reach, with vertical spread squashed to 0.6 and a drop
            // of phase² × 35% of the height. In a 360 × 120 px view, reach is min(360, 288) / 2 =
            // 144.
            float reach = Math.min(getWidth(), getHeight() * 2.4f) * 0.5f;
            // Alpha stays full until phase 0.7 and then falls linearly to 0 at 1.0. At phase 0.85,
            // fade is 0.5 and alpha is 127.
            float fade = phase < 0.7f ? 1f : Math.max(0f, 1f - (phase - 0.7f) / 0.3f);
            for (int i = 0; i < angle.length; i++) {
                float distance = speed[i] * reach * phase;
                float x = centreX + (float) Math.cos(angle[i]) * distance;
                float y = centreY + (float) Math.sin(angle[i]) * distance * 0.6f + phase * phase * getHeight() * 0.35f;
                int alpha = (int) (255 * fade);
                if (i % 3 == 0) {
                    // Keeps the colour's RGB and replaces its alpha byte with the fade alpha.
                    paint.setColor(((premium ? 0xFFFFD56E : 0xFFFFC159) & 0x00FFFFFF) | (alpha << 24));
                    float radius = getResources().getDisplayMetrics().density * (premium ? 5f : 7f);
                    canvas.drawCircle(x, y, radius, paint);
                    paint.setColor((alpha << 24) | 0xB8860B);
                    canvas.drawCircle(x, y, radius * 0.55f, paint);
                } else {
                    paint.setColor((color[i] & 0x00FFFFFF) | (alpha << 24));
                    canvas.save();
                    canvas.rotate(spin[i] + phase * 540f, x, y);
                    float w = getResources().getDisplayMetrics().density * 3f;
                    float h = w * 2f;
                    canvas.drawRect(x - w, y - h, x + w, y + h, paint);
                    canvas.restore();
                }
            }
        }
    }
}
