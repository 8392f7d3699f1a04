/*
 * Adds a website sign-in path to an account activity by reaching into its private members through
 * reflection: a LinearLayout field content, an api field whose object has signedIn, hasChallenge
 * and begin methods, and activity methods notice(String) and poll(). begin calls the api's begin
 * on a background thread, checks the returned verificationUrl with safeUrl, then on the UI thread
 * either shows a code through TvEdition or opens the link in a browser. The weak busy set blocks a
 * second begin, and any resume poll, while a request is in flight.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class AccountLink {
    /**
     * Activities with a begin request in flight; weak keys let a discarded activity drop out even
     * without a remove.
     */
    private static final Set<Activity> busy = Collections.newSetFromMap(new WeakHashMap<>());

    private AccountLink() {}

    private static Object field(Activity activity, String name) throws Exception {
        // getDeclaredField and getDeclaredMethod search only the runtime class itself, not
        // superclasses, so each member must be declared on that exact class.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static Object call(Object owner, String name, Class<?>[] argumentTypes, Object... arguments) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, argumentTypes);
        method.setAccessible(true);
        return method.invoke(owner, arguments);
    }

    private static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void notice(Activity activity, String text) {
        if (!alive(activity)) {
            return;
        }
        try {
            // Any failure, including a missing notice method, is swallowed, so the message is
            // simply not shown.
            call(activity, "notice", new Class<?>[] {String.class}, text);
        } catch (Exception ignored) {
        }
    }

    public static void addButton(Activity activity) {
        try {
            LinearLayout content = (LinearLayout) field(activity, "content");
            // The tag keeps repeated calls from adding a second button to the same layout.
            if (content.findViewWithTag("vt-web-sign-in") != null) {
                return;
            }
            Button button = new Button(activity);
            button.setTag("vt-web-sign-in");
            button.setText("Sign in through Flickbox website");
            button.setAllCaps(false);
            button.setTextColor(0xFFFFFFFF);
            button.setBackgroundTintList(ColorStateList.valueOf(0xFF242A36));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    PlayerInteraction.dp(activity, 52));
            layout.topMargin = PlayerInteraction.dp(activity, 9);
            content.addView(button, layout);
            // The handler goes through begin, which re-checks alive and busy at press time.
            button.setOnClickListener(view -> begin(activity));
        } catch (Exception error) {
            Log.w("FlickboxAccount", "Website sign-in button", error);
        }
    }

    public static void resume(Activity activity) {
        if (!alive(activity) || busy.contains(activity)) {
            return;
        }
        try {
            Object api = field(activity, "api");
            // Polls only when the api reports no sign-in yet but an outstanding challenge; resume
            // does nothing while begin is still running.
            if (!(Boolean) call(api, "signedIn", new Class<?>[0])
                    && (Boolean) call(api, "hasChallenge", new Class<?>[0])) {
                call(activity, "poll", new Class<?>[0]);
            }
        } catch (Exception error) {
            Log.w("FlickboxAccount", "Resume account approval", error);
        }
    }

    public static void nativeError(Activity activity, String reason) {
        if (!alive(activity)) {
            return;
        }
        // Any reason containing "cancel" in any case, such as "USER_CANCELLED", gets the cancel
        // message; null or other reasons get the message pointing to the website.
        if (reason != null && reason.toLowerCase(Locale.US).contains("cancel")) {
            notice(activity, "Google sign-in cancelled.");
        } else {
            notice(activity, "Google sign-in is unavailable on this device. You can continue through the website.");
        }
    }

    public static void begin(Activity activity) {
        if (!alive(activity) || busy.contains(activity)) {
            return;
        }
        // Marked busy before the thread starts, so a second tap before the result arrives is
        // ignored; the UI callback removes the mark on every path.
        busy.add(activity);
        notice(activity, "Opening your Flickbox account…");
        new Thread(() -> {
            JSONObject challenge = null;
            String error = null;
            try {
                Object api = field(activity, "api");
                challenge = (JSONObject) call(api, "begin", new Class<?>[0]);
                // A missing or off-host verificationUrl fails safeUrl and is turned into an error
                // message below.
                if (!safeUrl(challenge.optString("verificationUrl"))) {
                    throw new Exception("The sign-in link could not be verified.");
                }
            } catch (Exception cause) {
                // Exceptions thrown inside api.begin arrive wrapped in InvocationTargetException,
                // so the cause is unwrapped to show its own message; with no message, a generic
                // text is used.
                Throwable actual = cause instanceof InvocationTargetException ? cause.getCause() : cause;
                error = actual == null || actual.getMessage() == null
                        ? "Sign-in is unavailable. Please try again."
                        : actual.getMessage();
            }
            JSONObject finalChallenge = challenge;
            String finalError = error;
            // busy is cleared before the alive check, so a finished activity never stays marked;
            // the activity may have closed while the thread ran.
            activity.runOnUiThread(() -> {
                busy.remove(activity);
                if (!alive(activity)) {
                    return;
                }
                if (finalError != null) {
                    notice(activity, finalError);
                    return;
                }
                try {
                    // When showSignInCode returns true, the browser step is skipped and the user
                    // is told to scan a code.
                    if (TvEdition.showSignInCode(activity, finalChallenge.getString("verificationUrl"))) {
                        notice(activity, "Scan the code with your phone to sign in.");
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalChallenge.getString("verificationUrl")));
                    // CATEGORY_BROWSABLE limits the target to activities that accept browser
                    // links; if none resolves, startActivity throws and the catch shows the
                    // browser hint.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    activity.startActivity(intent);
                    notice(activity, "Sign in with Google, approve this app, then return here.");
                } catch (Exception intentError) {
                    notice(activity, "Open the sign-in link with a web browser and try again.");
                }
            });
        }, "FlickboxAccountLink").start();
    }

    public static boolean safeUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "signin.flickbox.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && "/login/device".equals(uri.getPath());
        } catch (Exception error) {
            // Null or unparseable input makes the URI constructor throw and is rejected.
            return false;
        }
    }
}
