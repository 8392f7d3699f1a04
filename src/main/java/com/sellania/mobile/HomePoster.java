/*
 * Downloads an image for a path under a fixed HTTPS base, decodes it at reduced size and keeps
 * decoded bitmaps in a shared in-memory cache. load answers a cache hit at once on the caller's
 * thread. On a miss it hands read to a two-thread pool, caches any non-null bitmap and posts the
 * callback through Api.MAIN, so the callback receives null whenever reading or decoding fails.
 */
package com.sellania.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class HomePoster {
    private HomePoster() {}

    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    /**
     * Byte cap of 6 MiB, checked against both the declared content length and the bytes actually
     * read.
     */
    private static final int LIMIT = 6 * 1024 * 1024;
    /**
     * Cache budget of 12 MiB measured in bitmap bytes through sizeOf, so eviction follows memory
     * use rather than entry count.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Two misses for the same path before either finishes both download, and the later put
     * replaces the earlier bitmap.
     */
    static void load(Context context, String path, Consumer<Bitmap> callback) {
        Bitmap cached = CACHE.get(path);
        if (cached != null) {
            callback.accept(cached);
            return;
        }
        WORK.execute(() -> {
            Bitmap bitmap = read(path);
            if (bitmap != null) {
                CACHE.put(path, bitmap);
            }
            Api.MAIN.post(() -> callback.accept(bitmap));
        });
    }

    private static Bitmap read(String path) {
        HttpURLConnection connection = null;
        try {
            // The path is resolved relative to the base, and an absolute URL in the path replaces
            // the base entirely, which is why the scheme and user-info checks follow.
            URL url = new URL(new URL("https://api.movies-app.example/"), path);
            if (!url.getProtocol().equals("https") || url.getUserInfo() != null) {
                return null;
            }
            connection = (HttpURLConnection) new URL(app.auth.ApiClient.host(url.toString())).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx reply fails the 200 check below and yields
            // null.
            connection.setInstanceFollowRedirects(false);
            // An unknown length reports -1 and passes this check, leaving the read loop to enforce
            // LIMIT.
            if (connection.getResponseCode() != 200
                    || connection.getContentLengthLong() > LIMIT) {
                return null;
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before writing, so a body of exactly LIMIT bytes is accepted
                    // and one more byte rejects it.
                    if (output.size() + read > LIMIT) {
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                byte[] data = output.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This pass reads only the dimensions; undecodable data leaves them at -1, the
                // loop below never runs, and the final decode returns null.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int max = 1600;
                int sample = 1;
                // Halves until both sides fit 1600: for 4000x3000, sample 2 still gives 2000 wide,
                // so sample becomes 4, giving 1000x750.
                while (bounds.outWidth / sample > max
                        || bounds.outHeight / sample > max) {
                    sample *= 2;
                }
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = sample;
                return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
