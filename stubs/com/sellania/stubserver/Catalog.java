/*
 * Stand-in for the app's backend: its data set (catalog.json: titles with seasons, episodes and
 * streams, home tabs with their sections, rankings) and the answers StubServer's routes compute
 * from it by id, filter and page.
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Catalog {
    /** Stream, resource, download and artwork links are https on the API host the app names, as a real server gives them;
     *  the app's setting sellania.backend points that host here. */
    static final String LINK = "https://api.nortano.example";
    public final JsonObject data;

    public Catalog(JsonObject data) { this.data = data; }

    public static Catalog load(String file) throws IOException {
        return new Catalog(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    JsonObject byKey(String list, String key, String value) {
        for (JsonObject o : all(list)) if (value != null && value.equals(str(o, key))) return o;
        throw new IllegalArgumentException("No " + list + " " + key + "=" + value);
    }

    /** Home tabs in data order: {tabs:[{tabId, name}]}. */
    public JsonElement bottomTabs() {
        JsonArray tabs = new JsonArray();
        for (JsonObject t : all("tabs")) {
            JsonObject o = new JsonObject();
            o.add("tabId", t.get("tabId"));
            o.add("name", t.get("name"));
            tabs.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("tabs", tabs);
        return out;
    }

    /** One tab's feed sections, 20 to a page: {items:[...], pager}. An unknown tab is an error. */
    public JsonElement tabOperating(int tabId, int page) {
        JsonObject tab = byKey("tabs", "tabId", String.valueOf(tabId));
        JsonArray specs = tab.has("sections") ? tab.getAsJsonArray("sections") : new JsonArray();
        JsonArray items = new JsonArray();
        int from = (Math.max(page, 1) - 1) * 20;
        for (int i = from; i < Math.min(specs.size(), from + 20); i++) {
            items.add(section(specs.get(i).getAsJsonObject(), tabId, i));
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.add("pager", pager(page, specs.size(), 20));
        return out;
    }

    private JsonObject section(JsonObject spec, int tabId, int index) {
        String type = str(spec, "type");
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        out.addProperty("opId", spec.has("opId") ? str(spec, "opId") : "op-" + tabId + "-" + index);
        if (spec.has("title")) out.add("title", spec.get("title"));
        List<JsonObject> picked = spec.has("query") ? limit(select(spec.getAsJsonObject("query")), spec) : new ArrayList<>();
        JsonArray list = new JsonArray();
        switch (type) {
            case "BANNER":
                for (JsonObject t : picked) { JsonObject b = new JsonObject(); b.add("subject", render(t)); list.add(b); }
                JsonObject banner = new JsonObject();
                banner.add("banners", list);
                out.add("banner", banner);
                break;
            case "RANKING":
                out.add("rankingListData", rankingData(byKey("rankings", "id", str(spec, "ranking")), tabId));
                break;
            case "FILTER":
                for (JsonElement g : spec.getAsJsonArray("genres")) {
                    JsonObject q = new JsonObject();
                    q.add("genre", g);
                    JsonObject f = new JsonObject();
                    f.add("title", g);
                    f.addProperty("deepLink", "app://filter?tabId=" + tabId + "&filterType=" + q);
                    List<JsonObject> top = select(q);
                    if (!top.isEmpty()) f.add("image", image(str(top.get(0), "subjectId") + "-cover", 300, 450));
                    list.add(f);
                }
                out.add("filters", list);
                break;
            case "CUSTOM":
            case "MEMBER_BANNER":
                for (JsonObject t : picked) {
                    JsonObject c = new JsonObject();
                    c.add("subjectId", t.get("subjectId"));
                    c.add("content", t.get("title"));
                    c.add("image", image(str(t, "subjectId") + "-stills", 640, 360));
                    list.add(c);
                }
                if (spec.has("content")) { JsonObject c = new JsonObject(); c.add("content", spec.get("content")); list.add(c); }
                JsonObject custom = new JsonObject();
                custom.add("items", list);
                out.add("customData", custom);
                break;
            default:
                for (JsonObject t : picked) list.add(render(t));
                out.add("subjects", list);
        }
        return out;
    }

    private JsonObject rankingData(JsonObject ranking, int tabId) {
        JsonObject out = new JsonObject();
        out.add("rankingListId", ranking.get("id"));
        out.addProperty("tabId", tabId);
        JsonArray items = new JsonArray();
        for (JsonElement e : ranking.getAsJsonArray("tabs")) {
            JsonObject tab = e.getAsJsonObject(), item = new JsonObject();
            item.add("title", tab.get("title"));
            item.add("categoryType", tab.get("categoryType"));
            JsonArray subjects = new JsonArray();
            for (JsonObject t : limit(select(tab.getAsJsonObject("query")), ranking)) subjects.add(render(t));
            item.add("subjects", subjects);
            items.add(item);
        }
        out.add("items", items);
        return out;
    }

    /** Home header layout: its transparency and the featured banners' artwork, the most popular titles first. */
    public JsonElement homeLayout() {
        JsonObject layout = data.getAsJsonObject("layout"), out = new JsonObject();
        out.add("homeHeaderTransparency", layout.get("homeHeaderTransparency"));
        JsonArray featured = new JsonArray();
        for (JsonObject t : limit(select(layout.getAsJsonObject("featured")), layout)) {
            JsonObject f = new JsonObject();
            f.add("movieId", t.get("subjectId"));
            f.add("title", t.get("title"));
            f.addProperty("imageUrl", "/img/" + str(t, "subjectId") + "-stills.png");
            featured.add(f);
        }
        out.add("featuredBanners", featured);
        return out;
    }

    /** Subject list by type, genre, country, year, language and sort, paged: {pager, items}. */
    public JsonElement subjectList(JsonObject request) {
        return page(select(request), request, "items");
    }

    /** Search by keyword: {results:[{title, subjects}], pager}, one group per subject type. */
    public JsonElement search(JsonObject request) {
        if (str(request, "keyword") == null) throw new IllegalArgumentException("keyword is required");
        JsonObject paged = page(select(request), request, "subjects");
        JsonArray groups = new JsonArray();
        for (int type : new int[]{1, 2, 6}) {
            JsonArray subjects = new JsonArray();
            for (JsonElement s : paged.getAsJsonArray("subjects")) if (s.getAsJsonObject().get("subjectType").getAsInt() == type) subjects.add(s);
            if (subjects.size() == 0) continue;
            JsonObject g = new JsonObject();
            g.addProperty("title", type == 1 ? "Movie" : type == 2 ? "TV" : "Music");
            g.add("subjects", subjects);
            groups.add(g);
        }
        JsonObject out = new JsonObject();
        out.add("results", groups);
        out.add("pager", paged.get("pager"));
        return out;
    }

    /** One ranking tab (by categoryType, else the first), paged: {categoryList, subjectList, pager}. */
    public JsonElement rankingList(String id, String categoryType, int page, int perPage) {
        JsonObject ranking = byKey("rankings", "id", id);
        JsonArray categories = new JsonArray();
        JsonObject chosen = null;
        for (JsonElement e : ranking.getAsJsonArray("tabs")) {
            JsonObject tab = e.getAsJsonObject(), c = new JsonObject();
            c.add("name", tab.get("title"));
            c.add("categoryType", tab.get("categoryType"));
            categories.add(c);
            if (chosen == null && (categoryType == null || categoryType.equals(str(tab, "categoryType")))) chosen = tab;
        }
        if (chosen == null) throw new IllegalArgumentException("No category " + categoryType);
        JsonObject request = new JsonObject();
        request.addProperty("page", page);
        request.addProperty("perPage", perPage);
        JsonObject out = page(select(chosen.getAsJsonObject("query")), request, "subjectList");
        out.add("categoryList", categories);
        return out;
    }

    /** Titles matching a filter ("ALL", 0 or absent match everything), sorted by its sort. */
    public List<JsonObject> select(JsonObject f) {
        int type = f.has("subjectType") && !f.get("subjectType").isJsonNull() ? f.get("subjectType").getAsInt() : 0;
        String genre = filter(f, "genre"), country = filter(f, "country"), year = filter(f, "year"),
                language = filter(f, "language"), keyword = filter(f, "keyword"), sort = filter(f, "sort");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : all("titles")) {
            if (type != 0 && t.get("subjectType").getAsInt() != type) continue;
            if (genre != null && !genres(t).contains(genre.toLowerCase(Locale.ROOT)) && !genre.equalsIgnoreCase(str(t, "countryName"))) continue;
            if (country != null && !country.equalsIgnoreCase(str(t, "countryName"))) continue;
            if (year != null && !String.valueOf(str(t, "releaseDate")).startsWith(year)) continue;
            if (language != null && !language.equalsIgnoreCase(str(t, "language"))) continue;
            if (keyword != null && !(str(t, "title") + " " + str(t, "description")).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) continue;
            out.add(t);
        }
        if ("POPULAR".equals(sort)) out.sort(Comparator.comparingInt((JsonObject t) -> t.get("popularity").getAsInt()).reversed());
        else if ("RATING".equals(sort)) out.sort(Comparator.comparingDouble((JsonObject t) -> Double.parseDouble(str(t, "imdbRatingValue"))).reversed());
        else if ("NEWEST".equals(sort)) out.sort(Comparator.comparing((JsonObject t) -> str(t, "releaseDate")).reversed());
        return out;
    }

    private static String filter(JsonObject f, String key) {
        String v = str(f, key);
        return v == null || v.equalsIgnoreCase("ALL") ? null : v;
    }

    private static List<String> genres(JsonObject t) {
        List<String> out = new ArrayList<>();
        for (String g : String.valueOf(str(t, "genre")).split("[,/]")) out.add(g.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    private static List<JsonObject> limit(List<JsonObject> list, JsonObject spec) {
        int n = spec.has("limit") ? spec.get("limit").getAsInt() : 10;
        return list.subList(0, Math.min(n, list.size()));
    }

    private JsonObject page(List<JsonObject> list, JsonObject request, String key) {
        int page = Math.max(request.has("page") ? request.get("page").getAsInt() : 1, 1);
        int perPage = Math.max(request.has("perPage") ? request.get("perPage").getAsInt() : 20, 1);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) items.add(render(list.get(i)));
        JsonObject out = new JsonObject();
        out.add("pager", pager(page, list.size(), perPage));
        out.add(key, items);
        return out;
    }

    private static JsonObject pager(int page, int total, int perPage) {
        JsonObject p = new JsonObject();
        p.addProperty("hasMore", page * perPage < total);
        p.addProperty("nextPage", String.valueOf(page + 1));
        p.addProperty("totalCount", total);
        return p;
    }

    /** A title as the app reads a subject: its own fields, artwork on this server, season and episode counts. */
    public static JsonObject render(JsonObject t) {
        JsonObject s = new JsonObject();
        for (String key : t.keySet()) if (!key.equals("seasons") && !key.equals("streams") && !key.equals("popularity")) s.add(key, t.get(key));
        String id = str(t, "subjectId");
        s.add("cover", image(id + "-cover", 300, 450));
        s.add("stills", image(id + "-stills", 640, 360));
        if (t.has("seasons")) {
            int episodes = 0;
            for (JsonElement se : t.getAsJsonArray("seasons")) episodes += se.getAsJsonObject().getAsJsonArray("episodes").size();
            s.addProperty("season", t.getAsJsonArray("seasons").size());
            s.addProperty("totalEpisode", episodes);
        }
        return s;
    }

    private static JsonObject image(String name, int w, int h) {
        JsonObject i = new JsonObject();
        i.addProperty("url", LINK + "/img/" + name + ".png");
        i.addProperty("width", w);
        i.addProperty("height", h);
        return i;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A small solid PNG for an artwork name, its colour taken from the name, its shape from the kind. */
    static byte[] png(String name) throws IOException {
        boolean wide = name.contains("stills");
        int w = wide ? 64 : 40, h = wide ? 36 : 60, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    private JsonObject sport() { return data.getAsJsonObject("sport"); }

    /** A match's state from its start offset against now: MatchNotStart, MatchIng for matchMinutes, then MatchEnded. */
    JsonObject match(JsonObject m, long now) {
        long start = now + m.get("startOffsetMin").getAsLong() * 60_000L, minutes = sport().get("matchMinutes").getAsLong();
        String status = start > now ? "MatchNotStart" : now - start < minutes * 60_000L ? "MatchIng" : "MatchEnded";
        JsonObject out = new JsonObject(), league = new JsonObject();
        out.add("matchId", m.get("matchId"));
        out.addProperty("startTime", String.valueOf(start));
        out.addProperty("status", status);
        out.addProperty("statusLive", status.equals("MatchIng") ? "LIVE" : "");
        league.add("nameTag", m.get("league"));
        out.add("leagueItem", league);
        out.add("league", m.get("league"));
        out.add("matchRound", m.get("round"));
        for (String side : new String[]{"team1", "team2"}) {
            JsonObject team = m.getAsJsonObject(side).deepCopy();
            if (status.equals("MatchNotStart")) team.remove("score");
            out.add(side, team);
        }
        if (!status.equals("MatchNotStart")) out.addProperty("playPath", LINK + "/media/match-" + str(m, "matchId") + ".m3u8");
        return out;
    }

    /** The football tab: league tiles, the live scores list and the posts, as tab-operating items. */
    public JsonElement sportTab() {
        JsonArray tiles = new JsonArray(), live = new JsonArray(), posts = new JsonArray(), items = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("content", "All");
        all.addProperty("deepLink", "app://sport/live");
        tiles.add(all);
        for (JsonElement l : sport().getAsJsonArray("leagues")) {
            JsonObject t = new JsonObject();
            t.add("content", l);
            t.addProperty("deepLink", "app://sport/season_detail?league=" + l.getAsString());
            tiles.add(t);
        }
        long now = System.currentTimeMillis();
        for (JsonElement m : sport().getAsJsonArray("matches")) live.add(match(m.getAsJsonObject(), now));
        for (JsonElement e : sport().getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject(), o = new JsonObject(), creator = new JsonObject();
            o.add("id", p.get("id"));
            o.add("content", p.get("content"));
            creator.add("nickname", p.get("nickname"));
            o.add("creator", creator);
            o.addProperty("createdAt", p.get("createdAt").getAsString());
            o.add("image", image(str(p, "videoSubjectId") + "-stills", 640, 360));
            posts.add(o);
        }
        String[][] kinds = {{"CUSTOM", "customData", null}, {"SPORT_LIVE", "liveList", "Live Scores"}, {"SPORT_POST_LIST", "postData", "Football News"}};
        JsonElement[] lists = {tiles, live, posts};
        for (int i = 0; i < kinds.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("type", kinds[i][0]);
            s.addProperty("opId", "op-33-sport-" + i);
            if (kinds[i][2] != null) s.addProperty("title", kinds[i][2]);
            if (i == 0) { JsonObject c = new JsonObject(); c.add("items", tiles); s.add("customData", c); } else s.add(kinds[i][1], lists[i]);
            items.add(s);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.add("pager", pager(1, items.size(), 20));
        return out;
    }

    /** sport/match-detail: {match} with status, score and playPath as of now. */
    public JsonElement matchDetail(String matchId) {
        JsonObject out = new JsonObject();
        out.add("match", match(byKey2("matches", "matchId", matchId), System.currentTimeMillis()));
        return out;
    }

    /** post/get: {media:{video:[{url}]}} from the post's linked title's first stream. */
    public JsonElement postGet(String postId) {
        JsonObject title = byKey("titles", "subjectId", str(byKey2("posts", "id", postId), "videoSubjectId")), v = new JsonObject(), media = new JsonObject();
        v.addProperty("url", LINK + str(title.getAsJsonArray("streams").get(0).getAsJsonObject(), "url"));
        JsonArray video = new JsonArray();
        video.add(v);
        media.add("video", video);
        JsonObject out = new JsonObject();
        out.add("media", media);
        return out;
    }

    private JsonObject byKey2(String list, String key, String value) {
        for (JsonElement e : sport().getAsJsonArray(list)) if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        throw new IllegalArgumentException("No " + list + " " + key + "=" + value);
    }

    JsonObject title(String id) {
        for (JsonObject t : all("titles")) if (id.equals(str(t, "subjectId"))) return t;
        throw new IllegalArgumentException("No title " + id);
    }

    private static JsonObject stream(JsonObject s, String id) {
        JsonObject o = s.deepCopy();
        o.addProperty("url", LINK + str(s, "url"));
        o.addProperty("resourceLink", LINK + str(s, "url"));
        o.addProperty("resourceId", id + "-" + s.get("resolution").getAsInt());
        return o;
    }

    /** Title detail: the title rendered, with its movie streams under resourceDetectors[0].resolutionList. */
    public JsonElement detail(String id) {
        JsonObject t = title(id), out = render(t), detector = new JsonObject();
        JsonArray list = new JsonArray();
        if (t.has("streams")) for (JsonElement s : t.getAsJsonArray("streams")) list.add(stream(s.getAsJsonObject(), id));
        detector.add("resolutionList", list);
        JsonArray detectors = new JsonArray();
        detectors.add(detector);
        out.add("resourceDetectors", detectors);
        return out;
    }

    /** Seasons of a series: {seasons:[{se, maxEp}]}. */
    public JsonElement seasonInfo(String id) {
        JsonObject out = new JsonObject();
        JsonArray seasons = new JsonArray();
        JsonObject t = title(id);
        if (t.has("seasons")) for (JsonElement e : t.getAsJsonArray("seasons")) {
            JsonObject s = new JsonObject();
            s.add("se", e.getAsJsonObject().get("se"));
            s.addProperty("maxEp", e.getAsJsonObject().getAsJsonArray("episodes").size());
            seasons.add(s);
        }
        out.add("seasons", seasons);
        return out;
    }

    /** Episode files of a series (season se, 0 = all): {list:[{title, se, ep, resolution, size, resourceLink}]}. */
    public JsonElement resource(String id, int se) {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        JsonObject t = title(id);
        if (t.has("seasons")) for (JsonElement e : t.getAsJsonArray("seasons")) {
            int s = e.getAsJsonObject().get("se").getAsInt();
            if (se > 0 && s != se) continue;
            for (JsonElement ep : e.getAsJsonObject().getAsJsonArray("episodes"))
                for (JsonElement st : ep.getAsJsonObject().getAsJsonArray("streams")) {
                    JsonObject o = stream(st.getAsJsonObject(), id);
                    o.addProperty("title", str(ep.getAsJsonObject(), "title"));
                    o.addProperty("se", s);
                    o.add("ep", ep.getAsJsonObject().get("ep"));
                    list.add(o);
                }
        }
        if (t.has("streams")) for (JsonElement st : t.getAsJsonArray("streams")) list.add(stream(st.getAsJsonObject(), id));
        out.add("list", list);
        return out;
    }

    /** Streams to play: a movie's, or episode ep of season se: {streams:[{url, resolution, size}]}. */
    public JsonElement playInfo(String id, int se, int ep) {
        JsonObject out = new JsonObject();
        JsonArray streams = new JsonArray();
        for (JsonElement e : ((JsonObject) resource(id, se)).getAsJsonArray("list")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("ep") || ep <= 0 || o.get("ep").getAsInt() == ep) streams.add(o);
        }
        out.add("streams", streams);
        return out;
    }

    /** A series' episodes as one video collection: {ugcVideoId, title, belongToCollection:{collectionId, videoNum}}. */
    public JsonElement firstBySubject(String id) {
        JsonObject t = title(id), out = new JsonObject(), col = new JsonObject();
        if (!t.has("seasons")) return out;
        col.addProperty("collectionId", id);
        col.addProperty("videoNum", render(t).get("totalEpisode").getAsInt());
        out.addProperty("ugcVideoId", id + "-1-1");
        out.addProperty("title", str(t, "title"));
        out.add("belongToCollection", col);
        return out;
    }

    /** One page of a collection's episodes: {items:[{ugcVideoId, title, epTitle, resources}], pager}. */
    public JsonElement collectionPage(String id, int page, int perPage) {
        JsonArray items = new JsonArray();
        for (JsonElement e : title(id).getAsJsonArray("seasons"))
            for (JsonElement ep : e.getAsJsonObject().getAsJsonArray("episodes")) {
                JsonObject o = new JsonObject(), episode = ep.getAsJsonObject();
                String se = e.getAsJsonObject().get("se").getAsString();
                o.addProperty("ugcVideoId", id + "-" + se + "-" + episode.get("ep").getAsString());
                o.addProperty("title", str(episode, "title"));
                o.addProperty("epTitle", str(episode, "title"));
                JsonArray res = new JsonArray();
                for (JsonElement st : episode.getAsJsonArray("streams")) {
                    JsonObject r = stream(st.getAsJsonObject(), o.get("ugcVideoId").getAsString());
                    r.add("id", r.get("resourceId"));
                    res.add(r);
                }
                o.add("resources", res);
                items.add(o);
            }
        JsonObject out = new JsonObject();
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) slice.add(items.get(i));
        out.add("items", slice);
        out.add("pager", pager(page, items.size(), perPage));
        return out;
    }
}
