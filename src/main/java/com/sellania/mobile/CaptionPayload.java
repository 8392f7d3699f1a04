/*
 * Builds the list of caption choices for a response by reading its "extCaptions" array and then
 * its "captions" array, skipping repeated URLs, and stopping an array once the list holds 100. An
 * entry is kept only if its "url" uses http or https, has a host and has no user info. Its
 * language comes from "lan", then "language", then "und". Its label comes from "lanName", then
 * "label", then the locale's display name or a numbered "Subtitles N". If the whole response fails
 * to convert, the result is an empty list. If one entry throws, only that entry is dropped.
 */
package com.sellania.mobile;

import android.net.Uri;

import app.feed.Caption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Reads caption choices from the "extCaptions" and "captions" arrays of a payload. */
public final class CaptionPayload {
    private CaptionPayload() {
    }

    /**
     * Prefers a non-blank "resourceId" and falls back to "id". Both values are trimmed, and the
     * result is null when both are missing or blank.
     */
    public static String resourceId(JsonObject item) {
        return first(getStringField(item, "resourceId"), getStringField(item, "id"));
    }

    public static List<Caption> read(JsonElement response) {
        ArrayList<Caption> list = new ArrayList<>();
        if (response == null) return list;
        JsonObject root;
        try {
            root = response.getAsJsonObject();
        } catch (RuntimeException unused) {
            return list;
        }
        // The seen-URL set is shared by both arrays, and "extCaptions" is read first. So when the
        // same URL appears in both arrays, the "extCaptions" entry wins.
        HashSet<String> urls = new HashSet<>();
        add(list, urls, root, "extCaptions");
        add(list, urls, root, "captions");
        return list;
    }

    private static void add(List<Caption> output, Set<String> urls, JsonObject root, String key) {
        JsonArray array;
        try {
            array = root.getAsJsonArray(key);
        } catch (RuntimeException ignored) {
            return;
        }
        if (array == null || output.size() >= 100) return;
        for (JsonElement chunk : array) {
            try {
                JsonObject entry = chunk.getAsJsonObject();
                String address = getStringField(entry, "url");
                // Set.add returns false for a URL already seen, so duplicates are skipped. The URL
                // is marked as seen before the label is built.
                if (address == null || !validUrl(address) || !urls.add(address)) continue;
                String language = first(getStringField(entry, "lan"),
                        getStringField(entry, "language"));
                if (language == null) language = "und";
                String label = first(getStringField(entry, "lanName"),
                        getStringField(entry, "label"));
                if (label == null) {
                    label = Locale.forLanguageTag(language).getDisplayLanguage();
                    // Numbered labels count the whole list across both arrays. With two captions
                    // already added, an "und" entry with no label becomes "Subtitles 3". So does a
                    // tag whose display language is empty.
                    if (label.isEmpty() || language.equals("und")) label = "Subtitles " + (output.size() + 1);
                }
                output.add(new Caption(language, label, address));
                // The limit returns from this array's loop only. The caller still goes on to the
                // next array.
                if (output.size() >= 100) return;
            } catch (RuntimeException ignored) {
                // One malformed caption must not hide the remaining valid choices.
            }
        }
    }

    private static boolean validUrl(String raw) {
        Uri uri = Uri.parse(raw);
        return uri.getHost() != null
                && uri.getUserInfo() == null
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
    }

    /** Null for a missing or non-primitive value; numbers and booleans come back as their string form. */
    private static String getStringField(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value instanceof JsonPrimitive ? value.getAsString() : null;
    }

    /**
     * A whitespace-only value counts as missing. "  en " returns "en".
     */
    private static String first(String left, String right) {
        if (left != null && !left.trim().isEmpty()) return left.trim();
        return right != null && !right.trim().isEmpty() ? right.trim() : null;
    }
}
