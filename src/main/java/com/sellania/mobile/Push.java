/*
 * Registers this installation for push messages without the Firebase SDK, on one background thread
 * guarded by running. refresh reuses a stored FCM token for up to seven days and one app version.
 * Otherwise requestToken first gets an installation auth token through installationAuth and post,
 * then asks Google Play services for a token over a Messenger reply channel. The token is posted
 * to the app server once per token, session key and version, tracked by the sent marker. All state
 * lives in the sellania_push preferences, which also hold the open count used by askBackground.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Registers this installation for Firebase Cloud Messaging.
 *
 * <p>Firebase Installations identifies the application instance and issues an authentication
 * token, then Google Play services returns the FCM registration token, which is sent to the
 * app's server.</p>
 */
public final class Push {
    static final String PACKAGE = "com.sellania.movies.tv";
    private static final String SENDER = "YOUR_SENDER_ID";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String PROJECT_ID = "YOUR_PROJECT_ID";
    private static final String SDK = "a:17.2.0";
    private static final String GMS = "com.google.android.gms";
    private static final String FIS = "https://firebaseinstallations.googleapis.com/v1/projects/"
            + PROJECT_ID + "/installations";
    /**
     * Seven days in milliseconds.
     */
    private static final long TOKEN_DAYS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Group 1 takes the request nonce between the ID markers, group 2 the token after an optional
     * colon.
     */
    private static final Pattern ID = Pattern.compile("\\|ID\\|([^|]+)\\|:?+(.*)");
    /**
     * Volatile so the worker's reset in finally is seen by later start calls on other threads.
     */
    private static volatile boolean running;

    private Push() {
    }

    static boolean available(final Context context) {
        // Every entry point returns early unless the running package name matches PACKAGE.
        return context != null && PACKAGE.equals(context.getPackageName());
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("sellania_push", Context.MODE_PRIVATE);
    }

    /**
     * Starts a best-effort registration on a background thread; failures are only logged.
     */
    static void start(final Context application) {
        if (!available(application)) {
            return;
        }
        // The application context is used so the worker thread never keeps an Activity alive.
        final Context context = application.getApplicationContext();
        // A call arriving while a registration runs is dropped, not queued.
        if (running) {
            return;
        }
        running = true;
        new Thread(() -> {
            try {
                refresh(context, false);
            } catch (final Throwable error) {
                Log.w("StreamHubPush", "Push registration unavailable", error);
            } finally {
                running = false;
            }
        }, "streamhub-push").start();
    }

    /** Forces the token to be sent again for the current session. */
    static void accountChanged(final Context context) {
        if (!available(context)) {
            return;
        }
        // Clearing sent makes refresh's marker differ, so the stored token is posted again even if
        // nothing else changed.
        prefs(context).edit().remove("sent").apply();
        start(context);
    }

    /**
     * Manifest receiver callback. It stores the delivered token and registers it again.
     */
    static void tokenFromBroadcast(final Context context, final Intent message) {
        final String token = token(message);
        if (token == null || token.isEmpty() || !available(context)) {
            return;
        }
        // Clearing sent forces the new token to be posted; tokenVersion is not written here, so if
        // it differs from the current version refresh requests another token anyway.
        prefs(context).edit().putString("token", token)
                .putLong("tokenAt", System.currentTimeMillis()).remove("sent").apply();
        start(context);
    }

    /** Synchronous registration body, run on the background thread above. */
    private static void refresh(final Context context, final boolean force) throws Exception {
        final SharedPreferences preferences = prefs(context);
        final Api api = Api.get(context);
        final String version = String.valueOf(api.version.code);
        String token = preferences.getString("token", "");
        final long age = System.currentTimeMillis() - preferences.getLong("tokenAt", 0);
        // Example: a token stored eight days ago, or under an older versionCode, is stale and
        // replaced.
        final boolean stale = token.isEmpty() || force || age > TOKEN_DAYS
                || !version.equals(preferences.getString("tokenVersion", ""));
        if (stale) {
            token = requestToken(context);
            if (token == null || token.isEmpty()) {
                // No token (no Play services, no installation auth, or a reply that never came
                // with nothing stored) ends the attempt without touching sent.
                return;
            }
            preferences.edit().putString("token", token)
                    .putLong("tokenAt", System.currentTimeMillis())
                    .putString("tokenVersion", version).remove("sent").apply();
        }
        final String session = api.sessionKey();
        // Any change in token, session key or version produces a new marker and so one new
        // registration.
        final String marker = token + "|" + session + "|" + version;
        if (marker.equals(preferences.getString("sent", ""))) {
            return;
        }
        api.callWithSession(session, "/onstream-client/push/register", Api.data(
                "token", token, "platform", "android", "app", "phone",
                "versionCode", api.version.code, "package", context.getPackageName(),
                "notifications", Notices.isEnabled(context)));
        // Written only after callWithSession returns, so a thrown failure keeps the old marker and
        // the next start retries.
        preferences.edit().putString("sent", marker).apply();
    }

    /** Firebase Installations v2: create/recover an FID and obtain an installation auth token. */
    private static String installationAuth(final Context context) throws Exception {
        final SharedPreferences preferences = prefs(context);
        final String fid = preferences.getString("fid", "");
        final String refresh = preferences.getString("refresh", "");
        final String auth = preferences.getString("auth", "");
        final long until = preferences.getLong("authUntil", 0);
        // The cached token is reused while more than an hour remains before authUntil.
        if (!fid.isEmpty() && !auth.isEmpty() && System.currentTimeMillis() < until - 3_600_000L) {
            return auth;
        }
        if (!fid.isEmpty() && !refresh.isEmpty()) {
            try {
                // The refresh path authenticates with the stored refresh token under the FIS_v2
                // scheme.
                final JSONObject refreshed = post(context,
                        FIS + "/" + fid + "/authTokens:generate",
                        new JSONObject().put("installation",
                                new JSONObject().put("sdkVersion", SDK)), "FIS_v2 " + refresh);
                return keepAuth(preferences, fid, refresh, refreshed);
            } catch (final Exception refreshMissed) {
                // A deleted/stale installation must be recreated below.
            }
        }
        // Creation keeps an existing fid when there is one and otherwise generates a new one.
        final String nextFid = fid.isEmpty() ? newFid() : fid;
        final JSONObject created = post(context, FIS, new JSONObject()
                .put("fid", nextFid)
                .put("appId", APP_ID)
                .put("authVersion", "FIS_v2")
                .put("sdkVersion", SDK), null);
        // The server's fid replaces the proposed one when it returns a different value.
        return keepAuth(preferences, created.optString("fid", nextFid),
                created.optString("refreshToken", ""), created.optJSONObject("authToken"));
    }

    private static String keepAuth(final SharedPreferences preferences, final String fid,
            final String refresh, final JSONObject token) {
        // A missing authToken object returns "" without storing anything, which makes requestToken
        // give up.
        if (token == null) {
            return "";
        }
        final String value = token.optString("token", "");
        long seconds = 3600;
        try {
            // expiresIn arrives as seconds with an s suffix, e.g. "3600s" gives 3600 s and
            // authUntil one hour ahead; unparsable text keeps 3600.
            seconds = Long.parseLong(token.optString("expiresIn", "3600s").replace("s", "").trim());
        } catch (final NumberFormatException ignored) {
        }
        preferences.edit().putString("fid", fid).putString("refresh", refresh)
                .putString("auth", value).putLong("authUntil",
                System.currentTimeMillis() + seconds * 1000).apply();
        return value;
    }

    private static String newFid() {
        final byte[] id = new byte[17];
        new SecureRandom().nextBytes(id);
        // Keeps the low four bits random and forces the high four to 0111.
        id[0] = (byte) ((id[0] & 0x0f) | 0x70);
        // Seventeen bytes encode to 23 URL-safe characters without padding; the first 22 are kept.
        return Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                .substring(0, 22);
    }

    private static JSONObject post(final Context context, final String address,
            final JSONObject request, final String authorization) throws Exception {
        final java.net.HttpURLConnection connection =
                (java.net.HttpURLConnection) new URL(app.auth.ApiClient.host(address)).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("x-goog-api-key", API_KEY);
        connection.setRequestProperty("X-Android-Package", context.getPackageName());
        // The certificate header is sent only when a fingerprint was obtained.
        final String certificate = certificate(context);
        if (!certificate.isEmpty()) {
            connection.setRequestProperty("X-Android-Cert", certificate);
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        final byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        final int status;
        final String text;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            status = connection.getResponseCode();
            // A status outside 2xx reads the error stream instead, and its body goes into the
            // IOException thrown below.
            text = read(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
        } finally {
            // The connection is closed before parsing, so a malformed JSON body still leaves it
            // disconnected.
            connection.disconnect();
        }
        if (status < 200 || status >= 300) {
            throw new IOException("Firebase installation " + status + ": " + text);
        }
        return new JSONObject(text);
    }

    private static String read(final InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[4096];
        // Reads until the stream returns -1 and decodes the whole body as UTF-8; a null stream,
        // possible for an error response, gives "".
        try {
            for (int done = stream.read(chunk); done > 0; done = stream.read(chunk)) {
                out.write(chunk, 0, done);
            }
        } finally {
            stream.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** SHA-1 fingerprint of the app's signing certificate, sent as X-Android-Cert. */
    private static String certificate(final Context context) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Uppercase hex without separators of the first signature's SHA-1, so a byte 0x0A
            // becomes "0A"; any failure returns "" and the header is left out.
            final byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(info.signatures[0].toByteArray());
            final StringBuilder text = new StringBuilder();
            for (final byte value : digest) {
                text.append(String.format(Locale.ROOT, "%02X", value));
            }
            return text.toString();
        } catch (final Exception ignored) {
            return "";
        }
    }

    private static String requestToken(final Context context) throws Exception {
        final PackageManager packages = context.getPackageManager();
        final int gmsVersion;
        try {
            // The Play services versionCode is sent as gmsv; without Play services the method
            // returns null.
            gmsVersion = packages.getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (final PackageManager.NameNotFoundException noPlayServices) {
            Log.w("StreamHubPush", "Google Play services is missing: no push on this phone");
            return null;
        }
        final String auth = installationAuth(context);
        final String fid = prefs(context).getString("fid", "");
        // Both an auth token and fid are required; keepAuth stores fid before it is read here.
        if (auth.isEmpty() || fid.isEmpty()) {
            return null;
        }
        final Api api = Api.get(context);
        final Bundle params = new Bundle();
        params.putString("scope", "*");
        params.putString("sender", SENDER);
        params.putString("subtype", SENDER);
        params.putString("gmp_app_id", APP_ID);
        params.putString("gmsv", Integer.toString(gmsVersion));
        params.putString("osv", Integer.toString(Build.VERSION.SDK_INT));
        params.putString("app_ver", Integer.toString(api.version.code));
        params.putString("app_ver_name", api.version.name);
        // SHA-1 of the default app name "[DEFAULT]", encoded as URL-safe base64 without padding.
        params.putString("firebase-app-name-hash", Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                .digest("[DEFAULT]".getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING
                | Base64.NO_WRAP));
        params.putString("Goog-Firebase-Installations-Auth", auth);
        params.putString("appid", fid);
        params.putString("cliv", "fcm-23.4.1");

        // The nonce goes into kid as |ID|nonce|; a reply token may carry the same prefix, which
        // token strips.
        final String nonce = Integer.toString(new SecureRandom().nextInt(1_000_000));
        final AtomicReference<String> answer = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        final HandlerThread thread = new HandlerThread("streamhub-push-reply");
        thread.start();
        // Replies arrive on their own HandlerThread, so they are handled while this thread blocks
        // on the latch.
        final Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(final Message message) {
                if (!(message.obj instanceof Intent)) {
                    return;
                }
                final String token = token((Intent) message.obj);
                if (token != null) {
                    answer.set(token);
                    done.countDown();
                } else if (((Intent) message.obj).hasExtra("error")) {
                    Log.w("StreamHubPush", "Play services: "
                            + ((Intent) message.obj).getStringExtra("error"));
                    done.countDown();
                }
            }
        };
        try {
            final Intent request = new Intent();
            request.setPackage(GMS);
            request.putExtras(params);
            request.putExtra("app", PendingIntent.getBroadcast(context, 0,
                    new Intent().setPackage("com.google.example.invalidpackage"),
                    PendingIntent.FLAG_IMMUTABLE));
            request.putExtra("kid", "|ID|" + nonce + "|");
            // The Parcelable overload is chosen explicitly, so the Messenger is attached under
            // google.messenger as the reply channel.
            Intent.class.getMethod("putExtra", String.class, Parcelable.class)
                    .invoke(request, "google.messenger", new Messenger(handler));
            final List<ResolveInfo> providers = packages.queryBroadcastReceivers(
                    new Intent("com.google.iid.TOKEN_REQUEST").setPackage(GMS), 0);
            // A broadcast is used when Play services declares a TOKEN_REQUEST receiver; otherwise
            // the request goes to the REGISTER service.
            if (providers.isEmpty()) {
                request.setAction("com.google.android.c2dm.intent.REGISTER");
                context.startService(request);
            } else {
                request.setAction("com.google.iid.TOKEN_REQUEST");
                context.sendBroadcast(request);
            }
            // Waits at most 30 s; the latch result is not checked, so a timeout and an error reply
            // both fall through to the stored token.
            done.await(30, TimeUnit.SECONDS);
            final String token = answer.get();
            return token != null ? token : prefs(context).getString("token", "");
        } finally {
            // quitSafely runs even when an exception escapes, so each call's reply thread is
            // stopped.
            thread.quitSafely();
        }
    }

    static String token(final Intent message) {
        if (message == null) {
            return null;
        }
        // Example: "|ID|42|:abc" yields "abc", a plain token passes unchanged, and a |ID| value
        // not matching ID yields null.
        String value = message.getStringExtra("registration_id");
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.startsWith("|ID|")) {
            final Matcher match = ID.matcher(value);
            if (!match.matches()) {
                return null;
            }
            value = match.group(2);
        }
        return value == null || value.isEmpty() ? null : value;
    }

    /** Asks once, from the second open on, to exempt the app from battery optimization. */
    static void askBackground(final Activity activity) {
        // With notifications off the call returns before counting, so only opens with
        // notifications on are counted.
        if (activity == null || !Notices.isEnabled(activity)) {
            return;
        }
        final SharedPreferences preferences = prefs(activity);
        final int opens = preferences.getInt("opens", 0) + 1;
        preferences.edit().putInt("opens", opens).apply();
        // Example: the first counted open only stores 1; the second goes on if the prompt was
        // never shown.
        if (opens < 2 || preferences.getBoolean("askedBackground", false)) {
            return;
        }
        try {
            final PowerManager power =
                    activity.getSystemService(PowerManager.class);
            if (power == null) {
                return;
            }
            final boolean excluded = (Boolean) PowerManager.class
                    .getMethod("isIgnoringBatteryOptimizations", String.class)
                    .invoke(power, activity.getPackageName());
            // An app already exempt returns without setting the flag, so the exemption is checked
            // again on later opens.
            if (excluded) {
                return;
            }
        } catch (final Throwable ignored) {
            // Any failure to query the exemption returns without setting askedBackground, so the
            // check runs again on a later open.
            return;
        }
        // The flag is set before the dialog shows, so the prompt appears at most once whatever the
        // answer.
        preferences.edit().putBoolean("askedBackground", true).apply();
        FancyDialog.with(activity).green().icon("🔔").title("Get notifications on time")
                .body("Let Movies SellaNia run in the background, so new movies, rewards and messages reach you even when the app is closed.")
                .primary("Allow", () -> openBatterySetting(activity))
                .tertiary("Not now", null).show();
    }

    private static void openBatterySetting(final Activity activity) {
        try {
            // The direct request for this package is tried first; if it throws, the general
            // optimization settings list opens instead, and a second failure is ignored.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (final Throwable missed) {
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (final Throwable ignored) {
            }
        }
    }
}
