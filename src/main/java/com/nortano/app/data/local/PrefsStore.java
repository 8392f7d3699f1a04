/*
 * Wraps one SharedPreferences file, chosen by the constructor. A Context opens "player_prefs"; the
 * application object opens "session". The static instances and lock objects are slots for one
 * shared store per file; getInstance fills the "player_prefs" one.
 */
package com.nortano.app.data.local;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import com.nortano.app.NortaNoApp;

/** Wrapper over a SharedPreferences file. */
public final class PrefsStore {

    public static volatile PrefsStore playerInstance;
    public static volatile PrefsStore sessionInstance;
    public static final DownloadNotifier playerLock = new DownloadNotifier();
    public static final DownloadNotifier sessionLock = new DownloadNotifier();
    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(
                "player_prefs", Context.MODE_PRIVATE);
    }

    /** True when a stored guest token still has more than a day left. */
    public boolean hasValidGuestToken() {
        String guest = prefs.getString("guest_token", null);
        if (guest == null || guest.length() == 0) return false;
        long expiresAt = prefs.getLong("guest_expires_at", 0L);
        // A token counts only when more than 86,400,000 ms (24 h) remain; for example, one
        // expiring in 23 h returns false. A missing expiry reads as 0, which is always in the
        // past.
        return expiresAt - System.currentTimeMillis() > 86_400_000L;
    }

    /**
     * Preferred video quality. 0 = auto; otherwise a fixed ceiling in lines
     * (360..2160). Any other stored value falls back to 0.
     */
    public int preferredQuality() {
        Integer lines = prefs.getInt("preferred_quality", 0);
        Integer result = null;
        if (lines != null) {
            int n = lines.intValue();
            // Accepts 0 or 360 to 2160 inclusive: 1080 is returned as it is, while 240 or 4320
            // become 0. lines is never null, because getInt returns a primitive.
            if (n == 0 || (360 <= n && n < 2161)) result = lines;
        }
        return result != null ? result.intValue() : 0;
    }

    /** Source choice: 0 = automatic (by preferredQuality), 1 = the source picked by hand. */
    public int qualityMode() { return prefs.getInt("quality_mode", 0); }

    public void setQualityMode(int mode) { prefs.edit().putInt("quality_mode", mode).apply(); }

    /** The shared "player_prefs" store. */
    public static PrefsStore getInstance(Context context) {
        PrefsStore store = playerInstance;
        if (store != null) return store;
        synchronized (playerLock) {
            if (playerInstance == null) playerInstance = new PrefsStore(context);
            return playerInstance;
        }
    }

    public static PrefsStore get(Context context) { return getInstance(context); }

    public SharedPreferences getPreferences() { return prefs; }

    /** The device's videos from MediaStore, newest first, for sharing. */
    public static List<LocalVideo> querySharedFiles(Context context) {
        List<LocalVideo> result = new ArrayList<>();
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
        try (Cursor c = context.getContentResolver().query(collection, columns, null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                result.add(new LocalVideo(ContentUris.withAppendedId(collection, c.getLong(0)),
                        c.getString(1) == null ? "" : c.getString(1), c.getLong(2), c.getLong(3)));
            }
        }
        return result;
    }

    public PrefsStore(NortaNoApp app) {
        prefs = app.getApplicationContext().getSharedPreferences(
                "session", Context.MODE_PRIVATE);
    }
}
