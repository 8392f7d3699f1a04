/*
 * Decides whether TV playback is locked and shows the Premium paywall when it is. The server's
 * answer is cached in static fields together with the session key and the time it was fetched.
 * fresh() reuses it for 60 seconds only while the session key is unchanged. refresh() asks the
 * server, saves the answer to preferences and falls back to the saved copy when the request fails.
 * whenKnown and resumed are the entry points for callers. show builds the paywall, whose Check
 * again button refreshes the answer and then either shows the paywall again or confirms with a
 * toast.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Whether this TV may play, based on the account's Premium state as reported by the
 * server, and the paywall dialog shown when it may not.
 */
final class TvPremium {

    /** Preferences holding the last answer and the session it belongs to. */
    private static final String PREFS = "sellania_tv_premium";

    /** Set when the paywall should be shown on the next resume. */
    private static volatile boolean pending;

    /** How long an answer is reused before asking again. */
    private static final long FRESH = 60_000L;

    /**
     * Last answer: needs means TV playback requires Premium, and active means the account has it.
     */
    private static volatile boolean needs;
    private static volatile boolean active;
    /**
     * Session key the cached answer belongs to; null means nothing has been fetched in this
     * process, so fresh() is false.
     */
    private static volatile String session = null;

    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect freshness; forget()
     * sets it to 0 to make the cached answer look old.
     */
    private static volatile long checkedAt;
    /** The paywall dialog last shown, so a second one is not stacked on it. */
    private static FancyDialog shown;

    private TvPremium() {
    }

    /**
     * Passes whether playback is locked, refreshing the answer first when it is stale.
     * Nothing is passed if the activity is gone by then.
     */
    static void whenKnown(Activity act, java.util.function.Consumer<Boolean> after) {
        // A null activity gets no callback at all.
        if (act == null) return;
        Api api = Api.get(act);
        // A fresh answer is passed back synchronously; otherwise the consumer runs later, from the
        // refresh callback.
        if (fresh(api)) {
            after.accept(locked(api));
            return;
        }
        refresh(act, () -> {
            if (act.isFinishing() || act.isDestroyed()) return;
            after.accept(locked(Api.get(act)));
        });
    }

    /** Shows the paywall on the next {@link #resumed}. */
    static void showNext() { pending = true; }

    /**
     * Called from the host's {@code onResume}: shows a pending paywall, or otherwise
     * refreshes a stale answer.
     */
    static void resumed(Activity act) {
        Api api = Api.get(act);
        if (pending) {
            // Cleared before posting, so a second resume does not queue a second paywall; this
            // resume skips the refresh.
            pending = false;
            act.getWindow().getDecorView().postDelayed(() -> show(act), 350);
        } else if (!fresh(api)) {
            refresh(act, null);
        }
    }

    /** True when TV playback needs Premium and this session does not have it. */
    static boolean locked(Api api) {
        // Example: needs true and active true but signed out gives locked; needs false is never
        // locked, whatever the other values are.
        return needs && (!active || !api.signedIn());
    }

    private static boolean fresh(Api api) {
        String now = api.sessionKey();
        // Example: checkedAt 10,000 and now 65,000 gives an age of 55,000 ms, under FRESH, so the
        // answer is fresh if the session key still matches.
        return session != null && session.equals(now) && SystemClock.elapsedRealtime() - checkedAt < FRESH;
    }

    /**
     * Asks the server again and saves the answer together with the session it belongs to.
     * When the request fails, the saved answer is used instead.
     */
    static void refresh(Context context, Runnable after) {
        // The callback keeps only the application context, not the activity that asked.
        final Context app = context.getApplicationContext();
        Api api = Api.get(app);
        // Captured before the request, so the answer is tied to the session that was current when
        // the request was sent.
        final String now = api.sessionKey();

        api.read(() -> api.premium(true), (json, error) -> {
            SharedPreferences saved = app.getSharedPreferences(TvPremium.PREFS, Context.MODE_PRIVATE);
            if (json != null) {
                needs = json.optBoolean("tvNeedsPremium", false);
                active = json.optBoolean("premiumActive", false);
                // A null expiresAt is stored as an empty string, which expired() treats as not
                // expired.
                String expires = json.isNull("expiresAt") ? "" : json.optString("expiresAt", "");
                saved.edit()
                        .putBoolean("needs", needs)
                        .putBoolean("active", active)
                        .putString("until", expires)
                        .putString("session", now)
                        .apply();
            } else {
                /* The saved Premium state counts only for the same session and before it
                 * expires. */
                needs = saved.getBoolean("needs", false);
                // needs is trusted from any session, but active also needs a matching session, a
                // saved true and an expiry that has not passed.
                active = now.equals(saved.getString("session", ""))
                        && saved.getBoolean("active", false)
                        && !expired(saved.getString("until", ""));
            }
            // Runs on failure as well, so a failed request is not repeated for 60 seconds unless
            // forget() is called.
            session = now;
            checkedAt = SystemClock.elapsedRealtime();
            if (after != null) after.run();
        });
    }

    /** Whether the ISO-8601 timestamp lies in the past; empty or unparsable values count as
     *  not expired. */
    private static boolean expired(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            /* Turn "Z" and "+hh:mm" offsets into the "+hhmm" form SimpleDateFormat reads. */
            String iso = value.replace("Z", "+0000")
                    .replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            /* Drop fractional seconds, which the pattern below does not accept. */
            if (iso.matches(".*\\.\\d+[+-]\\d{4}$")) {
                // Example: "…:59.123+0000" becomes "…:59+0000".
                iso = iso.replaceAll("\\.\\d+(?=[+-]\\d{4}$)", "");
            }
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
            // Compared with the current wall clock, so a device clock set wrong shifts the result.
            return format.parse(iso).getTime() < System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Marks the cached answer as stale so the next check asks again. */
    static void forget() { checkedAt = 0; }

    static void show(Activity act) {
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        /* Already visible: don't stack another. */
        if (shown != null && shown.isShowing()) return;
        // Sign-in state picks both the body text and the primary action below.
        boolean signedIn = Api.get(act).signedIn();
        android.widget.LinearLayout panel = ViralUi.column(act);
        panel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

        FancyDialog dialog = FancyDialog.with(act).gold()
                .icon("👑").title("Premium on TV")
                .body(signedIn
                        ? "Watching on TV is for Premium members. Get Premium free by inviting friends in the phone app, or activate a plan with coins."
                        : "Watching on TV is for Premium members. Sign in with your Premium account. No Premium yet? Invite friends in the phone app to get it free.")
                .extra(panel);
        if (signedIn) {
            dialog.primary("See Premium", () -> PremiumActivity.open(act, null));
        } else {
            dialog.primary("Sign in", () -> MeChrome.open(act, "account"));
        }
        dialog.secondary("Check again", () -> {
            forget();
            // If the paywall is still showing when the answer arrives, show returns early instead
            // of stacking a second one.
            refresh(act, () -> {
                if (act.isFinishing() || act.isDestroyed()) return;
                if (locked(Api.get(act)))
                    show(act);
                else
                    Toast.makeText(act, "Premium is active. Enjoy watching!", Toast.LENGTH_LONG).show();
            });
        });
        dialog.tertiary("Close", null);
        // Recorded before showing, so the isShowing check above guards against repeated calls.
        shown = dialog;
        dialog.show();
        // The invite QR code is added only after the dialog is shown, because the link loads
        // asynchronously into the panel that is already inside the dialog.
        if (signedIn) inviteQr(act, panel);
    }

    /** Adds a QR code of the viewer's invite link to the dialog once the link has loaded. */
    private static void inviteQr(Activity act, android.widget.LinearLayout panel) {
        Api api = Api.get(act);
        api.read(() -> api.call("/onstream-client/invites", null), (json, error) -> {
            String link = json != null ? json.optString("link", "") : "";
            // Adds nothing if the link is empty, the activity is gone or the dialog panel has
            // already left the window.
            if (link.isEmpty() || act.isFinishing() || act.isDestroyed() || !panel.isAttachedToWindow()) return;
            try {
                int size = ViralUi.dp(act, 150);
                android.graphics.Bitmap qr = TvEdition.qrCode(link, size);
                android.widget.ImageView image = new android.widget.ImageView(act);
                image.setImageBitmap(qr);
                image.setBackgroundColor(0xFFFFFFFF);
                int pad = ViralUi.dp(act, 8);
                image.setPadding(pad, pad, pad, pad);
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                        size + pad * 2, size + pad * 2);
                params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                panel.addView(image, params);
                TextView caption = ViralUi.text(act, "Scan with your phone to share your invite link", 13,
                        0xFFB8B8BA, false);
                caption.setGravity(android.view.Gravity.CENTER);
                ViralUi.add(panel, caption, 8);
            } catch (Exception ignored) {
            }
        });
    }
}
