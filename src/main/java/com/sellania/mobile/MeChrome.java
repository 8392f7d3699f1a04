/*
 * Builds the native part of the Me screen on top of an existing view tree. bind finds views by
 * name, wires their clicks, and inserts the TV login card, redeem row, sign-in card and menu rows
 * into the LinearLayout that holds the settings group. Every row action goes through open, which
 * picks the target activity from a page string. The premium tile keeps its refresh runnable in its
 * view tag and asks for premium state again on attach and when the window regains focus. Repeated
 * bind calls add the rows only once, because the menu's tag is checked before anything is
 * inserted.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * Adds native actions to the Me screen.
 */
public final class MeChrome {
    private MeChrome() {}

    /**
     * Maps a page name to an activity. "contact" goes to SupportActivity, and "premium" and
     * "invite" go to PremiumActivity. Anything else, including null, goes to AccountActivity with
     * the page in the "sellania_page" extra; for example, open(ctx, "wallet") starts
     * AccountActivity with sellania_page=wallet.
     */
    static void open(Context ctx, String page) {
        Intent i;
        if ("contact".equals(page)) i = new Intent(ctx, SupportActivity.class);
        else if ("premium".equals(page) || "invite".equals(page))
            i = new Intent(ctx, PremiumActivity.class);
        else {
            // Every other page opens inside AccountActivity.
            i = new Intent(ctx, AccountActivity.class).putExtra("sellania_page", page);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application; an Activity context starts it in its own task.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /** Opens the Rewards page. */
    public static void openRewards(Context ctx) { open(ctx, "rewards"); }

    /**
     * Named views that are missing from root are skipped rather than failing. Without a
     * groupSettings view whose parent is a LinearLayout, only the click wiring and the premium
     * tile update happen.
     */
    public static void bind(View root) {
        final Context ctx = root.getContext();
        View login = PlayerInteraction.find(root, "login");
        if (login != null) login.setOnClickListener(v -> open(ctx, "account"));
        View scan = PlayerInteraction.find(root, "scan");
        if (scan != null) scan.setOnClickListener(v -> open(ctx, "account"));
        View premium = PlayerInteraction.find(root, "premiumCard");
        if (premium != null) updatePremiumTile(premium);

        View rewards = PlayerInteraction.find(root, "rewardsCard");
        if (rewards != null) rewards.setOnClickListener(v -> open(ctx, "rewards"));

        // Add the native rows to the container of the settings group, once.
        View entries = PlayerInteraction.find(root, "groupSettings");
        // Rows are inserted into the settings group's parent by index, so that parent must be a
        // LinearLayout.
        if (!(entries != null && entries.getParent() instanceof LinearLayout)) return;
        LinearLayout host = (LinearLayout) entries.getParent();
        // The background is set before the once-guard, so it is applied on every bind.
        host.setBackgroundColor(0xff111112);

        // The tag belongs to the menu column, which is the last view added to host. A second bind
        // therefore rewires the clicks, refreshes the premium tile and returns here.
        if (host.findViewWithTag("sellania-me-actions") != null) return;

        // activity is null when the context chain has no Activity. The TV login card and the
        // redeem link both need one and are left out then.
        boolean tv = TvEdition.on(ctx);
        Activity activity = activity(ctx);
        if (tv && activity != null) {
            LinearLayout tvLogin = ViralUi.column(ctx);
            tvLogin.setPadding(ViralUi.dp(ctx, 16), ViralUi.dp(ctx, 12),
                ViralUi.dp(ctx, 16), 0);
            tvLogin.addView(TvLogin.card(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            // The TV login card goes at the top.
            host.addView(tvLogin, 0,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // New rows go right after the rewards card, or after the premium card when rewards is not
        // a direct child of host, else at index 1. The clamp keeps index 0 for the TV login card:
        // with rewards at index 3 the rows go to index 4, and with no anchor they go to index 1.
        View anchor = rewards != null && rewards.getParent() == host ? rewards
            : premium != null && premium.getParent() == host ? premium : null;
        int order = 1;
        if (anchor != null) order = Math.max(1, Math.min(
            host.indexOfChild(anchor) + 1, host.getChildCount()));
        LinearLayout actions = ViralUi.column(ctx);
        host.addView(actions, order, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // MemberCard.attach gets the same index as the actions column. Its card is then looked up
        // by tag and, if it uses LinearLayout params, given a 10dp top margin.
        MemberCard.attach(host, order);
        // Space the member card from the rows above it.
        View memberCard = host.findViewWithTag("sellania-member-card");
        if (memberCard != null && memberCard.getLayoutParams() instanceof
            LinearLayout.LayoutParams) ((LinearLayout.LayoutParams)
                memberCard.getLayoutParams()).topMargin = ViralUi.dp(ctx, 10);

        if (activity != null) ViralUi.add(actions, link(ctx, "vt_gift",
            "Redeem Code", "Enter an invite or gift code",
            () -> MemberCard.openRedeem(activity)), 10);

        // Phones get a card that leads to the account page for QR login; TV shows the login card
        // at the top instead.
        if (!tv) {
            LinearLayout signin = ViralUi.card(actions);
            ViralUi.add(signin, ViralUi.text(ctx, "Login to Web or TV", 18,
                0xfffafafa, true), 0);
            ViralUi.add(signin, ViralUi.text(ctx,
                "Scan the login QR code shown on your website or television.",
                14, 0xffb8b8ba, false), 8);
            ViralUi.add(signin, ViralUi.button(ctx, "Open QR login", true,
                () -> open(ctx, "account")), 10);
        }

        LinearLayout menu = ViralUi.column(ctx);
        menu.setTag("sellania-me-actions");
        if (tv) {
            // On TV, show a QR code that sends phones to the website.
            LinearLayout qrCard = ViralUi.row(ctx);
            qrCard.setGravity(Gravity.CENTER_VERTICAL);
            qrCard.setBackground(ViralUi.shape(ctx, 0xff242424, 14));
            qrCard.setPadding(ViralUi.dp(ctx, 16), ViralUi.dp(ctx, 14),
                ViralUi.dp(ctx, 16), ViralUi.dp(ctx, 14));
            // If building the QR bitmap throws, the exception is dropped and the card shows only
            // its text.
            try {
                int side = ViralUi.dp(ctx, 120);
                ImageView qr = new ImageView(ctx);
                qr.setImageBitmap(TvEdition.qrCode(
                    "https://movies.example/", side));
                qr.setBackgroundColor(0xffffffff);
                // The white padding forms a border around the bitmap, and the view is sized to the
                // QR side plus both paddings: 120dp + 2 × 6dp = 132dp square.
                int quiet = ViralUi.dp(ctx, 6);
                qr.setPadding(quiet, quiet, quiet, quiet);
                qrCard.addView(qr, new LinearLayout.LayoutParams(
                    side + quiet * 2, side + quiet * 2));
            } catch (Exception ignored) {}
            LinearLayout qrText = ViralUi.column(ctx);
            qrText.addView(ViralUi.text(ctx, "Get Movies SellaNia on your phone",
                17, 0xfffafafa, true));
            ViralUi.add(qrText, ViralUi.text(ctx,
                "Scan to open movies.example and download the phone app. "
                + "This code is not for logging in — to sign in on this TV, "
                + "use the login code at the top of Me.",
                13, 0xffb8b8ba, false), 6);
            // Zero width with weight 1 lets the text take the space left beside the QR image and
            // wrap within it.
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            qrParams.setMarginStart(ViralUi.dp(ctx, 16));
            qrCard.addView(qrText, qrParams);
            ViralUi.add(menu, qrCard, 8);
        }
        ViralUi.add(menu, link(ctx, "ic_nav_premium", "Wallet",
            "Coins, Premium and transaction history", () -> open(ctx, "wallet")), 8);
        ViralUi.add(menu, link(ctx, "vt_gift", "Rewards",
            "Earn and claim coins", () -> open(ctx, "rewards")),
            4);
        ViralUi.add(menu, link(ctx, "ic_nav_downloads", "Downloads",
            "Offline movies and episodes", () -> downloads(root)), 4);
        // The subtitle follows the unread count. 0 shows the default text, 1 gives "1 new reply
        // from our team", and 3 gives "3 new replies from our team". The count is read once per
        // bind.
        int unread = SupportNotices.unread();
        ViralUi.add(menu, link(ctx, "vt_bell", "Help & Support",
            unread > 0 ? (unread == 1 ? "1 new reply from our team"
                : unread + " new replies from our team")
                : "Chat with the SellaNia team",
            () -> open(ctx, "contact")), 4);
        ViralUi.add(menu, link(ctx, "vt_bell", "Notifications",
            "Announcements and messages", () -> open(ctx, "notifications")), 4);
        ViralUi.add(menu, link(ctx, "ic_download_box", "App updates",
            "Installed " + Api.get(ctx).version.name,
            () -> open(ctx, "updates")), 4);
        // Each tap flips the stored auto picture-in-picture preference and confirms the new state
        // in a toast; the row's subtitle never shows the state.
        if (!tv) ViralUi.add(menu, link(ctx, "ic_nav_home_outline",
            "Picture-in-picture",
            "Keep watching in a small window when you leave a video", () -> {
                boolean next = !AppUi.userAutoPip(ctx);
                AppUi.setUserAutoPip(ctx, next);
                Toast.makeText(ctx, next
                    ? "Picture-in-picture is on." : "Picture-in-picture is off.",
                    Toast.LENGTH_SHORT).show();
            }), 4);
        ViralUi.add(menu, link(ctx, "ic_nav_home_outline", "Website",
            "movies.example", () -> ViralUi.external(ctx,
                "https://movies.example/")), 4);
        // Sharing needs ctx itself to be an Activity; an Activity found only by unwrapping in
        // activity() does not qualify.
        if (ctx instanceof Activity && !tv) ViralUi.add(menu, ViralUi.button(ctx,
            "Share app", true, () -> AccountActivity.share((Activity) ctx,
                "Watch Movies SellaNia at https://movies.example/",
                "Share app")), 11);
        ViralUi.add(host, menu, 8);
    }

    /**
     * Builds a tappable redeem row: a rounded outlined background, an emoji icon, a two-line body
     * with weight 1 and a chevron. A click opens MemberCard.openRedeem.
     */
    private static View redeemRow(Activity activity) {
        LinearLayout row = ViralUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = ViralUi.shape(activity, 0xff242424, 16);
        bg.setStroke(ViralUi.dp(activity, 1), 0x4dffcd60);
        row.setBackground(bg);
        row.setPadding(ViralUi.dp(activity, 16), ViralUi.dp(activity, 15),
            ViralUi.dp(activity, 16), ViralUi.dp(activity, 15));
        row.setMinimumHeight(ViralUi.dp(activity, 64));
        TextView icon = ViralUi.text(activity, "🎁", 22, 0xfffafafa, false);
        row.addView(icon);
        LinearLayout body = ViralUi.column(activity);
        body.addView(ViralUi.text(activity, "Redeem Code", 17, 0xfffafafa, true));
        ViralUi.add(body, ViralUi.text(activity,
            "Enter an invite or gift code to claim your reward", 13, 0xffb8b8ba,
            false), 3);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMarginStart(ViralUi.dp(activity, 14));
        row.addView(body, p);
        row.addView(ViralUi.text(activity, "›", 26, 0xffb8b8ba, false));
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(v -> MemberCard.openRedeem(activity));
        return row;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. Returns null when the chain ends
     * in a context that is not a ContextWrapper, or when ctx is null.
     */
    private static Activity activity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * A Runnable in the tile's tag means an earlier call already set up the listeners; running it
     * refreshes the tile without stacking another attach listener. Any other tag value is
     * replaced. Returns without changes if the title, subtitle or CTA text view is missing.
     */
    private static void updatePremiumTile(View tile) {
        Object cached = tile.getTag();
        if (cached instanceof Runnable) { ((Runnable) cached).run(); return; }
        final Context ctx = tile.getContext();
        final Api api = Api.get(ctx);
        final TextView title = (TextView) PlayerInteraction.find(tile, "premiumTitle");
        final TextView subtitle =
            (TextView) PlayerInteraction.find(tile, "premiumSubtitle");
        final TextView cta = (TextView) PlayerInteraction.find(tile, "premiumCta");
        if (title == null || subtitle == null || cta == null) return;
        // A one-element array lets the focus listener created below call the lambda assigned here.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // The session key is captured before the request, so the callback can tell whether the
            // session changed in the meantime.
            final String key = api.sessionKey();
            // Ignore empty results and results from an earlier session.
            api.read(() -> api.premium(true), (j, stale) -> {
                if (!tile.isAttachedToWindow() || j == null
                    || !key.equals(api.sessionKey())) return;
                // Outcomes: not enabled gives Wallet / "Coins and activity" / View and opens the
                // wallet. Enabled but not active gives Premium / "Unlock HD playback" / "See
                // plans" and opens premium. Enabled and active gives Premium / "Membership active"
                // / View and opens premium.
                boolean enabled = j.optBoolean("premiumEnabled");
                boolean active = j.optBoolean("premiumActive");
                title.setText(enabled ? "Premium" : "Wallet");
                subtitle.setText(active ? "Membership active"
                    : enabled ? "Unlock HD playback" : "Coins and activity");
                cta.setText(active || !enabled ? "View" : "See plans");
                tile.setOnClickListener(v -> open(ctx,
                    enabled ? "premium" : "wallet"));
            });
        };
        tile.setTag(refresh[0]);
        // Until the first result arrives, the tile opens the wallet; the callback later replaces
        // this listener.
        tile.setOnClickListener(v -> open(ctx, "wallet"));
        // Attach and detach add and remove the focus listener on the view tree observer, so it is
        // registered only while the tile is attached; each attach also refreshes.
        final View.OnAttachStateChangeListener attach =
            new View.OnAttachStateChangeListener() {
                final ViewTreeObserver.OnWindowFocusChangeListener focus =
                    focused -> {
                        // A refresh on regained window focus only runs when the tile is actually
                        // visible.
                        if (focused && tile.isShown()) refresh[0].run();
                    };
                @Override public void onViewAttachedToWindow(View v) {
                    tile.getViewTreeObserver()
                        .addOnWindowFocusChangeListener(focus);
                    refresh[0].run();
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    tile.getViewTreeObserver()
                        .removeOnWindowFocusChangeListener(focus);
                }
            };
        tile.addOnAttachStateChangeListener(attach);
        // The attach callback fires only for later attachments, so a tile that is already attached
        // gets its focus listener and a refresh right away.
        if (tile.isAttachedToWindow()) attach.onViewAttachedToWindow(tile);
    }

    /**
     * Tries to switch the bottom bar to its downloads tab. First it clicks the item found under
     * the downloads id in the bar's b map, then it calls the bar's tab-selected callback with that
     * id. A missing id (0) or a click that returns false falls through to the next way. When
     * neither way works or an exception is thrown, the user gets a message.
     */
    private static void downloads(View root) {
        Context ctx = root.getContext();
        View nav = PlayerInteraction.find(root.getRootView(), "bottom_nav");
        try {
            // A bar without the b map goes straight on to its tab-selected callback.
            Object by; try { by = Bridge.field(nav, "b"); } catch (Exception missing) { by = null; }
            int tab = ctx.getResources().getIdentifier("downloads",
                "id", ctx.getPackageName());
            if (by instanceof Map && tab != 0) {
                Object item = ((Map<?, ?>) by).get(tab);
                if (item instanceof View && ((View) item).performClick()) return;
            }
            // Otherwise invoke the bottom bar's tab-selected callback directly.
            Object listener = Bridge.invoke(nav, "getOnTabSelected");
            if (listener != null && tab != 0) {
                Bridge.invoke(listener, "invoke", tab);
                return;
            }
        } catch (Exception ignored) {}
        // Ask the user to use the bottom bar instead.
        Bridge.message(ctx, "Open Downloads from the bottom bar.");
    }

    /**
     * Builds one menu row: a 23dp icon, a body with weight 1 that takes the remaining width so the
     * chevron sits at the right edge, and a click handler that runs action. The row is focusable
     * so key or remote navigation can reach it.
     */
    private static View link(Context ctx, String icon, String title,
                             String subtitle, Runnable action) {
        LinearLayout row = ViralUi.row(ctx);
        row.setPadding(ViralUi.dp(ctx, 16), ViralUi.dp(ctx, 12),
            ViralUi.dp(ctx, 14), ViralUi.dp(ctx, 12));
        row.setMinimumHeight(ViralUi.dp(ctx, 61));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(ViralUi.shape(ctx, 0xff242424, 12));
        row.setFocusable(true);
        row.setOnClickListener(v -> action.run());
        ImageView img = new ImageView(ctx);
        img.setImageResource(ViralUi.drawable(ctx, icon));
        row.addView(img, new LinearLayout.LayoutParams(ViralUi.dp(ctx, 23),
            ViralUi.dp(ctx, 23)));
        LinearLayout body = ViralUi.column(ctx);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMarginStart(ViralUi.dp(ctx, 15));
        body.addView(ViralUi.text(ctx, title, 16, 0xfffafafa, true));
        ViralUi.add(body, ViralUi.text(ctx, subtitle, 13, 0xffb8b8ba, false), 5);
        row.addView(body, p);
        row.addView(ViralUi.text(ctx, "›", 26, 0xffb8b8ba, false),
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
