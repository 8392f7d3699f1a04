/*
 * Remembers which row opened a fragment and, when one of that row's chip tabs is loaded, shows the
 * row's items for the chip and then pages in more. rankingData stashes a trimmed ranking response
 * in a thread-local, and the rankingRow call that follows on the same thread attaches it to the
 * row if its items line up with the chips. remember puts a random id into a Bundle that maps back
 * to the row; categories and load later resolve the fragment's row from that id, build one
 * category per chip and install a Pager. Each Pager first pages the ranking list named by the
 * stashed response, then the subject list narrowed by a Filter. A throttled draw listener asks for
 * the next page whenever the list nears its end. All shared state sits in static synchronized
 * maps, most with weak keys, so entries for collected fragments and rows drop away.
 */
package com.sellania.mobile;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import com.nortano.app.domain.model.MediaItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RowRanking {
    /**
     * Bundle key under which remember stores the row id that row() reads back from the fragment.
     */
    private static final String KEY = "vtRow";
    /**
     * Page size sent with both ranking and browse requests. parse also uses it to guess whether
     * more pages exist when a response carries no hasMore flag.
     */
    private static final int PER_PAGE = 20;
    /**
     * Results, end-of-list checks and listener removal are posted here, so view updates and Pager
     * state changes from answers run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Rows by the UUID handed out in remember. The map keeps insertion order and is capped, so a
     * fragment whose id has been evicted resolves to no row.
     */
    private static final Map<String, Object> ROWS = Collections.synchronizedMap(new LinkedHashMap<String, Object>() {
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            // Checked after each put, so the map never holds more than 24 rows. The 25th insert
            // drops the earliest one.
            return size() > 24;
        }
    });
    /**
     * Category list per fragment. Repeated categories calls return the same list instance, which
     * load's indexOf relies on.
     */
    private static final Map<Object, List<Object>> CATEGORIES =
            Collections.synchronizedMap(new WeakHashMap<Object, List<Object>>());
    /**
     * Row resolved for each fragment by categories. load reads it only after calling categories,
     * which fills it on success.
     */
    private static final Map<Object, Object> ROW_OF =
            Collections.synchronizedMap(new WeakHashMap<Object, Object>());
    // Ranking responses whose items matched a row's chips, keyed by the row
    // instance and, as a bounded fallback, by the row's id and title.
    private static final Map<Object, String> SOURCE_OF_ROW =
            Collections.synchronizedMap(new WeakHashMap<Object, String>());
    /**
     * Fallback by the key() string, capped at 80 entries in insertion order. It serves a row
     * object that is not the same instance rankingRow saw but has the same id and title.
     */
    private static final Map<String, String> SOURCE_BY_KEY =
            Collections.synchronizedMap(new LinkedHashMap<String, String>() {
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 80;
                }
            });
    /**
     * Hand-off slot between rankingData and rankingRow. rankingRow always clears it, so pairing
     * works only when both run on the same thread with no other rankingRow call in between.
     */
    private static final ThreadLocal<String> PENDING = new ThreadLocal<String>();
    /**
     * The live pager for each fragment. A Pager counts as current only while it is the value
     * stored here for its own fragment.
     */
    private static final Map<Object, Pager> PAGERS =
            Collections.synchronizedMap(new WeakHashMap<Object, Pager>());

    private RowRanking() { }

    /** Stashes a slimmed copy of a ranking response for the next rankingRow call on this thread. */
    public static void rankingData(Object httpData) {
        try {
            // Null clears any earlier stash, so the next rankingRow does nothing.
            if (httpData == null) { PENDING.remove(); return; }
            JSONObject src = new JSONObject(httpData.toString());
            JSONObject keep = new JSONObject();
            String rlid = "";
            // Takes the first key with non-blank text, skipping the literal "null". For
            // {"id":"null","rankingId":"r7"} the id is "r7", stored under rankingListId whichever
            // key supplied it.
            for (String k : new String[]{"rankingListId", "id", "rankingId"}) {
                String v = src.optString(k, "").trim();
                if (!v.isEmpty() && !"null".equals(v)) { rlid = v; break; }
            }
            // With no id there is nothing a ranking request could address, so nothing is stashed.
            if (rlid.isEmpty()) { PENDING.remove(); return; }
            keep.put("rankingListId", rlid);
            // Carry over only the top-level scalars.
            Iterator<String> keys = src.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                Object v = src.opt(k);
                // Keeps the chosen id from being overwritten by the source's own rankingListId
                // field when that field was blank or "null".
                if (keep.has(k)) continue;
                // Nested objects and arrays are dropped. Scalars such as tabId survive for start
                // to read.
                if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                    keep.put(k, v);
                }
            }
            // The items are what rankingRow compares against the row's chips;
            // keep only their scalar fields.
            JSONArray items = new JSONArray();
            JSONArray its = src.optJSONArray("items");
            // Every entry yields one slim object, even a non-object that yields {}. This keeps
            // index i aligned with chip i in rankingRow and with the tab index in start.
            if (its != null) for (int i = 0; i < its.length(); i++) {
                JSONObject o = its.optJSONObject(i);
                JSONObject slim = new JSONObject();
                if (o != null) {
                    Iterator<String> it = o.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        Object v = o.opt(k);
                        if (v instanceof String || v instanceof Number || v instanceof Boolean) slim.put(k, v);
                    }
                }
                items.put(slim);
            }
            keep.put("items", items);
            // Stored as a string and parsed again by rankingRow and by load.
            PENDING.set(keep.toString());
        } catch (Throwable ignored) {
            // Any parse failure leaves nothing pending rather than a stale stash.
            PENDING.remove();
        }
    }

    /**
     * Counts chips whose item at the same position has the same title (or name when no title),
     * compared trimmed and case-insensitively. One match is enough to attach the stash. Example:
     * chips ["Action","Comedy"] and item titles ["action","Drama"] give match 1, so the data is
     * kept for this row.
     */
    public static void rankingRow(Object row) {
        String data = PENDING.get();
        // Cleared before any check, so a stash is consumed even when this row does not match.
        PENDING.remove();
        if (data == null || row == null) return;
        try {
            JSONArray items = new JSONObject(data).optJSONArray("items");
            List<?> chips = (List<?>) call(row, "getChips");
            if (items == null || chips == null || chips.isEmpty()) return;
            int match = 0;
            // Bounded by the shorter of the two lists. Extra chips or items are never compared.
            for (int i = 0; i < chips.size() && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String title = item.optString("title", item.optString("name", ""));
                if (same(title, String.valueOf(chips.get(i)))) match++;
            }
            if (match == 0) return;
            SOURCE_OF_ROW.put(row, data);
            // key() can throw; the per-instance entry written just before is kept in that case.
            SOURCE_BY_KEY.put(key(row), data);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the exact row instance, then falls back to the id|title key. Returns null when
     * neither is known.
     */
    private static String source(Object row) {
        String s = SOURCE_OF_ROW.get(row);
        if (s != null) return s;
        try {
            return SOURCE_BY_KEY.get(key(row));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * For id 12 and title "Top" this gives "12|Top". A null part appears as "null". Missing
     * getters throw to the caller.
     */
    private static String key(Object row) throws Exception {
        return call(row, "getId") + "|" + call(row, "getTitle");
    }

    /**
     * Each call draws a fresh UUID, so remembering the same row twice stores it twice, and both
     * entries count toward the 24-row cap.
     */
    public static void remember(Bundle bundle, Object row) {
        if (bundle == null || row == null) return;
        try {
            String id = UUID.randomUUID().toString();
            ROWS.put(id, row);
            bundle.putString(KEY, id);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds one le.a per non-blank chip through its four-String constructor, passing the chip
     * text first and fixed strings after. When no chip qualifies, it builds a single entry from
     * the row title, or "All" if the title is empty. Returns null when the fragment has no
     * remembered row or reflection fails.
     */
    public static List<Object> categories(Object fragment) {
        try {
            List<Object> cached = CATEGORIES.get(fragment);
            if (cached != null) return cached;
            Object row = row(fragment);
            if (row == null) return null;
            List<?> chips = (List<?>) call(row, "getChips");
            String title = (String) call(row, "getTitle");
            // Loaded through the fragment's class loader without running its static initialiser.
            Class<?> categoryClass = Class.forName("app.ranking.RankCategory", false, fragment.getClass().getClassLoader());
            Constructor<?> constructor =
                    categoryClass.getConstructor(String.class, String.class, String.class, String.class);
            List<Object> converted = new ArrayList<Object>();
            if (chips != null) {
                for (Object chip : chips) {
                    if (chip == null || String.valueOf(chip).trim().isEmpty()) continue;
                    converted.add(constructor.newInstance(String.valueOf(chip), "POPULAR", "ALL", "ALL"));
                }
            }
            if (converted.isEmpty()) {
                converted.add(constructor.newInstance(title == null || title.isEmpty() ? "All" : title,
                        "POPULAR", "ALL", "ALL"));
            }
            // Both maps are written only on success. A failed call caches nothing, so the next
            // call tries again.
            CATEGORIES.put(fragment, converted);
            ROW_OF.put(fragment, row);
            return converted;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Renders the chosen tab from the host's items, replaces any earlier pager for the fragment,
     * and starts paging. Returns true only if every step up to start completed. Any exception
     * returns false, possibly after the view was already partly updated.
     */
    public static boolean load(Object fragment, Object category) {
        try {
            List<Object> categories = categories(fragment);
            Object row = ROW_OF.get(fragment);
            if (categories == null || row == null) return false;
            // An unknown category falls back to the first chip.
            int idx = categories.indexOf(category);
            // indexOf uses the category objects' equals. A category taken from the cached list
            // therefore finds its own position.
            if (idx < 0) idx = 0;
            // Each reflected field may be null. The steps that need it are then skipped instead of
            // failing.
            Object binding = Bridge.field(fragment, "binding");
            Object topTitle = binding == null ? null : Bridge.field(binding, "categoryTitle");
            Object list = binding == null ? null : Bridge.field(binding, "list");
            Object chipName = Bridge.field(category, "label");
            if (topTitle instanceof TextView && chipName != null) {
                ((TextView) topTitle).setText(String.valueOf(chipName));
            }
            Object adapter = Bridge.field(fragment, "rankingAdapter");
            String name = chipName == null ? "" : String.valueOf(chipName);
            // The Filter comes from the chip name plus the row title. Filter.of returns null for a
            // name it does not recognise, and such a pager never gets a browse phase.
            Pager next = new Pager(fragment, binding, adapter, list instanceof View ? (View) list : null,
                    name, idx, categories.size(),
                    Filter.of(name, (String) call(row, "getTitle")));
            // Commit the pager before any fetch and retire the previous one:
            // answers from an abandoned tab then fail the current() identity test.
            Pager old = PAGERS.put(fragment, next);
            if (old != null) old.stop();
            // The host's items for this chip are shown at once, so the tab is filled while the
            // first request runs.
            next.show(items(row, idx));
            if (list instanceof View) scrollTop((View) list);
            // Show the shelf's title in the top bar.
            String shelf = (String) call(row, "getTitle");
            Object top = binding == null ? null : Bridge.field(binding, "root");
            if (shelf != null && !shelf.isEmpty() && top instanceof View) {
                View bar = PlayerInteraction.find((View) top, "topBar");
                if (bar instanceof ViewGroup) {
                    // Every TextView directly inside the bar gets the shelf title, not only the
                    // first one.
                    for (int c = 0; c < ((ViewGroup) bar).getChildCount(); c++) {
                        View child = ((ViewGroup) bar).getChildAt(c);
                        if (child instanceof TextView) ((TextView) child).setText(shelf);
                    }
                }
            }
            // Null when rankingRow never attached ranking data to this row. start then skips the
            // ranked phase.
            String raw = source(row);
            next.start(raw == null ? null : new JSONObject(raw));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pages a shelf's tab beyond the items the host shows: first through the
     * ranking list, then through the subject list filtered by the chip name.
     */
    private static final class Pager {
        final WeakReference<Object> fragment;
        final Object binding;
        final Object adapter;
        final View list;
        final String label;
        final int index;
        final int chips;
        final Filter filter;
        final List<MediaItem> shown = new ArrayList<MediaItem>();
        final Set<String> ids = new HashSet<String>();
        // Ids of the items the host placed on the tab; a first ranked page
        // sharing none of them is abandoned for the browse phase.
        final Set<String> own = new HashSet<String>();
        /**
         * Empty when no ranking data was attached. A non-empty value is what makes start choose
         * phase 0.
         */
        String rankingListId;
        String tabId;
        String type;
        int phase = 2;     // 0 ranked, 1 browse, 2 exhausted
        /**
         * Next ranked page to request. It is reset to 1 when the server names a different category
         * type.
         */
        int nextPage = 1;
        int browsePage = 1;
        /**
         * Count of consecutive browse pages that added nothing after filtering. Three in a row end
         * browsing.
         */
        int emptyPages;
        /**
         * Time of the last end-of-list check, used to throttle the draw listener.
         */
        long checkedAt;
        /**
         * At most one request is in flight while this is set. render also uses it to pick the
         * empty-state text.
         */
        boolean loading;
        /**
         * The category type is checked against the first ranked answer only once.
         */
        boolean typeConfirmed;
        /**
         * The host's items are replaced by ranked results once, on the first non-empty ranked page
         * 1. Later pages append.
         */
        boolean replaced;
        boolean stopped;
        ViewTreeObserver.OnDrawListener drawn;

        Pager(Object fragment, Object binding, Object adapter, View list, String label,
              int index, int chips, Filter filter) {
            this.fragment = new WeakReference<Object>(fragment);
            this.binding = binding;
            this.adapter = adapter;
            this.list = list;
            this.label = label;
            this.index = index;
            this.chips = chips;
            this.filter = filter;
        }

        /**
         * False once stopped, once the fragment is collected, or once another pager has replaced
         * this one in PAGERS. Answers and checks that arrive late are dropped through this test.
         */
        boolean current() {
            Object live = fragment.get();
            return !stopped && live != null && PAGERS.get(live) == this;
        }

        // Detaches the draw listener; the removal is posted rather than done inline.
        void stop() {
            // Set before anything else, so callbacks already posted see a stopped pager even
            // though the listener removal runs later.
            stopped = true;
            if (list == null || drawn == null) return;
            final ViewTreeObserver.OnDrawListener observer = drawn;
            drawn = null;
            // Taken now, while the list is still attached, so the removal reaches the window's
            // observer that holds the listener.
            final ViewTreeObserver tree = list.getViewTreeObserver();
            MAIN.post(() -> {
                try {
                    if (tree.isAlive()) {
                        tree.removeOnDrawListener(observer);
                    }
                } catch (Throwable ignored) {
                }
            });
        }

        /**
         * Resets all three sets, records the host's ids in own for the overlap test in deliver,
         * then shows the items.
         */
        void show(List<MediaItem> base) {
            shown.clear();
            ids.clear();
            own.clear();
            // Remember which ids the host placed on the tab.
            for (MediaItem item : base) {
                String id = idOf(item);
                if (id != null) own.add(id);
            }
            add(base);
            render();
        }

        /**
         * Deduplicates by id. Items without an id are always appended. Example: shown holds a and
         * b, and page [a, c] adds only c.
         */
        void add(List<MediaItem> more) {
            for (MediaItem item : more) {
                String id = idOf(item);
                if (id == null || ids.add(id)) shown.add(item);
            }
        }

        /**
         * Toggles the list and empty views on whether anything is shown. It hands the adapter's n
         * method a fresh copy, so later add calls leave the list it already received unchanged.
         */
        void render() {
            try {
                Object empty = binding == null ? null : Bridge.field(binding, "empty");
                Object content = binding == null ? null : Bridge.field(binding, "emptyText");
                if (list != null) {
                    list.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (empty instanceof View) {
                    ((View) empty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (content instanceof TextView) {
                    ((TextView) content).setText(loading ? "Loading…" : "Nothing here yet");
                }
                adapter.getClass().getMethod("submitList", List.class)
                        .invoke(adapter, new ArrayList<MediaItem>(shown));
            } catch (Throwable ignored) {
            }
        }

        /**
         * Registers the detach and draw listeners, then picks the first phase from the stash and
         * issues the first request. With no ranking id and no filter, phase keeps its initial 2
         * and fetch returns at once.
         */
        void start(JSONObject first) {
            if (list != null) {
                // Retire the pager once its list leaves the window.
                list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) { }
                    @Override public void onViewDetachedFromWindow(View view) {
                        Object live = fragment.get();
                        // Removes only its own entry, so a newer pager already installed for the
                        // same fragment stays.
                        if (live != null && PAGERS.get(live) == Pager.this) PAGERS.remove(live);
                        stop();
                        view.removeOnAttachStateChangeListener(this);
                    }
                });
                // Check for the list's end at most every 250 ms while it draws.
                drawn = () -> {
                    long now = SystemClock.elapsedRealtime();
                    // Example: draws at 0, 100 and 260 ms trigger checks at 0 and 260 only.
                    if (now - checkedAt < 250) return;
                    checkedAt = now;
                    // Posted, not run inline, so the check and any fetch happen outside the draw
                    // pass.
                    MAIN.post(this::nearEnd);
                };
                list.getViewTreeObserver().addOnDrawListener(drawn);
            }
            rankingListId = first == null ? "" : first.optString("rankingListId", "");
            tabId = first == null ? null : first(first, "tabId");
            boolean ranked = !rankingListId.isEmpty();
            if (ranked) {
                // The tab's category type comes from the response item at this tab's index.
                JSONArray tabs = first.optJSONArray("items");
                // The tab index lines up with the item positions that rankingData kept.
                JSONObject tab = tabs == null ? null : tabs.optJSONObject(index);
                type = tab == null ? null : first(tab, "categoryType");
                phase = 0;
            } else if (filter != null) {
                phase = 1;
            }
            fetch();
        }

        void nearEnd() {
            if (!current() || loading || phase >= 2 || list == null
                    || !list.isAttachedToWindow()) return;
            // Fetches when less than one list height of content remains below the visible part.
            // For a 1000 px list with 600 px left, it fetches. The max keeps a zero-height list
            // from never qualifying.
            if (remaining(list) < Math.max(list.getHeight(), 1)) fetch();
        }

        void fetch() {
            if (!current() || loading || phase >= 2) return;
            loading = true;
            render();
            // Phase, page and type are captured when the request is sent. deliver compares the
            // step with the current phase and drops answers from a phase already left.
            final int step = phase, wasPage = step == 0 ? nextPage : browsePage;
            final String sentType = type;
            // Each result is handled once and delivered on the main thread.
            Continuation continuation = new Continuation() {
                boolean done;
                @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
                @Override public void resumeWith(Object result) {
                    if (done) return;
                    done = true;
                    final Page page = parse(result, label, index, chips);
                    MAIN.post(() -> deliver(step, wasPage, sentType, page));
                }
            };
            try {
                Object api = app.auth.ApiClient.INSTANCE.getApiService();
                Object out;
                if (step == 0) {
                    out = api.getClass().getMethod("vtRankingList", String.class, String.class,
                            String.class, String.class, int.class, int.class, Continuation.class)
                            .invoke(api, "", rankingListId, sentType, tabId, wasPage, PER_PAGE, continuation);
                } else {
                    // Browse the subject list with the shelf's filter.
                    Class<?> reqClass = Class.forName("com.nortano.app.data.remote.dto.SubjectListRequest");
                    Object req = reqClass.getConstructor(Integer.class, Integer.class, String.class, String.class,
                                    String.class, String.class, String.class, int.class, int.class)
                            .newInstance(filter.subjectType, null, "POPULAR", filter.genre == null ? "ALL" : filter.genre,
                                    filter.country == null ? "ALL" : filter.country, "ALL", filter.language == null ? "ALL" : filter.language,
                                    wasPage, PER_PAGE);
                    out = api.getClass().getMethod("subjectList", String.class, reqClass, Continuation.class)
                            .invoke(api, "", req, continuation);
                }
                // A call that finished without suspending hands its result straight to the
                // continuation. A suspended call resumes it later on its own.
                if (out != CoroutineSingletons.COROUTINE_SUSPENDED) continuation.resumeWith(out);
            } catch (Throwable failure) {
                loading = false;
                // A failed call moves on like an empty answer.
                if (step == 0) toBrowse(); else { phase = 2; render(); }
            }
        }

        /**
         * Handles one answer on the main thread. Ranked answers may switch the type, fall back to
         * browsing, replace the host's items or append. Browse answers are filtered and appended
         * until they run dry.
         */
        void deliver(int step, int wasPage, String sentType, Page page) {
            // A stale answer returns before loading is cleared. A phase change made by toBrowse,
            // though, can arrive while loading is still set from the abandoned request.
            if (!current() || step != phase) return;
            loading = false;
            if (step == 0) {
                if (page == null) { toBrowse(); return; }
                if (!typeConfirmed) {
                    // Example: the request went out with type null and the answer names "5". The
                    // type becomes "5", typeConfirmed stops a second switch, and page 1 is asked
                    // for again.
                    if (page.type != null && !page.type.equals(sentType)) {
                        // The server names another category type: adopt it
                        // and start over from the first page.
                        type = page.type;
                        typeConfirmed = true;
                        nextPage = 1;
                        fetch();
                        return;
                    }
                    // Tab 0 proceeds without a type. Only later tabs need one to be addressed.
                    if (page.type == null && sentType == null && index > 0) {
                        // No type is known for a later tab, so the ranking
                        // list cannot address it.
                        toBrowse();
                        return;
                    }
                    typeConfirmed = true;
                }
                // Applied only to page 1, and only when the host had put items with ids on the
                // tab.
                if (wasPage == 1 && !own.isEmpty() && !overlaps(page.items)) {
                    // The first ranked page shares nothing with the host's
                    // items, so it is not this tab's ranking.
                    toBrowse();
                    return;
                }
                // Later non-empty pages append. An empty page 1 leaves the host's items in place.
                if (wasPage == 1 && !page.items.isEmpty() && !replaced) {
                    replaced = true;
                    shown.clear();
                    ids.clear();
                }
                int before = shown.size();
                add(page.items);
                nextPage = wasPage + 1;
                render();
                // Paging moves on when the server reports no more pages, or when a page added
                // nothing new because every item was already shown.
                if (!page.more || shown.size() == before) toBrowse();
                else if (list != null) list.postDelayed(this::nearEnd, 300);
                return;
            }
            if (page == null) { phase = 2; render(); return; }
            int before = shown.size();
            // filter is non-null here because phase 1 is only ever set when a filter exists.
            add(filter.keep(page.items));
            browsePage = wasPage + 1;
            // Example: pages adding 0, 0 and 0 items push the count to 3 and browsing ends. A page
            // that adds one resets it to 0.
            emptyPages = shown.size() > before ? 0 : emptyPages + 1;
            render();
            if (!page.more || page.items.isEmpty() || emptyPages >= 3) phase = 2;
            else if (list != null) list.postDelayed(this::nearEnd, 300);
        }

        void toBrowse() {
            // A tab without a filter ends paging outright. The render runs either way so the
            // empty-state text drops "Loading…".
            phase = filter == null ? 2 : 1;
            render();
            if (phase == 1 && list != null) list.postDelayed(this::nearEnd, 200);
        }

        /**
         * True when any id on the page was among the host's own items. Items without an id never
         * count.
         */
        boolean overlaps(List<MediaItem> page) {
            for (MediaItem item : page) {
                String id = idOf(item);
                if (id != null && own.contains(id)) return true;
            }
            return false;
        }
    }

    /**
     * Maps a chip name onto subject list filters and the words a browsed item
     * must contain to be kept.
     */
    static final class Filter {
        /**
         * 1 when the second argument names films, 2 when it names series or shows, otherwise null.
         */
        Integer subjectType;
        String country;
        String language;
        String genre;
        /**
         * A browsed item passes if its chosen text contains any one of these words.
         */
        String[] words = new String[0];
        // Further words, one of which the item's language or title must also contain.
        String[] also;

        /**
         * Tries, in order, languages, "south indian", "bollywood", countries and genres, and the
         * first substring hit in the lowercased label wins. Returns null when nothing matches.
         * Example: label "Tamil Movies" with chip "Top Movies" gives language "Tamil", words
         * ["tamil"] and subjectType 1.
         */
        static Filter of(String label, String chip) {
            String text = label == null ? "" : label.toLowerCase(Locale.ROOT);
            Filter filter = new Filter();
            boolean known = false;
            String[] tongues = {"punjabi", "hindi", "tamil", "telugu", "malayalam", "kannada",
                    "bengali", "marathi", "gujarati", "urdu", "bhojpuri", "yoruba", "igbo",
                    "hausa", "swahili"};
            String[][] countries = {
                    {"pakistan", "Pakistan", "pakistan"}, {"nollywood", "Nigeria", "nigeria"},
                    {"nigeria", "Nigeria", "nigeria"}, {"hollywood", "United States", "united states", "usa", "america"},
                    {"korea", "Korea", "korea"}, {"k-drama", "Korea", "korea"},
                    {"kdrama", "Korea", "korea"}, {"c-drama", "China", "china"},
                    {"chinese", "China", "china"}, {"japan", "Japan", "japan"},
                    {"j-drama", "Japan", "japan"}, {"thai", "Thailand", "thai"},
                    {"turk", "Turkey", "turk"}, {"philippin", "Philippines", "philippin"},
                    {"indonesia", "Indonesia", "indonesia"}, {"ghana", "Ghana", "ghana"},
                    {"south africa", "South Africa", "south africa"},
                    {"sa drama", "South Africa", "south africa"}
            };
            String[] genres = {"anime", "animation", "cartoon", "action", "comedy", "romance",
                    "horror", "thriller", "crime", "adventure", "fantasy", "sci-fi", "mystery",
                    "documentary", "family", "war", "history", "biography"};
            // Plain substring tests: a label containing both "hindi" and "action" gets the
            // language filter only, because languages are tried first.
            for (String tongue : tongues) {
                if (!text.contains(tongue)) continue;
                filter.language = Character.toUpperCase(tongue.charAt(0)) + tongue.substring(1);
                filter.words = new String[]{tongue};
                known = true;
                break;
            }
            // Matches India by country and also needs one of the four languages in the item's
            // language or title. A label naming "tamil" never gets here, because the language loop
            // already matched it.
            if (!known && (text.contains("south indian") || text.contains("south-indian"))) {
                filter.country = "India";
                filter.words = new String[]{"india"};
                filter.also = new String[]{"tamil", "telugu", "malayalam", "kannada"};
                known = true;
            }
            if (!known && text.contains("bollywood")) {
                filter.country = "India";
                filter.words = new String[]{"india"};
                known = true;
            }
            if (!known) for (String[] mapping : countries) {
                if (!text.contains(mapping[0])) continue;
                filter.country = mapping[1];
                // Words are the entries after the country name. Example: "hollywood" gives country
                // "United States" and words ["united states","usa","america"].
                filter.words = Arrays.copyOfRange(mapping, 2, mapping.length);
                known = true;
                break;
            }
            if (!known) for (String term : genres) {
                if (!text.contains(term)) continue;
                // "cartoon" maps to genre "Animation" and matches on the word "animation".
                // "sci-fi" keeps its own casing. Other genres are capitalised.
                filter.genre = "cartoon".equals(term) ? "Animation" : "sci-fi".equals(term) ? "Sci-Fi"
                        : Character.toUpperCase(term.charAt(0)) + term.substring(1);
                filter.words = new String[]{"cartoon".equals(term) ? "animation" : term};
                known = true;
                break;
            }
            if (!known) return null;
            // "movie" is tested before "tv", so "Movies & TV" gives 1.
            String kind = chip == null ? "" : chip.toLowerCase(Locale.ROOT);
            if (kind.contains("movie") || kind.contains("film") || kind.contains("cinema")) {
                filter.subjectType = 1;
            } else if (kind.contains("tv") || kind.contains("series") || kind.contains("drama")
                    || kind.contains("show")) {
                filter.subjectType = 2;
            }
            return filter;
        }

        List<MediaItem> keep(List<MediaItem> page) {
            List<MediaItem> kept = new ArrayList<MediaItem>();
            for (MediaItem item : page) if (matches(item)) kept.add(item);
            return kept;
        }

        /**
         * The text searched depends on the filter. A language filter checks language plus title, a
         * country filter checks the country alone, and a genre filter checks genres, title and
         * type. Example: with the Hindi filter, an item whose language is "Hindi" passes.
         */
        boolean matches(MediaItem item) {
            String title = text(item, "getTitle");
            String haystack = language != null
                    ? text(item, "getLanguage") + " " + title
                    : country != null
                    ? text(item, "getCountry")
                    : (genres(item) + " " + title + " " + text(item, "getType"));
            boolean ok = false;
            String lower = haystack.toLowerCase(Locale.ROOT);
            for (String word : words) if (lower.contains(word)) { ok = true; break; }
            if (!ok) return false;
            if (also == null) return true;
            // Where `also` is set, the language or title must contain one of its words too.
            String extra = (text(item, "getLanguage") + " " + title).toLowerCase(Locale.ROOT);
            // Example: an item from "India" with language "Tamil" passes. One with language
            // "Hindi" and no listed word in its title fails.
            for (String one : also) if (extra.contains(one)) return true;
            return false;
        }

        /**
         * A missing getter, a thrown exception or a null value all read as empty, so such an item
         * simply fails to match.
         */
        private static String text(MediaItem item, String method) {
            try {
                Object value = call(item, method);
                return value == null ? "" : String.valueOf(value);
            } catch (Throwable t) {
                return "";
            }
        }

        private static String genres(MediaItem item) {
            // Reads as empty where the item has no getGenres.
            try {
                Object value = call(item, "getGenres");
                return value == null ? "" : String.valueOf(value);
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /**
     * more tells the pager whether another page may follow. type is the category type the server
     * named for the tab, if any.
     */
    private static final class Page {
        final List<MediaItem> items = new ArrayList<MediaItem>();
        String type;
        boolean more;
    }

    /**
     * Accepts only results whose class name ends in BaseDto. The payload may be a JSON array of
     * subjects or an object wrapping one. The type comes from categoryList, by name or else by
     * chip position. hasMore is read from pager, then from the top level, and otherwise guessed.
     * Example: 20 items with no flag means more; 7 means done. Any failure returns null, which
     * deliver treats as an empty answer.
     */
    private static Page parse(Object result, String label, int chipIndex, int chipCount) {
        try {
            if (result == null || !result.getClass().getName().endsWith("BaseDto")) return null;
            Object data = result.getClass().getMethod("getData").invoke(result);
            if (data == null) return null;
            String text = new com.google.gson.Gson().toJson(data).trim();
            Page page = new Page();
            // An object payload is searched for its subject array. Anything else must parse as an
            // array itself.
            JSONObject object = text.startsWith("{") ? new JSONObject(text) : null;
            JSONArray array = object == null ? new JSONArray(text) : subjects(object);
            if (object != null) {
                JSONArray categories = object.optJSONArray("categoryList");
                if (categories != null) {
                    // Match the category by name; fall back to the chip's
                    // position only when the list has one entry per chip.
                    for (int i = 0; i < categories.length() && page.type == null; i++) {
                        JSONObject cat = categories.optJSONObject(i);
                        if (cat == null) continue;
                        if (same(first(cat, "name", "title", "categoryName"), label)) {
                            page.type = first(cat, "type", "categoryType", "id");
                        }
                    }
                    if (page.type == null && categories.length() == chipCount
                            && chipIndex < categories.length()) {
                        JSONObject cat = categories.optJSONObject(chipIndex);
                        if (cat != null) page.type = first(cat, "type", "categoryType", "id");
                    }
                }
            }
            // Decode each subject with the host's own parser and convert it to a MediaItem.
            Method parseOne = Class.forName("com.google.gson.JsonParser").getMethod("parseString", String.class);
            Class<?> mapper = Class.forName("app.auth.HomeSectionMapper");
            Method convert = mapper.getMethod("parseMediaItem", Class.forName("com.google.gson.JsonElement"));
            // Each entry is turned back into a string for the decoder. Results that are not
            // MediaItems are skipped silently.
            if (array != null) for (int i = 0; i < array.length(); i++) {
                JSONObject dto = array.optJSONObject(i);
                if (dto == null) continue;
                try {
                    Object decoded = parseOne.invoke(null, dto.toString());
                    Object item = convert.invoke(mapper.getField("INSTANCE").get(null), decoded);
                    if (item instanceof MediaItem) page.items.add((MediaItem) item);
                } catch (Throwable skip) {
                    // One undecodable entry must not sink the page.
                }
            }
            JSONObject pager = object == null ? null : object.optJSONObject("pager");
            if (pager != null && pager.has("hasMore")) page.more = pager.optBoolean("hasMore");
            else if (object != null && object.has("hasMore")) page.more = object.optBoolean("hasMore");
            else page.more = page.items.size() >= PER_PAGE;
            return page;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Preferred keys are tried in order, then every other key. Returns null when no array looks
     * like subjects, and parse then yields a page with no items.
     */
    private static JSONArray subjects(JSONObject object) {
        for (String key : new String[]{"subjectList", "subjects", "items", "list",
                "rankingList", "rankings"}) {
            JSONArray array = object.optJSONArray(key);
            if (holdsSubjects(array)) return array;
        }
        // Otherwise take any top-level array that holds subjects.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            JSONArray array = object.optJSONArray(keys.next());
            if (holdsSubjects(array)) return array;
        }
        return null;
    }

    /**
     * Judged from the first element alone: it must be an object with a subjectId or a nested
     * subject object.
     */
    private static boolean holdsSubjects(JSONArray array) {
        if (array == null || array.length() == 0) return false;
        JSONObject first = array.optJSONObject(0);
        return first != null && (first.has("subjectId") || first.optJSONObject("subject") != null);
    }

    /**
     * Returns the trimmed text of the first key holding a non-blank scalar. A number 5 gives "5".
     * Objects, arrays, JSON null and blank strings are skipped.
     */
    private static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !(value instanceof JSONObject) && !(value instanceof JSONArray)) return text;
        }
        return null;
    }

    /**
     * Trimmed, case-insensitive equality. Null on either side is never equal.
     */
    private static boolean same(String left, String right) {
        return left != null && right != null
                && left.trim().toLowerCase(Locale.ROOT).equals(right.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Any failure reads as no id. add then never deduplicates the item, and overlaps never counts
     * it.
     */
    private static String idOf(MediaItem item) {
        try {
            return item == null ? null : item.getId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pixels of content below the visible part. Example: range 5000, offset 3500 and extent 1000
     * leave 500.
     */
    private static int remaining(View list) {
        try {
            Class<?> type = list.getClass();
            int range = (Integer) type.getMethod("computeVerticalScrollRange").invoke(list);
            int offset = (Integer) type.getMethod("computeVerticalScrollOffset").invoke(list);
            int extent = (Integer) type.getMethod("computeVerticalScrollExtent").invoke(list);
            return range - offset - extent;
        } catch (Throwable ignored) {
            // Without the scroll accessors only whether the list can still
            // scroll down is known.
            return list.canScrollVertically(1) ? Integer.MAX_VALUE : 0;
        }
    }

    // Scrolls the list back to its top.
    private static void scrollTop(View list) {
        try {
            list.scrollBy(0, -1000000);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks the chip's own item group by index. An empty or missing group falls back to the row's
     * items only for tab 0 or a row without chips. Example: tab 2 with an empty group gives an
     * empty list, and the tab shows its empty state until a fetch adds items. Non-MediaItem
     * entries are dropped.
     */
    @SuppressWarnings("unchecked")
    private static List<MediaItem> items(Object row, int index) throws Exception {
        List<MediaItem> out = new ArrayList<MediaItem>();
        List<Object> groups = (List<Object>) call(row, "getChipItems");
        Object selected = groups != null && index < groups.size() ? groups.get(index) : null;
        if (!(selected instanceof List) || ((List<?>) selected).isEmpty()) {
            // A chip without its own items falls back to the row's items, but
            // only for the first chip or a row without chips.
            List<?> chips = (List<?>) call(row, "getChips");
            if (index == 0 || chips == null || chips.isEmpty())
                selected = call(row, "getItems");
        }
        if (selected instanceof List) for (Object item : (List<?>) selected) {
            if (item instanceof MediaItem) out.add((MediaItem) item);
        }
        return out;
    }

    /**
     * Reads the Bundle returned by the fragment's requireArguments method. Null when that is not a Bundle, the
     * key is absent, or the id has been evicted from ROWS.
     */
    private static Object row(Object fragment) throws Exception {
        Object args = fragment.getClass().getMethod("requireArguments").invoke(fragment);
        if (!(args instanceof Bundle)) return null;
        String id = ((Bundle) args).getString(KEY);
        return id == null ? null : ROWS.get(id);
    }

    /**
     * Finds only public no-argument methods. A missing method or a thrown exception propagates to
     * the caller.
     */
    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }
}
