/*
 * Runs Google sign-in in two stages. start asks GoogleSignInSdk for a PendingIntent and launches
 * it as an account chooser, and the host activity must then forward its onActivityResult here so
 * the ID token can be read and passed to the callback. A weak map from activity to a per-request
 * object allows one sign-in per activity and lets late completions and timeouts check whether they
 * still belong to the current request. Every failure goes through fail, which clears the pending
 * entry and reports only to live activities.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

/** Opens Google's account chooser and hands back the ID token. */
final class NativeGoogleLogin {
    private static final int GOOGLE_CHOOSER = 22100;
    private static final long CHOOSER_TIMEOUT_MS = 15_000;
    private static final String TAG = "SellaNiaGoogle";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys keep a pending entry from holding a destroyed activity in memory. The value is an
     * identity token compared with ==.
     */
    private static final Map<Activity, Object> pending = new WeakHashMap<>();

    interface Callback {
        void onToken(String token);
        void onError(String message);
    }

    private NativeGoogleLogin() {}

    static void start(Activity activity, Callback callback) {
        // A second start while one is pending is ignored silently, as is a start on a finishing or
        // destroyed activity.
        if (!alive(activity) || pending.containsKey(activity)) return;
        Object request = new Object();
        pending.put(activity, request);
        // Fires only if this same request is still pending after 15 s, meaning the SDK never
        // completed.
        Runnable timeout = () -> {
            if (pending.get(activity) == request) {
                fail(activity, callback, "Google account selection timed out.", null);
            }
        };
        // Looks up default_web_client_id by name. 0 means the resource doesn't exist, and a blank
        // value is treated as missing too.
        int id = activity.getResources()
                .getIdentifier("default_web_client_id", "string", activity.getPackageName());
        try {
            if (id == 0 || activity.getString(id).trim().isEmpty()) {
                fail(activity, callback, "Google sign-in configuration is missing.", null);
                return;
            }
            MAIN.postDelayed(timeout, CHOOSER_TIMEOUT_MS);
            GoogleSignInSdk.request(activity, activity.getString(id))
                    .addOnCompleteListener(
                            MAIN::post,
                            task -> {
                                // Once the SDK answers, the timeout no longer applies. If the
                                // timeout already fired, fail has removed the entry, so this late
                                // completion is ignored.
                                MAIN.removeCallbacks(timeout);
                                if (pending.get(activity) != request) return;
                                if (!alive(activity)) {
                                    pending.remove(activity);
                                    return;
                                }
                                try {
                                    if (!task.isSuccessful()) {
                                        fail(activity, callback,
                                                "Google account selection is unavailable.",
                                                task.getException());
                                        return;
                                    }
                                    PendingIntent intent = task.getResult();
                                    if (intent == null) {
                                        fail(activity, callback,
                                                "Google did not return an account chooser.",
                                                null);
                                        return;
                                    }
                                    // The activity stays in pending after the chooser opens, which
                                    // blocks another start until onActivityResult arrives.
                                    activity.startIntentSenderForResult(
                                            intent.getIntentSender(), GOOGLE_CHOOSER,
                                            null, 0, 0, 0);
                                } catch (Exception | LinkageError e) {
                                    fail(activity, callback,
                                            "Could not open Google account selection.", e);
                                }
                            });
        } catch (Exception | LinkageError e) {
            MAIN.removeCallbacks(timeout);
            fail(activity, callback, "Could not start Google sign-in.", e);
        }
    }

    static void onActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data,
            Callback callback) {
        // Other request codes belong to the host. finishSignIn is posted, so it runs after the
        // current result dispatch.
        if (requestCode != GOOGLE_CHOOSER) return;
        pending.remove(activity);
        MAIN.post(() -> finishSignIn(activity, resultCode, data, callback));
    }

    private static void finishSignIn(
            Activity activity, int resultCode, Intent data, Callback callback) {
        if (!alive(activity)) return;
        // Cancellation reports an error directly, without logging and without fail, since pending
        // was already cleared.
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onError("Google sign-in cancelled.");
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            fail(activity, callback, "Google did not complete sign-in.", null);
            return;
        }
        String token;
        try {
            token = GoogleSignInSdk.token(activity, data);
        } catch (Exception | LinkageError e) {
            fail(activity, callback, "Could not read the Google sign-in response.", e);
            return;
        }
        if (token == null || token.isEmpty()) {
            fail(activity, callback, "Google did not return an ID token.", null);
            return;
        }
        callback.onToken(token);
    }

    private static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void fail(
            Activity activity, Callback callback, String message, Throwable error) {
        pending.remove(activity);
        // Only the exception's class name is logged, not its message.
        if (error != null) Log.w(TAG, message + " " + error.getClass().getSimpleName());
        if (alive(activity)) callback.onError(message);
    }
}
