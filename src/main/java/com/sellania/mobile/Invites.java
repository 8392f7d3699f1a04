/*
 * Keeps one pending invite code in the sellania_invites preferences and carries it through to
 * redemption. The code comes either from a JSON entry in the APK Signing Block, which start reads
 * once per install, or from remember. redeemPending then sends it to the server through redeem and
 * retries on later launches, up to six times; on success, joined stores the usage-tracking state
 * that ping reports at most once a day. afterSignIn resumes a redeem that needed a session and
 * checks whether Premium held back for sign-in has begun. The rest builds the sign-in card, the
 * prompts and the welcome dialog from the server's JSON replies.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invite codes: picking them up from the APK or a link, redeeming them,
 * reporting daily activity and showing the invite screens.
 */
final class Invites {

    /** ID of the APK Signing Block entry that holds the invite JSON. */
    static final int APK_BLOCK_ID = 0x56544956;

    /**
     * Base server path: redeem, activity and banner append a suffix to it, and afterSignIn calls
     * it bare to read invite and membership state.
     */
    static final String ROUTE = "/onstream-client/invites";
    /**
     * Name of the private preferences file that holds pending, source, attempts, apkChecked,
     * activityDay, tracking, verifyMinutes and signInDays.
     */
    static final String PREFS = "sellania_invites";

    /**
     * Accepted code shape, matched against the whole string: 4 to 32 letters, digits, underscores
     * or hyphens, so "ab" or a code containing a space is rejected.
     */
    private static final String CODE = "[A-Za-z0-9_-]{4,32}";
    /**
     * Process-wide guard so that start does its work once, however many activities call it.
     */
    private static volatile boolean started;
    /**
     * elapsedRealtime of the last activity request this process sent; zero means none has been
     * sent yet.
     */
    private static volatile long lastPing;

    // Cached banner response, shared by every screen that shows it.
    private static volatile JSONObject banner;
    /**
     * elapsedRealtime at which banner was stored; the ten-minute check in banner measures the
     * cache's age from it.
     */
    private static volatile long bannerAt;

    private Invites() {}

    /**
     * Runs once per process: picks up a code from the APK on first launch,
     * then either redeems the pending code or sends the daily activity ping.
     */
    static void start(Activity activity) {
        // A null activity or any call after the first returns without touching preferences.
        if (started || activity == null) {
            return;
        }
        // Set before the background read is queued, so a call that arrives while the first one is
        // still running is also turned away.
        started = true;
        Context app = activity.getApplicationContext();
        Api api = Api.get(app);
        // The JSON returned by the first lambda is handed to the second as pending; an error
        // leaves pending null, which is treated the same as no code.
        api.read(() -> {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The APK is scanned only once per install, because apkChecked is written even when no
            // code is found or reading throws.
            if (!prefs.getBoolean("apkChecked", false)) {
                String id = null;
                try {
                    id = apkCode(new File(app.getApplicationInfo().sourceDir));
                } catch (IOException | RuntimeException ignored) {
                    // No readable code in the APK.
                }
                SharedPreferences.Editor edit = prefs.edit().putBoolean("apkChecked", true);
                // A code that is already pending, such as one saved by remember, is never replaced
                // by the APK's code.
                if (id != null && !prefs.contains("pending")) {
                    edit.putString("pending", id).putString("source", "apk");
                }
                edit.apply();
            }
            return Api.data("pending", prefs.getString("pending", ""));
        }, (pending, error) -> {
            // Exactly one branch runs. redeemPending calls ping itself after most results, so
            // activity is still reported after a redeem attempt.
            String id = pending == null ? "" : pending.optString("pending");
            if (!id.isEmpty()) {
                redeemPending(activity, api);
            } else {
                ping(app, api);
            }
        });
    }

    /** Stores a valid invite code to be redeemed later. */
    static void remember(Context context, String code, String source) {
        // Null or malformed codes are dropped silently, and any earlier pending code stays in
        // place.
        if (code == null || !code.matches(CODE)) {
            return;
        }
        // A fresh code resets the retry counter.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("pending", code).putString("source", source)
                .putInt("attempts", 0).apply();
    }

    /** The code waiting to be redeemed, or an empty string. */
    static String pending(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pending", "");
    }

    /**
     * Makes one redeem attempt for the stored code and settles it by status. Status 0 means
     * success; 401, 429 and 5xx keep the code for a later launch; other 4xx statuses discard it.
     * Every result except a sign-in request ends in ping.
     */
    private static void redeemPending(Activity activity, Api api) {
        Context app = activity.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String code = prefs.getString("pending", "");
        // "apk" is the fallback when a code was stored without a source.
        String source = prefs.getString("source", "apk");
        int attempts = prefs.getInt("attempts", 0);
        if (code.isEmpty()) {
            return;
        }
        // Only the pending code is removed here; attempts keeps its value until remember stores a
        // new code and sets it back to zero.
        if (attempts >= 6) {
            // Give up on the code after six attempts.
            prefs.edit().remove("pending").apply();
            return;
        }
        // The counter is raised before the request, so attempts that fail or never return a result
        // still count toward the limit of six.
        prefs.edit().putInt("attempts", attempts + 1).apply();
        api.run(() -> redeem(api, code, source), (result, error) -> {
            // An error with no result leaves the code pending for the next launch and skips ping.
            if (result == null) {
                return;
            }
            // redeem puts httpStatus only into error results, so a reply without the key reads as
            // 0 and marks success.
            int status = result.optInt("httpStatus");
            if (result.optBoolean("signInRequired")) {
                // Keep the code for after sign-in and reset the counter.
                prefs.edit().putInt("attempts", 0).apply();
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    signInPrompt(activity, result);
                }
                return;
            }
            // Success or a definitive client error: the code is done with.
            if (status == 0 || (status >= 400 && status < 500 && status != 401 && status != 429)) {
                prefs.edit().remove("pending").remove("attempts").apply();
            }
            // joined stores the tracking state before the premium caches are cleared and the
            // welcome dialog is shown.
            if (status == 0) {
                joined(app, result);
                // The server may have just started Premium; drop cached premium state.
                api.invalidatePremium();
                Api.MAIN.post(AdPlacements::invalidate);
                // A code that was already redeemed gets no welcome dialog, and no dialog is shown
                // on a finishing or destroyed activity.
                if (!result.optBoolean("alreadyRedeemed") && !activity.isFinishing()
                        && !activity.isDestroyed()) {
                    welcome(activity, result);
                }
            }
            // ping may still return early because of its own daily and 15-minute limits.
            ping(app, api);
        });
    }

    /**
     * Runs the redeem request inside api.run and returns the server's JSON, or httpStatus and
     * detail for an HTTP error. Any other exception reaches the caller as an error.
     */
    static JSONObject redeem(Api api, String code, String source) throws Exception {
        // Redeeming needs a session; start a guest one if the user is not signed in.
        if (!api.signedIn()) {
            api.registerGuest();
        }
        // HTTP errors come back as a result carrying the status instead of throwing.
        try {
            return api.call(ROUTE + "/redeem", Api.data("code", code,
                    "deviceKey", api.deviceKey(), "source", source));
        } catch (Api.HttpError error) {
            // This is the only place a result gets httpStatus, which redeemPending relies on to
            // tell success from failure.
            return Api.data("httpStatus", error.status, "detail", error.userMessage());
        }
    }

    /**
     * Reports activity at most once per day, and at most once every 15 minutes
     * while unsent. Includes the used seconds while an invite is being tracked.
     */
    static void ping(Context context, Api api) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The day is the device's local calendar date, so a new day begins at local midnight and
        // follows the time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(prefs.getString("activityDay", ""))) {
            return;
        }
        if (!api.signedIn() && !api.hasGuestSession()) {
            // No session to report with.
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: if the last ping was 10 minutes ago, 600000 ms is below 900000 ms and nothing
        // is sent. Because elapsedRealtime is used, wall-clock changes do not affect the limit,
        // and it resets with the process.
        if (lastPing != 0 && now - lastPing < 15L * 60L * 1000L) {
            return;
        }
        // Recorded before the request, so a failed request also blocks retries for 15 minutes;
        // activityDay is written only after success.
        lastPing = now;
        boolean tracking = prefs.getBoolean("tracking", false)
                && prefs.getInt("verifyMinutes", 0) > 0;
        // usedSeconds is sent only while tracking is on and verifyMinutes is positive; otherwise
        // the body carries just the device key.
        long count = tracking ? InviteUsage.usedSeconds(context) : 0L;
        api.run(() -> api.call(ROUTE + "/activity", tracking
                ? Api.data("deviceKey", api.deviceKey(), "usedSeconds", count)
                : Api.data("deviceKey", api.deviceKey())), (result, ignored) -> {
            // Without a result the day is not marked, so a later call on the same day may try
            // again.
            if (result == null) {
                return;
            }
            prefs.edit().putString("activityDay", today).apply();
            activityResult(context, result);
        });
    }

    /** Updates usage tracking from an activity response. */
    static void activityResult(Context context, JSONObject result) {
        SharedPreferences.Editor edit = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // tracking is true only when invite is exactly the string PENDING; a JSON null or a
        // missing invite turns it off.
        edit.putBoolean("tracking", "PENDING".equals(result.isNull("invite") ? "" : result.optString("invite")));
        if (result.has("verifyMinutes")) {
            // verifyMinutes changes only when the key is present; a present but non-numeric value
            // becomes 60.
            edit.putInt("verifyMinutes", result.optInt("verifyMinutes", 60));
        }
        edit.apply();
    }

    /** Stores the state from a successful redeem and starts usage tracking. */
    static void joined(Context context, JSONObject result) {
        SharedPreferences.Editor edit = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Here tracking follows the redeem reply's status field, while activityResult reads the
        // activity reply's invite field instead.
        boolean pendingInvite = "PENDING".equals(result.optString("status"));
        if (result.has("verifyMinutes")) {
            edit.putInt("verifyMinutes", result.optInt("verifyMinutes", 60));
        }
        edit.putBoolean("tracking", pendingInvite);
        if (result.optBoolean("premiumNeedsSignIn")) {
            // Premium days granted once the user signs in.
            edit.putInt("signInDays", result.optInt("premiumDays"));
        }
        edit.apply();
        // A repeated redeem leaves the usage count as it was instead of restarting it.
        if (!result.optBoolean("alreadyRedeemed")) {
            InviteUsage.restart(context);
        }
        if (pendingInvite) {
            InviteUsage.reportSoon();
        }
        MemberCard.invalidate();
    }

    /** Delivers the invite banner, from a ten-minute cache when possible. */
    static void banner(Api api, Api.Result result) {
        // Read once into a local, so the fallback below uses this same snapshot even if another
        // request replaces the field in the meantime.
        JSONObject cached = banner;
        if (cached != null && SystemClock.elapsedRealtime() - bannerAt < 600_000L) {
            result.show(cached, null);
            return;
        }
        api.read(() -> api.call(ROUTE + "/banner", null), (result2, error) -> {
            // A failed fetch leaves both cache fields untouched.
            if (result2 != null) {
                banner = result2;
                bannerAt = SystemClock.elapsedRealtime();
            }
            // On failure fall back to the cached banner, if any.
            result.show(result2 != null ? result2 : cached, error);
        });
    }

    /** Makes the next banner request go to the server. */
    static void forgetBanner() {
        // The cached JSON itself is kept, so if the next fetch fails banner can still fall back to
        // it.
        bannerAt = 0L;
    }

    /**
     * Called after sign-in: redeems a pending code, and if Premium days were
     * waiting for sign-in, checks whether they started and celebrates.
     */
    static void afterSignIn(Activity activity) {
        if (activity == null) {
            return;
        }
        // The banner and member card can differ once the user is signed in, so both caches are
        // dropped first.
        forgetBanner();
        MemberCard.invalidate();
        Api api = Api.get(activity);
        // Runs 900 ms later and re-checks the activity, the pending code and the session at that
        // moment; if any check fails, the code stays pending.
        Api.MAIN.postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()
                    && !pending(activity).isEmpty() && api.signedIn()) {
                redeemPending(activity, api);
            }
        }, 900L);
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(Invites.PREFS, Context.MODE_PRIVATE);
        // joined sets signInDays when Premium needs sign-in; zero or less means nothing is owed,
        // and the membership check is skipped.
        int days = prefs.getInt("signInDays", 0);
        if (days <= 0) {
            return;
        }
        // Fires 1500 ms after sign-in, 600 ms after the redeem check above.
        Api.MAIN.postDelayed(() -> api.read(() -> api.call(Invites.ROUTE, null),
                (result, error) -> {
            if (result == null || !api.signedIn()) {
                return;
            }
            JSONObject membership = result.optJSONObject("membership");
            int stillWaiting = result.optInt("signInPremiumDays");
            // The server's remaining count replaces the stored one, so once it reaches 0 a later
            // sign-in does not check again or celebrate twice.
            prefs.edit().putInt("signInDays", stillWaiting).apply();
            // The celebration happens only when nothing is still waiting and membership reports
            // premiumActive; with days still waiting, the next sign-in checks again.
            if (stillWaiting > 0 || membership == null
                    || !membership.optBoolean("premiumActive")) {
                return;
            }
            // Premium just started; drop every cached "not premium" state.
            api.invalidatePremium();
            Api.MAIN.post(AdPlacements::invalidate);
            MemberCard.invalidate();
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // An empty expiry switches the subtitle to the generic Premium line.
            String ends = PremiumUi.expiry(membership.optString("expiresAt"));
            // days is the count read before this refresh, meaning the amount that was owed.
            Celebrate.premium(activity, days, "Your invite Premium has started!",
                    ends.isEmpty() ? "Enjoy HD streaming, free downloads and no ads."
                            : "Premium is active until " + ends + ".");
        }), 1_500L);
    }

    /** A card asking the user to sign in to collect the invite's Premium days. */
    static View signInCard(Activity activity, int days) {
        LinearLayout box = ViralUi.column(activity);
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF5A4115, 0xFF2A1F0E, 0xFF16120C});
        fill.setCornerRadius(ViralUi.dp(activity, 22));
        fill.setStroke(ViralUi.dp(activity, 1), 0xFFC8A04A);
        box.setBackground(fill);
        int pad = ViralUi.dp(activity, 18);
        box.setPadding(pad, pad, pad, pad);
        ViralUi.add(box, ViralUi.text(activity, "🎁  Your invite gift is waiting", 19, 0xFFFFCD60, true), 0);
        TextView copy = ViralUi.text(activity,
                "Sign in with Google to get your " + PremiumUi.duration(days)
                        + " of Premium. It's saved to your account, so it also works on the website and TV.",
                14, 0xFFFAFAFA, false);
        copy.setLineSpacing(ViralUi.dp(activity, 3), 1);
        ViralUi.add(box, copy, 8);
        TextView action = ViralUi.text(activity, "Sign in to get " + PremiumUi.duration(days)
                + " of Premium", 16, 0xFF2B1A02, true);
        action.setGravity(android.view.Gravity.CENTER);
        action.setPadding(0, ViralUi.dp(activity, 13), 0, ViralUi.dp(activity, 13));
        action.setBackground(PremiumUi.goldPill(activity));
        action.setFocusable(true);
        // The button and the whole card both open the account screen, so a tap anywhere on the
        // card starts sign-in.
        action.setOnClickListener(view -> MeChrome.open(activity, "account"));
        ViralUi.add(box, action, 14);
        new Shine(new int[]{0xFFF1C35A, 0xFFFFF4C8}, ViralUi.dp(activity, 16), 0, 0f,
                119, 2_600L).attach(action);
        box.setOnClickListener(view -> MeChrome.open(activity, "account"));
        return box;
    }

    /** Dialog shown when redeeming the invite needs sign-in first. */
    static void signInPrompt(Activity activity, JSONObject result) {
        // A null result still shows the dialog, with the generic title and "Your friend".
        int days = result == null ? 0 : result.optInt("premiumDays");
        int coins = result == null ? 0 : result.optInt("coins");
        String inviter = result == null ? "" : result.optString("inviterName", "");
        StringBuilder headline = new StringBuilder();
        if (days > 0) {
            headline.append(PremiumUi.duration(days)).append(" of Premium");
        }
        if (coins > 0) {
            // Example: 0 days and 50 coins give the headline "50 coins" and the title "Claim your
            // 50 coins 🎁"; with neither, the title is "Sign in to use your invite".
            headline.append(headline.length() > 0 ? " + " : "").append(coins).append(" coins");
        }
        FancyDialog.with(activity).gold().icon("🎁")
                .title(headline.length() > 0 ? "Claim your " + headline + " 🎁"
                        : "Sign in to use your invite")
                .body((inviter.isEmpty() ? "Your friend" : inviter)
                        + " invited you! Sign in with Google to claim your gift. Premium is saved to your account, so it also works on the website and TV.")
                .primary("Sign in with Google", () -> MeChrome.open(activity, "account"))
                .tertiary("Later", null).show();
    }

    /** Dialog asking the user to sign in to claim Premium. */
    static void signInForPremium(Activity activity, String detail) {
        // A null or empty detail falls back to the default body text.
        FancyDialog.with(activity).gold().icon("👑").title("Sign in to claim Premium")
                .body(detail == null || detail.isEmpty()
                        ? "Premium is saved to your Google account, so it works on this phone, the website and TV." : detail)
                .primary("Sign in with Google", () -> MeChrome.open(activity, "account"))
                .tertiary("Later", null).show();
    }

    /**
     * Builds and shows the welcome dialog after a first successful redeem; owed switches its
     * title, chips, fine print and buttons to asking for sign-in.
     */
    static void welcome(Activity activity, JSONObject result) {
        int days = result.optInt("premiumDays");
        int coins = result.optInt("coins");
        // Premium days that are only granted after sign-in.
        boolean owed = result.optBoolean("premiumNeedsSignIn") && days > 0;
        Celebrate.expect(activity, coins);
        // "A friend" is used only when inviterName is absent from the reply.
        String inviter = result.optString("inviterName", "A friend");
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout box = ViralUi.column(activity);
        box.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        GradientDrawable card = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF3B2C10, 0xFF1B1712, 0xFF141414});
        card.setCornerRadius(ViralUi.dp(activity, 24));
        card.setStroke(ViralUi.dp(activity, 1), 0xFF8A6A2C);
        box.setBackground(card);
        int pad = ViralUi.dp(activity, 22);
        box.setPadding(pad, ViralUi.dp(activity, 18), pad, pad);
        GiftAnimation gift = new GiftAnimation(activity);
        LinearLayout.LayoutParams giftSize =
                new LinearLayout.LayoutParams(ViralUi.dp(activity, 96), ViralUi.dp(activity, 96));
        giftSize.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        box.addView(gift, giftSize);
        TextView title = ViralUi.text(activity, owed ? "You're invited! 🎉" : "Welcome gift unlocked!", 23, 0xFFFFCD60, true);
        title.setGravity(android.view.Gravity.CENTER);
        ViralUi.add(box, title, 6);
        TextView subtitle = ViralUi.text(activity,
                inviter + " invited you to Movies SellaNia", 14, 0xFFB8B8BA, false);
        subtitle.setGravity(android.view.Gravity.CENTER);
        ViralUi.add(box, subtitle, 8);
        // Chips for the coins and Premium that came with the invite.
        LinearLayout rewards = ViralUi.row(activity);
        rewards.setGravity(android.view.Gravity.CENTER);
        if (coins > 0) {
            rewards.addView(chip(activity, "🪙  " + coins + " coins" + (owed ? " added" : "")));
        }
        if (days > 0) {
            // Owed Premium shows a lock and is slightly faded.
            TextView premium = chip(activity, (owed ? "🔒  " : "♛  ") + PremiumUi.duration(days) + " Premium");
            if (owed) {
                premium.setAlpha(0.82f);
            }
            LinearLayout.LayoutParams after = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8 dp gap is added only when a coin chip comes before the Premium chip.
            if (rewards.getChildCount() > 0) {
                after.setMarginStart(ViralUi.dp(activity, 8));
            }
            rewards.addView(premium, after);
        }
        if (rewards.getChildCount() > 0) {
            ViralUi.add(box, rewards, 16);
        }
        // Fine print in order of preference: the sign-in pitch when owed, then the server's
        // message when premiumHeld, then a Premium or coins line depending on whether days is
        // positive.
        TextView finePrint = ViralUi.text(activity, owed
                ? "You can get " + PremiumUi.duration(days)
                        + " of Premium if you sign in with Google. HD streaming, free downloads and no ads, on this phone, the website and TV."
                : result.optBoolean("premiumHeld") ? result.optString("message")
                        : (days > 0 ? "Enjoy HD streaming, free downloads and no ads while Premium lasts."
                                : "Use your coins to download movies in any quality."), 13, 0xFFB8B8BA, false);
        finePrint.setGravity(android.view.Gravity.CENTER);
        finePrint.setLineSpacing(ViralUi.dp(activity, 3), 1);
        ViralUi.add(box, finePrint, 14);
        // The dialog is created before the buttons are added because their actions dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(frame).create();
        if (owed) {
            ViralUi.add(box, ViralUi.button(activity, "Sign in with Google", true, () -> {
                dialog.dismiss();
                MeChrome.open(activity, "account");
            }), 18);
            ViralUi.add(box, ViralUi.button(activity, "Later", false, dialog::dismiss), 8);
        } else {
            ViralUi.add(box, ViralUi.button(activity, "Start watching", true, dialog::dismiss), 18);
            ViralUi.add(box, ViralUi.button(activity, "See Premium & invite friends", false, () -> {
                dialog.dismiss();
                PremiumActivity.open(activity, null);
            }), 8);
        }
        frame.addView(box, new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        TvEdition.dialog(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the card's rounded gradient visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // The dialog is at most 420 dp wide and leaves 40 dp of the screen width uncovered on
            // narrower screens.
            int width = activity.getResources().getDisplayMetrics().widthPixels - ViralUi.dp(activity, 40);
            window.setLayout(Math.min(ViralUi.dp(activity, 420), width),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Pop the card in.
        box.setScaleX(0.86f);
        box.setScaleY(0.86f);
        box.setAlpha(0f);
        // Starts at 86% scale and fully transparent; the overshoot tension of 1.3 lets it grow
        // slightly past full size before settling within 420 ms.
        box.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(420L)
                .setInterpolator(new OvershootInterpolator(1.3f)).start();
    }

    /**
     * A reward pill with a horizontal gradient, 12 dp side and 7 dp vertical padding, and bold
     * dark text.
     */
    static TextView chip(Context context, String text) {
        TextView view = ViralUi.text(context, text, 14, 0xFF2B1A02, true);
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFE9A8, 0xFFE6B450});
        fill.setCornerRadius(ViralUi.dp(context, 18));
        view.setBackground(fill);
        view.setPadding(ViralUi.dp(context, 12), ViralUi.dp(context, 7), ViralUi.dp(context, 12), ViralUi.dp(context, 7));
        return view;
    }

    /**
     * The invite code stored in this APK's signing block, or null when there
     * is none.
     */
    static String apkCode(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            // A file shorter than one end-of-central-directory record cannot be a ZIP.
            if (length < 22) {
                return null;
            }
            // The end-of-central-directory record (22 bytes) plus the longest possible comment.
            int tail = (int) Math.min(length, 22 + 65535);
            byte[] data = new byte[tail];
            file.seek(length - tail);
            file.readFully(data);
            int integrity = -1;
            // The scan runs backward from the last position where a full record fits, so the
            // record nearest the end is tried first; the four bytes compared are the ZIP
            // end-of-central-directory signature.
            for (int i = data.length - 22; i >= 0; i--) {
                if (data[i] != 0x50 || data[i + 1] != 0x4B || data[i + 2] != 5 || data[i + 3] != 6) {
                    continue;
                }
                // Example: with a 10-byte comment the record must start 32 bytes before the end,
                // so a signature that appears inside the comment fails this check.
                if (i + 22 + u16(data, i + 20) != data.length) {
                    // The record plus its comment must end the file.
                    continue;
                }
                integrity = i;
                break;
            }
            if (integrity < 0) {
                return null;
            }
            // Offset 16 of the record holds the file offset of the central directory; an APK
            // Signing Block, when present, ends right there.
            long centralOffset = u32(data, integrity + 16);
            // Requires room before the directory for the block's 8-byte leading size and its
            // 24-byte footer, so the seek below stays inside the file.
            if (centralOffset < 32 || centralOffset >= length) {
                return null;
            }
            // The footer is the block's trailing 8-byte size followed by the 16-byte magic it is
            // compared against.
            byte[] footer = new byte[24];
            file.seek(centralOffset - 24);
            file.readFully(footer);
            if (!"APK Sig Block 42".equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }
            // The size counts everything after the leading 8-byte size field, which is the entries
            // plus this 24-byte footer.
            long blockSize = u64(footer, 0);
            // The block must hold the footer, its leading size field must lie inside the file, and
            // the 16 MiB cap limits the array allocated below.
            if (blockSize < 24 || blockSize > centralOffset - 8 || blockSize > 16 * 1024 * 1024) {
                return null;
            }
            // Example: a blockSize of 4096 with centralOffset 100000 reads 4072 entry bytes
            // starting at 95904, ending exactly where the footer starts at 99976.
            byte[] block = new byte[(int) (blockSize - 24)];
            file.seek(centralOffset - blockSize);
            file.readFully(block);
            int offset = 0;
            // Entries: 8-byte length, 4-byte id, value.
            while (offset + 12 <= block.length) {
                long size = u64(block, offset);
                // Each length covers the 4-byte id plus the value and must fit in what is left of
                // the block; one malformed length ends the whole search with null.
                if (size < 4 || size > block.length - offset - 8) {
                    return null;
                }
                // The cast keeps the low 32 bits, so the id compares correctly as a Java int.
                if ((int) u32(block, offset + 8) == APK_BLOCK_ID) {
                    // The value follows the id and is size minus 4 bytes of UTF-8 JSON.
                    String json = new String(block, offset + 12, (int) size - 4, StandardCharsets.UTF_8);
                    try {
                        String code = new JSONObject(json).optString("code");
                        // Only the first matching entry is used; a missing or malformed code
                        // returns null instead of scanning further.
                        return code.matches(CODE) ? code : null;
                    } catch (JSONException invalid) {
                        return null;
                    }
                }
                offset += 8 + (int) size;
            }
            return null;
        }
    }

    /**
     * Little-endian readers, matching the byte order of ZIP records and the APK Signing Block; for
     * example, bytes 34 12 give 0x1234.
     */
    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
    }

    /**
     * Masking with 0xFFL keeps sign bits from spreading, so bytes FF FF FF FF give 4294967295
     * rather than -1.
     */
    private static long u32(byte[] data, int at) {
        return (data[at] & 0xFFL) | ((data[at + 1] & 0xFFL) << 8)
                | ((data[at + 2] & 0xFFL) << 16) | ((data[at + 3] & 0xFFL) << 24);
    }

    /**
     * Combines the low word with the high word shifted up 32 bits; a value with the top bit set
     * comes out negative and fails the callers' lower-bound checks.
     */
    private static long u64(byte[] data, int at) {
        return u32(data, at) | (u32(data, at + 4) << 32);
    }
}
