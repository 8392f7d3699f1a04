/*
 * Stand-in backend, player part: the playable MP4 that the downloads part serves as the streams' media
 * files (a tone as raw PCM, which ExoPlayer plays without a codec) and a resource's external captions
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

    /** An MP4 (ftyp, moov, mdat) with one track of 16-bit mono little-endian PCM ("sowt"): a sine tone at half
     *  scale; a trailing "free" box pads it to padTo bytes when that is larger. */
    public static byte[] mp4(double seconds, int rate, int hz, int padTo) {
        int n = (int) (seconds * rate);
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) pcm.putShort((short) (16000 * Math.sin(2 * Math.PI * hz * i / rate)));
        byte[] ftyp = box("ftyp", ascii("isom"), ints(0x200), ascii("isommp41")), matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] moov = null;
        for (int offset = 0, pass = 0; pass < 2; pass++, offset = ftyp.length + moov.length + 8) {
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("sowt", new byte[6], shorts(1, 0, 0), ints(0), shorts(1, 16, 0, 0), ints(rate << 16))),
                    box("stts", ints(0, 1, n, 1)), box("stsc", ints(0, 1, 1, n, 1)), box("stsz", ints(0, 2, n)), box("stco", ints(0, 1, offset)));
            byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, rate, n), shorts(0x55c4, 0)), box("hdlr", ints(0, 0), ascii("soun"), ints(0, 0, 0), new byte[1]), minf);
            moov = box("moov", box("mvhd", ints(0, 0, 0, rate, n, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)),
                    box("trak", box("tkhd", ints(7, 0, 0, 1, 0, n, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)), mdia));
        }
        byte[] mdat = box("mdat", pcm.array());
        int size = ftyp.length + moov.length + mdat.length;
        return concat(ftyp, moov, mdat, padTo > size + 8 ? box("free", new byte[padTo - size - 8]) : new byte[0]);
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), ascii(type), body);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static byte[] ints(int... v) { ByteBuffer b = ByteBuffer.allocate(v.length * 4); for (int x : v) b.putInt(x); return b.array(); }

    private static byte[] shorts(int... v) { ByteBuffer b = ByteBuffer.allocate(v.length * 2); for (int x : v) b.putShort((short) x); return b.array(); }
}
