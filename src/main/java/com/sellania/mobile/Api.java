/*
 * Client for a JSON backend that keeps either an account session (access and refresh tokens) or a
 * guest token in private shared preferences, and runs its work off the main thread. Operations go
 * through run, read or signIn to one of three executors, and each result or user-facing error
 * message is posted back to the main thread. Every authenticated request passes through
 * callWithSession, which picks the access or guest token and renews it once after a 401. The
 * stored refresh key doubles as the session identity that requireSession compares, so work begun
 * under one account cannot write state after another signs in. Policy, premium and reward-ad
 * answers are cached in memory with time limits and dropped whenever tokens change; the instance
 * monitor is always taken innermost, after any feature lock.
 */
package com.sellania.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.auth.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/** Backend client that keeps the account and guest sessions. */
final class Api {
    /**
     * Every request path is appended directly to this root, so each path passed to http must start
     * with a slash and carry its own query string.
     */
    private static final String BASE = "https://api.streamly.example/api/v1";
    private static final String DEVICE = "Streamly for Android";
    /**
     * The premium snapshot has two age limits: cachedPremium accepts snapshots up to 90 s old,
     * while premium() and premiumFresh accept only 25 s. For example, a snapshot fetched at
     * elapsed time 100_000 is still shown at 170_000, but premium() refetches it.
     */
    private static final long PREMIUM_CACHE_MILLIS = 90_000;
    private static final long PREMIUM_REFRESH_MILLIS = 25_000;
    static final String SETTINGS = "/onstream-client/config";
    static final String SITE = "https://streamly.example";

    /**
     * Body of a background operation; whatever it throws is turned into a message by submit.
     */
    interface Request { JSONObject run() throws Exception; }
    /**
     * Called on the main thread with exactly one of value or error set, the other null.
     */
    interface Result { void show(JSONObject value, String error); }

    /**
     * Premium answer tied to the session key it was fetched under, stamped with the monotonic
     * clock so wall-clock changes do not affect its age.
     */
    private static final class PremiumSnapshot {
        final String session;
        final JSONObject value;
        final long fetchedAt = SystemClock.elapsedRealtime();
        PremiumSnapshot(String session, JSONObject value) { this.session = session; this.value = value; }
    }

    /**
     * Non-2xx response carrying the HTTP status and the API's optional detail text, so callers can
     * branch on status while users see a readable message.
     */
    static final class HttpError extends IOException {
        final int status;
        final String detail;
        HttpError(int status) { this(status, ""); }
        HttpError(int status, String detail) { this.status = status; this.detail = detail; }

        /**
         * A non-empty server detail shorter than 400 characters wins over the built-in text;
         * otherwise the status picks a fixed message, and unknown codes such as 500 produce the
         * generic text with the number included.
         */
        String userMessage() {
            if (detail != null && !detail.isEmpty() && detail.length() < 400) return detail;
            switch (status) {
                case 401:
                    return "Please sign in to Streamly again.";
                case 402:
                    return "Your wallet has too few coins.";
                case 403:
                    return "This feature is unavailable for your account or disabled in Streamly.";
                case 404:
                    return "This feature is unavailable on the Streamly API. Ask the app administrator to check Android Settings.";
                case 409:
                    return "This action is unavailable or already completed. Refresh your wallet.";
                case 410:
                    return "The sign-in request expired. Start again.";
                case 429:
                    return "Please wait a moment and try again.";
                default:
                    return "Streamly API returned an error (" + status + "). Try again.";
            }
        }
    }

    /**
     * Always the application context, because get passes getApplicationContext, so the singleton
     * does not hold an activity.
     */
    final Context app;
    /**
     * Stable per-install identifier, generated once and then reused from preferences, or carried
     * over from the legacy store.
     */
    final String installId;
    final AppVersion version;
    private final SharedPreferences storage;
    private static Api instance;
    /**
     * Serializes token refreshes so that concurrent 401s cause a single refresh call.
     */
    private final Object refreshing = new Object();
    /**
     * Serializes guest registration and guest-token replacement so that only one guest token is
     * obtained at a time.
     */
    private final Object guestRegistration = new Object();
    private final Object premiumReading = new Object();
    private final Object policyReading = new Object();
    /**
     * Last policy and the elapsed time it was stored at; both are volatile because cachedPolicy
     * reads them without a lock from any thread.
     */
    private volatile JSONObject policy;
    private volatile long policyTime;
    private volatile PremiumSnapshot premium;
    private volatile JSONObject rewardAdPolicy;
    private volatile long rewardAdPolicyTime;

    /**
     * Private so that get is the only way to build an instance; the legacy import must run before
     * the install id is read, otherwise a migrated device would receive a new id.
     */
    private Api(Context context) {
        app = context;
        version = AppVersion.installed(context);
        storage = context.getSharedPreferences("sellania_account", Context.MODE_PRIVATE);
        restoreLegacySession();
        String stored = stored("install");
        // Only a missing install id creates one, so the reward flag is decided exactly once per
        // install.
        if (stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            // A fresh install has equal first-install and last-update times.
            boolean firstInstall = false;
            try {
                PackageInfo info = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0);
                // An install that was later updated has a later lastUpdateTime, so the reward flag
                // stays false for it; a lookup failure also leaves it false.
                firstInstall = info.firstInstallTime == info.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException ignored) {}
            storage.edit().putString("install", stored)
                    .putBoolean("newInstallReward", firstInstall).apply();
        }
        installId = stored;
    }

    /**
     * Imports the older preference file once: it runs only while the current store has no install
     * id, and does nothing if the legacy file has none either.
     */
    private void restoreLegacySession() {
        if (storage.contains("install")) return;
        SharedPreferences legacy = app.getSharedPreferences("movieviraltry_app_session",
                Context.MODE_PRIVATE);
        String legacyInstall = legacy.getString("install_id", "");
        if (legacyInstall.isEmpty()) return;
        SharedPreferences.Editor editor = storage.edit().putString("install", legacyInstall);
        String provider = legacy.getString("auth_provider", "guest");
        String token = legacy.getString("token", "");
        String refresh = legacy.getString("refresh_token", "");
        // A non-guest provider is migrated as an account only when it has a refresh token, since
        // that key is what signedIn checks; a guest keeps its token as guestToken, and any other
        // combination migrates only the install id.
        if (!provider.isEmpty() && !"guest".equals(provider) && !refresh.isEmpty()) {
            editor.putString("access", token).putString("refresh", refresh);
        } else if ("guest".equals(provider) && !token.isEmpty()) {
            editor.putString("guestToken", token);
        }
        editor.apply();
    }

    /**
     * Lazily created, process-wide singleton; synchronized so two first callers cannot build two
     * instances with separate locks and caches.
     */
    static synchronized Api get(Context context) {
        if (instance == null) instance = new Api(context.getApplicationContext());
        return instance;
    }

    /**
     * The single thread makes run operations execute one at a time, in submission order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Up to three read operations may run in parallel, so the code they call relies on the locks
     * in this class rather than on ordering.
     */
    private static final ExecutorService READS = Executors.newFixedThreadPool(3);
    // Sign-in runs on its own worker, apart from other requests and reads.
    private static final ExecutorService SIGN_IN = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper through which every Result is delivered.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    void run(Request operation, Result result) {
        submit(WORK, operation, result);
    }

    void read(Request operation, Result result) {
        submit(READS, operation, result);
    }

    void signIn(Request operation, Result result) {
        submit(SIGN_IN, operation, result);
    }

    /**
     * Asks the API whether an update exists for the installed version code and URL-encoded version
     * name; no body and no bearer makes it a plain GET without authentication.
     */
    JSONObject publicUpdate() throws JSONException, IOException {
        // The TV build reads its own release feed.
        if (tvApp()) return tvUpdate();
        return http("/app/update?versionCode=" + version.code + "&versionName="
                + Uri.encode(version.name), null, "");
    }

    boolean tvApp() {
        return app.getPackageName().endsWith(".tv");
    }

    /**
     * Builds an update answer from the TV release feed. It is available only if a latest release
     * exists, the feed says available, downloads are not disabled (missing counts as enabled) and
     * its version is higher; installed code 41 against release 42 gives true. It is never marked
     * required.
     */
    private JSONObject tvUpdate() throws JSONException, IOException {
        JSONObject feed = http("/app/public/tv", null, "");
        JSONObject release = feed.optJSONObject("latest");
        boolean available = release != null && feed.optBoolean("available")
                && feed.optBoolean("downloadEnabled", true)
                && release.optInt("versionCode") > version.code;
        JSONObject result = data("updateAvailable", available, "required", false);
        // JSONObject.put returns the same object, so the release is tagged with tvRelease and
        // attached in one step.
        if (release != null) result.put("latest", release.put("tvRelease", true));
        return result;
    }

    /**
     * Runs the operation on the given executor and always posts exactly one callback for any
     * Exception: the value, the HttpError's own message, or a generic connection message for
     * everything else, including JSON failures.
     */
    private static void submit(
            ExecutorService service, Request operation, Result result) {
        service.execute(() -> {
            try {
                JSONObject value = operation.run();
                MAIN.post(() -> result.show(value, null));
            } catch (HttpError error) {
                MAIN.post(() -> result.show(null, error.userMessage()));
            } catch (Exception ignored) {
                MAIN.post(() -> result.show(null,
                        "Could not reach the Streamly API. Try again."));
            }
        });
    }

    /**
     * Builds an object from alternating keys and values, so data("a", 1) gives {"a":1} and data()
     * gives an empty object; an odd count overruns the array and a non-String key fails the cast.
     */
    static JSONObject data(Object... values) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }

    /**
     * Missing keys read as an empty string, which the rest of the class treats as absent.
     */
    private String stored(String key) {
        return storage.getString(key, "");
    }

    /**
     * The refresh token is the session identity: empty means guest, and any change means a
     * different account.
     */
    String sessionKey() {
        return stored("refresh");
    }

    boolean signedIn() {
        return !sessionKey().isEmpty();
    }

    boolean hasGuestSession() {
        return !stored("guestToken").isEmpty();
    }

    /**
     * Returns at once when signed in or when a guest token already exists; otherwise it registers
     * this install and stores the returned token. The lock ensures concurrent callers make only
     * one registration.
     */
    JSONObject registerGuest() throws JSONException, IOException {
        synchronized (guestRegistration) {
            if (signedIn()) return data("status", "VERIFIED_ACCOUNT");
            if (!stored("guestToken").isEmpty()) return data("status", "GUEST_READY");
            JSONObject body = data("installId", installId, "deviceName", DEVICE);
            // Only installs marked as new in the constructor send the reward key; it hashes the
            // Android ID, or the install id when that is missing.
            if (storage.getBoolean("newInstallReward", false)) {
                String androidId = Settings.Secure.getString(
                        app.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                body.put("installRewardKey", installRewardKey(
                        androidId == null || androidId.isEmpty() ? installId : androidId));
            }
            JSONObject response = http("/app/register", body, "");
            String token = response.optString("token");
            // Rejects a response without a token so that callers never treat an empty guest token
            // as a session.
            if (token.isEmpty()) {
                throw new IOException("Guest registration did not return a session");
            }
            synchronized (this) {
                // A sign-in that finished during the request takes priority, so the guest token is
                // stored only while still signed out.
                if (!signedIn()) storage.edit().putString("guestToken", token).apply();
            }
            return response;
        }
    }

    String deviceKey() {
        // Falls back to the install id when the Android ID is unavailable.
        String androidId = Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return installRewardKey(androidId == null || androidId.isEmpty() ? installId : androidId);
    }

    /**
     * Returns the SHA-256 of a fixed prefix plus the device id as 64 lowercase hex characters, two
     * per digest byte; for example, byte 0xA3 gives "a3". The mask after the unsigned shift keeps
     * the high nibble right for negative bytes.
     */
    private static String installRewardKey(String deviceId) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest((
                    "Streamly:install:" + deviceId)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte value : bytes) out.append(Character.forDigit((value >>> 4) & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Makes a session-bound call; a timeout or early end of stream leads to exactly one more
     * attempt, except for a confirm, and a second failure propagates to the caller.
     */
    JSONObject walletRequest(String session, String path, JSONObject body)
            throws JSONException, IOException {
        try {
            return callWithSession(session, path, body);
        } catch (SocketTimeoutException | EOFException exception) {
            // The server may already have charged a confirm, so it is never resent.
            if (path.endsWith("/confirm")) throw exception;
            // Retry once after a timeout or a dropped connection.
            return callWithSession(session, path, body);
        }
    }

    /**
     * Returns the policy only if it was stored under 60 s ago by the monotonic clock; otherwise,
     * or before the first fetch, it returns null.
     */
    JSONObject cachedPolicy() {
        return SystemClock.elapsedRealtime() - policyTime < 60_000
                ? policy : null;
    }

    /**
     * Loads the client policy, serialized so concurrent callers share one fetch. With refresh set,
     * a cached copy is accepted only if it was stored after this call began, meaning another
     * thread fetched it while this one waited for the lock.
     */
    JSONObject policy(boolean refresh) throws Exception {
        long requested = SystemClock.elapsedRealtime();
        String session = sessionKey();
        synchronized (policyReading) {
            // Checked under the lock because the account may change while this call waits.
            requireSession(session);
            JSONObject cached = cachedPolicy();
            if (cached != null && (!refresh || policyTime >= requested)) return cached;
            JSONObject result;
            try {
                result = callWithSession(session,
                        "/onstream-client/android-config", null);
            } catch (HttpError exception) {
                // A 404 means the combined endpoint is missing, so the policy is assembled from
                // the older endpoints; any other error propagates.
                if (exception.status != 404) throw exception;
                result = legacyPolicy(session);
            }
            synchronized (this) {
                // The session is checked again just before caching so that a policy fetched for
                // the previous account is never stored.
                requireSession(session);
                policyTime = SystemClock.elapsedRealtime();
                policy = result;
            }
            AppUi.store(app, result);
            return result;
        }
    }

    /**
     * Merges the base config with the optional Android settings. Failure to read the second object
     * leaves it null, but a failure on the base config propagates. Only the four listed toggles
     * are copied over the base, and only when present.
     */
    private JSONObject legacyPolicy(String session) throws Exception {
        JSONObject base = callWithSession(session, "/onstream-client/config", null);
        JSONObject app = null;
        try {
            app = callWithSession(session, "/app/android-settings", null);
        } catch (IOException ignored) {
            // The Android settings are optional; the base config is used alone.
        } catch (JSONException ignored) {}
        UnitySettings.select(base, app);
        if (app != null) {
            String[] toggles = {"rewardsEnabled", "downloadsEnabled",
                    "googleSignInEnabled", "notificationsEnabled"};
            for (String key : toggles) {
                if (app.has(key)) base.put(key, app.get(key));
            }
        }
        return base;
    }

    /**
     * Reads the combined premium catalog; after a 404 it builds {membership, plans} from the
     * membership state, adding plans only when premium is enabled.
     */
    JSONObject premiumCatalog() throws Exception {
        String session = sessionKey();
        try {
            return callWithSession(session, "/onstream-client/premium/catalog", null);
        } catch (HttpError exception) {
            if (exception.status != 404) throw exception;
        }
        JSONObject membership = premium(false);
        JSONObject result = data("membership", membership);
        if (membership.optBoolean("premiumEnabled")) {
            // An empty session means a guest, so a guest token is ensured before the plans call,
            // which then uses it.
            if (session.isEmpty()) registerGuest();
            JSONObject plans = callWithSession(session,
                    "/app/premium/plans?currency=USD", null);
            result.put("plans", plans.optJSONArray("plans"));
        }
        return result;
    }

    JSONObject cachedPremium() {
        return recentPremium(PREMIUM_CACHE_MILLIS);
    }

    boolean premiumFresh() {
        return recentPremium(PREMIUM_REFRESH_MILLIS) != null;
    }

    /**
     * Returns the snapshot value only if one exists, belongs to the current session key and is
     * younger than the given age; reading the volatile field once keeps those checks on the same
     * snapshot.
     */
    private JSONObject recentPremium(long maximumAgeMillis) {
        PremiumSnapshot snapshot = premium;
        return snapshot != null
                && snapshot.session.equals(sessionKey())
                && SystemClock.elapsedRealtime() - snapshot.fetchedAt < maximumAgeMillis
                ? snapshot.value : null;
    }

    /**
     * Drops the cached membership and posts the ad-placement invalidation to the main thread, so
     * this can be called from any thread.
     */
    void invalidatePremium() {
        premium = null;
        MAIN.post(AdPlacements::invalidate);
    }

    /**
     * Returns a snapshot under 25 s old unless refresh is set; otherwise it fetches the membership
     * state, serialized so concurrent readers share one request.
     */
    JSONObject premium(boolean refresh) throws Exception {
        synchronized (premiumReading) {
            JSONObject cached = recentPremium(PREMIUM_REFRESH_MILLIS);
            if (!refresh && cached != null) return cached;
            String session = sessionKey();
            JSONObject result;
            try {
                result = callWithSession(session, "/onstream-client/premium", null);
            } catch (HttpError exception) {
                // After a 404 the state is rebuilt from the bootstrap features and, for signed-in
                // users with premium enabled, from the profile.
                if (exception.status != 404) throw exception;
                boolean enabled = callWithSession(session, "/app/bootstrap", null)
                        .getJSONObject("features").getBoolean("premium");
                JSONObject state = session.isEmpty() || !enabled
                        ? null : callWithSession(session, "/app/me", null);
                boolean active = state != null && state.optBoolean("premium");
                // All qualities stay available unless premium is enabled but inactive.
                result = data("premiumEnabled", enabled, "premiumActive", active,
                        "allQualities", !enabled || active);
                // expiresAt is set only for active members whose profile has a non-null
                // premiumUntil.
                if (active && !state.isNull("premiumUntil"))
                    result.put("expiresAt", state.getString("premiumUntil"));
            }
            synchronized (this) {
                // If the account changed during the fetch, this throws a 409 and the result is not
                // cached.
                requireSession(session);
                premium = new PremiumSnapshot(session, result);
            }
            return result;
        }
    }

    /**
     * Same 60 s rule as cachedPolicy, applied to the reward-ad policy.
     */
    JSONObject cachedRewardAdPolicy() {
        return SystemClock.elapsedRealtime() - rewardAdPolicyTime < 60_000
                ? rewardAdPolicy : null;
    }

    void invalidateRewardAdPolicy() {
        rewardAdPolicy = null;
    }

    /**
     * Returns the cached reward-ad policy when it is fresh, otherwise fetches it, falling back to
     * a freshly loaded full policy after a 404, and caches the result only if the session is
     * unchanged.
     */
    JSONObject rewardAdPolicy() throws Exception {
        JSONObject cached = cachedRewardAdPolicy();
        if (cached != null) return cached;
        String session = sessionKey();
        JSONObject result;
        try {
            result = callWithSession(session, "/onstream-client/unity/config", null);
        } catch (HttpError exception) {
            if (exception.status != 404) throw exception;
            // Without the dedicated endpoint, fall back to the full app policy.
            result = policy(true);
        }
        synchronized (this) {
            requireSession(session);
            rewardAdPolicyTime = SystemClock.elapsedRealtime();
            rewardAdPolicy = result;
            return result;
        }
    }

    /**
     * Convenience wrapper that binds the call to whichever session is current when it starts.
     */
    JSONObject call(String path, JSONObject body) throws JSONException, IOException {
        return callWithSession(sessionKey(), path, body);
    }

    /**
     * Sends the request with the access token for an account session or the guest token for an
     * empty session, both read under the lock after confirming the session is still current. A 401
     * leads to at most one retry with a renewed token.
     */
    JSONObject callWithSession(String session, String path, JSONObject body)
            throws JSONException, IOException {
        String token;
        synchronized (this) {
            requireSession(session);
            token = stored(session.isEmpty() ? "guestToken" : "access");
        }
        try {
            return http(path, body, token);
        } catch (HttpError exception) {
            if (exception.status != 401) throw exception;
            // Signed-in callers retry with a refreshed, or already refreshed, access token; a
            // second 401 propagates.
            if (!session.isEmpty())
                return http(path, body, refresh(session, token));
            // A guest without any token has nothing to replace, so the 401 propagates unchanged.
            if (token.isEmpty()) throw exception;
            synchronized (guestRegistration) {
                synchronized (this) {
                    requireSession(session);
                    // Clear the guest token only if it is the one that was rejected.
                    if (token.equals(stored("guestToken")))
                        storage.edit().remove("guestToken").apply();
                }
                // Registration runs under the same lock, so concurrent callers
                // reuse one replacement token.
                registerGuest();
                synchronized (this) {
                    requireSession(session);
                    token = stored("guestToken");
                }
            }
            // Retries with whatever token registration produced; it can be empty if a sign-in took
            // over meanwhile, and the request is then sent without a bearer.
            return http(path, body, token);
        }
    }

    /**
     * Exchanges the refresh token for a new access token, one refresh at a time. A 401 or 403 from
     * the refresh endpoint means the session is dead, so it is cleared before the error is
     * rethrown.
     */
    private String refresh(String session, String rejectedToken)
            throws JSONException, IOException {
        synchronized (refreshing) {
            String current;
            synchronized (this) {
                requireSession(session);
                current = stored("access");
            }
            // If another request already refreshed the token while we waited,
            // reuse the current access token instead of starting another refresh.
            if (!current.isEmpty() && !current.equals(rejectedToken)) return current;
            try {
                JSONObject tokens = http("/auth/refresh",
                        refreshRequest(session), "");
                String access = tokens.getString("accessToken");
                synchronized (this) {
                    requireSession(session);
                    // The new access token is stored only if the same account is still signed in,
                    // so a late refresh cannot overwrite a newer sign-in.
                    storage.edit().putString("access", access).apply();
                }
                return access;
            } catch (HttpError exception) {
                if (exception.status == 401 || exception.status == 403)
                    clearSession(session);
                throw exception;
            }
        }
    }

    /**
     * Throws a 409 with a retry message when the stored refresh key differs from the one the
     * caller started with, including a change between guest and account.
     */
    private void requireSession(String expected) throws HttpError {
        if (!expected.equals(sessionKey())) {
            throw new HttpError(409, "Your account changed. Please try again.");
        }
    }

    /**
     * Starts the website sign-in challenge: it ensures a guest session, loads a fresh policy, and
     * throws 403 unless websiteSignIn is on. It then stores the challenge id, poll secret,
     * verification URL and absolute expiry for poll and cancel.
     */
    JSONObject begin() throws Exception {
        if (!signedIn()) registerGuest();
        // Website sign-in must be enabled in the policy.
        if (!policy(true).optBoolean("websiteSignIn")) throw new HttpError(403);
        JSONObject remote = http("/onstream-client/account-link", data(
                "installId", installId, "deviceName", DEVICE, "clientKind", "WEB"), "");
        // expiresIn is in seconds; 600 gives now plus 600_000 ms, and the long factor keeps the
        // product from overflowing int.
        long expiry = System.currentTimeMillis() + remote.getInt("expiresIn") * 1000L;
        storage.edit().putString("challenge", remote.getString("challengeId"))
                .putString("poll", remote.getString("pollSecret"))
                .putLong("expires", expiry)
                .putString("verify", remote.optString("verificationUrl")).apply();
        return remote;
    }

    /**
     * Signs in with a Google identity token, stores both returned tokens only if the session did
     * not change during the request, clears any pending website challenge, and then tries to move
     * guest data to the new account.
     */
    JSONObject googleLogin(String idToken) throws JSONException, IOException {
        if (!signedIn()) registerGuest();
        if (idToken == null || idToken.isEmpty())
            throw new IOException("Google did not return an identity token");
        // Captured before the request so that storeTokens can detect a sign-in or sign-out that
        // happened while it ran.
        String previous = sessionKey();
        String guest = stored("guestToken");
        JSONObject response = http("/auth/google", data("installId", installId,
                "idToken", idToken, "deviceName", DEVICE), "");
        if (response.optString("accessToken").isEmpty()
                || response.optString("refreshToken").isEmpty()) {
            throw new IOException("The account API did not return a session");
        }
        storeTokens(response, previous);
        clearChallenge();
        carryGuest(guest, response.optString("accessToken"));
        return response;
    }

    String challengeUrl() {
        return hasChallenge() ? stored("verify") : "";
    }

    /**
     * A challenge counts only before its stored expiry and while its id is present; a missing
     * expiry reads as 0, which is always in the past.
     */
    boolean hasChallenge() {
        return System.currentTimeMillis() < storage.getLong("expires", 0)
                && !stored("challenge").isEmpty();
    }

    /**
     * Polls the pending challenge. SIGNED_IN stores the tokens and carries guest data, every
     * status except PENDING ends the challenge, and without a live challenge it reports EXPIRED
     * without a request.
     */
    JSONObject poll() throws JSONException, IOException {
        if (!hasChallenge()) return data("status", "EXPIRED");
        String session = sessionKey();
        try {
            JSONObject response = http("/auth/device-code/poll", challengeRequest(), "");
            String status = response.getString("status");
            if (status.equals("SIGNED_IN")) {
                String guest = stored("guestToken");
                storeTokens(response, session);
                carryGuest(guest, response.optString("accessToken"));
            }
            if (!status.equals("PENDING")) clearChallenge();
            return data("status", status);
        } catch (HttpError exception) {
            // Rate limiting is reported as still pending and keeps the challenge, so the caller
            // keeps polling.
            if (exception.status == 429) return data("status", "PENDING");
            // Not found, expired or forbidden means the challenge can no longer succeed, so it is
            // cleared before the error is rethrown.
            if (exception.status == 404 || exception.status == 410
                    || exception.status == 403) clearChallenge();
            throw exception;
        }
    }

    /**
     * Asks the server to cancel a live challenge; the local challenge is cleared in every case,
     * even if the request fails.
     */
    JSONObject cancel() throws JSONException, IOException {
        try {
            if (hasChallenge()) http("/auth/device-code/cancel", challengeRequest(), "");
            return data();
        } finally {
            clearChallenge();
        }
    }

    /**
     * Sends logout with the refresh token in the body and the access token as bearer. The local
     * session and challenge are always cleared, even when the request fails or no account was
     * signed in.
     */
    JSONObject signOut() throws JSONException, IOException {
        String session = sessionKey();
        try {
            if (!session.isEmpty()) {
                String access = stored("access");
                http("/auth/logout", refreshRequest(session), access);
            }
            return data();
        } finally {
            clearSession(session);
            clearChallenge();
        }
    }

    /**
     * May use a cached policy; the open and reward-session calls are made in that order, and only
     * when rewards are enabled.
     */
    JSONObject checkIn() throws Exception {
        JSONObject policy = policy(false);
        if (policy.optBoolean("rewardsEnabled")) {
            call("/app/open", data());
            call("/app/reward-session", data("deviceId", installId,
                    "installId", installId, "redeemAcquisition", false));
        }
        return data();
    }

    private JSONObject challengeRequest() throws JSONException {
        return data("challengeId", stored("challenge"), "secret", stored("poll"));
    }

    /**
     * The refresh token travels in the body, paired with this install's id and device name.
     */
    private JSONObject refreshRequest(String refresh) throws JSONException {
        return data("refreshToken", refresh, "installId", installId, "deviceName", DEVICE);
    }

    /**
     * Asks the new account to take over the guest's data and removes the local guest token only
     * when the server reports it as moved. Any failure is swallowed, so the guest token stays and
     * the sign-in stands.
     */
    private void carryGuest(String guest, String access) {
        if (guest == null || guest.isEmpty() || access == null || access.isEmpty()) return;
        try {
            JSONObject result = http("/onstream-client/guest-carry",
                    data("guestToken", guest), access);
            if (result.optBoolean("moved")) storage.edit().remove("guestToken").apply();
        } catch (Exception ignored) {
            // The sign-in remains valid even if the guest-data carry fails.
        }
    }

    /**
     * Stores the new token pair only if the expected session is still current, then drops every
     * cache that depended on the old identity.
     */
    private synchronized void storeTokens(JSONObject response, String expectedSession)
            throws JSONException, HttpError {
        requireSession(expectedSession);
        storage.edit().putString("access", response.getString("accessToken"))
                .putString("refresh", response.getString("refreshToken")).apply();
        rewardAdPolicy = null;
        policy = null;
        invalidatePremium();
    }

    /**
     * Does nothing if another sign-in or sign-out has already changed the session, so a stale
     * failure cannot log out a newer account.
     */
    private synchronized void clearSession(String expectedSession) {
        if (!expectedSession.equals(sessionKey())) return;
        storage.edit().remove("access").remove("refresh").apply();
        rewardAdPolicy = null;
        policy = null;
        invalidatePremium();
    }

    private void clearChallenge() {
        storage.edit().remove("challenge").remove("poll").remove("expires")
                .remove("verify").apply();
    }

    /**
     * Performs one HTTPS exchange: a POST with a JSON body when body is non-null, otherwise a GET,
     * with an optional bearer. A 2xx response is returned as a JSON object, anything else becomes
     * an HttpError, and the connection is always disconnected.
     */
    private static JSONObject http(String path, JSONObject body, String bearer)
            throws JSONException, IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(ApiClient.host(BASE + path)).openConnection();
        // Redirects are not followed, so tokens and bodies stay with the API host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6_000);
        // Download, resource-download and gallery paths get a 20 s read timeout; every other path
        // gets 8 s.
        connection.setReadTimeout((path.startsWith("/onstream-client/download/")
                || path.startsWith("/onstream-client/resource-download/")
                || path.startsWith("/onstream-client/gallery/")) ? 20_000 : 8_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is known in advance, so the body streams without buffering and the
                // request carries an exact Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // Use the API's error detail when one is readable.
                String detail = "";
                try {
                    try (InputStream errors = connection.getErrorStream()) {
                        // The error body is read only up to 8 KiB; an unreadable or oversized body
                        // leaves the detail empty instead of hiding the status.
                        if (errors != null) detail = readJson(errors, 8_192).optString("detail");
                    }
                } catch (IOException | JSONException ignored) {}
                throw new HttpError(status, detail);
            }
            try (InputStream input = connection.getInputStream()) {
                return readJson(input, 1_048_576);
            }
        }
        finally { connection.disconnect(); }
    }

    /**
     * Reads the whole stream in 4 KiB chunks and fails as soon as the total would exceed the
     * limit. With a 1_048_576 limit, 1_046_528 buffered bytes plus a 4_096 chunk gives 1_050_624
     * and throws. The bytes are then parsed as UTF-8 JSON.
     */
    private static JSONObject readJson(InputStream input, int maximumBytes)
            throws JSONException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4_096];
        for (int count; (count = input.read(data)) != -1; ) {
            if (buffer.size() + count > maximumBytes) throw new IOException("Response too large");
            buffer.write(data, 0, count);
        }
        return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
    }
}
