/*
 * Charges coins to copy completed downloads into the device gallery or the Downloads folder, in
 * two network phases. open checks that each selected id points to a completed, readable MP4 file,
 * asks the server for a coin quote per item on a background read, and sums them. Its callback then
 * shows an error, a not-enough-coins dialog, or a confirmation dialog. Confirming calls save,
 * which re-checks the session and file for each item, confirms the quoted coins and revision with
 * the server, then publishes the file. The static inProgress flag blocks overlapping runs from
 * quoting until save finishes or the dialog is dismissed.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.nortano.app.data.local.DownloadRecord;
import com.nortano.app.data.local.DownloadEngine;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public final class GalleryExport {
    private static final String ROUTE = "/onstream-client/gallery/";
    private static boolean inProgress;

    private GalleryExport() {}

    /**
     * Gallery is chosen only when mode is an enum constant named GALLERY, so null, a non-enum or
     * any other constant saves to the Downloads folder.
     */
    public static void open(List<?> selected, Object mode) {
        open(DownloadGate.host(), selected, mode instanceof Enum && ((Enum<?>) mode).name().equals("GALLERY"));
    }

    /**
     * A shared item is always a single id and always targets the gallery.
     */
    static void fromShare(Activity host, long id) {
        open(host, Collections.singletonList(id), true);
    }

    private static void open(Activity host, List<?> items, boolean gallery) {
        // The flag is set before the background read starts, so a second tap while quoting is
        // ignored rather than queued.
        if (!live(host) || inProgress) return;
        Api api = Api.get(host);
        // This session key is captured once and compared in both callbacks, so a sign-in change
        // midway cancels the run.
        String session = api.sessionKey();
        ArrayList<Export> exports = new ArrayList<>();
        inProgress = true;
        Bridge.message(host, "Checking save price…");
        api.read(() -> {
            if (!api.signedIn()) api.registerGuest();
            long total = 0;
            int balance = 0;
            // LinkedHashSet drops duplicate ids and keeps selection order, so an id selected twice
            // is quoted and charged once; non-Number entries are skipped, which can leave exports
            // empty.
            for (Object item : new LinkedHashSet<>(items)) {
                if (!(item instanceof Number)) continue;
                DownloadRecord record = DownloadEngine.INSTANCE.findRecord(((Number) item).longValue());
                // localFile throws on an incomplete, missing or non-MP4 item, so one bad selection
                // stops quoting of every item.
                File source = localFile(record);
                JSONObject identity = DownloadGate.identity(record);
                if (DownloadGate.isDirectResource(record)) identity.put("directFile", true);
                JSONObject quote = DownloadGate.quoteForResource(api, session, ROUTE + "quote", identity);
                int coins = quote.getInt("coins");
                // balance is overwritten on each pass, so the last quote's balance is used; with
                // nothing quoted it stays 0.
                balance = quote.getInt("balance");
                total += coins;
                exports.add(new Export(record.getId(), source, identity, quote.getInt("revision"), coins));
            }
            return Api.data("coins", total, "balance", balance);
        }, (row, error) -> {
            // Drop the quote if the screen is gone, it failed, or the account switched meanwhile
            if (!live(host) || error != null || row == null || !session.equals(api.sessionKey())) {
                inProgress = false;
                if (live(host)) Bridge.message(host, error == null ? "Check your account and try saving again." : saveError(error));
                return;
            }
            long totalCoins = row.optLong("coins");
            int balance = row.optInt("balance");
            // An empty selection is checked only after the session check, so an account switch
            // reports that instead.
            if (exports.isEmpty()) {
                inProgress = false;
                Bridge.message(host, "Select a completed download.");
                return;
            }
            // Example: quotes of 30 and 25 coins give 55; with a balance of 50 the shortfall
            // dialog appears and nothing is charged. The flag is cleared here because this dialog
            // has no dismiss listener.
            if (totalCoins > (long) balance) {
                inProgress = false;
                new AlertDialog.Builder(host)
                    .setTitle("Not enough coins")
                    .setMessage("Saving uses " + totalCoins + " coins. Your balance is " + balance + " coins.")
                    .setNegativeButton("Close", null)
                    .setPositiveButton("Earn coins", (dialog, which) -> MeChrome.openRewards(host))
                    .show();
                return;
            }
            String title = gallery ? "Save to Gallery" : "Save to Downloads folder";
            String price = totalCoins == 0 ? "Free" : totalCoins + " coins";
            AlertDialog.Builder dialog = new AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage(exports.size() + (exports.size() == 1 ? " video" : " videos") + " · " + price)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null);
            if (totalCoins > 0) dialog.setNeutralButton("Earn coins", (neutral, which) -> MeChrome.openRewards(host));
            AlertDialog modal = dialog.create();
            // Cancel, back or a touch outside all end in dismissal, which clears the flag.
            modal.setOnDismissListener(ignored -> inProgress = false);
            // Replace the positive click so that dismissing for the save does not clear the in-progress flag
            modal.setOnShowListener(ignored -> modal.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                modal.setOnDismissListener(null);
                modal.dismiss();
                save(host, api, session, exports, gallery);
            }));
            modal.show();
            TvEdition.dialog(modal);
        });
    }

    private static void save(Activity host, Api api, String session, List<Export> exports, boolean gallery) {
        Bridge.message(host, "Saving videos…");
        // A one-element array lets the background loop count successes and the callback read the
        // count.
        int[] saved = {0};
        api.run(() -> {
            // The loop stops at the first failure, so earlier items stay saved. Example: with
            // three items and a copy failure on the second, the message reads "1 video saved."
            // followed by the error.
            for (Export item : exports) {
                if (!session.equals(api.sessionKey()))
                    throw new Api.HttpError(409, "Your account changed. Review the save again.");
                DownloadRecord record = DownloadEngine.INSTANCE.findRecord(item.id);
                // localFile re-runs the completeness, size and MP4 checks, and the path must still
                // match the file that was quoted.
                if (!item.source.equals(localFile(record)))
                    throw new Api.HttpError(409, "The downloaded file changed. Select it again.");
                // put changes the stored identity in place, adding the quoted coins and revision
                // for the server to match.
                JSONObject confirmed = item.identity.put("confirmCoins", item.coins).put("revision", item.revision);
                JSONObject row = api.walletRequest(session, ROUTE + "confirm", confirmed);
                // A missing authorized field counts as false.
                if (!row.optBoolean("authorized"))
                    throw new Api.HttpError(403, "The API did not authorize this save.");
                try {
                    Uri uri = gallery ? DownloadEngine.INSTANCE.publishToGallery(record, item.source)
                        : DownloadEngine.INSTANCE.publishToDownloads(record, item.source);
                    if (uri == null) throw new IllegalStateException("No saved file");
                    if (gallery) setGalleryUri(item.id, uri.toString());
                    saved[0]++;
                } catch (Exception error) {
                    throw new Api.HttpError(507, "The video could not be copied. Check device storage and try again. Your save authorization is retained.");
                }
            }
            return Api.data();
        }, (ignored, error) -> {
            // The flag and the rewards snapshot are reset even when the screen is gone, since the
            // balance may have changed.
            inProgress = false;
            RewardsSnapshot.invalidate();
            if (!live(host)) return;
            String result = saved[0] + (saved[0] == 1 ? " video saved" : " videos saved");
            Bridge.message(host, error == null ? result + (gallery ? " to Gallery." : " to the Downloads folder.")
                : (saved[0] == 0 ? saveError(error) : result + ". " + saveError(error)));
        });
    }

    /**
     * Throws an HttpError for a missing or non-COMPLETE record, for a file that is absent,
     * unreadable or shorter than 8 bytes, or for a header that fails the MP4 check.
     */
    private static File localFile(DownloadRecord record) throws Exception {
        if (record == null || !"COMPLETE".equals(record.getStatus()))
            throw new Api.HttpError(409, "Download the full video before saving it.");
        File file = DownloadEngine.INSTANCE.findDownloadedFile(record);
        if (!file.isFile() || !file.canRead() || file.length() < 8)
            throw new Api.HttpError(404, "The downloaded video is missing. Download it again first.");
        // Check the file header for an MP4 container
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] header = new byte[64];
            // read may return fewer than 64 bytes or -1, and isMp4 gets that count with the
            // buffer.
            if (!DownloadGate.isMp4(header, input.read(header)))
                throw new Api.HttpError(422, "This download does not contain an MP4 video. No coins were charged.");
        }
        return file;
    }

    private static void setGalleryUri(long id, String uri) {
        // Rebuilds the record with every stored field kept, except that uri is passed in the slot
        // between getResourceId and getSubtitleUrl.
        DownloadEngine.INSTANCE.updateRecord(id, value -> {
            DownloadRecord record = (DownloadRecord) value;
            return record.copy(id, record.getUrl(), record.getMediaId(), record.getTitle(),
                record.getPosterUrl(), record.getQuality(), record.getLabel(), record.getTotalBytes(),
                record.getDownloadedBytes(), record.getStatus(), record.getFileName(), record.getResourceId(), uri,
                record.getSubtitleUrl(), record.getSubtitleLanguage(), record.getAddedAt(), record.getSpeedBps(),
                record.getEtaSeconds());
        });
    }

    private static boolean live(Activity host) {
        return host != null && !host.isFinishing() && !host.isDestroyed();
    }
    /**
     * Only this one server message is replaced with an update hint; every other message passes
     * through unchanged.
     */
    private static String saveError(String message) {
        return "Gallery saving is disabled for this membership.".equals(message)
            ? "Install the KSM API update to use the Gallery coin price. "
                + "No coins were charged for this save." : message;
    }

    /**
     * Holds one item's quote: the file checked at quote time, the identity JSON later sent to
     * confirm, and the server's revision and coin price.
     */
    private static final class Export {
        final long id;
        final File source;
        final JSONObject identity;
        final int revision;
        final int coins;
        Export(long id, File source, JSONObject identity, int revision, int coins) {
            this.id = id;
            this.source = source;
            this.identity = identity;
            this.revision = revision;
            this.coins = coins;
        }
    }
}
