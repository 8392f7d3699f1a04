/*
 * Picks MIME types for subtitle and video URLs, and decides whether a play URL can be used
 * directly as a download link. All three rely on lower, which turns null into an empty string and
 * makes comparisons ignore case and surrounding whitespace.
 */
package com.sellania.mobile;

import android.net.Uri;

import java.util.Locale;

public final class MediaFormats {
    private MediaFormats() {}

    /** Picks the subtitle MIME type from the path extension or the
     *  "format" query parameter; SubRip is the default. */
    public static String subtitleMime(String uri) {
        // Opaque URIs are not hierarchical and getQueryParameter throws on them, so their format
        // counts as empty. Examples: a path ending subs.VTT gives text/vtt, ?format=ass gives
        // text/x-ssa, and .srt or no match gives SubRip.
        Uri parsed = Uri.parse(uri);
        String path = lower(parsed.getPath());
        String format = parsed.isHierarchical()
            ? lower(parsed.getQueryParameter("format")) : "";
        if (path.endsWith(".vtt") || path.endsWith(".webvtt") || "vtt".equals(format)) {
            return "text/vtt";
        }
        if (path.endsWith(".ass") || path.endsWith(".ssa")
            || "ass".equals(format) || "ssa".equals(format)) {
            return "text/x-ssa";
        }
        if (path.endsWith(".ttml") || path.endsWith(".dfxp") || "ttml".equals(format)) {
            return "application/ttml+xml";
        }
        return "application/x-subrip";
    }

    /** Maps a declared HLS type to its MIME type. Returns null for any
     *  other type. */
    public static String videoMime(String logicalType) {
        // Example: " M3U8" trims and lowercases to m3u8 and maps to application/x-mpegURL; null or
        // "mp4" returns null.
        String type = lower(logicalType);
        return "hls".equals(type) || "m3u8".equals(type)
            || "application/x-mpegurl".equals(type)
            || "application/vnd.apple.mpegurl".equals(type)
            ? "application/x-mpegURL" : null;
    }

    /** Returns the trimmed URL when it is a plain https file URL without
     * user info that is not an HLS or DASH manifest; otherwise the
     * fallback. */
    public static String resourceDownload(String playUrl, String fallback) {
        if (playUrl == null || playUrl.trim().isEmpty()) return fallback;
        Uri parsed = Uri.parse(playUrl.trim());
        String path = lower(parsed.getPath());
        boolean https = "https".equalsIgnoreCase(parsed.getScheme());
        boolean host = parsed.getHost() != null;
        boolean safe = https && host && parsed.getUserInfo() == null
            && !path.endsWith(".m3u8") && !path.endsWith(".mpd");
        return safe ? playUrl.trim() : fallback;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device language, so "VTT" still matches in
     * a Turkish locale.
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
