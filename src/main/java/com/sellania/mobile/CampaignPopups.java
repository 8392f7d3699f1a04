/*
 * Polls the server for campaign popups while one activity is the host, and shows at most one at a
 * time. resume and pause replace the host and increment generation, which makes replies to
 * requests started earlier be discarded. step is a single runnable on Api.MAIN that is removed
 * before it is reposted, so at most one poll is scheduled. Each step waits for window focus, no
 * update prompt and no open popup, then prepares a rewarded ad, fetches the first popup, and
 * stores it as pending for 60 s under the session that fetched it. The next step then calls
 * display, which builds and shows the card, marks it shown, and records a SHOW event; tapping the
 * action records a CLICK.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows active campaign popups only when this app is truly on top. */
final class CampaignPopups {
    /**
     * Used as the idle poll interval, the recheck interval while a popup is open, and the lifetime
     * of a pending popup.
     */
    private static final long POLL_MS = 60_000L;
    private static final int BODY = 0xffdcdcde;
    private static final int BLUE = 0xff5aa9ff;
    /**
     * Keys have the form "session:id", for example "abc:42". Kept only in memory and only added
     * to, so a popup can show again after the process restarts.
     */
    private static final Set<String> shown = new HashSet<>();
    /**
     * Stored once so that removeCallbacks(step) removes the same instance that postDelayed queued.
     */
    private static final Runnable step = CampaignPopups::step;
    private static Activity host;
    /**
     * pending is tied to owner, the session that fetched it, and is dropped once
     * SystemClock.elapsedRealtime reaches pendingUntil.
     */
    private static JSONObject pending;
    private static long pendingUntil;
    private static String owner;
    private static AlertDialog current;
    /**
     * Incremented on every host change and compared in reply callbacks to drop responses from
     * requests made for an earlier host.
     */
    private static int generation;

    private CampaignPopups() {}

    static void resume(Activity activity) {
        if (host == activity) return;
        host = activity; generation++;
        // The first poll runs 350 ms after the host changes.
        Api.MAIN.removeCallbacks(step); Api.MAIN.postDelayed(step, 350L);
    }

    static void pause(Activity activity) {
        if (host != activity) return;
        host = null; generation++;
        Api.MAIN.removeCallbacks(step);
        // Dismissing here triggers the dismiss listener, which does not reschedule because host is
        // already null.
        if (current != null) current.dismiss();
        current = null;
    }

    private static void step() {
        final Activity activity = host;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Api api = Api.get(activity);
        // Drops a pending popup that has expired or that belongs to a different session, for
        // example after sign-in or sign-out.
        if (pending != null && (SystemClock.elapsedRealtime() >= pendingUntil || !api.sessionKey().equals(owner))) pending = null;
        // Waits while the window lacks focus, an update prompt is visible, or a popup is open. It
        // rechecks every 750 ms for the first two cases and every 60 s while a popup is open,
        // since the dismiss listener schedules the next poll anyway.
        if (!activity.hasWindowFocus() || UpdatePrompt.visible() || current != null) {
            Api.MAIN.postDelayed(step, current != null ? POLL_MS : 750L); return;
        }
        if (pending != null) { display(activity, api); return; }
        final String session = api.sessionKey();
        JSONObject cachedPolicy = api.cachedRewardAdPolicy();
        // Uses the cached reward-ad policy when there is one. Otherwise it reads the policy and
        // prepares the ad only if the host and session have not changed meanwhile.
        if (cachedPolicy != null) Ads.INSTANCE.prepareRewarded(activity, Ads.settings(cachedPolicy));
        else api.read(api::rewardAdPolicy, (policy, ignored) -> {
            if (host == activity && session.equals(api.sessionKey()) && policy != null)
                Ads.INSTANCE.prepareRewarded(activity, Ads.settings(policy));
        });
        final int requestGeneration = generation;
        api.read(() -> {
            // When there is no session key, a guest is registered before the popup request.
            if (session.isEmpty()) api.registerGuest();
            // A missing notificationsEnabled counts as true; false yields a null response, which
            // is treated as having no popup.
            if (!api.policy(false).optBoolean("notificationsEnabled", true)) return null;
            return api.callWithSession(session, "/app/popups", null);
        }, (response, ignored) -> {
            // Discards the reply if the host or generation changed after the request started.
            if (requestGeneration != generation || host != activity) return;
            // A session changed meanwhile, for example by sign-in or sign-out, polls again at once.
            if (!session.equals(api.sessionKey())) { Api.MAIN.removeCallbacks(step); Api.MAIN.post(step); return; }
            JSONArray items = response == null ? null : response.optJSONArray("items");
            JSONObject item = items == null ? null : items.optJSONObject(0);
            // Only the first item is considered, and a missing or zero id means there is no popup.
            long id = item == null ? 0L : item.optLong("id");
            // No popup, or one already shown to this session, leads to another poll after 60 s.
            if (id <= 0L || shown.contains(session + ':' + id)) { Api.MAIN.postDelayed(step, POLL_MS); return; }
            // For example, if elapsedRealtime is 1000000 ms, the popup expires at 1060000 ms
            // unless it is displayed first.
            pending = item; owner = session; pendingUntil = SystemClock.elapsedRealtime() + POLL_MS;
            // Posted rather than called directly, so display still goes through step's focus and
            // open-dialog checks.
            Api.MAIN.post(step);
        });
    }

    private static void display(Activity activity, Api api) {
        // Captured before pending is cleared, so the click handler keeps this popup's data.
        final JSONObject item = pending;
        final String session = owner;
        // For id 42 this is "/app/popups/42/event".
        final String eventPath = "/app/popups/" + item.optLong("id") + "/event";
        final String action = item.optString("destination").trim();
        // With no destination there is no action button. A click is recorded only if the session
        // is unchanged and AppLinks.action returns true.
        final Runnable onAction = action.isEmpty() ? null : () -> {
            if (session.equals(api.sessionKey()) && AppLinks.action(activity, action))
                record(api, session, eventPath, "CLICK");
        };
        current = card(activity, item, action, onAction);
        // Clears current only if it still refers to this dialog, and schedules the next poll 60 s
        // later only while a host remains.
        current.setOnDismissListener(dialog -> { if (current == dialog) current = null; Api.MAIN.removeCallbacks(step);
            if (host != null) Api.MAIN.postDelayed(step, POLL_MS); });
        // The dialog is shown before style runs, and style then sizes the window and animates its
        // decor view.
        current.show();
        TvEdition.dialog(current);
        style(activity, current);
        // The popup is marked shown for this session only after it has been shown, so a popup that
        // expires unshown can be fetched again.
        pending = null; shown.add(session + ':' + item.optLong("id"));
        record(api, session, eventPath, "SHOW");
    }

    private static AlertDialog card(Activity activity, JSONObject item, String action, Runnable onAction) {
        String target = target(action); int accent = accent(target);
        // A one-element array lets the button listeners, created before the dialog exists, reach
        // the dialog built at the end.
        AlertDialog[] holder = new AlertDialog[1];
        FrameLayout root = new FrameLayout(activity);
        LinearLayout panel = ViralUi.column(activity); panel.setBackground(ViralUi.shape(activity, 0xff242424, 24));
        panel.setClipToOutline(true); root.addView(panel, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout hero = new FrameLayout(activity); GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{withAlpha(accent, 140), withAlpha(accent, 48), 0xff242424}); float heroRadius = ViralUi.dp(activity, 24);
        // Only the top corners are rounded, to match the panel's 24 dp outline.
        heroBg.setCornerRadii(new float[]{heroRadius, heroRadius, heroRadius, heroRadius, 0, 0, 0, 0}); hero.setBackground(heroBg);
        FrameLayout artwork = new FrameLayout(activity); GradientDrawable orb = new GradientDrawable(); orb.setShape(GradientDrawable.OVAL);
        orb.setColor(withAlpha(accent, 46)); orb.setStroke(ViralUi.dp(activity, 2), withAlpha(accent, 176)); artwork.setBackground(orb);
        ImageView glyph = new ImageView(activity); int gift = ViralUi.drawable(activity, "vt_gift"), bell = ViralUi.drawable(activity, "vt_bell");
        boolean rewards = "rewards".equals(target) || "wallet".equals(target) || "premium".equals(target);
        // Uses the gift icon for reward, wallet and premium targets when it exists, and otherwise
        // the bell tinted with the accent. If neither resource exists, the glyph stays empty.
        if (rewards && gift != 0) glyph.setImageResource(gift); else if (bell != 0) { glyph.setImageResource(bell); glyph.setImageTintList(ColorStateList.valueOf(accent)); }
        glyph.setScaleType(ImageView.ScaleType.FIT_CENTER); artwork.addView(glyph, new FrameLayout.LayoutParams(ViralUi.dp(activity, 40), ViralUi.dp(activity, 40), Gravity.CENTER));
        FrameLayout.LayoutParams artLayout = new FrameLayout.LayoutParams(ViralUi.dp(activity, 84), ViralUi.dp(activity, 84), Gravity.CENTER | Gravity.BOTTOM);
        artLayout.bottomMargin = ViralUi.dp(activity, 6);
        String imageUrl = "";
        for (String key : new String[]{"imageUrl", "image", "bannerUrl", "mediaUrl"}) {
            imageUrl = item.optString(key, "").trim(); if (imageUrl.startsWith("https://")) break; imageUrl = "";
        }
        if (!imageUrl.isEmpty()) {
            // Inserted at index 0 behind the artwork and fully transparent until a bitmap loads.
            ImageView photo = new ImageView(activity); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setAlpha(0f);
            hero.addView(photo, 0, new FrameLayout.LayoutParams(-1, -1));
            final String source = imageUrl;
            // Downloads on a plain thread with a 5 s connect timeout and an 8 s read timeout.
            new Thread(() -> { Bitmap decoded = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(app.auth.ApiClient.host(source)).openConnection();
                    connection.setConnectTimeout(5_000); connection.setReadTimeout(8_000);
                    try {
                        // Skips the body when the declared length is over 3145728 bytes (3 MiB). An
                        // unknown length of -1 passes this check.
                        if (connection.getContentLength() <= 3_145_728) try (InputStream stream = connection.getInputStream()) {
                            decoded = BitmapFactory.decodeStream(stream);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception | OutOfMemoryError ignored) {}
                if (decoded != null) { Bitmap ready = decoded; Api.MAIN.post(() -> {
                    // On the main thread the photo fades in over 300 ms and the orb is hidden.
                    // This also runs if the dialog has already been dismissed.
                    photo.setImageBitmap(ready); photo.animate().alpha(1f).setDuration(300L).start(); artwork.setVisibility(View.GONE); }); }
            }).start();
        }
        hero.addView(artwork, artLayout);
        // The hero is 170 dp tall with a photo and 128 dp without one.
        panel.addView(hero, new LinearLayout.LayoutParams(-1, ViralUi.dp(activity, imageUrl.isEmpty() ? 128 : 170)));

        LinearLayout body = ViralUi.column(activity); body.setPadding(ViralUi.dp(activity, 22), ViralUi.dp(activity, 14), ViralUi.dp(activity, 22), ViralUi.dp(activity, 18));
        body.setGravity(Gravity.CENTER_HORIZONTAL); panel.addView(body, new LinearLayout.LayoutParams(-1, -2));
        TextView eyebrow = ViralUi.text(activity, eyebrow(target), 11, accent, true); eyebrow.setLetterSpacing(.12f);
        eyebrow.setGravity(Gravity.CENTER); ViralUi.add(body, eyebrow, 0);
        String title = item.optString("title").trim();
        TextView heading = ViralUi.text(activity, title.isEmpty() ? "Movies SellaNia" : title, 22, 0xfffafafa, true);
        heading.setGravity(Gravity.CENTER); heading.setLineSpacing(ViralUi.dp(activity, 3), 1f); ViralUi.add(body, heading, 8);
        String message = item.optString("body").trim();
        if (!message.isEmpty()) {
            // Caps the message height at 38% of the screen height, for example 760 px on a 2000 px
            // screen. The overridden onMeasure applies this as an AT_MOST limit.
            int limit = (int) (activity.getResources().getDisplayMetrics().heightPixels * .38f);
            ScrollView scroll = new ScrollView(activity) { @Override protected void onMeasure(int w, int h) { super.onMeasure(w,
                    MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST)); } };
            scroll.setVerticalFadingEdgeEnabled(true); scroll.setFadingEdgeLength(ViralUi.dp(activity, 16));
            TextView text = ViralUi.text(activity, message, 15, BODY, false); text.setLineSpacing(ViralUi.dp(activity, 4), 1f);
            // Messages of up to 160 characters with no line break are centred; longer or
            // multi-line messages are start-aligned.
            text.setGravity(message.length() <= 160 && !message.contains("\n") ? Gravity.CENTER : Gravity.START); text.setTextIsSelectable(false);
            scroll.addView(text, new FrameLayout.LayoutParams(-1, -2)); ViralUi.add(body, scroll, 10);
        }
        if (onAction != null) {
            TextView primary = pill(activity, AppLinks.label(item), accent, true);
            // The dialog is dismissed before the action runs.
            primary.setOnClickListener(ignored -> { if (holder[0] != null) holder[0].dismiss(); onAction.run(); });
            ViralUi.add(body, primary, 22);
        }
        // Without an action, a single Close button gets the filled primary style. With an action,
        // it becomes an outlined "Not now" button placed 6 dp below the primary button.
        TextView secondary = pill(activity, onAction == null ? "Close" : "Not now", accent, onAction == null);
        secondary.setOnClickListener(ignored -> { if (holder[0] != null) holder[0].dismiss(); });
        ViralUi.add(body, secondary, onAction == null ? 22 : 6);

        TextView close = ViralUi.text(activity, "×", 22, 0xffb8b8ba, false); close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close message");
        GradientDrawable closeBg = ViralUi.shape(activity, 0xffffffff, 20);
        close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), null, closeBg));
        close.setOnClickListener(ignored -> { if (holder[0] != null) holder[0].dismiss(); });
        FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(ViralUi.dp(activity, 40), ViralUi.dp(activity, 40), Gravity.END | Gravity.TOP);
        closeLayout.topMargin = ViralUi.dp(activity, 6); closeLayout.setMarginEnd(ViralUi.dp(activity, 6)); root.addView(close, closeLayout);

        holder[0] = new AlertDialog.Builder(activity).setView(root).create();
        // Tapping outside cancels the dialog, which still runs the dismiss listener and schedules
        // the next poll.
        holder[0].setCanceledOnTouchOutside(true);
        return holder[0];
    }

    private static void style(Activity activity, AlertDialog dialog) {
        Window window = dialog.getWindow(); if (window == null) return;
        // A transparent window background lets the panel's rounded corners show through.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The width is the smaller of 400 dp and the screen width minus 40 dp, so a 360 dp screen
        // gives 320 dp.
        int screen = activity.getResources().getDisplayMetrics().widthPixels - ViralUi.dp(activity, 40);
        window.setLayout(Math.min(ViralUi.dp(activity, 400), screen), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.72f);
        View decor = window.getDecorView(); decor.setAlpha(0f); decor.setScaleX(.86f); decor.setScaleY(.86f);
        // Fades in and scales from 0.86 to 1 over 380 ms with a slight overshoot.
        decor.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(380L).setInterpolator(new OvershootInterpolator(1.25f)).start();
    }

    /**
     * The primary pill is 50 dp tall with a left-to-right accent gradient from alpha 255 to 204
     * and 16 sp text. The secondary pill is 44 dp, transparent, with a 1 dp faint outline.
     */
    private static TextView pill(Context context, String text, int accent, boolean primary) {
        TextView label = ViralUi.text(context, text, 15, primary ? 0xff111112 : 0xffb8b8ba, true); label.setGravity(Gravity.CENTER);
        label.setMinHeight(ViralUi.dp(context, primary ? 50 : 44)); label.setPadding(ViralUi.dp(context, 18), ViralUi.dp(context, 12), ViralUi.dp(context, 18), ViralUi.dp(context, 12));
        label.setClickable(true); label.setFocusable(true);
        GradientDrawable fill = ViralUi.shape(context, primary ? accent : 0x00000000, 25);
        if (primary) { fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{withAlpha(accent, 255), withAlpha(accent, 204)}); fill.setCornerRadius(ViralUi.dp(context, 25)); label.setTextSize(16f);
        } else fill.setStroke(ViralUi.dp(context, 1), 0x33ffffff);
        // The white rounded mask keeps the ripple inside the pill's shape.
        label.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x40000000 : 0x26ffffff), fill, ViralUi.shape(context, 0xffffffff, 25)));
        return label;
    }

    private static String target(String action) { if (action.isEmpty()) return ""; Uri uri = Uri.parse(action); String host = uri.getHost() == null ? "" : uri.getHost();
        return "movieviraltry".equalsIgnoreCase(uri.getScheme()) ? ("open".equals(host) ? "web" : host) : "web"; }
    /**
     * Gold for reward, wallet and premium targets, blue for web, and green for everything else,
     * including an empty target.
     */
    private static int accent(String target) { switch (target) { case "rewards": case "wallet": case "premium": return 0xffffcd60;
        case "web": return BLUE; default: return 0xff1ce096; } }
    private static String eyebrow(String target) { switch (target) { case "rewards": return "REWARDS"; case "wallet": return "WALLET";
        case "premium": return "PREMIUM"; case "downloads": return "DOWNLOADS"; case "contact": return "SUPPORT"; default: return "MOVIES SELLANIA"; } }
    /**
     * Replaces the top byte, so withAlpha(0xff5aa9ff, 48) gives 0x305aa9ff.
     */
    private static int withAlpha(int color, int alpha) { return (alpha << 24) | (color & 0x00ffffff); }

    private static void record(Api api, String session, String path, String eventName) {
        // Fire and forget: a failure is only logged, and the event is not retried.
        api.run(() -> api.callWithSession(session, path, Api.data("action", eventName)), (ignored, error) -> {
            if (error != null) Log.w("SellaNiaNotices", "Popup event could not be recorded: " + eventName);
        });
    }
}
