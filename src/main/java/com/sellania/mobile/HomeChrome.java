/*
 * Replaces the home screen's coin chip with a rewards button and a notifications button, paints
 * featured banner artwork behind the header, and keeps badge counts, the premium shortcut and
 * layout settings current. bind builds the buttons and hands them to HeaderStatus, which refreshes
 * when the root attaches, when the window gains focus and every 30 seconds after that. Banner
 * pages register through bindBanner in a shared weak map. loadLayout updates the static
 * transparency and artwork list and reapplies every registered banner. HeaderBackdrop scans the
 * same map before each frame to choose the artwork it extends behind the header.
 */
package com.sellania.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeChrome {
    /**
     * Keyed weakly by page view, so a page the pager drops loses its Banner without an explicit
     * removal; Banner holds its image view only weakly, so it never pins the key.
     */
    private static final WeakHashMap<View, Banner> banners = new WeakHashMap<>();

    /**
     * Always within 0 to 1 once loadLayout has run, and .65 until then; written by the catalog
     * callback and read while the backdrop is drawn.
     */
    private static volatile float headerTransparency = .65f;

    /**
     * The shown code only ever replaces this array and never edits it, so a banner reading it sees
     * one whole list.
     */
    private static volatile JSONArray artwork = new JSONArray();

    private HomeChrome() {
    }

    /**
     * Returns early unless the coin chip is a LinearLayout inside a LinearLayout row, and also
     * when the gift tag is already in the tree, so a second call adds no duplicate buttons.
     */
    public static void bind(View root) {
        View chip = PlayerInteraction.find(root, "coinChip");
        if (!(chip instanceof LinearLayout) || !(chip.getParent() instanceof LinearLayout)
                || root.findViewWithTag("sellania-gift") != null) return;

        Context context = root.getContext();
        LinearLayout group = (LinearLayout) chip.getParent();
        group.setGravity(Gravity.CENTER_VERTICAL);
        // The chip stays in the row but is hidden; the new buttons are appended after the existing
        // children.
        chip.setVisibility(View.GONE);

        HeaderButton gift = new HeaderButton(context, "Rewards", true);
        gift.setTag("sellania-gift");
        gift.setOnClickListener(view -> MeChrome.openRewards(context));

        HeaderButton bell = new HeaderButton(context, "Notifications", false);
        bell.setTag("sellania-bell");
        bell.setOnClickListener(view -> MeChrome.open(context, "notifications"));

        for (HeaderButton button : new HeaderButton[]{gift, bell}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViralUi.dp(context, 48), ViralUi.dp(context, 52));
            params.setMarginStart(ViralUi.dp(context, 2));
            group.addView(button, params);
        }
        View scrim = PlayerInteraction.find(root, "topScrim");
        View header = PlayerInteraction.find(root, "header");
        // The backdrop needs both views. HeaderStatus is attached even when header is null; its
        // constructor then skips placing the premium banner.
        if (scrim != null && header != null) {
            new HeaderBackdrop(root, header, scrim).attach();
        }
        new HeaderStatus(root, gift, bell, group, header).attach();
        AdPlacements.home(root);
    }

    /** Reads the header transparency and the featured banner artwork from the catalog layout. */
    private static void loadLayout(View root) {
        Api api = Api.get(root.getContext());
        // A null catalog (failed call) keeps the previous values, and a result that arrives after
        // the root has left the window is ignored.
        api.read(() -> api.call("/catalog/layout", null), (catalog, failure) -> {
            if (catalog == null || !root.isAttachedToWindow()) return;
            float next = (float) catalog.optDouble("homeHeaderTransparency", .65d);
            // Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0; NaN or an infinite value falls
            // back to .65.
            headerTransparency = Float.isFinite(next) ? Math.max(0f, Math.min(next, 1f)) : .65f;
            JSONArray nextArtwork = catalog.optJSONArray("featuredBanners");
            artwork = nextArtwork == null ? new JSONArray() : nextArtwork;
            // Reapplies every registered banner from a snapshot of the map's values, so each page
            // picks its artwork from the new list.
            for (Banner banner : new ArrayList<>(banners.values())) banner.apply();
        });
    }

    /**
     * Header icon frame: the gift variant holds an animation and the bell variant holds a centered
     * 25 dp icon, and each has a count badge in the top end corner.
     */
    private static final class HeaderButton extends android.widget.FrameLayout {
        final String name;
        final boolean gift;
        final TextView badge;

        HeaderButton(Context context, String name, boolean gift) {
            super(context);
            this.name = name;
            this.gift = gift;
            setFocusable(true);
            setContentDescription(name);
            if (gift) {
                addView(new GiftAnimation(context), new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                ImageView bell = new ImageView(context);
                bell.setImageResource(ViralUi.drawable(context, "vt_bell"));
                bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LayoutParams params = new LayoutParams(ViralUi.dp(context, 25),
                        ViralUi.dp(context, 25), Gravity.CENTER);
                params.topMargin = ViralUi.dp(context, 4);
                addView(bell, params);
            }

            // The badge stays hidden until count gets a positive value; its tag differs per
            // variant.
            badge = ViralUi.text(context, "", 10, 0xFF302016, true);
            badge.setTag(gift ? "sellania-reward-count" : "sellania-unread-count");
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            badge.setGravity(Gravity.CENTER);
            badge.setIncludeFontPadding(false);
            badge.setSingleLine(true);
            badge.setMinWidth(ViralUi.dp(context, 18));
            badge.setPadding(ViralUi.dp(context, 4), 0, ViralUi.dp(context, 4), 0);
            GradientDrawable background = ViralUi.shape(context, gift ? 0xFFFFD888
                    : 0xFFFFB8B9, 20);
            background.setStroke(ViralUi.dp(context, 1), 0xFF281C15);
            badge.setBackground(background);
            badge.setVisibility(GONE);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViralUi.dp(context, 18), Gravity.TOP | Gravity.END);
            params.topMargin = ViralUi.dp(context, 2);
            params.setMarginEnd(ViralUi.dp(context, 1));
            addView(badge, params);
        }

        /**
         * Caps only the visible text, so 150 shows "99+" while the description reads "Rewards, 150
         * remaining"; zero or a negative value hides the badge and leaves just the name.
         */
        void count(int value) {
            badge.setText(value > 99 ? "99+" : String.valueOf(value));
            badge.setVisibility(value > 0 ? VISIBLE : GONE);
            setContentDescription(value > 0 ? name + ", " + value +
                    (gift ? " remaining" : " unread") : name);
        }
    }

    /**
     * Draws the widest visible banner artwork behind the header, clipped at the artwork's edge and
     * covered by a gradient whose strength follows the configured header transparency.
     */
    private static final class HeaderBackdrop extends Drawable implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnPreDrawListener {
        /**
         * Root whose pre-draw pass drives updates; header marks the protected area; shade is the
         * view this drawable becomes the background of.
         */
        private final View root;
        private final View header;
        private final View shade;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect visible = new Rect();
        private final RectF extension = new RectF();
        private final int[] rootPosition = new int[2];
        private final int[] artworkPosition = new int[2];
        private boolean tracked;
        private Bitmap image;
        /**
         * Offset from the root's top to the top of the chosen artwork view; painting is clipped
         * above this line, so the backdrop only extends the real picture upward.
         */
        private int edge;
        private int pictureHeight;
        private int protectedHeight;
        /**
         * Starts at -1, which never equals the clamped static value, so the first pre-draw pass
         * always stores the state and invalidates.
         */
        private float transparency = -1f;

        HeaderBackdrop(View root, View header, View shade) {
            this.root = root;
            this.header = header;
            this.shade = shade;
        }

        /**
         * Calls the attach handler directly when the root is already attached, because the
         * listener only reports later attaches; tracked stops a second pre-draw registration.
         */
        void attach() {
            shade.setBackground(this);
            root.addOnAttachStateChangeListener(this);
            if (root.isAttachedToWindow()) onViewAttachedToWindow(root);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (tracked) return;
            tracked = true;
            root.getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            root.getViewTreeObserver().removeOnPreDrawListener(this);
            tracked = false;
            // A null image makes draw paint only the gradient until the next pre-draw pass picks
            // artwork again.
            image = null; // Drops the bitmap reference while detached.
        }

        @Override
        public boolean onPreDraw() {
            // Returns true in every case so the frame is never cancelled, and does nothing until
            // the header and root have been laid out.
            int protectedBottom = header.getBottom();
            if (protectedBottom <= 0 || root.getWidth() <= 0) return true;
            // The shade reaches 42 dp past the header's bottom, for example 300 + 84 = 384 px at
            // density 2; layout params are set only when the height changes, to avoid a layout on
            // every frame.
            int height = protectedBottom + ViralUi.dp(root.getContext(), 42);
            ViewGroup.LayoutParams params = shade.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                shade.setLayoutParams(params);
            }
            root.getLocationInWindow(rootPosition);
            Bitmap nextImage = null;
            int nextEdge = 0;
            int nextPictureHeight = 0;
            int widest = 0;
            // Use the widest visible poster.
            for (View page : banners.keySet()) {
                // Pages from other screens in the shared map are skipped by the ancestor check,
                // and a page must be wider on screen than the best so far to replace it.
                if (page == null || !page.isShown() || !inside(page, root)) continue;
                if (!page.getLocalVisibleRect(visible) || visible.width() <= widest) continue;
                Banner banner = banners.get(page);
                ImageView candidate = banner == null ? null : banner.remote.get();
                // Prefers the banner's own image when it is showing, and otherwise falls back to
                // the page's "cover" view.
                if (candidate == null || candidate.getVisibility() != View.VISIBLE) {
                    candidate = (ImageView) PlayerInteraction.find(page, "cover");
                }
                if (candidate == null || !(candidate.getDrawable() instanceof BitmapDrawable)) continue;
                candidate.getLocationInWindow(artworkPosition);
                int bottom = artworkPosition[1] - rootPosition[1];
                // The artwork's top must lie between the root's top and the bottom of the shade,
                // or it cannot show behind the header.
                if (bottom < 0 || bottom > height || candidate.getHeight() <= 0 ||
                        candidate.getWidth() <= 0) continue;
                Bitmap drawnImage = ((BitmapDrawable) candidate.getDrawable()).getBitmap();
                if (drawnImage == null || drawnImage.isRecycled()) continue;
                nextImage = drawnImage;
                nextEdge = bottom;
                nextPictureHeight = candidate.getHeight();
                widest = visible.width();
            }
            // Invalidates only when something the drawing uses has changed, so an unchanged frame
            // costs no redraw.
            if (image != nextImage || edge != nextEdge || pictureHeight != nextPictureHeight ||
                    protectedHeight != protectedBottom || transparency != headerTransparency) {
                image = nextImage;
                edge = nextEdge;
                pictureHeight = nextPictureHeight;
                protectedHeight = protectedBottom;
                transparency = headerTransparency;
                invalidateSelf();
            }
            return true;
        }

        /**
         * Walks the parent chain, so a page counts as inside even when it is nested several levels
         * below the ancestor.
         */
        private static boolean inside(View view, View ancestor) {
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == ancestor) return true;
            }
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            if (image != null && edge > 0 && !image.isRecycled()) {
                // Center-crops the artwork over the header plus picture height, clipped at the edge.
                int sourceEdge = Math.max(1, protectedHeight + pictureHeight);
                float scale = Math.max(bounds.width() / (float) image.getWidth(),
                        sourceEdge / (float) image.getHeight());
                float drawnWidth = image.getWidth() * scale;
                float drawnHeight = image.getHeight() * scale;
                float left = (bounds.width() - drawnWidth) * .5f;
                float top = (sourceEdge - drawnHeight) * .5f;
                extension.set(left, top, left + drawnWidth, top + drawnHeight);
                canvas.save();
                canvas.clipRect(0, 0, bounds.width(), edge);
                canvas.drawBitmap(image, null, extension, paint);
                canvas.restore();
            }
            // Maps transparency to the top alpha: 0 gives 255, 1 gives 176, and .65 gives
            // round(203.65) = 204; the max guards the initial -1, which otherwise would push alpha
            // past 255.
            int topAlpha = Math.round(176 + (1f - Math.max(0f, transparency)) * 79f);
            // Keeps the gradient start above its end. CLAMP fills everything above fadeTop with
            // the top color, so the header stays dark and only the part below it fades to clear.
            int fadeTop = Math.min(bounds.height() - 1, protectedHeight);
            paint.setShader(new LinearGradient(0, fadeTop, 0, bounds.height(),
                    (topAlpha << 24) | 0x111112, 0x111112, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Counts distinct reward entries that still need action, so two tasks with the same key count
     * once. Completed tasks, tasks without a key, the four keys listed and the settled or
     * unavailable statuses are excluded. Status is upper-cased with Locale.US so the matching does
     * not depend on the device language.
     */
    static int count(JSONObject snapshot) {
        HashSet<String> unique = new HashSet<>();
        JSONArray tasks = snapshot.optJSONArray("tasks");
        if (tasks != null) for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null || task.optBoolean("completed")) continue;
            String key = task.optString("key");
            String status = task.optString("status").toUpperCase(Locale.US);
            if (key.isEmpty() || key.equals("weekly_streak") || key.equals("daily_open")
                    || key.equals("signin_account") || key.equals("welcome_membership")
                    || status.equals("CREDITED") || status.equals("APPROVED")
                    || status.equals("PENDING") || status.equals("UNAVAILABLE")
                    || status.equals("DISABLED")) continue;
            // A task counts only if it is eligible, needs sign-in, or has an open status.
            if (task.optBoolean("eligible") || task.optBoolean("requiresSignIn")
                    || status.equals("AVAILABLE") || status.equals("IN_PROGRESS")
                    || status.equals("READY_TO_CLAIM") || status.equals("CLAIMABLE")) unique.add(key);
        }
        JSONObject weekly = snapshot.optJSONObject("weekly");
        // The weekly streak counts as one extra entry when enabled (true when the flag is absent),
        // eligible and not yet claimed today.
        if (weekly != null && weekly.optBoolean("enabled", true) && weekly.optBoolean("eligible")
                && !weekly.optBoolean("claimedToday")) unique.add("weekly_streak");
        JSONObject offer = snapshot.optJSONObject("accountOffer");
        // The account offer counts only for a signed-out user and only if it grants coins or
        // premium days.
        if (!snapshot.optBoolean("signedIn") && offer != null && (offer.optInt("coins") > 0
                || offer.optInt("premiumDays") > 0)) unique.add("account_offer");
        return unique.size();
    }

    /** Attaches a featured banner image view to a page and refreshes its artwork. */
    public static void bindBanner(View page, String movieId, int position) {
        // Pages that are not FrameLayouts get no banner; an existing Banner is reused, so
        // rebinding a recycled page only updates its movie id and position.
        if (!(page instanceof android.widget.FrameLayout)) return;
        android.widget.FrameLayout frame = (android.widget.FrameLayout) page;
        Banner banner = banners.get(page);
        if (banner == null) {
            banner = new Banner(frame);
            banners.put(page, banner);
        }
        banner.mediaId = movieId;
        banner.index = position;
        banner.apply();
    }

    private static final class Banner {
        final WeakReference<ImageView> remote;
        String mediaId;
        int index;
        String imageUrl = "";

        Banner(android.widget.FrameLayout frame) {
            ImageView view = new ImageView(frame.getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setVisibility(View.GONE);
            // Inserted at child index min(2, count), so it sits above at most the page's first two
            // children; -1 for both sizes means match parent, and the view stays hidden until an
            // image loads.
            frame.addView(view, Math.min(2, frame.getChildCount()),
                    new android.widget.FrameLayout.LayoutParams(-1, -1));
            remote = new WeakReference<>(view);
        }

        /**
         * A movie id match wins at once. Otherwise the entry whose rank among usable entries
         * equals index is used: with [disabled A, B, C] and index 1 it returns C, because B is
         * rank 0. Returns null if neither is found.
         */
        private JSONObject artworkForPage() {
            JSONObject fallback = null;
            int count = 0;
            for (int i = 0; i < artwork.length(); i++) {
                JSONObject candidate = artwork.optJSONObject(i);
                if (candidate == null || !candidate.optBoolean("enabled", true) ||
                        candidate.optString("imageUrl").isEmpty()) continue;
                String movie = candidate.optString("movieId");
                if (!movie.isEmpty() && movie.equals(mediaId)) return candidate;
                if (count++ == index) fallback = candidate;
            }
            return fallback;
        }

        /**
         * The click target is refreshed on every call, but the image reloads only when the URL
         * differs from the last one requested. On a change the old image is cleared and hidden
         * first, and an empty URL leaves it that way.
         */
        void apply() {
            ImageView view = remote.get();
            if (view == null) return;
            JSONObject selected = artworkForPage();
            String url = selected == null ? "" : selected.optString("imageUrl");
            if (selected != null) applyTarget(view, selected);
            if (url.equals(imageUrl)) return;
            imageUrl = url;
            view.setVisibility(View.GONE);
            view.setImageDrawable(null);
            if (url.isEmpty()) return;
            final String requested = url;
            HomePoster.load(view.getContext(), url, poster -> {
                ImageView current = remote.get();
                // Drops a result if a newer URL was requested meanwhile, so a slow earlier load
                // cannot overwrite the current artwork.
                if (current == null || poster == null || !requested.equals(imageUrl)) return;
                current.setImageBitmap(poster);
                current.setVisibility(View.VISIBLE);
            });
        }

        private void applyTarget(ImageView view, JSONObject selected) {
            String title = selected.optString("title", "Featured banner");
            String url = selected.optString("url");
            long movieId = selected.optLong("movieId");
            // selectedMovie is true when the entry's numeric movie id matches this page's media
            // id.
            boolean selectedMovie = movieId > 0L && Long.toString(movieId).equals(mediaId);
            // With no explicit link, an entry that points to a different movie gets a watch link
            // built from its id.
            if (url.isEmpty() && movieId > 0L && !selectedMovie) {
                url = "https://movies.streamapp.example/watch/" + movieId;
            }
            view.setContentDescription(title);
            // An entry for this page's own movie with no link is made non-clickable; otherwise a
            // click opens the target if it is non-empty.
            if (selectedMovie && url.isEmpty()) {
                view.setOnClickListener(null);
                view.setClickable(false);
            } else {
                final String target = url;
                view.setOnClickListener(clicked -> {
                    if (!target.isEmpty()) ViralUi.external(clicked.getContext(), target);
                });
            }
            // Exposed to accessibility only when it has a link to open.
            view.setImportantForAccessibility(url.isEmpty()
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    private static final class HeaderStatus implements View.OnAttachStateChangeListener {
        final View root;
        final HeaderButton gift;
        final HeaderButton bell;
        final Api api;
        final Notices.BadgeListener countListener;
        final View pager;
        final TextView premiumShortcut;
        final LinearLayout premiumBanner;
        final TextView bannerIcon;
        final TextView premiumTitle;
        final TextView bannerSubtitle;
        final TextView bannerAction;
        /**
         * tick is posted every 30 seconds and focus refreshes whenever the window regains focus;
         * both funnel into refresh.
         */
        final Runnable tick = this::refresh;
        final ViewTreeObserver.OnWindowFocusChangeListener focus = focused -> { if (focused) refresh(); };
        boolean attached;
        /**
         * Last session key seen; a change means a different account, so refresh clears the counts
         * and membership.
         */
        String session;
        JSONObject membership;
        JSONObject inviteBanner;
        Shine bannerShine;
        String bannerStyle = "";
        /**
         * Elapsed-realtime stamp of the last catalog request, which limits loadLayout to once per
         * 60 seconds.
         */
        long lastLayout;

        HeaderStatus(View root, HeaderButton gift, HeaderButton bell, LinearLayout headerGroup,
                View header) {
            this.root = root;
            this.gift = gift;
            this.bell = bell;
            Context context = root.getContext();
            api = Api.get(context);
            countListener = bell::count;
            pager = PlayerInteraction.find(root, "pager");
            premiumShortcut = ViralUi.text(context, "♛", 22, 0xFFFFCD60, true);
            premiumShortcut.setGravity(Gravity.CENTER);
            premiumShortcut.setContentDescription("Premium");
            premiumShortcut.setVisibility(View.GONE);
            premiumShortcut.setOnClickListener(view -> PremiumActivity.open(context, null));
            // The crown shortcut is placed just before the gift button, so it appears to the left
            // of the two icons.
            headerGroup.addView(premiumShortcut, headerGroup.indexOfChild(gift),
                    new LinearLayout.LayoutParams(ViralUi.dp(context, 40),
                            ViralUi.dp(context, 48)));

            premiumBanner = ViralUi.row(context);
            premiumBanner.setBackground(PremiumUi.background(context));
            premiumBanner.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 7),
                    ViralUi.dp(context, 14), ViralUi.dp(context, 7));
            premiumBanner.setMinimumHeight(ViralUi.dp(context, 48));
            premiumBanner.setVisibility(View.GONE);
            premiumBanner.setOnClickListener(view -> PremiumActivity.open(context, null));
            bannerIcon = ViralUi.text(context, "🎁", 21, 0xFFFFCD60, false);
            bannerIcon.setVisibility(View.GONE);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.setMarginEnd(ViralUi.dp(context, 11));
            premiumBanner.addView(bannerIcon, iconParams);

            LinearLayout copy = ViralUi.column(context);
            premiumTitle = ViralUi.text(context, "♛  Premium", 15, 0xFFFFCD60, true);
            copy.addView(premiumTitle);
            bannerSubtitle = ViralUi.text(context, "", 12, 0xFFB8B8BA, false);
            bannerSubtitle.setVisibility(View.GONE);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subtitleParams.topMargin = ViralUi.dp(context, 3);
            copy.addView(bannerSubtitle, subtitleParams);
            premiumBanner.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bannerAction = ViralUi.text(context, "View plans ›", 13, 0xFFFAFAFA, true);
            premiumBanner.addView(bannerAction);
            if (header instanceof LinearLayout) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(ViralUi.dp(context, 12), ViralUi.dp(context, 2),
                        ViralUi.dp(context, 12), ViralUi.dp(context, 5));
                ((LinearLayout) header).addView(premiumBanner, params);
                // Every layout change of the banner recomputes the pager's top margin, so the
                // margin tracks the banner's measured height.
                premiumBanner.addOnLayoutChangeListener((changed, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) ->
                        reservePremiumSpace());
            }
        }

        void attach() {
            root.addOnAttachStateChangeListener(this);
            if (root.isAttachedToWindow()) onViewAttachedToWindow(root);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (attached) return;
            attached = true;
            root.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
            // The badge listener feeds unread counts straight into the bell's count.
            Notices.addBadgeListener(countListener);
            refresh();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            attached = false;
            // Removing the pending tick stops the 30-second loop once the root leaves the window.
            root.removeCallbacks(tick);
            root.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
            Notices.removeBadgeListener(countListener);
        }

        void refresh() {
            if (!attached) return;
            // Cancels any queued tick before posting a new one at the end, so only one refresh is
            // ever pending.
            root.removeCallbacks(tick);
            String activeSession = api.sessionKey();
            if (!activeSession.equals(session)) {
                session = activeSession;
                gift.count(0);
                bell.count(0);
                membership = null;
                HomePromo.reset();
            }
            // Cached membership renders at once; the network reads below run only while the root
            // is shown, though the timer is re-posted either way.
            renderPremium(api.cachedPremium());
            if (root.isShown()) {
                RewardsSnapshot.request(api, (snapshot, failure) -> {
                    // Results are applied only if still attached and the session is unchanged, so
                    // a reply for a previous account cannot set the badge.
                    if (attached && activeSession.equals(api.sessionKey()) && snapshot != null) {
                        gift.count(HomeChrome.count(snapshot));
                    }
                });
                RewardsSnapshot.warmAds(api);
                if (!api.premiumFresh()) api.read(() -> api.premium(false), (value, failure) -> {
                    if (attached && activeSession.equals(api.sessionKey()) && value != null) {
                        renderPremium(value);
                    }
                });
                Invites.banner(api, (value, failure) -> {
                    if (attached && value != null) {
                        inviteBanner = value;
                        renderBanner();
                    }
                });
                Invites.ping(root.getContext().getApplicationContext(), api);
                Notices.refreshBadge(root.getContext());
                SupportNotices.refresh(root.getContext());
                long now = SystemClock.elapsedRealtime();
                if (lastLayout == 0L || now - lastLayout >= 60_000L) {
                    lastLayout = now;
                    loadLayout(root);
                }
            }
            root.postDelayed(tick, 30_000L);
        }

        private void renderPremium(JSONObject value) {
            if (value != null) membership = value;
            renderBanner();
        }

        private void renderBanner() {
            boolean active = membership != null && membership.optBoolean("premiumEnabled");
            premiumShortcut.setVisibility(active ? View.VISIBLE : View.GONE);
            premiumBanner.setVisibility(View.GONE);
            HomePromo.update(membership, inviteBanner);
            reservePremiumSpace();
        }

        private void reservePremiumSpace() {
            if (pager == null || !(pager.getLayoutParams() instanceof
                    android.widget.FrameLayout.LayoutParams)) return;
            android.widget.FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) pager.getLayoutParams();
            // Margin is the banner height plus 7 dp when it is visible, for example 120 + 21 = 141
            // px at density 3, and 0 when hidden; the layout is updated only on a change.
            int margin = premiumBanner.getVisibility() == View.VISIBLE
                    ? premiumBanner.getHeight() + ViralUi.dp(root.getContext(), 7) : 0;
            if (params.topMargin == margin) return;
            params.topMargin = margin;
            pager.setLayoutParams(params);
        }

    }
}
