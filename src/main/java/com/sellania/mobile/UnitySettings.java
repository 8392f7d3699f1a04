/*
 * Picks which Unity Ads settings a payload should carry: either its own "unity" block or the one
 * from a fallback payload. It tags the copy with its origin and any block reason, then turns it
 * into a multi-line status text. A process-wide map keeps the latest result for each placement,
 * stamped with a signature of source, Game ID, test mode and placement ID. Status lines therefore
 * show a recorded result only while those settings are unchanged. The reward ticket request goes
 * to one of two endpoints, chosen by the recorded source.
 */
package com.sellania.mobile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Chooses and describes the Unity Ads settings used by the app. */
public final class UnitySettings {
    /**
     * Keyed by placement name only, so each placement keeps just its newest result; all access
     * goes through the synchronized record and result methods.
     */
    private static final Map<String, Result> RESULTS = new HashMap<>();

    private UnitySettings() {
    }

    /** In AUTO mode, use the Android settings only when the source payload's Unity settings are incomplete. */
    public static void select(JSONObject source, JSONObject fallback) throws JSONException {
        JSONObject onstream = source.optJSONObject("unity");
        JSONObject android = fallback == null ? null : fallback.optJSONObject("unity");
        // A missing unitySource counts as AUTO; any value other than ANDROID or AUTO keeps the
        // source's own settings.
        String mode = source.optString("unitySource", "AUTO");
        // In AUTO, the fallback is chosen only when the source block is not configured and the
        // fallback is either absent or configured. With no fallback this still picks ANDROID, and
        // because android is then null, the result is marked SOURCE_UNAVAILABLE.
        boolean useAndroid = "ANDROID".equals(mode) || ("AUTO".equals(mode)
                && !configured(onstream) && (fallback == null || configured(android)));
        JSONObject selected = useAndroid ? android : onstream;
        // The chosen object is copied through its JSON text, so the put calls below change only
        // the copy and never the fallback's own block.
        JSONObject unity = selected == null ? new JSONObject() : new JSONObject(selected.toString());
        unity.put("source", useAndroid ? "ANDROID" : "ONSTREAM");
        if (selected == null) unity.put("adBlockReason", "SOURCE_UNAVAILABLE");
        source.put("unity", unity);
        if (fallback == null) return;

        // Each flag is combined only when both payloads carry it, and the fallback ends up true
        // only if both are true; for example, true and false stores false in the fallback.
        if (source.has("downloadsEnabled") && fallback.has("downloadsEnabled")) {
            fallback.put("downloadsEnabled", source.optBoolean("downloadsEnabled")
                    && fallback.optBoolean("downloadsEnabled"));
        }
        if (source.has("notificationsEnabled") && fallback.has("notificationsEnabled")) {
            fallback.put("notificationsEnabled", source.optBoolean("notificationsEnabled")
                    && fallback.optBoolean("notificationsEnabled"));
        }
    }

    /**
     * Configured means a non-blank Game ID plus at least one non-blank placement ID;
     * whitespace-only values count as blank, and null input returns false.
     */
    static boolean configured(JSONObject unity) {
        return unity != null
                && !unity.optString("gameId").trim().isEmpty()
                && (!unity.optString("bannerId").trim().isEmpty()
                || !unity.optString("interstitialId").trim().isEmpty()
                || !unity.optString("rewardedId").trim().isEmpty());
    }

    /** Ask the source named in this same settings payload for the authenticated reward ticket. */
    public static JSONObject ticket(Api api, JSONObject settings, String sessionId) throws Exception {
        // The source tag written by select decides the endpoint; anything other than ANDROID goes
        // to the onstream-client reward ticket path.
        boolean localPolicy = "ANDROID".equals(settings.optString("source"));
        // Refuses before any network call when the payload does not flag reward verification as
        // ready.
        if (!settings.optBoolean("rewardVerificationReady")) {
            throw new IOException("Unity reward verification is unavailable.");
        }
        return api.callWithSession(sessionId, localPolicy ? "/app/android-settings/unity/ticket"
                : "/onstream-client/unity/reward-ticket", Api.data());
    }

    static String diagnostic(JSONObject settings) {
        String policy = "ANDROID".equals(settings.optString("source"))
                ? "KSM Android Settings" : "KSM SellaNia OnStream";
        // A payload that select marked as unavailable gets only this one-line message and skips
        // every status check below.
        if ("SOURCE_UNAVAILABLE".equals(settings.optString("adBlockReason"))) {
            return policy + " did not return its ad settings.";
        }
        if (!settings.optBoolean("enabled")) return policy + "\n" + disabledReason(settings);

        // When Ads reports that a restart is needed, the SDK line asks for a reopen instead of
        // showing any recorded SDK result.
        boolean restart = Ads.INSTANCE.restartRequired(settings);
        // testMode defaults to true here and in the signatures, so a payload without it is shown
        // and keyed as test mode.
        String text = policy
                + " · " + (settings.optBoolean("testMode", true) ? "Test mode" : "Live mode")
                + "\nAndroid Game ID · " + settings.optString("gameId").trim()
                + "\nUnity SDK · " + (restart
                ? "Reopen the app to apply the changed Game ID or mode."
                : result(settings, "sdk", "Waiting for an ad request"))
                + "\nBanner · " + placementState(settings, "banner", "Waiting for playback")
                + "\nInterstitial · " + placementState(settings, "interstitial", "Waiting for playback to finish")
                + "\nRewarded video · " + placementState(settings, "rewarded", "Ready to request");
        // The extra reason line appears only for a configured rewarded placement in live mode that
        // still lacks verification, the same case that state reports as waiting for reward
        // verification.
        if (settings.optBoolean("rewardedConfigured") && !settings.optBoolean("testMode", true)
                && !settings.optBoolean("rewardVerificationReady")) {
            text += "\n" + rewardReason(settings);
        }
        return text;
    }

    private static String placementState(JSONObject settings, String placement, String waiting) {
        String placementId = settings.optString(placement + "Id").trim();
        return state(settings, placement, waiting) + (placementId.isEmpty() ? "" : " · " + placementId);
    }

    /**
     * Checks run in a fixed order: the Premium ad-free block hides banner and interstitial but
     * never rewarded, then the live-mode verification wait for rewarded, then a missing placement
     * ID, and only then the enabled check and the recorded result.
     */
    private static String state(JSONObject settings, String placement, String waiting) {
        if (!"rewarded".equals(placement)
                && "PREMIUM_AD_FREE".equals(settings.optString("passiveBlockReason"))) {
            return "Hidden for ad-free Premium";
        }
        if ("rewarded".equals(placement) && settings.optBoolean("rewardedConfigured")
                && !settings.optBoolean("testMode", true)
                && !settings.optBoolean("rewardVerificationReady")) return "Waiting for reward verification";
        if (settings.optString(placement + "Id").trim().isEmpty()) return "No placement ID saved";
        return Ads.enabled(settings, placement) ? result(settings, placement, waiting) : "Off";
    }

    private static String disabledReason(JSONObject settings) {
        switch (settings.optString("adBlockReason")) {
            case "APP_DISABLED": return "KSM has disabled the app.";
            case "ADS_DISABLED": return "Unity Ads is off for this source.";
            case "MISSING_GAME_ID": return "Save the Android Game ID in KSM.";
            case "GLOBAL_ADS_DISABLED": return "The shared Ads switch is off in KSM.";
            // For an unknown or empty reason, a blank Game ID gets its own message; otherwise the
            // generic off message is used.
            default: return settings.optString("gameId").trim().isEmpty()
                    ? "No Android Game ID was returned." : "Unity Ads is off for this source.";
        }
    }

    static String rewardAvailability(JSONObject settings) {
        return "SOURCE_UNAVAILABLE".equals(settings.optString("adBlockReason"))
                ? "Could not refresh video rewards. Try again."
                : "Video rewards aren’t available right now.";
    }

    static String rewardReason(JSONObject settings) {
        switch (settings.optString("rewardBlockReason")) {
            case "REWARDS_DISABLED": return "The shared Rewards service is off in KSM.";
            case "COIN_AMOUNT_ZERO": return "Set coins per verified video in KSM.";
            case "MISSING_CALLBACK_SECRET": return "KSM needs the Unity reward signing secret.";
            default: return "KSM hasn’t enabled Unity reward verification.";
        }
    }

    /**
     * Example: gameId " 123 " with no testMode gives "123:true"; the placement form adds the
     * source and the trimmed ID, for example "ANDROID:123:true:banner1".
     */
    static String signature(JSONObject settings) {
        return settings.optString("gameId").trim() + ":" + settings.optBoolean("testMode", true);
    }

    static String signature(JSONObject settings, String placement) {
        return settings.optString("source") + ":" + signature(settings) + ":"
                + settings.optString(placement + "Id").trim();
    }

    /** Records the latest result for a placement, tagged with the current settings signature. */
    static synchronized void record(JSONObject settings, String placement, String result) {
        RESULTS.put(placement, new Result(signature(settings, placement), result));
    }

    /**
     * A stored result is returned only if its signature equals the current one. After any change
     * to source, Game ID, mode or that placement's ID, the waiting text shows until a new result
     * is recorded.
     */
    private static synchronized String result(JSONObject settings, String placement, String waiting) {
        Result result = RESULTS.get(placement);
        return result != null && result.signature.equals(signature(settings, placement))
                ? result.message : waiting;
    }

    private static final class Result {
        final String signature;
        final String message;

        Result(String signature, String message) {
            this.signature = signature;
            this.message = message;
        }
    }
}
