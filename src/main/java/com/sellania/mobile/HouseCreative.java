/*
 * The app's own ("HOUSE") ads: a campaign JSON with an https image (imageUrl, image, bannerUrl or
 * mediaUrl), an optional title and a destination link opened through AppLinks.action. Images are
 * kept in files/house so campaigns marked for offline use can show without a connection.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class HouseCreative {
    private static final String TAG = "SellaNiaHouse";
    private static final int MAX_BYTES = 3 * 1024 * 1024;

    private HouseCreative() {}

    private static String image(JSONObject campaign) {
        for (String key : new String[]{"imageUrl", "image", "bannerUrl", "mediaUrl"}) {
            String value = campaign.optString(key, "").trim();
            if (value.startsWith("https://")) return value;
        }
        return "";
    }

    private static File cacheFile(Context context, String url) throws Exception {
        StringBuilder name = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))) name.append(String.format("%02x", value));
        return new File(new File(context.getFilesDir(), "house"), name + ".img");
    }

    /** Worker thread: the cached bytes, else a download (never when offline) that is then cached. */
    private static Bitmap bitmap(Context context, String url, boolean offline) {
        try {
            File file = cacheFile(context, url);
            if (!file.isFile()) {
                if (offline) return null;
                HttpURLConnection connection = (HttpURLConnection) new URL(app.auth.ApiClient.host(url)).openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(10_000);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, read);
                        if (bytes.size() > MAX_BYTES) return null;
                    }
                } finally {
                    connection.disconnect();
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(file)) { bytes.writeTo(output); }
                catch (Exception error) { file.delete(); throw error; }
            }
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
            if (decoded == null) file.delete();
            return decoded;
        } catch (Exception | OutOfMemoryError error) {
            Log.i(TAG, "Creative image unavailable: " + error);
            return null;
        }
    }

    private static void load(Context context, JSONObject campaign, boolean offline, Consumer<Bitmap> done) {
        String url = campaign == null ? "" : image(campaign);
        if (url.isEmpty()) { Api.MAIN.post(() -> done.accept(null)); return; }
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Bitmap result = bitmap(app, url, offline);
            Api.MAIN.post(() -> done.accept(result));
        }, "SellaNiaHouse").start();
    }

    static void prefetch(Context context, JSONObject campaign) {
        load(context, campaign, false, ignored -> {});
    }

    private static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void open(Activity activity, JSONObject campaign) {
        String target = campaign.optString("destination", campaign.optString("url")).trim();
        if (!target.isEmpty()) AppLinks.action(activity, target);
    }

    static void interstitial(Activity activity, JSONObject slot, String placement, boolean local,
            BooleanSupplier eligible, Runnable presented, Runnable done) {
        interstitial(activity, slot, placement, local, eligible, presented, done, done);
    }

    /** shown runs once the dialog is up, closed once it is dismissed, failed when nothing shows. */
    static void interstitial(Activity activity, JSONObject slot, String placement, boolean local,
            BooleanSupplier eligible, Runnable shown, Runnable closed, Runnable failed) {
        JSONObject campaign = slot == null ? null : slot.optJSONObject("campaign");
        load(activity, campaign, local, bitmap -> {
            if (bitmap == null || !alive(activity) || !eligible.getAsBoolean()) { failed.run(); return; }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.BLACK);
            ImageView picture = new ImageView(activity);
            picture.setImageBitmap(bitmap);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picture.setOnClickListener(view -> { open(activity, campaign); dialog.dismiss(); });
            root.addView(picture, new FrameLayout.LayoutParams(-1, -1));
            TextView close = new TextView(activity);
            close.setText("×");
            close.setTextSize(28f);
            close.setTextColor(Color.WHITE);
            close.setGravity(Gravity.CENTER);
            close.setContentDescription("Close advertisement");
            close.setOnClickListener(view -> dialog.dismiss());
            int size = PlayerInteraction.dp(activity, 48);
            root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
            dialog.setContentView(root);
            dialog.setOnDismissListener(new InterstitialDismissListener(root, closed, new boolean[1], activity, campaign, placement, dialog,
                    () -> Log.i(TAG, "Closed " + placement + " · " + campaign.optString("id"))));
            dialog.show();
            Log.i(TAG, "Shown " + placement + " · " + campaign.optString("id"));
            shown.run();
        });
    }

    /** Runs the close callbacks once for the dialog this listener was made for. */
    static void interstitialDismissed(View anchor, Runnable onClose, boolean[] handled, Activity activity,
            JSONObject creative, String placement, Dialog dialog, Runnable onDone, DialogInterface dismissed) {
        if (dismissed != dialog || handled[0]) return;
        handled[0] = true;
        if (anchor instanceof ViewGroup) ((ViewGroup) anchor).removeAllViews();
        onClose.run();
        onDone.run();
    }

    /** A house banner in an ad slot, with a close button when the slot has a close action. */
    static final class Banner {
        private final Activity host;
        private final FrameLayout slot;
        private final Runnable closed;
        private int generation;

        Banner(Activity host, FrameLayout slot, Runnable closed) {
            this.host = host;
            this.slot = slot;
            this.closed = closed;
        }

        /** False when nothing could be placed; onFail runs when a placed banner's image fails. */
        boolean show(JSONObject campaign, String page, boolean offline, BannerFormat format, Runnable onFail) {
            if (campaign == null || image(campaign).isEmpty() || !alive(host)) return false;
            BannerFormat fitted = format.fit(host, slot);
            if (fitted == null) return false;
            clear();
            int run = generation;
            load(host, campaign, offline, bitmap -> {
                if (run != generation || !alive(host)) return;
                if (bitmap == null) { clear(); onFail.run(); return; }
                ImageView picture = new ImageView(host);
                picture.setImageBitmap(bitmap);
                picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                picture.setContentDescription(campaign.optString("title", "Advertisement"));
                picture.setOnClickListener(view -> open(host, campaign));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PlayerInteraction.dp(host, fitted.width),
                        PlayerInteraction.dp(host, fitted.height), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                fitted.sizeSlot(host, slot, closed != null);
                slot.addView(picture, params);
                if (closed != null) {
                    TextView close = new TextView(host);
                    close.setText("×");
                    close.setTextSize(24f);
                    close.setTextColor(Color.WHITE);
                    close.setGravity(Gravity.CENTER);
                    close.setContentDescription("Close advertisement");
                    close.setOnClickListener(view -> closed.run());
                    int size = PlayerInteraction.dp(host, 48);
                    slot.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
                }
                slot.setVisibility(View.VISIBLE);
                Log.i(TAG, "Banner " + page + " · " + campaign.optString("id"));
            });
            return true;
        }

        void clear() {
            generation++;
            slot.removeAllViews();
            slot.setVisibility(View.GONE);
        }
    }
}
