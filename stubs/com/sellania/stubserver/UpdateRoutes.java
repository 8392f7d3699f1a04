/*
 * Stand-in release feed: the app's update check (/app/update, and the TV feed /app/public/tv this
 * package reads) and the release APK, a small zip generated from the data set's appHub.release whose
 * size and SHA-256 the answers carry. The data set's release is the installed build, so no update
 * is offered until its versionCode is raised.
 */
package com.sellania.stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class UpdateRoutes {
    /** The APK link names the app's API host; the app's sellania.backend setting points it here. */
    static final String APK_HOST = "https://api.streamly.example";

    private UpdateRoutes() {}

    static void add(StubServer s, Catalog c) {
        String api = StubServer.API + "app/";
        s.route("GET " + api + "update", r -> {
            JsonObject release = release(c);
            boolean newer = release.get("versionCode").getAsInt() > r.qi("versionCode", 0);
            JsonObject out = new JsonObject();
            out.addProperty("updateAvailable", newer);
            out.addProperty("required", newer && release.get("required").getAsBoolean());
            if (newer) out.add("latest", release);
            return out;
        });
        s.route("GET " + api + "public/tv", r -> {
            JsonObject out = new JsonObject();
            out.addProperty("available", true);
            out.addProperty("downloadEnabled", true);
            out.add("latest", release(c));
            return out;
        });
        s.route("GET " + api + "releases/*", r -> apk(c));
    }

    /** The release as the feed answers it: the data set's fields plus the APK's link, size and digest. */
    static JsonObject release(Catalog c) throws Exception {
        JsonObject release = c.data.getAsJsonObject("appHub").getAsJsonObject("release").deepCopy();
        byte[] apk = apk(c);
        release.addProperty("apkUrl", APK_HOST + StubServer.API + "app/releases/" + release.get("id").getAsLong() + ".apk");
        release.addProperty("size", apk.length);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        release.addProperty("sha256", hex.toString());
        return release;
    }

    /** A zip (the APK container) whose content follows from the release id, about apkBytes long. */
    static byte[] apk(Catalog c) throws IOException {
        JsonObject release = c.data.getAsJsonObject("appHub").getAsJsonObject("release");
        byte[] body = new byte[release.get("apkBytes").getAsInt()];
        new Random(release.get("id").getAsLong()).nextBytes(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(entry("AndroidManifest.xml"));
            zip.write(("<manifest versionCode=\"" + release.get("versionCode").getAsInt() + "\"/>").getBytes("UTF-8"));
            zip.putNextEntry(entry("classes.dex"));
            zip.write(body);
        }
        return out.toByteArray();
    }

    /** A fixed time keeps the bytes, and so the digest, the same on every call. */
    private static ZipEntry entry(String name) { ZipEntry e = new ZipEntry(name); e.setTime(315532800000L); return e; }
}
