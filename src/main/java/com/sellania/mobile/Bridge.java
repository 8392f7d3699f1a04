/*
 * Connects host activity and fragment lifecycle calls to the app's account, wallet, ad and policy
 * logic. resume records the foreground activity weakly and starts a policy refresh that
 * reschedules itself, and pause clears that record so the loop stops at its next check. The screen
 * binders (login, me, rewards, detail) find views by resource name through id and find, replace
 * text, route clicks to AccountActivity, and then fill in live data from Api callbacks that check
 * the view is still attached. Weak maps keyed by activity or fragment hold per-screen state
 * without keeping those objects alive.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class Bridge {
    /**
     * Held weakly, so activity() returns null after pause or once the activity is collected.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * refresh reapplies ad settings to the entry for the refreshed activity, and closed removes
     * and clears it.
     */
    private static final WeakHashMap<Activity, Ads.HomeBanner> banners = new WeakHashMap<>();
    private static Runnable loop;
    /**
     * Marks fragments that detail has already bound, so a non-null result from put means a repeat
     * binding.
     */
    private static final WeakHashMap<Object, Boolean> opened = new WeakHashMap<>();
    /**
     * Last root view bound by me for each fragment, kept weakly so meResume can rebind it without
     * holding the view.
     */
    private static final WeakHashMap<Object, WeakReference<View>> profiles = new WeakHashMap<>();
    /**
     * Wall-clock millis of the last check-in. It starts at 0, so the first signed-in refresh
     * always syncs.
     */
    private static long syncTime;
    /**
     * Set by closed and reset by the next home-screen refresh.
     */
    private static boolean playerClosed;

    public static Activity activity() { return foreground.get(); }
    /**
     * Returns 0 when the package has no id resource with that name.
     */
    public static int id(Context context, String name) { return context.getResources().getIdentifier(name, "id", context.getPackageName()); }
    /**
     * Returns null instead of calling findViewById with 0.
     */
    static View find(View root, String name) { int res = id(root.getContext(), name); return res == 0 ? null : root.findViewById(res); }
    /**
     * Missing views and views that are not TextViews are skipped silently, so a renamed layout id
     * fails without an error.
     */
    static void text(View root, String name, String value) { View view = find(root, name); if (view instanceof TextView) ((TextView) view).setText(value); }
    static void click(View root, String name, Runnable action) { View view = find(root, name); if (view != null) view.setOnClickListener(ignored -> action.run()); }
    /**
     * Looks only at fields declared on the runtime class itself, not its superclasses, and throws
     * NoSuchFieldException otherwise.
     */
    static Object field(Object source, String name) throws Exception { Field field = source.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(source); }
    /**
     * Walks the class and then each superclass, and calls the first method that matches by name
     * and argument count. Overloads with the same count are not told apart, and getDeclaredMethods
     * returns them in no fixed order.
     */
    static Object invoke(Object source, String name, Object... args) throws Exception {
        for (Class<?> type = source.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true); return method.invoke(source, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
    /**
     * Posts to the main handler, so callers on background threads can use it.
     */
    public static void message(Context context, String value) { Api.MAIN.post(() -> Toast.makeText(context, value, Toast.LENGTH_LONG).show()); }
    public static void account(Context context) { context.startActivity(new Intent(context, AccountActivity.class)); }

    /**
     * ViralInsights is initialised on every resume, but the early return for the same activity
     * keeps a second refresh loop from starting.
     */
    public static void resume(Activity activity) {
        ViralInsights.initialize(activity);
        if (foreground.get() == activity) return;
        foreground = new WeakReference<>(activity);
        boolean isHome = activity.getClass().getName().equals("com.nortano.app.MainActivity");
        refresh(activity, isHome);
    }

    /**
     * Runs once a minute and stops when the activity is finishing or destroyed, or is no longer
     * the recorded foreground activity.
     */
    private static void refresh(Activity activity, boolean isHome) {
        if (activity.isFinishing() || activity.isDestroyed() || foreground.get() != activity) return;
        Api api = Api.get(activity);
        api.run(() -> api.policy(true), (policy, error) -> {
            // Checked again because the activity may have finished while the policy call was
            // running.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Receives the policy even when it is null after an error.
            Visibility.set(policy);
            Ads.HomeBanner homeBanner = banners.get(activity);
            if (homeBanner != null) homeBanner.apply(activity, Ads.settings(policy));
            // A missing appEnabled counts as true, so only an explicit false blocks the app. The
            // dialog cannot be cancelled, Close finishes the activity, and the return ends the
            // refresh loop.
            if (policy != null && !policy.optBoolean("appEnabled", true)) {
                if (homeBanner != null) homeBanner.clear();
                new AlertDialog.Builder(activity).setMessage("Movies SellaNia is temporarily unavailable.")
                        .setCancelable(false).setPositiveButton("Close", (dialog, which) -> activity.finish()).show();
                return;
            }
            if (isHome && playerClosed) playerClosed = false;
            // Checks in at most once per 15 minutes (15 × 60 × 1000 = 900000 ms) while signed in.
            if (api.signedIn() && System.currentTimeMillis() - syncTime > 15 * 60 * 1000L) {
                // Set before the check-in result arrives, so a failed check-in is not retried
                // until the next 15-minute window.
                syncTime = System.currentTimeMillis();
                api.run(api::checkIn, (ignored, ignoredError) -> {});
                Notices.schedule(activity); Notices.fetch(activity, null);
            }
            // One loop at a time: a quick pause/resume starts a new refresh, so the loop posted
            // before it is replaced rather than kept beside it.
            if (foreground.get() != activity) return;
            Api.MAIN.removeCallbacks(loop);
            Api.MAIN.postDelayed(loop = () -> refresh(activity, isHome), 60_000L);
        });
    }

    public static void pause(Activity activity) {
        // Cleared only if this activity is still the recorded one, so a late pause from the
        // previous activity cannot erase a newer resume.
        if (foreground.get() == activity) foreground.clear();
    }

    public static void closed(Activity activity) {
        playerClosed = true;
        // Removed from the map so a later refresh cannot reapply ad settings to it.
        Ads.HomeBanner homeBanner = banners.remove(activity);
        if (homeBanner != null) homeBanner.clear();
    }

    public static void login(View root) {
        text(root, "title", "Movies SellaNia");
        text(root, "subtitle", "Use your existing SellaNia account and coin wallet.");
        text(root, "googleHint", "Continue with Google on Movies SellaNia, then return here.");
        click(root, "btnGoogle", () -> account(root.getContext()));
    }

    public static void meResume(Object fragment) {
        // Does nothing if the fragment was never bound, its view was collected, or the view is
        // detached.
        WeakReference<View> reference = profiles.get(fragment); View root = reference == null ? null : reference.get();
        if (root != null && root.isAttachedToWindow()) me(fragment, root);
    }

    public static void rewardsResume(Object fragment) {
        try {
            // Reads field g of the object held in field Q0. Any reflection failure is ignored, and
            // the screen keeps its existing content.
            Object root = field(field(fragment, "Q0"), "g");
            if (root instanceof View) rewards((View) root);
        } catch (Exception ignored) {}
    }

    public static void me(Object fragment, View root) {
        profiles.put(fragment, new WeakReference<>(root));
        click(root, "login", () -> account(root.getContext()));
        click(root, "scan", () -> account(root.getContext()));
        click(root, "rewardsCard", () -> account(root.getContext()));
        click(root, "premiumCard", () -> account(root.getContext()));
        text(root, "premiumTitle", "Coins & rewards"); text(root, "premiumSubtitle", "Your SellaNia wallet");
        text(root, "premiumCta", "Open wallet");

        Api api = Api.get(root.getContext());
        text(root, "login", api.signedIn() ? "Account" : "Sign in");
        text(root, "accountTitle", api.signedIn() ? "Movies SellaNia" : "Sign in to SellaNia");
        text(root, "accountId", api.signedIn() ? "Shared SellaNia account" : "Guest");
        // Accepts either a nested user object or a flat reply, and falls back to the default
        // strings for missing fields.
        if (api.signedIn()) api.run(() -> api.call("/app/me", null), (json, error) -> {
            // Ignores errors and replies that arrive after the view has left the window.
            if (json == null || !root.isAttachedToWindow()) return;
            JSONObject user = json.optJSONObject("user"); if (user == null) user = json;
            text(root, "accountTitle", user.optString("displayName", "Movies SellaNia"));
            text(root, "accountId", user.optString("email", "Shared SellaNia account"));
        });
        MeChrome.bind(root);
    }

    public static void rewards(View root) {
        // The balance shows a dash until the wallet reply arrives.
        text(root, "balance", "—"); text(root, "tier", "SellaNia wallet");
        text(root, "streakDays", "Daily rewards and coin history"); text(root, "claim", "Open coins & rewards");
        click(root, "claim", () -> account(root.getContext()));
        click(root, "watchAd", () -> account(root.getContext()));
        View old = find(root, "doubleReward"); if (old != null) old.setVisibility(View.GONE);

        Api api = Api.get(root.getContext());
        if (api.signedIn()) api.run(() -> api.call("/app/wallet", null), (json, error) -> {
            // optInt gives 0 when balance is missing, so such a reply shows "0".
            if (json != null) HomeIntegration.coinBalanceFlow.setValue(json.optInt("balance"));
            if (json != null && root.isAttachedToWindow()) text(root, "balance", String.valueOf(json.optInt("balance")));
        });
        HomeIntegration.rewards(root);
    }

    public static void detail(Object fragment, View root) {
        ViralInsights.bindInline(fragment, root);
        ResourcePage.bind(fragment, root);
        // Loading overlay and auto start only run the first time a fragment is bound.
        if (opened.put(fragment, true) != null) {
            PlayerInteraction.attachInline(root);
            return;
        }
        // Both tasks go on the root view's queue, with the loading overlay due 16 ms and auto
        // start 90 ms after this call, so the overlay is queued first.
        root.postDelayed(new DetailLoading(root), 16L);
        root.postDelayed(new InlineAutoStart(root), 90L);
        PlayerInteraction.attachInline(root);
    }
}
