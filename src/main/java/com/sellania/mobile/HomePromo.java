/*
 * Adds a promo block to the top of selected recycled list items and keeps it in step with shared
 * membership and invite JSON. bind runs for each holder binding. It reaches the item's root view
 * and the adapter's view types by reflection, then shows or hides one Block per root, kept in a
 * weak map. update and reset change the static JSON and re-render every known block. Block.render
 * picks one of three states: an invite banner with a shine, a premium banner, or a hidden banner.
 */
package com.sellania.mobile;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Optional home promo banner. */
public final class HomePromo {
    private HomePromo() {}

    /**
     * Most recent non-null membership from update, cleared by reset; read by every Block.render.
     */
    private static JSONObject membership;
    /**
     * Most recent non-null invite from update; reset leaves it in place.
     */
    private static JSONObject invite;
    /**
     * Keyed weakly by item root view, so a Block lives as long as its recycled view and each root
     * gets at most one.
     */
    private static final WeakHashMap<View, WeakReference<Block>> BLOCKS = new WeakHashMap<>();
    /**
     * Reflective handles are cached across calls to avoid repeated lookups.
     */
    private static Field itemView;
    private static Method viewType;
    private static final int BANNER = 0;
    private static final int MEDIA_ROW = 1;

    /**
     * Every failure, including reflective ones, is swallowed, leaving the item as it was.
     */
    public static void bind(Object adapter, Object holder, int position) {
        try {
            View root = itemView(holder);
            if (root == null) return;
            WeakReference<Block> ref = BLOCKS.get(root);
            Block block = ref == null ? null : ref.get();
            boolean host = root instanceof LinearLayout
                    && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL
                    && isHost(adapter, position);
            // Roots are recycled across positions, so a root that hosted a block earlier must hide
            // it when rebound elsewhere.
            if (!host) {
                if (block != null) block.hide();
                return;
            }
            // The first host binding builds the block and inserts it at index 0 of the root; later
            // bindings reuse it.
            if (block == null) {
                block = new Block((LinearLayout) root);
                BLOCKS.put(root, new WeakReference<>(block));
            }
            block.show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null arguments keep the previous values, so a caller can refresh just one of the two
     * objects; rendering runs over a snapshot of the current blocks.
     */
    static void update(JSONObject nextMembership, JSONObject nextInvite) {
        if (nextMembership != null) membership = nextMembership;
        if (nextInvite != null) invite = nextInvite;
        for (WeakReference<Block> ref : new ArrayList<>(BLOCKS.values())) {
            Block block = ref == null ? null : ref.get();
            if (block != null) block.render();
        }
    }

    /**
     * Only membership is cleared, but render requires premiumEnabled for both banners, so every
     * shown block ends up with its banner hidden.
     */
    static void reset() {
        membership = null;
        for (WeakReference<Block> ref : new ArrayList<>(BLOCKS.values())) {
            Block block = ref == null ? null : ref.get();
            if (block != null) block.render();
        }
    }

    /**
     * shown mirrors bind's last decision and gates render; style names the attached shine variant,
     * with "" meaning none.
     */
    private static final class Block {
        final LinearLayout root;
        final TextView heading;
        final LinearLayout banner;
        final TextView icon;
        final TextView title;
        final TextView subtitle;
        final TextView action;
        final FrameLayout adSlot;
        Shine shine;
        String style = "";
        boolean shown;

        /**
         * Builds heading, banner row (icon, text column, action), a hidden ad slot handed to
         * AdPlacements, and a 4 dp spacer, then inserts the whole column at index 0. The render
         * call at the end does nothing because shown is still false; the first visible render
         * happens in show.
         */
        Block(LinearLayout parent) {
            Context context = parent.getContext();
            int side = padding(context);
            root = ViralUi.column(context);
            root.setTag("sellania-home-promo");
            heading = ViralUi.text(context, "Get Free Premium", 17, 0xfffafafa, true);
            heading.setPadding(side, ViralUi.dp(context, 6), side, 0);
            root.addView(heading, new LinearLayout.LayoutParams(-1, -2));

            banner = ViralUi.row(context);
            banner.setMinimumHeight(ViralUi.dp(context, 64));
            // Tapping anywhere on the banner opens PremiumActivity with a null second argument, in
            // both the invite and premium states.
            banner.setOnClickListener(view -> PremiumActivity.open(view.getContext(), null));
            icon = ViralUi.text(context, "🎁", 24, 0xffffcd60, false);
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(-2, -2);
            iconParams.setMarginEnd(ViralUi.dp(context, 12));
            banner.addView(icon, iconParams);

            LinearLayout text = ViralUi.column(context);
            title = ViralUi.text(context, "Invite friends & get Premium free", 16,
                    0xffffcd60, true);
            text.addView(title);
            subtitle = ViralUi.text(context, "", 12, 0xffb8b8ba, false);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-2, -2);
            subtitleParams.topMargin = ViralUi.dp(context, 4);
            text.addView(subtitle, subtitleParams);
            banner.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            action = ViralUi.text(context, "Invite ›", 14, 0xffffcd60, true);
            action.setGravity(Gravity.CENTER);
            banner.addView(action);
            LinearLayout.LayoutParams bannerParams =
                    new LinearLayout.LayoutParams(-1, -2);
            bannerParams.setMargins(side, ViralUi.dp(context, 9), side, 0);
            root.addView(banner, bannerParams);

            adSlot = new FrameLayout(context);
            adSlot.setVisibility(View.GONE);
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(-1, -2);
            adParams.topMargin = ViralUi.dp(context, 12);
            root.addView(adSlot, adParams);
            AdPlacements.bindSlot(root, adSlot, "home");
            View spacer = new View(context);
            spacer.setTag(this);
            root.addView(spacer, new LinearLayout.LayoutParams(
                    -1, ViralUi.dp(context, 4)));
            parent.addView(root, 0, new LinearLayout.LayoutParams(-1, -2));
            render();
        }

        /**
         * When the root has no parent, only the flag is set and nothing is rendered until a later
         * show.
         */
        void show() {
            shown = true;
            if (root.getParent() == null) return;
            LinearLayout parent = (LinearLayout) root.getParent();
            // Other children may have been added ahead of the block, so it is moved back to the
            // top.
            if (parent.indexOfChild(root) != 0) {
                parent.removeView(root);
                parent.addView(root, 0);
            }
            root.setVisibility(View.VISIBLE);
            render();
        }

        void hide() {
            shown = false;
            root.setVisibility(View.GONE);
        }

        /**
         * The statics are read once into locals so all branches use one consistent pair, even if
         * update runs meanwhile. The invite banner needs premiumEnabled and invite.enabled both
         * true; premium alone gives the plain banner.
         */
        void render() {
            if (!shown) return;
            Context context = root.getContext();
            JSONObject currentMembership = membership;
            JSONObject currentInvite = invite;
            boolean premium = currentMembership != null
                    && currentMembership.optBoolean("premiumEnabled", false);
            boolean inviteEnabled = premium && currentInvite != null
                    && currentInvite.optBoolean("enabled", false);
            heading.setVisibility(inviteEnabled ? View.VISIBLE : View.GONE);
            if (inviteEnabled) {
                String newStyle = currentInvite.optString("style");
                // Any value other than "silver", for example a missing style or "bronze", falls
                // back to "gold".
                String effectiveStyle = "silver".equals(newStyle) ? "silver" : "gold";
                if (!effectiveStyle.equals(style)) {
                    detachShine();
                    // A new shine is built only when the effective style changes, so re-rendering
                    // with the same style keeps the running one.
                    shine = new Shine(effectiveStyle.equals("silver")
                            ? Shine.SILVER : Shine.GOLD,
                            ViralUi.dp(context, 16),
                            effectiveStyle.equals("silver") ? 0xffffffff : 0xfffff3c4,
                            ViralUi.dp(context, 1),
                            effectiveStyle.equals("silver") ? 0x99 : 0x88,
                            3600L).attach(banner);
                    style = effectiveStyle;
                }
                boolean silver = effectiveStyle.equals("silver");
                int titleColor = silver ? 0xff18202b : 0xff2b1a02;
                icon.setVisibility(View.VISIBLE);
                title.setText(currentInvite.optString("title", "Invite friends & get Premium free"));
                title.setTextColor(titleColor);
                // A blank or whitespace-only subtitle hides the view rather than leaving an empty
                // line.
                String itemSubtitle = currentInvite.optString("subtitle").trim();
                subtitle.setText(itemSubtitle);
                subtitle.setTextColor(silver ? 0xff3d4756 : 0xff5a3e0c);
                subtitle.setVisibility(itemSubtitle.isEmpty() ? View.GONE : View.VISIBLE);
                action.setText("Invite ›");
                action.setTextColor(silver ? 0xfff2f5f8 : 0xffffcd60);
                action.setBackground(ViralUi.shape(context,
                        silver ? 0xff273141 : 0xff2b1d07, 18));
                action.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 8),
                        ViralUi.dp(context, 14), ViralUi.dp(context, 8));
                banner.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 11),
                        ViralUi.dp(context, 10), ViralUi.dp(context, 11));
                banner.setVisibility(View.VISIBLE);
            } else if (premium) {
                detachShine();
                banner.setBackground(PremiumUi.background(context));
                banner.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 9),
                        ViralUi.dp(context, 14), ViralUi.dp(context, 9));
                icon.setVisibility(View.GONE);
                title.setText(currentMembership.optBoolean("premiumActive")
                        ? "♛  Premium active" : "♛  Premium · HD downloads");
                title.setTextColor(0xffffcd60);
                subtitle.setVisibility(View.GONE);
                action.setText("View plans ›");
                action.setTextColor(0xfffafafa);
                action.setBackground(null);
                action.setPadding(0, 0, 0, 0);
                banner.setVisibility(View.VISIBLE);
            } else {
                detachShine();
                banner.setVisibility(View.GONE);
            }
        }

        /**
         * Clearing style to "" makes the next invite render build a fresh shine even if the style
         * name is unchanged.
         */
        private void detachShine() {
            if (shine == null) return;
            banner.removeOnAttachStateChangeListener(shine);
            shine.stop();
            shine = null;
            style = "";
        }
    }

    /**
     * Only positions 1 to 3 qualify. The item there must not have type 0, 1, 4, 6 or 7, and every
     * earlier item must have type 0 or 1. With types [0, 1, 2], position 2 passes; with [0, 2, 1,
     * 5], position 3 fails because type 2 sits before it.
     */
    private static boolean isHost(Object adapter, int position) throws Exception {
        if (position < 1 || position > 3) return false;
        int current = type(adapter, position);
        if (current == 0 || current == 1 || current == 4
                || current == 6 || current == 7) {
            return false;
        }
        for (int before = 0; before < position; before++) {
            int type = type(adapter, before);
            if (type != 0 && type != 1) return false;
        }
        return true;
    }

    /**
     * Calls the public int-taking method getItemViewType on the adapter. The cached Method is reused only
     * while its declaring class is exactly the adapter's class.
     */
    private static int type(Object adapter, int position) throws Exception {
        if (viewType == null
                || viewType.getDeclaringClass() != adapter.getClass()) {
            viewType = adapter.getClass().getMethod("getItemViewType", int.class);
        }
        return (Integer) viewType.invoke(adapter, position);
    }

    /**
     * Walks up the holder's class chain for the first View-typed field named "itemView" and caches it for
     * good. A later holder whose class lacks that field makes get throw, and bind swallows the
     * error.
     */
    private static View itemView(Object holder) throws Exception {
        if (itemView == null) {
            Field found = null;
            for (Class<?> owner = holder.getClass(); owner != null && found == null;
                    owner = owner.getSuperclass()) {
                for (Field field : owner.getDeclaredFields()) {
                    if (field.getName().equals("itemView")
                            && View.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        found = field;
                        break;
                    }
                }
            }
            if (found == null) return null;
            itemView = found;
        }
        return (View) itemView.get(holder);
    }

    /**
     * A resource id of 0 means the app defines no screen_padding dimension, so 12 dp is used.
     */
    private static int padding(Context context) {
        int id = context.getResources().getIdentifier(
                "screen_padding", "dimen", context.getPackageName());
        return id == 0 ? ViralUi.dp(context, 12)
                : context.getResources().getDimensionPixelSize(id);
    }
}
