/*
 * Builds the TV sign-in card and runs a self-rescheduling tick on the card's own message queue for
 * as long as the card is attached to a window. Each tick hides the card when the account is signed
 * in. Otherwise it draws the current challenge address as a QR code, or asks for a new one, and
 * polls for approval. The loading and polling flags keep at most one code request and one approval
 * poll in flight. The shown field remembers the address already drawn, so the bitmap is rebuilt
 * only when the address changes.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The TV sign-in card: a QR code of the verification address that the viewer scans with a
 * phone to sign in and approve this TV. The card polls for approval while it is on screen
 * and hides itself once the viewer is signed in.
 *
 * Screens embed the view returned by {@link #card}; the card drives itself from its
 * attach state.
 */
final class TvLogin implements View.OnAttachStateChangeListener {

    /** How often the card checks again while a code is shown. */
    private static final long CHECK = 5_000;

    /** How long the card waits after a code could not be fetched. */
    private static final long RETRY = 30_000;

    /**
     * One shared Runnable instance, so removeCallbacks(tick) matches exactly the callback that
     * postDelayed queued; a fresh method reference on each post would not match.
     */
    private final Runnable tick = this::tick;

    private final Activity host;
    private final Api api;

    private final LinearLayout card;
    private final ImageView code;
    private final int size;
    private final TextView status;

    /**
     * Set by the attach listener; alive() reads it so callbacks that arrive after a detach leave
     * the card alone.
     */
    private boolean attached;
    /**
     * True from the start of request() until its callback runs; poll() also checks it so it does
     * not ask about a code that is being replaced.
     */
    private boolean loading;
    private boolean polling;
    /**
     * Address currently drawn as a QR code; empty means nothing has been drawn yet or the last
     * code ended.
     */
    private String shown = "";

    private TvLogin(Activity host) {
        this.host = host;
        api = Api.get(host);

        card = ViralUi.row(host);
        card.setTag("sellania-tv-login");
        card.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable line = ViralUi.shape(host, 0xFF242424, 16);
        line.setStroke(ViralUi.dp(host, 1), 0x66FFCD60);
        card.setBackground(line);
        card.setPadding(ViralUi.dp(host, 18), ViralUi.dp(host, 16), ViralUi.dp(host, 18),
                ViralUi.dp(host, 16));

        // Bitmap side in pixels; the ImageView below is 2 * pad larger, so the padding frames the
        // code instead of shrinking it.
        size = ViralUi.dp(host, 150);
        /* A white backing with padding gives the QR code a light quiet zone to scan against. */
        code = new ImageView(host);
        code.setBackgroundColor(0xFFFFFFFF);
        int pad = ViralUi.dp(host, 7);
        code.setPadding(pad, pad, pad, pad);
        card.addView(code, new LinearLayout.LayoutParams(size + pad * 2, size + pad * 2));

        LinearLayout text = ViralUi.column(host);
        text.addView(ViralUi.text(host, "Log in with your phone", 20, 0xFFFAFAFA, true));
        ViralUi.add(text, ViralUi.text(host, "Scan this code with your phone camera, sign in and "
                + "approve this TV. The TV connects by itself.", 14, 0xFFB8B8BA, false), 6);

        status = ViralUi.text(host, "Getting your login code…", 14, 0xFFFFCD60, true);
        ViralUi.add(text, status, 10);

        // A forced request cancels the current challenge before beginning a new one.
        View again = ViralUi.button(host, "New code", false, () -> request(true));
        again.setFocusable(true);
        ViralUi.add(text, again, 12);

        LinearLayout.LayoutParams column = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        column.setMarginStart(ViralUi.dp(host, 18));
        card.addView(text, column);

        // Matches the sign-in state before the first tick runs, so a signed-in viewer never sees
        // the card flash.
        card.setVisibility(api.signedIn() ? View.GONE : View.VISIBLE);
        // Attach starts the tick loop and detach stops it, so the card needs no calls from its
        // screen.
        card.addOnAttachStateChangeListener(this);
    }

    /** Builds a sign-in card; add it to a layout and it runs itself while attached. */
    static View card(Activity host) {
        return new TvLogin(host).card;
    }

    @Override
    public void onViewAttachedToWindow(View attached) {
        this.attached = true;
        tick();
    }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        attached = false;
        // Without this, a queued tick would keep the loop, and this object, alive after the card
        // leaves the screen.
        card.removeCallbacks(tick);
    }

    private boolean alive() {
        // Requires both a current window attachment and a host activity that is neither finishing
        // nor destroyed.
        return attached && !host.isFinishing() && !host.isDestroyed();
    }

    private void tick() {
        // Clearing first keeps at most one tick queued, even when tick runs from an attach while
        // another is pending.
        card.removeCallbacks(tick);
        if (!alive()) return;

        if (api.signedIn()) {
            /* Keep checking at a slower pace so the card can come back after a sign-out. */
            card.setVisibility(View.GONE);
            // Checks every 10 seconds instead of CHECK, because a signed-in card has nothing to
            // show.
            card.postDelayed(tick, 10_000);
            return;
        }
        card.setVisibility(View.VISIBLE);
        if (!card.isShown()) {
            /* Not visible on screen: wait rather than asking for a code. */
            card.postDelayed(tick, CHECK);
            return;
        }

        // When no usable address exists, request() schedules the next tick from its own callback;
        // when a request is already loading it returns at once and that running request
        // reschedules.
        String url = api.challengeUrl();
        if (url.isEmpty() || !AccountLink.safeUrl(url)) {
            request(false);
        } else {
            show(url);
            /* Poll for approval only while this window has focus. */
            if (host.hasWindowFocus()) poll();
            card.postDelayed(tick, CHECK);
        }
    }

    private void request(boolean forceNew) {
        if (loading || !alive()) return;
        loading = true;
        // Pending ticks are dropped so only this request's callback schedules the next one.
        card.removeCallbacks(tick);
        status.setText("Getting your login code…");
        api.run(() -> {
            if (forceNew) try { /* discard the old code before asking for another */
                api.cancel();
            } catch (Exception ignored) {
            }
            return api.begin();
        }, (json, error) -> {
            loading = false;
            if (!alive()) return;

            // A null response becomes an empty address, which then goes through the same safeUrl
            // check as any other.
            String url = json == null ? "" : json.optString("verificationUrl");
            if (error != null || !AccountLink.safeUrl(url)) {
                // Shows the error text if there is one, otherwise a generic message, and then
                // waits RETRY (30 s) instead of CHECK.
                status.setText((error == null ? "The login code is unavailable."
                        : error) + " Choose New code to try again.");
                card.postDelayed(tick, RETRY);
                return;
            }
            show(url);
            card.postDelayed(tick, CHECK);
        });
    }

    private void show(String url) {
        // Skips the costly QR render when the same address arrives on every 5-second tick.
        if (url.equals(shown)) return;
        try {
            code.setImageBitmap(TvEdition.qrCode(url, size));
            // Recorded only after the bitmap is set, so a failed draw is tried again on the next
            // tick.
            shown = url;
            status.setText("Waiting for approval…");
        } catch (Exception e) {
            status.setText("The code could not be drawn. Open Account to sign in.");
        }
    }

    /** Asks whether the phone has approved this TV yet, and if it has, refreshes the
     *  account-bound state of the app. */
    private void poll() {
        if (polling || loading) return;
        polling = true;
        api.run(api::poll, (json, error) -> {
            polling = false;
            // A failed poll changes nothing; the next tick polls again.
            if (!alive() || json == null) return;

            String state = json.optString("status");
            if ("PENDING".equals(state)) return;

            if ("SIGNED_IN".equals(state)) {
                card.setVisibility(View.GONE);
                /* Drop state cached for the signed-out session and let the rest of the app
                 * catch up with the new account. */
                RewardsSnapshot.invalidate();
                MemberCard.invalidate();
                Notices.accountChanged(host);
                ViralInsights.syncDevice(host);
                Invites.afterSignIn(host);
                Bridge.message(host, "Your SellaNia account is connected.");
                return;
            }

            /* Any other status ends this code; forget it so the next one gets drawn. */
            shown = "";
            status.setText("This code expired. Getting a new one…");
        });
    }
}
