/*
 * Derives download-button labels and progress text. preview takes the episode values that carry a
 * stream URL and turns each into a deduplicated JSON selection. After a 100 ms pause it asks the
 * wallet endpoint what downloading them costs, then writes the answer onto the button. The static
 * map holds, per button, the key of the request it last started, so identical calls are skipped
 * and replies for replaced selections, another session or a detached button are dropped. label and
 * progress keep no state.
 */
package com.sellania.mobile;

import android.widget.TextView;

import com.nortano.app.data.local.DownloadRecord;

import app.downloads.Episode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadUi {
    /**
     * Weak keys let a button that is no longer referenced leave the map. Each value is the session
     * id plus the serialized selections of the request pending or shown for that button.
     */
    private static final WeakHashMap<TextView, String> selections = new WeakHashMap<>();
    private DownloadUi() {}

    /** Drops a button's pending preview. */
    public static void clear(TextView button) {
        selections.remove(button);
    }

    /**
     * The height is 0 when the episode has no resource or no quality, and it is passed with the
     * text to PremiumUi.labelDownload.
     */
    public static void label(TextView button, CharSequence text, Episode episode) {
        int height = episode.getResource() != null && episode.getResource().getResolution() != null
                ? DownloadGate.qualityHeight(String.valueOf(episode.getResource().getResolution())) : 0;
        PremiumUi.labelDownload(button, text, height);
    }

    public static void preview(TextView button, List<?> values, String mediaId, boolean episode) {
        // This local shadows the static field, which is why the field is written
        // DownloadUi.selections below. Keying by the identity's JSON string lets putIfAbsent keep
        // only the first of identical selections.
        LinkedHashMap<String, JSONObject> selections = new LinkedHashMap<>();
        for (Object value : values) {
            if (!(value instanceof Episode)) continue;
            Episode item = (Episode) value;
            if (item.getResource() == null || item.getResource().getUrl() == null) continue;
            try {
                // For episode lists the season is the title text before the first " ·", so "S2 ·
                // Episode 4" gives "S2". Otherwise it stays empty. An exception skips only that
                // one item.
                String season = episode && item.getTitle() != null ? item.getTitle().split(" ·", 2)[0] : "";
                JSONObject identity = DownloadGate.identity(mediaId, season);
                int height = item.getResource().getResolution() != null
                        ? DownloadGate.qualityHeight(String.valueOf(item.getResource().getResolution())) : 0;
                identity.put("streamHeight", height)
                        .put("directFile", DownloadGate.isDirectUrl(item.getResource().getUrl()));
                selections.putIfAbsent(identity.toString(), identity);
            } catch (Exception ignored) { }
        }
        // With nothing to price, or more than 100 distinct selections, the button resets to a
        // plain label and no request is sent.
        if (selections.isEmpty() || selections.size() > 100) {
            clear(button);
            button.setText("Download");
            return;
        }
        Api api = Api.get(button.getContext());
        String id = api.sessionKey();
        JSONArray wire = new JSONArray(selections.values());
        String requestKey = id + "\n" + wire;
        // An identical request already pending or answered for this button is not sent again.
        if (requestKey.equals(DownloadUi.selections.get(button))) return;
        DownloadUi.selections.put(button, requestKey);
        button.setText("Checking coins…");
        // The 100 ms wait debounces rapid calls. Only the call whose key is still stored when the
        // timer fires sends a request.
        button.postDelayed(() -> {
            if (!requestKey.equals(DownloadUi.selections.get(button))) return;
            if (!button.isAttachedToWindow()) {
                clear(button);
                return;
            }
            api.read(() -> {
                if (id.isEmpty()) api.registerGuest();
                return api.walletRequest(id, "/onstream-client/download/preview", Api.data("selections", wire));
            }, (response, error) -> {
                // The reply is applied only if no newer preview replaced the key, the session id
                // is unchanged and the button is still attached.
                if (!requestKey.equals(DownloadUi.selections.get(button)) || !id.equals(api.sessionKey())) return;
                if (!button.isAttachedToWindow()) {
                    clear(button);
                    return;
                }
                if (response != null && response.optInt("available") > 0) {
                    button.setText(downloadLabel(response.optLong("coins")));
                } else if (response != null && response.optBoolean("premiumRequired")) {
                    button.setText("♛  View Premium");
                } else {
                    // Clearing the stored key means a later preview with the same selections sends
                    // a new request instead of returning early.
                    clear(button);
                    button.setText("Download");
                }
            });
        }, 100);
    }

    static String downloadLabel(long coins) {
        // For example, 0 gives "Download · Free" and 25 gives "Download · 25 coins".
        return coins == 0 ? "Download · Free" : "Download · " + coins + " coins";
    }

    public static String progress(DownloadRecord record, String year) {
        long speed = record.getSpeedBps();
        if (speed <= 0) return year;
        // Units step by 1000, not 1024. So 999 gives "999 B/s", 1500 gives "2 KB/s" and 2500000
        // gives "2.5 MB/s", using the default locale's decimal separator.
        String value = speed < 1_000 ? speed + " B/s"
                : speed < 1_000_000 ? String.format(Locale.getDefault(), "%.0f KB/s", speed / 1_000.0)
                : String.format(Locale.getDefault(), "%.1f MB/s", speed / 1_000_000.0);
        return year.isEmpty() ? value : value + " · " + year;
    }
}
