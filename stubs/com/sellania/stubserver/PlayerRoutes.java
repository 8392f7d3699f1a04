/*
 * Stand-in backend, player part: the media files the streams name (a generated WAV tone of
 * "player".mediaSeconds, which ExoPlayer opens without a codec) and a resource's external captions
 * (one SubRip file per language of "player".captions, cued with the title's name and description),
 * and the audio-language versions of a title (the groups in "player".audioVersions, labelled with
 * each title's language).
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class PlayerRoutes {
    static void add(StubServer s, Catalog c) {
        JsonObject p = c.data.getAsJsonObject("player");
        s.route("GET /media/*", r -> wav(p.get("mediaSeconds").getAsDouble(), p.get("sampleRate").getAsInt(), p.get("toneHz").getAsInt()));
        s.route("GET " + StubServer.BFF + "subject-api/get-ext-captions", r -> captions(c, p, r.q("resourceId", ""), r.base()));
        s.route("GET /captions/*", r -> srt(c, r.path.substring(10)));
        s.route("GET " + StubServer.API + "onstream-client/media-resources", r -> versions(c, p, r.q("subjectId", "")));
    }

    /** {subjectId, audioVersions:[{subjectId, language, label}]}: the titles grouped with this one. */
    static JsonObject versions(Catalog c, JsonObject p, String id) {
        JsonArray list = new JsonArray();
        for (com.google.gson.JsonElement g : p.getAsJsonArray("audioVersions")) {
            if (!g.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(id))) continue;
            for (com.google.gson.JsonElement e : g.getAsJsonArray()) {
                JsonObject t = c.title(e.getAsString()), o = new JsonObject();
                o.addProperty("subjectId", e.getAsString());
                o.addProperty("language", Catalog.str(t, "language"));
                o.addProperty("label", Catalog.str(t, "language"));
                list.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("subjectId", id);
        out.add("audioVersions", list);
        return out;
    }

    /** A resource id is "<subjectId>-<height>"; its captions come in every language the data set lists. */
    static JsonObject captions(Catalog c, JsonObject p, String resourceId, String base) {
        String id = resourceId.split("-")[0];
        c.title(id);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, com.google.gson.JsonElement> e : p.getAsJsonObject("captions").entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("url", base + "/captions/" + id + "." + e.getKey() + ".srt");
            o.addProperty("lan", e.getKey());
            o.addProperty("lanName", e.getValue().getAsString());
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("extCaptions", list);
        return out;
    }

    /** "<subjectId>.<lang>.srt": two cues, the title then its description. */
    static byte[] srt(Catalog c, String name) {
        JsonObject t = c.title(name.substring(0, name.indexOf('.')));
        String text = "1\n00:00:00,000 --> 00:00:00,800\n" + Catalog.str(t, "title") + "\n\n2\n00:00:00,800 --> 00:00:01,600\n"
                + Catalog.str(t, "description") + "\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** 16-bit mono PCM WAV: a sine tone at half scale. */
    static byte[] wav(double seconds, int rate, int hz) {
        int samples = (int) (seconds * rate);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (16000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }
}
