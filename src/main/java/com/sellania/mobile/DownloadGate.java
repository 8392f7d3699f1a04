/*
 * Holds newly added downloads back until the user approves them, and keeps every record that is
 * not both pending and unapproved. The entry point is filter, which takes pending, unapproved
 * records out of the list it returns and queues each of them once. Prompts run one at a time on
 * the main thread through next and done, with pending, queue and presenting shared under the class
 * lock. For each queued record, quote asks the wallet service for prices and quality access, and
 * review picks a direct confirmation, a lock screen or a quality menu. confirm then authorizes on
 * the server, checks a direct file when needed, records the approval and hands the record to
 * DownloadEngine.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.nortano.app.data.local.DownloadEngine;
import com.nortano.app.data.local.DownloadRecord;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadGate {
    /**
     * Finds season and episode numbers in labels such as "S1 E2", "s01.ep03" or "S2·E10", with any
     * run of the listed separators between the two parts.
     */
    private static final Pattern EPISODE = Pattern.compile("(?i)S(\\d+)\\s*[·. _-]*E(?:P)?\\s*(\\d+)");
    /**
     * Takes a 3 or 4 digit number that is not part of a longer number, with an optional p or i
     * after it, so "1080P" gives 1080 and "12345" gives no match.
     */
    private static final Pattern RESOLUTION = Pattern.compile("(?<![0-9])(\\d{3,4})(?:\\s*[pi])?(?![0-9])");
    private static final Pattern STORED_PATH = Pattern.compile("/api/v1/playback/t/[A-Za-z0-9_.~-]+");
    private static final String RESOURCE_DOWNLOAD = "/onstream-client/resource-download/";
    private static final String DOWNLOAD = "/onstream-client/download/";
    /**
     * Ids that are queued or being shown, so each record is prompted for once even when filter
     * sees it many times; done removes an id.
     */
    private static final Set<Long> pending = new HashSet<>();
    /**
     * Records waiting for a prompt, served first-in first-out by next.
     */
    private static final ArrayDeque<DownloadRecord> queue = new ArrayDeque<>();
    /**
     * True while a prompt for one record is open or its quote is loading, which stops next from
     * starting a second prompt.
     */
    private static boolean presenting;

    private DownloadGate() {}

    /**
     * Returns the input unchanged when neither a context nor an activity is available. Otherwise
     * items that are not DownloadRecord are dropped, and a PENDING record without an approval is
     * left out of the result. Such a record is queued only when an activity exists; with no
     * activity it is withheld and not queued, so a later call can queue it.
     */
    public static synchronized ArrayList<?> filter(ArrayList<?> input) {
        Activity ui = ViralInsights.foreground();
        if (ui == null) ui = Bridge.activity();
        Context context = ViralInsights.context();
        if (context == null && ui == null) return input;
        if (context == null) context = ui.getApplicationContext();
        ArrayList<DownloadRecord> result = new ArrayList<>();
        for (Object item : input) {
            if (!(item instanceof DownloadRecord)) continue;
            DownloadRecord record = (DownloadRecord) item;
            long id = record.getId();
            boolean approved = isApproved(context, record);
            if ("PENDING".equals(record.getStatus()) && !approved) {
                // pending.add returns false for an id that is already known, which keeps
                // duplicates out of the queue.
                if (ui != null && pending.add(id)) queue.add(record);
                continue;
            }
            result.add(record);
        }
        // The prompt is posted to the main thread, not run here, because this method holds the
        // class lock and next shows dialogs.
        if (!queue.isEmpty()) Api.MAIN.post(DownloadGate::next);
        return result;
    }

    /**
     * An approval is stored as id mapped to addedAt. A record with the same id but a new addedAt,
     * or an addedAt of 0 or less, counts as not approved and is prompted for again.
     */
    private static boolean isApproved(Context context, DownloadRecord record) {
        return record.getAddedAt() > 0
                && approvals(context).getLong(Long.toString(record.getId()), -1) == record.getAddedAt();
    }

    /**
     * Shows a result message once requests end. An empty list means nothing was returned.
     * Otherwise the hint to check Downloads appears only when none of the ids is still waiting for
     * approval, because a queued prompt will report on its own.
     */
    public static void requestsFinished(List<?> ids) {
        Activity ui = host();
        if (!valid(ui)) return;
        if (ids.isEmpty()) {
            Bridge.message(ui, "No downloadable file was returned for this selection.");
            return;
        }
        boolean stillPending;
        synchronized (DownloadGate.class) {
            stillPending = ids.stream().anyMatch(pending::contains);
        }
        if (!stillPending) Bridge.message(ui, "Check the Downloads tab for these videos.");
    }

    private static SharedPreferences approvals(Context context) {
        return context.getSharedPreferences("sellania_download_approval", Context.MODE_PRIVATE);
    }

    /**
     * Must run exactly once for each record that next takes from the queue. Otherwise presenting
     * stays true and no later prompt is shown.
     */
    private static void done(DownloadRecord record) {
        synchronized (DownloadGate.class) {
            pending.remove(record.getId());
            presenting = false;
        }
        Api.MAIN.post(DownloadGate::next);
    }

    /**
     * The lock covers only the queue check and take, so the network work and the UI run outside
     * it. A dead activity still goes through done so that the queue keeps moving.
     */
    private static void next() {
        DownloadRecord record;
        synchronized (DownloadGate.class) {
            if (presenting || queue.isEmpty()) return;
            presenting = true;
            record = queue.removeFirst();
        }
        Activity ui = host();
        if (!valid(ui)) {
            done(record);
            return;
        }
        Api api = Api.get(ui);
        // The session key is captured here and checked again in the callback. A quote made for one
        // account is then never shown after a switch to another.
        String session = api.sessionKey();
        api.read(() -> quote(api, session, record), (quote, error) -> {
            if (!valid(ui) || !session.equals(api.sessionKey()) || error != null || quote == null) {
                // If the activity is still alive, a null error with a null quote falls back to a
                // general account message.
                if (valid(ui)) Bridge.message(ui, error == null ? "Check your account and try downloading again." : error);
                done(record);
                return;
            }
            review(ui, api, session, record, quote);
        });
    }

    /**
     * Runs off the main thread and returns a bundle that review and confirm read: the identity,
     * the raw quote, the confirm route, whether the file is direct, the height, and the access
     * flags. A guest account is registered first when there is no session key.
     */
    private static JSONObject quote(Api api, String session, DownloadRecord record) throws Exception {
        if (session.isEmpty()) api.registerGuest();
        JSONObject identity = identity(record);
        int height = qualityHeight(record.getQuality());
        boolean direct = isDirectResource(record);
        String confirmRoute = "/onstream-client/download/confirm";
        JSONObject quote;
        // Direct files try the resource-download route first. Only a 404 with detail "Not Found"
        // falls back to the older download route with directFile set; any other error is rethrown.
        if (direct) {
            // The identity is copied through JSON text, so streamHeight stays off the plain
            // identity unless the resource route succeeds.
            JSONObject resourceIdentity = new JSONObject(identity.toString()).put("streamHeight", height);
            try {
                quote = quoteWithDevice(api, session, "/onstream-client/resource-download/quote", resourceIdentity);
                confirmRoute = "/onstream-client/resource-download/confirm";
                identity = resourceIdentity;
            } catch (Api.HttpError error) {
                if (error.status != 404 || !"Not Found".equalsIgnoreCase(error.detail)) throw error;
                identity.put("directFile", true);
                quote = quoteForResource(api, session, "/onstream-client/download/quote", identity);
                // The older route can only serve a direct file at a known height. A quality such
                // as "Auto" gives height 0 and ends in the update message.
                if (height == 0) throw updateNeeded(api);
                identity.put("streamHeight", height);
            }
            if (!quote.optBoolean("directFileAllowed") || quote.optJSONObject("qualityAccess") == null)
                throw updateNeeded(api);
        } else if (isStoredResource(record)) {
            quote = quoteWithDevice(api, session, "/onstream-client/download/quote", identity);
        } else {
            throw new Api.HttpError(422,
                    "This Resource does not offer a downloadable video file. No coins were charged.");
        }
        JSONObject access = quote.optJSONObject("qualityAccess");
        // Quotes with no qualityAccess fall back to the bootstrap premium flag.
        if (access == null) access = legacyAccess(api);
        boolean full = access.optBoolean("allQualities");
        boolean paidQualities = access.optBoolean("coinQualities");
        // The device key is sent again at confirmation only when the quote offers a daily free
        // allowance.
        String deviceKey = quote.has("dailyFree") ? api.deviceKey() : "";
        return Api.data("identity", identity, "quote", quote, "confirmRoute", confirmRoute,
                "direct", direct, "height", height, "full", full, "coinQualities", paidQualities,
                "originalAllowed", allowsOriginal(full, paidQualities, height), "deviceKey", deviceKey);
    }

    /**
     * Takes Object and casts, so a caller that does not pass a DownloadRecord gets a
     * ClassCastException.
     */
    static JSONObject identity(Object downloadedRecord) throws Exception {
        DownloadRecord record = (DownloadRecord) downloadedRecord;
        return identity(record.getMediaId(), record.getLabel());
    }

    /**
     * The media id must be 1 to 160 letters, digits, underscores or hyphens. An empty or null
     * label, or "movie", gives season 0 and episode 0, and "S3 E7" gives 3 and 7. Any other label
     * is rejected with 422, not guessed.
     */
    static JSONObject identity(String mediaId, String episodeLabel) throws Exception {
        if (mediaId == null || !mediaId.matches("[A-Za-z0-9_-]{1,160}"))
            throw new IOException("Title unavailable.");
        int season = 0;
        int episode = 0;
        if (episodeLabel != null && !episodeLabel.isEmpty()) {
            Matcher matcher = EPISODE.matcher(episodeLabel);
            if (matcher.find()) {
                season = Integer.parseInt(matcher.group(1));
                episode = Integer.parseInt(matcher.group(2));
            } else if (!episodeLabel.equalsIgnoreCase("movie")) {
                throw new Api.HttpError(422, "The episode number could not be matched to the catalogue.");
            }
        }
        return Api.data("subjectId", mediaId, "season", season, "episode", episode);
    }

    /**
     * Named qualities come first, so "hd" gives 720 and "Full HD" gives 1080. Anything else is
     * parsed as a number, and values outside 144 to 4320 give 0: "720p" gives 720, "8K" has no
     * three-digit number and gives 0, "5000p" gives 0.
     */
    static int qualityHeight(String quality) {
        if (quality == null) return 0;
        String value = quality.trim().toUpperCase(Locale.US);
        if (value.equals("4K") || value.equals("UHD")) return 2160;
        if (value.equals("FHD") || value.equals("FULL HD")) return 1080;
        if (value.equals("HD")) return 720;
        Matcher matcher = RESOLUTION.matcher(value);
        if (!matcher.find()) return 0;
        int height = Integer.parseInt(matcher.group(1));
        return height >= 144 && height <= 4320 ? height : 0;
    }

    static boolean allowsOriginal(boolean full, int height) {
        return allowsOriginal(full, false, height);
    }

    /**
     * Heights 360 and 480 are open to everyone. With full and coinQualities both false, 480 is
     * allowed and 720 is not.
     */
    static boolean allowsOriginal(boolean full, boolean coinQualities, int height) {
        return full || coinQualities || height == 360 || height == 480;
    }

    private static boolean isStoredResource(DownloadRecord record) {
        return isStoredUrl(record.getUrl());
    }

    /**
     * Needs https, the fixed API host (in any letter case) and a path matching the whole
     * STORED_PATH pattern. Query strings are ignored because only the path is matched.
     */
    private static boolean isStoredUrl(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String path = uri.getPath();
        return path != null && STORED_PATH.matcher(path).matches()
                && "https".equalsIgnoreCase(uri.getScheme())
                && "api.media.example".equalsIgnoreCase(uri.getHost());
    }

    static boolean isDirectResource(DownloadRecord record) {
        return isDirectUrl(record.getUrl());
    }

    /**
     * Any https URL with a host and no user info counts as direct unless it is a stored playback
     * path or its path ends in .m3u8 or .mpd, in any letter case.
     */
    static boolean isDirectUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        Uri uri = Uri.parse(value);
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null) return false;
        if (path == null) return true;
        String normalized = path.toLowerCase(Locale.ROOT);
        // Stored playback paths and HLS/DASH manifests are not direct files.
        return !isStoredUrl(value)
                && !normalized.endsWith(".m3u8") && !normalized.endsWith(".mpd");
    }

    /**
     * Errors from the directFile contract are turned into the update-needed message: a 404 reading
     * "not found" or "no ready download linked", or a 422 that mentions directfile. Requests
     * without directFile always get the server's error unchanged.
     */
    static JSONObject quoteForResource(Api api, String session, String route,
                                       JSONObject identity) throws Exception {
        try {
            return api.walletRequest(session, route, identity);
        } catch (Api.HttpError error) {
            String detail = error.detail == null ? "" : error.detail.toLowerCase(Locale.ROOT);
            boolean directContractDrift = identity.optBoolean("directFile")
                    && ((error.status == 404
                    && (detail.equals("not found") || detail.contains("no ready download linked")))
                    || (error.status == 422 && detail.contains("directfile")));
            if (directContractDrift) throw updateNeeded(api);
            throw error;
        }
    }

    /**
     * The device key is sent on a copy, so the caller's identity never carries it. A server that
     * rejects the field with a 422 naming deviceKey, or an "extra" field in any case, is asked
     * once more without it.
     */
    private static JSONObject quoteWithDevice(Api api, String session, String route,
                                              JSONObject identity) throws Exception {
        try {
            return api.walletRequest(session, route,
                    new JSONObject(identity.toString()).put("deviceKey", api.deviceKey()));
        } catch (Api.HttpError error) {
            String detail = error.detail == null ? "" : error.detail;
            if (error.status == 422 && (detail.contains("deviceKey")
                    || detail.toLowerCase(Locale.ROOT).contains("extra")))
                return api.walletRequest(session, route, identity);
            throw error;
        }
    }

    /**
     * Builds the error and never throws. If the ready check fails or its release is not in
     * three-part numeric form, the fixed message is used without the release prefix.
     */
    private static Api.HttpError updateNeeded(Api api) {
        String message = "Install OnStream API 1.0.10 in KSM → Updates to enable Resource downloads.";
        try {
            JSONObject ready = api.call("/onstream-client/ready", null);
            String release = ready.optString("release");
            if (release.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
                message = "KSM is running OnStream API " + release + ". " + message;
        } catch (Exception ignored) {}
        return new Api.HttpError(503, message + " No coins were charged.");
    }

    /**
     * Without a premium feature flag, quality access cannot be worked out and a 503 is raised.
     * When the flag is false, all qualities are open. When it is true, they are open only to a
     * signed-in user whose premium flag is set, read from the user object or else from the root of
     * the response.
     */
    private static JSONObject legacyAccess(Api api) throws Exception {
        JSONObject features = api.call("/app/bootstrap", null).optJSONObject("features");
        if (features == null || !features.has("premium"))
            throw new Api.HttpError(503, "Download quality settings are unavailable.");
        boolean gated = features.optBoolean("premium");
        boolean premium = false;
        if (gated && api.signedIn()) {
            JSONObject root = api.call("/app/me", null);
            JSONObject user = root.optJSONObject("user");
            premium = (user != null ? user : root).optBoolean("premium");
        }
        return Api.data("allQualities", !gated || premium);
    }

    /**
     * Direct records get one primary choice at the computed height (height 0 in Choice means the
     * source URL itself). Stored records get one choice per listed quality. Every path either
     * continues to confirm or startChoice, or calls done through a dialog button or cancel. The
     * menu with no choices is the exception: it has only a Cancel or cancel path, and the Earn
     * coins button does not appear.
     */
    private static void review(Activity ui, Api api, String session, DownloadRecord source,
                               JSONObject server) {
        JSONObject quote = server.optJSONObject("quote");
        if (quote == null) {
            Bridge.message(ui, "Download settings are unavailable.");
            done(source);
            return;
        }
        int coins = quote.optInt("coins");
        int height = server.optInt("height");
        Choice primary = new Choice(height > 0 ? height + "p" : "Original quality", 0,
                source.getTotalBytes(), server.optBoolean("originalAllowed"), coins,
                quote.optBoolean("freeToday"));
        ArrayList<Choice> choices = new ArrayList<>();
        if (server.optBoolean("direct")) choices.add(primary);
        JSONArray stored = server.optBoolean("direct") ? null : quote.optJSONArray("storedQualities");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            // Entries with no positive height are skipped, because height 0 would be read as the
            // direct file later on.
            if (item == null || item.optInt("height") <= 0) continue;
            int itemHeight = item.optInt("height");
            // A stored quality needs both the server's allowed flag and the local access rule. A
            // 720 entry marked allowed is still locked when full and coinQualities are both false.
            boolean allowed = item.optBoolean("allowed")
                    && allowsOriginal(server.optBoolean("full"), server.optBoolean("coinQualities"),
                    itemHeight);
            Choice choice = new Choice(itemHeight + "p · prepared file", itemHeight,
                    item.optLong("bytes"), allowed,
                    item.has("coins") ? item.optInt("coins") : coins,
                    item.optBoolean("freeToday"));
            choices.add(choice);
        }
        String title = quote.isNull("title") ? source.getTitle() : quote.optString("title", source.getTitle());
        // choices.contains compares by reference here, since Choice does not override equals, so
        // this is true only for direct records. A free, allowed direct file skips every dialog.
        if (primary.coins == 0 && choices.contains(primary) && primary.allowed) {
            confirm(ui, api, session, source, server, quote, primary);
            return;
        }
        if (choices.size() == 1 && choices.get(0).coins == 0 && choices.get(0).allowed) {
            confirm(ui, api, session, source, server, quote, choices.get(0));
            return;
        }
        // A single locked choice goes straight to the premium lock screen without a menu.
        if (choices.size() == 1 && !choices.get(0).allowed) {
            startChoice(ui, api, session, source, server, quote, choices.get(0));
            return;
        }
        if (choices.size() != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ui).setTitle("Download " + title)
                    .setNegativeButton("Cancel", (dialog, which) -> done(source))
                    .setOnCancelListener(dialog -> done(source));
            // The option to prepare is shown only when the server can prepare a file and no
            // quality is allowed.
            if (quote.optBoolean("canPrepare") && choices.stream().noneMatch(choice -> choice.allowed))
                builder.setNeutralButton("Prepare offline file",
                        (dialog, which) -> prepare(ui, api, source, quote));
            if (choices.stream().anyMatch(choice -> choice.coins > 0))
                builder.setPositiveButton("Earn coins", (dialog, which) -> { done(source);
                    MeChrome.openRewards(ui); });
            // The empty menu still has Cancel and the cancel listener, both of which call done.
            if (choices.isEmpty()) {
                builder.setMessage(
                        "An offline MP4 is unavailable for this title. No coins were charged.").show();
                return;
            }
            String[] labels = new String[choices.size()];
            for (int i = 0; i < labels.length; i++) {
                Choice choice = choices.get(i);
                // Suffix example: a choice costing 5 coins reads " · 5 coins", a free one reads "
                // · Free", and a free-today choice uses the count of free downloads left.
                String value = choice.freeToday ? freeLabel(quote)
                        : choice.coins == 0 ? " · Free" : " · " + choice.coins + " coins";
                if (!choice.allowed) {
                    labels[i] = "♛ " + choice.label + " · Premium";
                } else {
                    labels[i] = "Download " + choice.label + value;
                }
            }
            builder.setItems(labels, (dialog, which) -> startChoice(ui, api, session, source,
                            server, quote, choices.get(which))).show();
            return;
        }
        // The only case left is a single allowed choice that costs coins, which needs an explicit
        // confirmation showing the wallet balance.
        Choice first = choices.get(0);
        ViralUi.confirm(ui, "Confirm download",
                title + "\n" + first.label + (first.freeToday ? freeLabel(quote) : ""),
                quote.optInt("balance") + " coins in your wallet", DownloadUi.downloadLabel(first.coins),
                "Cancel", () -> startChoice(ui, api, session, source, server, quote, first),
                () -> done(source), first.coins > 0);
    }

    /**
     * Checks the balance only against the quote's balance field, which is loaded with the quote
     * and not refreshed here. With 12 coins needed and a balance of 10, the shortage dialog opens
     * and the record is released.
     */
    private static void startChoice(Activity ui, Api api, String session, DownloadRecord source,
                                    JSONObject server, JSONObject quote, Choice choice) {
        if (!choice.allowed) {
            done(source);
            PremiumUi.lockedDownload(ui, choice.label);
            return;
        }
        int coins = choice.coins;
        int balance = quote.optInt("balance");
        if (coins > balance) {
            new AlertDialog.Builder(ui).setTitle("Not enough coins")
                    .setMessage("This download uses " + coins + " coins. Your balance is "
                            + balance + " coins.")
                    .setNegativeButton("Close", null)
                    .setPositiveButton("Earn coins", (dialog, which) -> MeChrome.openRewards(ui))
                    .show();
            done(source);
            return;
        }
        confirm(ui, api, session, source, server, quote, choice);
    }

    /**
     * A quote without a positive movieId releases the record with no message. Otherwise done runs
     * after the request, whether it succeeded or failed.
     */
    private static void prepare(Activity ui, Api api, DownloadRecord source, JSONObject quote) {
        long movieId = quote.optLong("movieId");
        if (movieId <= 0) {
            done(source);
            return;
        }
        Bridge.message(ui, "Requesting an offline file…");
        api.run(() -> api.call("/app/movies/" + movieId + "/download-prepare", Api.data()), (prepared, error) -> {
            if (valid(ui)) {
                if (error != null || prepared == null) Bridge.message(ui,
                        error == null ? "Offline preparation is unavailable." : error);
                else if ("READY".equals(prepared.optString("status")))
                    Bridge.message(ui, "Offline files are ready. Open Download to choose a quality.");
                else
                    Bridge.message(ui, "Acme is preparing the file. Check this title again shortly.");
            }
            done(source);
        });
    }

    /**
     * The request runs off the main thread and sends the identity, the coins the user agreed to
     * and the quote revision, so the server can refuse if the price has changed. The callback
     * always calls done in finally, whatever the result.
     */
    private static void confirm(Activity ui, Api api, String session, DownloadRecord source,
                                JSONObject server, JSONObject quote, Choice choice) {
        Bridge.message(ui, "Checking the video file…");
        api.read(() -> {
            // The account is checked again in the background, so a switch made while the dialog
            // was open does not charge the new account.
            if (!session.equals(api.sessionKey()))
                throw new Api.HttpError(409, "Your account changed. Select the download again.");
            JSONObject body = new JSONObject(server.getJSONObject("identity").toString());
            body.put("confirmCoins", choice.coins).put("revision", quote.getInt("revision"));
            String deviceKey = server.optString("deviceKey");
            if (!deviceKey.isEmpty()) body.put("deviceKey", deviceKey);
            // Stored qualities are picked by height. The direct file is probed first, so a bad URL
            // fails before the wallet is charged.
            if (choice.height > 0) body.put("height", choice.height);
            else {
                try { verifyDirectFile(source.getUrl()); }
                catch (Api.HttpError e) { throw e; }
                catch (IOException e) {
                    throw new Api.HttpError(502,
                            "The video file could not be reached. No coins were charged.");
                }
            }
            return api.walletRequest(session, server.getString("confirmRoute"), body);
        }, (authorized, error) -> {
            try {
                if (!session.equals(api.sessionKey())) {
                    if (valid(ui)) Bridge.message(ui, "Your account changed. Select the download again.");
                    return;
                }
                if (error != null || authorized == null || !authorized.optBoolean("authorized")) {
                    Bridge.message(ui, error == null ? "Download authorization failed." : error);
                    return;
                }
                // A direct download keeps the source record. A stored quality is rebuilt from the
                // path the server authorized.
                DownloadRecord download = choice.height == 0 ? source
                        : useStoredFile(source, choice, authorized);
                enqueue(ui, download);
                RewardsSnapshot.invalidate();
                ViralInsights.downloadAuthorized(download, authorized.optLong("movieId"),
                        server.optJSONObject("identity"));
                boolean started = DownloadEngine.INSTANCE.shouldWaitForNetwork();
                Bridge.message(ui, started ? "Download queued. Waiting for a connection."
                        : "Download added. See progress in Downloads.");
                if (choice.freeToday) FreeLeft.show(ui, quote, authorized);
            } catch (Exception e) {
                Bridge.message(ui, "Download could not start. Your purchase is retained for retry.");
            } finally {
                done(source);
            }
        });
    }

    /**
     * Follows up to four redirects by hand, checking that each hop is still https without user
     * info, and asks for only the first 64 bytes. Redirect responses with no Location, status
     * codes other than 200 or 206, short reads and non-MP4 headers all lead to the same 422.
     */
    static void verifyDirectFile(String address) throws IOException {
        URL url = new URL(address);
        boolean canUseRange = true;
        // Only redirects count toward the hop limit; a retry without Range does not.
        for (int hop = 0; hop <= 4; ) {
            if (!url.getProtocol().equalsIgnoreCase("https") || url.getUserInfo() != null)
                throw new Api.HttpError(422,
                        "A secure offline video file is unavailable for this quality.");
            HttpURLConnection connection = (HttpURLConnection) new URL(app.auth.ApiClient.host(url.toString())).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (canUseRange) connection.setRequestProperty("Range", "bytes=0-63");
            connection.setRequestProperty("User-Agent", "ExoPlayerLib/1.5.1");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null || next.isEmpty()) break;
                    // Resolves relative Location values against the current URL, so "/file.mp4"
                    // keeps the current host.
                    url = new URL(url, next);
                    hop++;
                    continue;
                }
                // Servers that refuse the Range header get one more request without it, and the
                // hop count stays the same.
                if (canUseRange && (code == 400 || code == 403 || code == 405 || code == 416)) {
                    canUseRange = false;
                    continue;
                }
                if (code != 200 && code != 206)
                    break;
                byte[] head = new byte[64];
                try (InputStream in = connection.getInputStream()) {
                    int read = 0;
                    while (read < head.length) {
                        int count = in.read(head, read, head.length - read);
                        if (count <= 0) break;
                        read += count;
                    }
                    if (isMp4(head, read)) return;
                }
                break;
            } finally {
                connection.disconnect();
            }
        }
        throw new Api.HttpError(422,
                "This stream has no ready MP4 download. Choose another available quality. No coins were charged.");
    }

    /**
     * Walks ISO base media boxes from the start. Each box has a 4-byte big-endian size followed by
     * a 4-byte type. ftyp gives true, free and wide are skipped, and any other type gives false.
     * Example: a 16-byte free box followed by ftyp at offset 16 gives true. A size below 8 or
     * beyond the bytes read gives false.
     */
    static boolean isMp4(byte[] head, int length) {
        int offset = 0;
        while (offset + 8 <= length) {
            if (head[offset + 4] == 'f' && head[offset + 5] == 't'
                    && head[offset + 6] == 'y' && head[offset + 7] == 'p') return true;
            if (!(head[offset + 4] == 'f' && head[offset + 5] == 'r'
                    && head[offset + 6] == 'e' && head[offset + 7] == 'e')
                    && !(head[offset + 4] == 'w' && head[offset + 5] == 'i'
                    && head[offset + 6] == 'd' && head[offset + 7] == 'e')) return false;
            long size = 0;
            for (int i = 0; i < 4; i++) size = (size << 8) | (head[offset + i] & 0xff);
            if (size < 8 || size > length - offset) return false;
            offset += size;
        }
        return false;
    }

    /**
     * The server must return a stored playback path and the same height the user picked, or
     * nothing is queued. The copy keeps the source id and addedAt, so the approval key written by
     * enqueue still matches. The file name changes from "Movie.mkv" to "Movie-720p.mp4", and a
     * name with no extension, or only a leading dot, stays whole.
     */
    private static DownloadRecord useStoredFile(DownloadRecord source, Choice choice, JSONObject auth)
            throws IOException {
        String path = auth.optString("downloadPath");
        if (!STORED_PATH.matcher(path).matches() || auth.optInt("height") != choice.height)
            throw new IOException("Invalid download authorization.");
        String name = source.getFileName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return source.copy(source.getId(), "https://api.media.example" + path, source.getMediaId(), source.getTitle(),
                source.getPosterUrl(), choice.height + "p", source.getLabel(), choice.bytes,
                0, "PENDING", name + "-" + choice.height + "p.mp4", source.getResourceId(),
                null, source.getSubtitleUrl(), source.getSubtitleLanguage(), source.getAddedAt(),
                0, 0);
    }

    /**
     * Reads the current record list through the engine's records flow and replaces this
     * id's PENDING entry with the approved record. If a record with this id remains in another
     * status, nothing is written or published.
     */
    private static void enqueue(Context context, DownloadRecord record) throws Exception {
        long id = record.getId();
        Object holder = DownloadEngine.records;
        ArrayList<Object> records = new ArrayList<>((Collection<?>) Bridge.invoke(holder, "getValue"));
        records.removeIf(item -> item instanceof DownloadRecord
                && ((DownloadRecord) item).getId() == id
                && "PENDING".equals(((DownloadRecord) item).getStatus()));
        if (records.stream().anyMatch(item -> item instanceof DownloadRecord
                && ((DownloadRecord) item).getId() == id)) return;
        // The approval is written before publishing, so filter treats this id and addedAt as
        // approved and lets the record through.
        approvals(context).edit().putLong(Long.toString(id), record.getAddedAt()).apply();
        records.add(record);
        DownloadEngine.INSTANCE.publishRecords((List) records);
        DownloadEngine.INSTANCE.startPendingDownloads();
    }

    /**
     * Prefers the tracked foreground activity and falls back to the one from Bridge.
     */
    static Activity host() {
        Activity activity = ViralInsights.foreground();
        return activity == null ? Bridge.activity() : activity;
    }

    private static boolean valid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A dailyFree object with left 2 gives " · Free today (2 left)". A missing object, a missing
     * field or a value of zero or less gives plain " · Free today".
     */
    private static String freeLabel(JSONObject quote) {
        JSONObject free = quote.optJSONObject("dailyFree");
        int left = free == null ? -1 : free.optInt("left", -1);
        return left > 0 ? " · Free today (" + left + " left)" : " · Free today";
    }

    /**
     * One option in the download menu. A height of 0 marks the direct file at the source URL, and
     * a positive height marks a stored file at that height. The bytes value is copied into the
     * rebuilt record.
     */
    private static final class Choice {
        final String label;
        final int height;
        final long bytes;
        final boolean allowed;
        final int coins;
        final boolean freeToday;

        Choice(String label, int height, long bytes, boolean allowed,
               int coins, boolean freeToday) {
            this.label = label;
            this.height = height;
            this.bytes = bytes;
            this.allowed = allowed;
            this.coins = coins;
            this.freeToday = freeToday;
        }
    }
}
