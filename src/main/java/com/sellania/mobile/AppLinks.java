/*
 * Recognizes two link shapes, https links on the site's own host and links in the app's custom
 * scheme, and reduces them to invite codes, numeric title paths or page names. handle consumes a
 * VIEW intent and tries invites, account pages, home, downloads, gallery and finally title links.
 * Title links either open a web page or are resolved through Api in the background before moving
 * to a native detail screen. action routes button links the same way, after unwrapping an
 * open?url= wrapper. The static generation counter lets only the newest handle call act on its
 * asynchronous result.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.nortano.app.domain.model.MediaItem;

import androidx.navigation.NavController;

import java.util.Collections;

/** Parses official website and app-scheme links and routes them inside the app. */
public final class AppLinks {
    /**
     * Incremented by every handle call; each background callback compares its captured value, so a
     * lookup that finishes after a newer link arrived is dropped.
     */
    private static int generation;

    private AppLinks() {}

    static boolean website(Uri data) {
        // Port -1 means no port was written and 443 is the https default, so both spellings of the
        // same address pass.
        return data.isHierarchical() &&
                "https".equalsIgnoreCase(data.getScheme()) &&
                "web.example".equalsIgnoreCase(data.getHost()) &&
                data.getUserInfo() == null &&
                (data.getPort() == -1 || data.getPort() == 443);
    }

    static boolean scheme(Uri data) {
        return data.isHierarchical() &&
                "movieviraltry".equalsIgnoreCase(data.getScheme()) &&
                data.getUserInfo() == null &&
                data.getPort() == -1;
    }

    static String label(org.json.JSONObject target) {
        // Keys are tried in this order and the first usable text wins; a key's value may itself be
        // an object carrying text or label.
        final String[] names = {"buttonText", "buttonLabel", "buttonTitle", "ctaText", "ctaLabel", "actionText", "actionLabel", "cta", "button"};
        for (String name : names) {
            Object direct = target.opt(name);
            String text = direct instanceof org.json.JSONObject
                    ? ((org.json.JSONObject) direct).optString("text", ((org.json.JSONObject) direct).optString("label", ""))
                    : target.optString(name, "");
            text = text == null ? "" : text.trim();
            // Booleans are skipped because optString would render them as "true", and the literal
            // text "null" is refused as well.
            if (!text.isEmpty() && !"null".equals(text) && !(direct instanceof Boolean)) return text;
        }
        org.json.JSONObject action = target.optJSONObject("action");
        if (action != null) {
            String text = action.optString("text", action.optString("label", "")).trim();
            if (!text.isEmpty()) return text;
        }
        Uri data = Uri.parse(target.optString("deepLink"));
        try {
            String text = data.isHierarchical() ? data.getQueryParameter("cta") : null;
            if (text != null && !text.trim().isEmpty()) return text.trim();
        } catch (RuntimeException ignored) {
            // Unreadable query: fall back to the default labels below.
        }
        return scheme(data) && "rewards".equals(data.getHost()) ? "Open Rewards" : "Open";
    }

    /**
     * Pages opened through MeChrome by both action and handle.
     */
    private static boolean accountPage(String host) {
        return "rewards".equals(host) || "wallet".equals(host) ||
                "premium".equals(host) || "contact".equals(host) ||
                "account".equals(host) || "notifications".equals(host);
    }

    static String inviteCode(Uri data) {
        java.util.List<String> path = data.getPathSegments();
        String code = website(data) && path.size() == 2 &&
                ("invite".equals(path.get(0)) || "referral".equals(path.get(0))) ? path.get(1) :
                scheme(data) && "invite".equals(data.getHost()) && path.size() == 1 ? path.get(0) : null;
        return code != null && code.matches("[A-Za-z0-9_-]{4,32}") ? code : null;
    }

    static String titlePath(Uri data) {
        java.util.List<String> path = data.getPathSegments();
        String kind;
        String id;
        if (website(data) && path.size() == 2) {
            kind = path.get(0); id = path.get(1);
        } else if (scheme(data) && path.size() == 1) {
            kind = data.getHost(); id = path.get(0);
        } else {
            return null;
        }
        return ("movie".equals(kind) || "watch".equals(kind) || "series".equals(kind)) && id.matches("[1-9][0-9]{0,17}")
                ? "/" + kind + "/" + id : null;
    }

    /** Opens a button link inside the app or externally; returns whether it was handled. */
    static boolean action(Activity activity, String raw) {
        if (raw == null || raw.isEmpty()) return false;
        Uri target = Uri.parse(raw);
        String host = target.getHost();
        if (scheme(target) && "open".equals(host)) {
            // The wrapper must carry an https link with a host and no user info; host is then
            // re-read so the checks below apply to the inner link.
            raw = target.getQueryParameter("url");
            if (raw == null) return false;
            target = Uri.parse(raw);
            if (!"https".equalsIgnoreCase(target.getScheme()) || target.getHost() == null ||
                    target.getUserInfo() != null) return false;
            host = target.getHost();
        }
        if (scheme(target) && accountPage(host)) {
            MeChrome.open(activity, host);
            return true;
        }
        // Title links and the home and downloads pages go back to the app's own launch activity
        // with the link as VIEW data; CLEAR_TOP and SINGLE_TOP reuse an existing instance instead
        // of stacking a new one.
        if (titlePath(target) != null || (scheme(target) && ("home".equals(host) || "downloads".equals(host)))) {
            android.content.Intent intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) return false;
            intent.setAction(android.content.Intent.ACTION_VIEW).setData(target)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        }
        // Everything else goes to ViralUi.external, whose result is returned.
        return ViralUi.external(activity, target.toString());
    }

    public static void handle(Activity activity, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        Uri data = intent.getData();
        // Clearing the data means a later call with the same intent stops at the first check
        // instead of routing the link twice.
        intent.setData(null);
        final int requestId = ++generation;
        String host = data.getHost();
        String invite = AppLinks.inviteCode(data);
        // Invites are checked first, so an invite link never reaches the title handling below.
        if (invite != null) {
            PremiumActivity.open(activity, invite);
            return;
        }
        if (scheme(data) && accountPage(host)) {
            MeChrome.open(activity, host);
            return;
        }
        if (scheme(data) && "home".equals(host)) {
            // Posting defers the click to a later main-loop turn; the view is looked up by the
            // resource name "home", and nothing happens if it is absent.
            activity.getWindow().getDecorView().post(() -> {
                View first = activity.findViewById(activity.getResources()
                        .getIdentifier("home", "id", activity.getPackageName()));
                if (first != null) first.performClick();
            });
            return;
        }
        if (scheme(data) && "downloads".equals(host)) {
            // The page is not opened here; the extra is left on the intent for whatever reads it
            // afterwards.
            intent.putExtra("extra_tab", "downloads");
            return;
        }
        if (scheme(data) && "gallery".equals(host)) {
            // A numeric last segment starts a gallery export on a later main-loop turn; any other
            // gallery link falls back to the downloads tab.
            String media = data.getLastPathSegment();
            if (media != null && media.matches("[1-9][0-9]{0,17}")) {
                activity.getWindow().getDecorView()
                        .post(() -> GalleryExport.fromShare(activity, Long.parseLong(media)));
                return;
            }
            intent.putExtra("extra_tab", "downloads");
            return;
        }
        String webPath = AppLinks.titlePath(data);
        if (webPath == null) return;
        String webUrl = "https://web.example" + webPath +
                (data.getEncodedQuery() == null ? "" : "?" + data.getEncodedQuery());
        // Series links and any link with a query open the web page directly, with no Api call.
        if (webPath.startsWith("/series/") || data.getQuery() != null) {
            WebTitleActivity.open(activity, webUrl);
            return;
        }
        Api api = Api.get(activity);
        // The session key is captured before the background call; an empty key makes the worker
        // register a guest first.
        String signature = api.sessionKey();
        api.read(() -> {
            if (signature.isEmpty()) api.registerGuest();
            try {
                return api.callWithSession(signature, "/onstream-client/web-title/" +
                        data.getLastPathSegment(), null);
            } catch (Api.HttpError error) {
                // A 403 becomes a result with a "restricted" message for the callback to show;
                // other errors are rethrown.
                if (error.status != 403) throw error;
                return Api.data("restricted", error.userMessage());
            }
        }, (resolved, error) -> {
            // Stops if a newer link was handled, the activity is going away, or the session key
            // changed since the request began.
            if (requestId != generation || activity.isDestroyed() || activity.isFinishing() ||
                    !signature.equals(api.sessionKey())) return;
            if (resolved != null && resolved.has("restricted")) {
                android.widget.Toast.makeText(activity, resolved.optString("restricted"),
                        android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            // Native detail is used only for a valid subjectId with episode 0, which optInt also
            // returns when the field is absent.
            if (resolved != null && resolved.optString("subjectId").matches("[A-Za-z0-9_-]{1,160}") &&
                    resolved.optInt("episode") == 0) {
                try {
                    // getString throws when title or type is missing; the catch below then falls
                    // back to the web page.
                    MediaItem media = new MediaItem(resolved.getString("subjectId"),
                            resolved.getString("title"), resolved.getString("type"), null,
                            null, Collections.emptyList(), null, null, null, null,
                            null, null, null, null, null);
                    Bundle args = new Bundle();
                    args.putSerializable("media", media);
                    int destination = activity.getResources().getIdentifier("detail", "id",
                            activity.getPackageName());
                    ((NavController) Bridge.field(activity, "Y")).navigate(destination, args, null);
                    return;
                } catch (Exception ignored) {
                    Log.i("AppLinks", "Using the website title page");
                }
            }
            // Reached for errors, null results, invalid subjects and failed native navigation.
            WebTitleActivity.open(activity, webUrl);
        });
    }
}
