/*
 * Cached rewards snapshot (tasks, weekly streak, account offer, signedIn) for the current session,
 * reused for a minute; purchases and sign-in changes invalidate it.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.os.SystemClock;

import org.json.JSONObject;

final class RewardsSnapshot {
    private static final long MAX_AGE_MS = 60_000L;
    private static JSONObject cached;
    private static String owner = "";
    private static long time;
    private static int generation;

    private RewardsSnapshot() {}

    static synchronized void invalidate() {
        cached = null;
        generation++;
    }

    static void request(Api api, Api.Result result) {
        String session = api.sessionKey();
        final int started;
        synchronized (RewardsSnapshot.class) {
            if (cached != null && session.equals(owner) && SystemClock.elapsedRealtime() - time < MAX_AGE_MS) {
                JSONObject value = cached;
                Api.MAIN.post(() -> result.show(value, null));
                return;
            }
            started = generation;
        }
        api.read(() -> {
            if (session.isEmpty()) api.registerGuest();
            JSONObject value = api.callWithSession(api.sessionKey(), "/onstream-client/rewards", null);
            synchronized (RewardsSnapshot.class) {
                if (generation != started) return value;
                cached = value;
                owner = api.sessionKey();
                time = SystemClock.elapsedRealtime();
            }
            return value;
        }, result);
    }

    /** Preloads a rewarded ad for the foreground screen so a reward task can show it at once. */
    static void warmAds(Api api) {
        api.read(api::rewardAdPolicy, (policy, error) -> {
            Activity host = ViralInsights.foreground();
            if (policy != null && host != null && !host.isFinishing()) Ads.INSTANCE.prepareRewarded(host, Ads.settings(policy));
        });
    }
}
