/*
 * Keeps the "ui" object from a server response both in memory and in SharedPreferences, and reads
 * typed settings from it with defaults. store replaces both copies and starts a background
 * download of the splash image. get serves the memory copy, otherwise loads it from preferences; a
 * missing or unreadable copy becomes an empty object, so every getter falls back to its default.
 * Splash images are cached in the files directory under a name derived from their url and version
 * and are returned only once complete.
 */
package com.sellania.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/** Caches server-provided UI settings: splash, install mode, rewards and social prompts. */
final class AppUi {
    private static final String PREFS = "sellania_app_ui";
    private static final String HOST = "https://api.web.example";
    /**
     * Download cap of 4 MiB.
     */
    private static final long MAX_IMAGE = 4L * 1024 * 1024;
    /**
     * A single thread, so splash downloads run one at a time.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Read and written only under the AppUi class lock.
     */
    private static org.json.JSONObject memory;

    private AppUi() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void store(Context context, org.json.JSONObject root) {
        if (context == null || root == null) return;
        org.json.JSONObject ui = root.optJSONObject("ui");
        if (ui == null) return;
        // Memory is updated first so get sees the new settings at once, while apply writes
        // preferences asynchronously.
        synchronized (AppUi.class) { memory = ui; }
        prefs(context).edit().putString("ui", ui.toString()).apply();
        prefetchSplash(context.getApplicationContext(), ui.optJSONObject("splash"));
    }

    static org.json.JSONObject get(Context context) {
        synchronized (AppUi.class) { if (memory != null) return memory; }
        org.json.JSONObject loaded;
        try {
            String text = context == null ? "" : prefs(context).getString("ui", "");
            loaded = text.isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(text);
        } catch (Exception ignored) { loaded = new org.json.JSONObject(); }
        // Two threads may load at the same time; a copy already in memory, loaded or stored, wins.
        synchronized (AppUi.class) { if (memory == null) memory = loaded; return memory; }
    }

    private static org.json.JSONObject splash(Context context) {
        org.json.JSONObject root = get(context).optJSONObject("splash");
        return root == null ? new org.json.JSONObject() : root;
    }

    static long splashMs(Context context) {
        // Clamped to 300..5000 ms: 100 gives 300, 9000 gives 5000, and a missing value gives 750.
        return Math.max(300, Math.min(5000, splash(context).optLong("durationMs", 750)));
    }

    static int splashBackground(Context context, int fallback) {
        try {
            String value = splash(context).optString("background", "");
            // Only #RRGGBB is accepted; any other form returns the fallback.
            return value.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(value) : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }

    static java.io.File splashImage(Context context) {
        org.json.JSONObject root = splash(context);
        if (!"image".equals(root.optString("mode")) || root.optString("imageUrl").isEmpty()) return null;
        java.io.File file = imageFile(context, root);
        // A missing or empty file gives null, so the caller shows its default splash.
        return file.isFile() && file.length() > 0 ? file : null;
    }

    private static java.io.File imageFile(Context context, org.json.JSONObject root) {
        // Changing the version, say from 1 to 2, changes the hash and the file name, so a stale
        // cached image is not reused.
        String key = Integer.toHexString((root.optString("imageUrl") + "#" +
                root.optInt("version")).hashCode());
        return new java.io.File(context.getApplicationContext().getFilesDir(), "vt_splash_" + key + ".img");
    }

    private static void prefetchSplash(Context context, org.json.JSONObject root) {
        if (root == null || !"image".equals(root.optString("mode"))) return;
        final String url = root.optString("imageUrl");
        if (url.isEmpty()) return;
        final java.io.File target = imageFile(context, root);
        // Already downloaded, so no request is made.
        if (target.isFile() && target.length() > 0) return;
        WORKER.execute(() -> {
            // The download goes to a .part file and is renamed only after it checks out, so
            // splashImage never sees a partial file.
            java.io.File part = new java.io.File(target.getPath() + ".part");
            java.net.HttpURLConnection connection = null;
            try {
                // Relative urls are resolved against HOST; anything not https is dropped.
                String safeUrl = url.startsWith("/") ? HOST + url : url;
                try {
                    if (!safeUrl.startsWith("https://")) return;
                    connection = (java.net.HttpURLConnection) new java.net.URL(app.auth.ApiClient.host(safeUrl)).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return;
                    try (java.io.InputStream stream = connection.getInputStream();
                         java.io.FileOutputStream output = new java.io.FileOutputStream(part)) {
                        byte[] buffer = new byte[16384];
                        long total = 0;
                        for (int read; (read = stream.read(buffer)) > 0;) {
                            total += read;
                            // The exception is caught below, and the finally block removes the
                            // partial file.
                            if (total > MAX_IMAGE) throw new java.io.IOException("Splash image too large");
                            output.write(buffer, 0, read);
                        }
                    }
                    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    // Decodes only the dimensions; data that is not an image leaves them at zero
                    // or below and is rejected.
                    options.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(part.getPath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) return;
                    java.io.File[] old = context.getFilesDir().listFiles((dir, name) ->
                            name.startsWith("vt_splash_") && name.endsWith(".img"));
                    // Other cached splash files are deleted, so only the current one stays on
                    // disk.
                    if (old != null) for (java.io.File file : old) if (!file.equals(target)) file.delete();
                    if (!part.renameTo(target)) part.delete();
                } finally {
                    if (connection != null) connection.disconnect();
                    // Runs on every exit, including the early returns, so no .part file is left
                    // behind.
                    if (part.exists()) part.delete();
                }
            } catch (Exception ignored) {
                // Download failures are ignored.
            }
        });
    }

    static boolean flag(Context context, String field, boolean fallback) {
        return get(context).optBoolean(field, fallback);
    }

    static boolean rewardPopup(Context context) { return flag(context, "rewardPopup", true); }
    static boolean rewardNotify(Context context) { return flag(context, "rewardNotify", true); }
    static boolean freeLeftMessage(Context context) { return flag(context, "freeLeftMessage", true); }
    /** Server flag combined with the user's own preference; both default on. */
    static boolean autoPip(Context context) {
        return flag(context, "autoPip", true) && userAutoPip(context);
    }
    static boolean userAutoPip(Context context) {
        return prefs(context).getBoolean("userAutoPip", true);
    }
    static void setUserAutoPip(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("userAutoPip", enabled).apply();
    }

    /**
     * The per-quality entry is keyed by the quality in decimal, for example "720", then
     * defaultInstallMode, then "auto"; any value except "ask" becomes "auto".
     */
    static String installMode(Context context, int quality) {
        org.json.JSONObject root = get(context);
        org.json.JSONObject modes = root.optJSONObject("installModes");
        String mode = modes == null ? "" : modes.optString(String.valueOf(quality), "");
        if (mode.isEmpty()) mode = root.optString("defaultInstallMode", "auto");
        return "ask".equals(mode) ? "ask" : "auto";
    }

    /**
     * Returns title, text and button in that order; server values override the defaults, and
     * {seconds} becomes at least 1, so 0 shows as 1.
     */
    static String[] social(Context context, String kind, String title, int seconds) {
        org.json.JSONObject root = get(context).optJSONObject("social");
        org.json.JSONObject item = root == null ? null : root.optJSONObject(kind);
        String approvedTitle = item == null ? "" : item.optString("title");
        String approvedText = item == null ? "" : item.optString("text");
        String approvedButton = item == null ? "" : item.optString("button");
        if (approvedTitle.isEmpty()) approvedTitle = title;
        if (approvedText.isEmpty()) {
            approvedText = "Visit the page and follow us. Come back after {seconds} " +
                    "seconds to collect your coins.";
        }
        if (approvedButton.isEmpty()) {
            approvedButton = "whatsapp_follow".equals(kind) ? "Open WhatsApp" : "Visit & follow";
        }
        String text = approvedText.replace("{seconds}", String.valueOf(Math.max(1, seconds)));
        return new String[]{approvedTitle, text, approvedButton};
    }
}
