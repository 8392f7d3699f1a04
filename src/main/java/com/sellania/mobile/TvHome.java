/*
 * Reshapes an existing home screen for television by finding views by name, resizing them and
 * adding new ones into that view tree. items stores the home list and a version number as view
 * tags. hero compares that version with the one it last bound, so the header panel is rebuilt only
 * when item ids change. topBar and hero may run repeatedly: on later calls each finds its tagged
 * view and only adjusts sizes. key posts afterUp so D-pad up handling runs after the framework has
 * moved focus, while load and read fetch poster thumbnails on a shared two-thread pool into a
 * shared memory cache.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortano.app.domain.model.MediaItem;

import androidx.navigation.NavController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * All members are static and the constructor is private, so all state lives in the static pool,
 * cache and counter and in view tags.
 */
final class TvHome {
    private static final String TOP_TAG = "tv-top-bar";
    private static final String HERO_TAG = "tv-hero";
    /**
     * Upper bound on thumbnail cells; bind uses the smaller of this and the list size.
     */
    private static final int THUMBS = 6;
    /**
     * Hero height as a share of screen height: a 1080-pixel-tall screen gives round(1080 × 0.30) =
     * 324 pixels.
     */
    private static final float HERO_SHARE = 0.30f;
    /**
     * Poster width as a share of screen width: a 1920-pixel-wide screen gives round(1920 × 0.42) =
     * 806 pixels.
     */
    private static final float PICTURE_SHARE = 0.42f;
    /**
     * Shared by every load call, so at most two downloads run at once and the rest wait in the
     * queue.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(2);
    /**
     * Sized in bytes through getByteCount. A 500×750 RGB_565 bitmap takes 750,000 bytes, so about
     * thirteen such posters fit before the least recently used ones are evicted.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * incrementAndGet starts at 1, so a fresh version never equals the -1 that hero stores before
     * its first bind.
     */
    private static final AtomicInteger VERSION = new AtomicInteger();

    private TvHome() {}

    /**
     * Reads the root view through Bridge.field and keeps only the MediaItem entries, in order. Any
     * failure, such as a missing field, is swallowed and leaves the tags unchanged.
     */
    static void items(Object activity, List<?> home) {
        if (activity == null || home == null) return;
        try {
            Object found = Bridge.field(Bridge.field(activity, "binding"), "root");
            if (!(found instanceof View)) return;
            View root = (View) found;
            List<MediaItem> items = new ArrayList<>();
            for (Object object : home) if (object instanceof MediaItem) items.add((MediaItem) object);
            Object current = root.getTag(R.id_items());
            // The same ids in the same order means nothing new to show. A reorder or a changed id
            // counts as a new list and gets a new version.
            if (current instanceof List && sameIds(items, (List<MediaItem>) current)) return;
            root.setTag(R.id_items(), items); root.setTag(R.id_version(), VERSION.incrementAndGet());
        } catch (Throwable ignored) { }
    }

    /**
     * Compares only getId, using TextUtils.equals so that two null ids match. A changed title or
     * poster under the same id therefore triggers no rebind.
     */
    private static boolean sameIds(List<MediaItem> first, List<MediaItem> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            if (!TextUtils.equals(first.get(i).getId(), second.get(i).getId())) return false;
        }
        return true;
    }

    static void hideBottomBar(View root) {
        View bar = PlayerInteraction.find(root, "bottom_nav");
        if (bar != null && bar.getVisibility() != View.GONE) bar.setVisibility(View.GONE);
    }

    /**
     * Resolves the id resource by name and hands it to the activity's method h by reflection. An
     * unknown name returns without any fallback.
     */
    static void page(Activity activity, String idName) {
        try {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            if (id == 0) return;
            activity.getClass().getMethod("h", int.class).invoke(activity, id);
        } catch (Throwable failed) {
            // If reflection fails, the same name is looked up as a view and clicked instead.
            View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
            if (view != null) view.performClick();
        }
    }

    /**
     * Adds a premium offer, a spacer, Downloads and Me buttons and a clock to the header row. The
     * TOP_TAG check makes every later call return early, so these views are added once per row.
     */
    static void topBar(View root) {
        View row = PlayerInteraction.find(root, "headerRow");
        if (!(row instanceof LinearLayout) || row.findViewWithTag(TOP_TAG) != null) return;
        Context context = row.getContext();
        // The click handlers need an Activity, so a context with none in its wrapper chain stops
        // before any change is made.
        Activity activity = activity(context);
        if (activity == null) return;
        LinearLayout header = (LinearLayout) row;
        header.setGravity(Gravity.CENTER_VERTICAL);
        int side = ViralUi.dp(context, 28);
        header.setPadding(side, header.getPaddingTop(), side, header.getPaddingBottom());
        View pill = PlayerInteraction.find(root, "searchPill");
        if (pill != null && pill.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pill.getLayoutParams();
            params.width = ViralUi.dp(context, 200);
            // A fixed 200dp width with weight 0 stops the pill from stretching, which leaves the
            // spare width to the spacer.
            params.weight = 0;
            pill.setLayoutParams(params);
        }

        TextView offer = ViralUi.text(context, "🎁  Get FREE Premium", 14, 0xFF2B1A02, true);
        offer.setTag(TOP_TAG);
        offer.setGravity(Gravity.CENTER);
        offer.setSingleLine(true);
        offer.setPadding(ViralUi.dp(context, 16), 0, ViralUi.dp(context, 16), 0);
        offer.setBackground(PremiumUi.goldPill(context));
        offer.setFocusable(true);
        offer.setClickable(true);
        offer.setOnClickListener(view -> PremiumActivity.open(activity, null));
        LinearLayout.LayoutParams offerParams = new LinearLayout.LayoutParams(-2, ViralUi.dp(context, 38));
        offerParams.setMarginStart(ViralUi.dp(context, 14));
        // Places the offer just after the pill, or at index 1 when there is no pill. Math.min
        // keeps the index within the child count, because addView throws on an index past the end.
        int offerIndex = pill == null ? 1 : header.indexOfChild(pill) + 1;
        header.addView(offer, Math.min(offerIndex, header.getChildCount()), offerParams);

        View spacer = new View(context);
        // Zero width with weight 1 takes up the remaining width, which pushes Downloads, Me and
        // the clock to the end of the row.
        header.addView(spacer, Math.min(offerIndex + 1, header.getChildCount()), new LinearLayout.LayoutParams(0, 1, 1));
        View downloads = button(context, "ic_nav_downloads", null, "Downloads", () -> page(activity, "downloads"));
        header.addView(downloads, iconSize(context));
        View account = button(context, "ic_nav_me", "Me", "Me", () -> page(activity, "me"));
        header.addView(account, iconSize(context));

        TextView clock = ViralUi.text(context, "", 16, 0xFFFAFAFA, true);
        clock.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(-2, -2);
        clockParams.setMarginStart(ViralUi.dp(context, 14));
        header.addView(clock, clockParams);
        // Refreshes the clock and hides the premium offer once premium is active.
        Runnable tick = new Runnable() {
            @Override public void run() {
                // Ends the chain once the clock is detached; the attach listener starts it again.
                if (!clock.isAttachedToWindow()) return;
                clock.setText(new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
                boolean subscribed;
                // Any error, or a cached value that is not a JSONObject, counts as not subscribed,
                // so the offer stays visible.
                try { subscribed = new JSONLike(Api.get(context).cachedPremium()).bool("premiumActive"); }
                catch (Throwable ignored) { subscribed = false; }
                offer.setVisibility(subscribed ? View.GONE : View.VISIBLE);
                // Runs again every 20 seconds, so the minute shown can lag the real time by up to
                // 20 seconds.
                clock.postDelayed(this, 20_000);
            }
        };
        clock.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Removing callbacks before running keeps at most one pending tick, so detaching and
            // reattaching never starts a second chain.
            @Override public void onViewAttachedToWindow(View view) { clock.removeCallbacks(tick); tick.run(); }
            @Override public void onViewDetachedFromWindow(View view) { clock.removeCallbacks(tick); }
        });
        // Covers a header that is already on screen, where no attach event will arrive.
        if (clock.isAttachedToWindow()) tick.run();
    }

    private static LinearLayout.LayoutParams iconSize(Context context) {
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, ViralUi.dp(context, 38));
        iconParams.setMarginStart(ViralUi.dp(context, 8));
        return iconParams;
    }

    /**
     * Builds a focusable rounded pill with a white-tinted icon and an optional label, and runs the
     * action on click. An unknown drawable name leaves the icon empty.
     */
    private static View button(Context context, String icon, String label, String accessibility, Runnable action) {
        LinearLayout row = ViralUi.row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The right padding grows from 12dp to 14dp only when a label follows the icon.
        row.setPadding(ViralUi.dp(context, 12), 0, ViralUi.dp(context, label == null ? 12 : 14), 0);
        row.setBackground(ViralUi.shape(context, 0x33FFFFFF, 19));
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(accessibility);
        row.setOnClickListener(view -> action.run());
        ImageView glyph = new ImageView(context);
        int drawable = ViralUi.drawable(context, icon);
        if (drawable != 0) glyph.setImageResource(drawable);
        glyph.setColorFilter(0xFFFFFFFF);
        row.addView(glyph, new LinearLayout.LayoutParams(ViralUi.dp(context, 20), ViralUi.dp(context, 20)));
        if (label != null) {
            TextView text = ViralUi.text(context, label, 14, 0xFFFAFAFA, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(ViralUi.dp(context, 7));
            row.addView(text, params);
        }
        return row;
    }

    /**
     * Handles only D-pad up key-down events and always returns false, so normal focus search still
     * runs. afterUp is posted so it sees the focus after that search, compared with the focus
     * captured here.
     */
    static boolean key(Activity activity, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP) return false;
        View decor = activity.getWindow().getDecorView();
        View before = activity.getCurrentFocus();
        decor.post(() -> afterUp(activity, before));
        return false;
    }

    private static void afterUp(Activity activity, View before) {
        try {
            View decor = activity.getWindow().getDecorView();
            View tabs = PlayerInteraction.find(decor, "tabStrip");
            View pager = PlayerInteraction.find(decor, "pager");
            View header = PlayerInteraction.find(decor, "header");
            if (tabs == null || pager == null || !tabs.isShown()) return;
            View focus = activity.getCurrentFocus();
            // Focus moved to a different view inside the pager, which means the pager's own
            // content handled the up key.
            if (focus != null && focus != before && inside(focus, pager) && header != null) {
                int[] focusPosition = new int[2];
                focus.getLocationOnScreen(focusPosition);
                int[] headerPosition = new int[2];
                header.getLocationOnScreen(headerPosition);
                int headerBottom = headerPosition[1] + header.getHeight() + ViralUi.dp(activity, 8);
                int delta = headerBottom - focusPosition[1];
                View list = list(focus, pager);
                if (delta > 0 && list != null) list.scrollBy(0, -delta);
                return;
            }
            // Focus did not move, meaning up found no target. Any other change of focus ends
            // handling here.
            if (before == null || focus != before) return;
            if (inside(before, pager)) {
                View list = list(before, pager);
                // A very large negative scroll brings the inner list to its top before focus jumps
                // to the selected tab.
                if (list != null) list.scrollBy(0, -100000);
                View selected = selectedTab(tabs);
                if (selected != null) selected.requestFocus();
            } else if (inside(before, tabs)) {
                // From the tab strip, up goes to the search pill when it is shown. Otherwise it
                // goes to whatever the header row offers in the upward direction.
                View row = PlayerInteraction.find(decor, "headerRow");
                if (row instanceof ViewGroup) {
                    View pill = PlayerInteraction.find(decor, "searchPill");
                    if (pill != null && pill.isShown()) pill.requestFocus();
                    else ((ViewGroup) row).requestFocus(View.FOCUS_UP);
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Expects the strip's first child to be the row of tabs. Returns the selected tab or else the
     * first tab, and falls back to the strip itself when it finds no such row.
     */
    private static View selectedTab(View tabs) {
        if (!(tabs instanceof ViewGroup) || ((ViewGroup) tabs).getChildCount() == 0) return tabs;
        View first = ((ViewGroup) tabs).getChildAt(0);
        if (!(first instanceof ViewGroup)) return tabs;
        ViewGroup row = (ViewGroup) first;
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).isSelected()) return row.getChildAt(i);
        return row.getChildCount() > 0 ? row.getChildAt(0) : tabs;
    }

    /**
     * Starts from the view itself, so a view counts as inside itself.
     */
    private static boolean inside(View view, View ancestor) {
        for (Object node = view; node instanceof View; node = ((View) node).getParent())
            if (node == ancestor) return true;
        return false;
    }

    /**
     * Overwrites found on every level while climbing toward the pager, so the result is the
     * outermost ancestor whose class name ends in RecyclerView. An ancestor sitting directly under
     * the pager is skipped.
     */
    private static View list(View view, View pager) {
        View found = null;
        ViewParent parent = view.getParent();
        while (parent instanceof View && parent != pager) {
            View candidate = (View) parent;
            if (candidate.getClass().getName().endsWith("RecyclerView") && candidate.getParent() != pager) found = candidate;
            parent = candidate.getParent();
        }
        return found;
    }

    /**
     * Turns the pager frame into a short hero band, with the poster on the left and a Panel to its
     * right. Layout params are rewritten only when they differ, and the panel is rebound only when
     * the items version changes.
     */
    static void hero(View pager) {
        if (!(pager instanceof FrameLayout)) return;
        FrameLayout frame = (FrameLayout) pager;
        Context context = frame.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        View artwork = frame.getChildAt(0);
        if (params == null || artwork == null) return;

        // state[0]: extra space above the hero, state[1]: items version last bound to the panel
        int[] state = (int[]) frame.getTag(R.id_hero());
        if (state == null) {
            // The first call waits for a positive frame height, because the extra space is
            // measured from it.
            if (params.height <= 0) return;
            // Example: a 1920-wide screen gives a 16:9 height of 1080, so a frame of 1180 keeps
            // 100 pixels of extra space. Extra space above a third of the screen height is dropped
            // to 0.
            int fullHeight = metrics.widthPixels * 9 / 16;
            int panelExtra = Math.max(0, params.height - fullHeight);
            state = new int[]{panelExtra > metrics.heightPixels / 3 ? 0 : panelExtra, -1};
            frame.setTag(R.id_hero(), state);
        }
        int heroTop = state[0];
        int side = ViralUi.dp(context, 28);
        int heroHeight = Math.round(metrics.heightPixels * HERO_SHARE);
        int posterWidth = Math.round(metrics.widthPixels * PICTURE_SHARE);
        int shadow = ViralUi.dp(context, 12);
        int gap = ViralUi.dp(context, 14);
        // Example on a 1920×1080 screen at density 1 with no extra space: 0 + 12 + 324 + 14 = 350
        // pixels for the frame.
        int target = heroTop + shadow + heroHeight + gap;
        if (params.height != target) {
            params.height = target;
            frame.setLayoutParams(params);
        }

        if (artwork.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams poster = (FrameLayout.LayoutParams) artwork.getLayoutParams();
            // Checking first keeps setLayoutParams and the outline setup from repeating once the
            // poster is sized.
            if (poster.width != posterWidth || poster.height != heroHeight || poster.topMargin != heroTop + shadow || poster.leftMargin != side) {
                poster.width = posterWidth;
                poster.height = heroHeight;
                poster.gravity = Gravity.TOP | Gravity.START;
                poster.topMargin = heroTop + shadow;
                poster.leftMargin = side;
                artwork.setLayoutParams(poster);
                int radius = ViralUi.dp(context, 14);
                // The outline reads the view's current size each time, so the 14dp corners still
                // fit after a resize.
                artwork.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                artwork.setClipToOutline(true);
            }
        }

        Panel panel = (Panel) frame.findViewWithTag(HERO_TAG);
        if (panel == null) {
            // The artwork view is the one whose getCurrentItem and setCurrentItem the panel calls
            // by reflection.
            panel = new Panel(context, artwork);
            panel.setTag(HERO_TAG);
            // The width fills what is left after the poster, both 28dp side margins and a 24dp
            // gap: 1920 − 806 − 56 − 24 = 1034 pixels at density 1.
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                    metrics.widthPixels - posterWidth - side * 2 - ViralUi.dp(context, 24),
                    heroHeight, Gravity.TOP | Gravity.START);
            panelParams.leftMargin = side + posterWidth + ViralUi.dp(context, 24);
            panelParams.topMargin = heroTop + shadow;
            frame.addView(panel, panelParams);
        }
        Object version = frame.getTag(R.id_version());
        Object stored = frame.getTag(R.id_items());
        // Rebinds only when both tags exist and the version differs from state[1], so an unchanged
        // list keeps its thumbnails and their focus.
        if (version instanceof Integer && stored instanceof List && state[1] != (Integer) version) {
            state[1] = (Integer) version;
            panel.bind((List<MediaItem>) stored, heroHeight);
        }
    }

    /**
     * Shows a title, a meta line, a weighted filler and a thumbnail row, kept in step with the
     * pager's current page. shown holds the index on display, with -1 meaning none.
     */
    private static final class Panel extends LinearLayout {
        final View pager;
        final TextView title;
        final TextView meta;
        final LinearLayout thumbs;
        List<MediaItem> items = new ArrayList<>();
        int shown = -1;
        final Runnable follow = this::follow;

        Panel(Context context, View pager) {
            super(context);
            this.pager = pager;
            setOrientation(VERTICAL);
            title = ViralUi.text(context, "", 24, 0xFFFAFAFA, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addView(title);
            meta = ViralUi.text(context, "", 14, 0xFFB8B8BA, false);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
            metaParams.topMargin = ViralUi.dp(context, 6);
            addView(meta, metaParams);
            // The weight-1 filler pushes the thumbnail row to the bottom of the hero height.
            addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1));
            thumbs = ViralUi.row(context);
            thumbs.setClipChildren(false);
            thumbs.setClipToPadding(false);
            addView(thumbs, new LinearLayout.LayoutParams(-1, -2));
            setClipChildren(false);
            setClipToPadding(false);
        }

        void bind(List<MediaItem> source, int heroHeight) {
            // Keeps a reference to the given list rather than a copy; null becomes an empty list.
            items = source == null ? new ArrayList<>() : source;
            thumbs.removeAllViews();
            Context context = getContext();
            // Leaves 78dp for the text above, with a 70dp floor, and uses a 2:3 width to height.
            // Example: a hero height of 324 at density 1 gives cells of 164×246.
            int height = Math.max(ViralUi.dp(context, 70), heroHeight - ViralUi.dp(context, 78));
            int width = Math.round(height * 2f / 3f);
            for (int i = 0; i < Math.min(THUMBS, items.size()); i++) {
                MediaItem item = items.get(i);
                FrameLayout cell = new FrameLayout(context);
                cell.setFocusable(true);
                cell.setClickable(true);
                cell.setBackground(ViralUi.shape(context, 0xFF1C1F26, 10));
                cell.setContentDescription(item.getTitle());
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setClipToOutline(true);
                image.setBackground(ViralUi.shape(context, 0xFF1C1F26, 10));
                cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
                TvHome.load(item.getPosterUrl(), image, height);
                int index = i;
                cell.setOnFocusChangeListener((view, focused) -> {
                    if (!focused) return;
                    show(index);
                    try {
                        int current = (int) pager.getClass().getMethod("getCurrentItem").invoke(pager);
                        // Picks the page within the current cycle of items.size() that maps to
                        // this cell. Example: page 17 with five items and index 4 gives 17 − 2 + 4
                        // = 19.
                        int page = current - Math.floorMod(current, items.size()) + index;
                        if (page != current) pager.getClass().getMethod("setCurrentItem", int.class).invoke(pager, page);
                    } catch (Throwable ignored) { }
                });
                cell.setOnClickListener(view -> TvHome.open(view, item));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                if (i > 0) params.setMarginStart(ViralUi.dp(context, 12));
                thumbs.addView(cell, params);
            }
            // Resetting shown makes show refresh the text even when the index stays the same,
            // since the items behind it may have changed.
            shown = -1;
            show(current());
        }

        /**
         * floorMod maps any page number, including a negative one, into the item range. Any
         * reflection failure gives 0.
         */
        int current() {
            if (items.isEmpty()) return 0;
            try {
                int page = (int) pager.getClass().getMethod("getCurrentItem").invoke(pager);
                return Math.floorMod(page, items.size());
            } catch (Throwable ignored) { return 0; }
        }

        void show(int index) {
            if (items.isEmpty() || index == shown) return;
            shown = index;
            MediaItem item = items.get(Math.min(index, items.size() - 1) < 0 ? 0 : Math.min(index, items.size() - 1));
            title.setText(item.getTitle() == null ? "" : item.getTitle());
            meta.setText(TvHome.metaLine(item));
            // Dims every cell except the shown one to 0.72 alpha.
            for (int i = 0; i < thumbs.getChildCount(); i++) thumbs.getChildAt(i).setAlpha(i == index ? 1f : 0.72f);
        }

        /**
         * Polls every 700ms while attached. When nothing in the panel holds focus, the text
         * follows pages that the pager changes by itself.
         */
        void follow() {
            if (!isAttachedToWindow()) return;
            if (findFocus() == null) show(current());
            postDelayed(follow, 700);
        }

        /**
         * Removing callbacks first means reattaching never leaves two polling loops running.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(follow); postDelayed(follow, 700); }
        @Override protected void onDetachedFromWindow() { removeCallbacks(follow); super.onDetachedFromWindow(); }
    }

    /**
     * Joins the rating to one decimal, the year and up to three genres with spaced bars, leaving
     * out a zero or missing part without a stray separator. Null entries among the first three
     * genres are skipped rather than replaced. Example: rating 8.0, no year, genres Drama and
     * Crime give "★ 8.0   |   Drama, Crime".
     */
    static String metaLine(MediaItem item) {
        StringBuilder line = new StringBuilder();
        Double rating = item.getRating();
        if (rating != null && rating > 0) line.append("★ ").append(String.format(Locale.US, "%.1f", rating));
        Integer year = item.getYear();
        if (year != null && year > 0) line.append(line.length() > 0 ? "   |   " : "").append(year);
        List<String> genres = item.getGenres();
        if (genres != null && !genres.isEmpty()) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < Math.min(3, genres.size()); i++) {
                Object value = genres.get(i);
                if (value == null) continue;
                if (joined.length() > 0) joined.append(", ");
                joined.append(value);
            }
            if (joined.length() > 0) line.append(line.length() > 0 ? "   |   " : "").append(joined);
        }
        return line.toString();
    }

    /**
     * Passes the item under the key media to the router held in field Y, with the id named detail.
     * Any failure shows a message instead.
     */
    static void open(View view, MediaItem item) {
        Activity activity = activity(view.getContext());
        if (activity == null || item == null) return;
        try {
            Bundle arguments = new Bundle();
            arguments.putSerializable("media", item);
            int detail = activity.getResources().getIdentifier("detail", "id", activity.getPackageName());
            ((NavController) Bridge.field(activity, "Y")).navigate(detail, arguments, null);
        } catch (Throwable failed) {
            Bridge.message(activity, "This title could not be opened. Try it from the list below.");
        }
    }

    /**
     * A cache hit is served on the calling thread. Otherwise the view is tagged with the url, the
     * download runs on IMAGES, and the result is posted to the main thread. A view that was
     * collected or retagged with another url is left alone, and failed downloads are never cached,
     * so a later call tries again.
     */
    static void load(String url, ImageView image, int size) {
        if (url == null || url.isEmpty()) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { image.setImageBitmap(cached); return; }
        WeakReference<ImageView> target = new WeakReference<>(image);
        image.setTag(R.id_image(), url);
        IMAGES.execute(() -> {
            Bitmap bitmap = read(url, size);
            if (bitmap == null) return;
            CACHE.put(url, bitmap);
            Api.MAIN.post(() -> {
                ImageView view = target.get();
                if (view != null && url.equals(view.getTag(R.id_image()))) view.setImageBitmap(bitmap);
            });
        });
    }

    private static Bitmap read(String value, int size) {
        HttpURLConnection connection = null;
        try {
            // Relative poster paths resolve against a fixed base address, while absolute URLs keep
            // their own host. Anything that is not https after resolving is refused.
            URL url = new URL(new URL("https://api-movies.example/"), value);
            if (!"https".equals(url.getProtocol())) return null;
            connection = (HttpURLConnection) new URL(app.auth.ApiClient.host(url.toString())).openConnection();
            // Connect and read limits cap how long one of the two pool threads can be held.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                    // Returns null once more than 6 MiB have arrived.
                    if (bytes.size() > 6 * 1024 * 1024) return null;
                }
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the dimensions and allocates no pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (bounds.outHeight / (decode.inSampleSize * 2) >= Math.max(1, size)) decode.inSampleSize *= 2;
            // RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
            decode.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        } catch (Exception ignored) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears, and returns null when the chain
     * holds none.
     */
    static Activity activity(Context context) {
        Object node = context;
        while (node instanceof ContextWrapper) { if (node instanceof Activity) return (Activity) node; node = ((ContextWrapper) node).getBaseContext(); }
        return null;
    }

    private static final class JSONLike {
        final JSONObject value;
        /**
         * Any value that is not a JSONObject, including null, makes bool return false.
         */
        JSONLike(Object value) { this.value = value instanceof JSONObject ? (JSONObject) value : null; }
        boolean bool(String key) { return value != null && value.optBoolean(key); }
    }

    /**
     * Fixed keys for View tags. They must stay distinct, because the hero state, image url, item
     * list and version each live under their own key.
     */
    static final class R {
        private R() {}

        static int id_hero() { return 0x7E0A0001; }
        static int id_image() { return 0x7E0A0002; }
        static int id_items() { return 0x7E0A0003; }
        static int id_version() { return 0x7E0A0004; }
    }
}
