/*
 * Adapts the app's activities and dialogs to a TV remote, but only when the running package equals
 * PACKAGE. bind registers this class for lifecycle callbacks. Each resumed activity and each shown
 * dialog gets a focus listener and a debounced layout sweep on its decor view. The sweep hides
 * some named controls, makes clickable views focusable, and draws a gold ring on whichever view
 * holds focus. The public static hooks hand work to TvHome, TvPremium and TvTitle, turn remote
 * keys into player seeks and taps, and build a QR sign-in dialog that polls every five seconds;
 * shared state sits in weak-keyed static maps.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TvEdition implements Application.ActivityLifecycleCallbacks {
    /**
     * Every hook compares the context's package name against this value through on(), so in any
     * other package they all return early and do nothing.
     */
    static final String PACKAGE = "com.sellania.movies.tv";
    private static final String MAIN = "com.nortano.app.MainActivity";
    private static final String PLAYER = "com.nortano.app.ui.player.PlayerActivity";
    /**
     * Opaque ARGB colour used for the focus ring stroke and the waiting text; the sign-in panel
     * stroke uses the same RGB with alpha 0x33.
     */
    private static final int GOLD = 0xFFF5C451;
    /**
     * Caps the number of views a sweep polls, counting skipped invisible ones too, so a very large
     * tree is cut off instead of scanned in full.
     */
    private static final int MAX_SWEEP = 4000;
    /**
     * Foreground each view had before the ring replaced it, restored by unmark; weak keys let
     * detached views be collected.
     */
    private static final Map<View, Drawable> OLD_FOREGROUND = new WeakHashMap<>();
    /**
     * Views currently wearing the ring; mark uses it to avoid stacking rings, and unmark to avoid
     * restoring a foreground it never saved.
     */
    private static final Set<View> MARKED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Decor views that already carry the listeners, so repeated resumes of one window add nothing
     * new.
     */
    private static final Set<View> ATTACHED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One reusable seek overlay per activity, created lazily by showSeek and dropped in
     * onActivityDestroyed.
     */
    private static final Map<Activity, TextView> SEEK_LABELS = new WeakHashMap<>();
    /**
     * Written once in bind and read by heroItems; volatile so a read on another thread sees the
     * written value.
     */
    private static volatile boolean tv;

    private TvEdition() {
    }

    static boolean on(Context c) {
        return c != null && PACKAGE.equals(c.getPackageName());
    }

    /**
     * Registers the callbacks only when on(app) holds; any Throwable is swallowed so startup goes
     * on.
     */
    public static void bind(Application app) {
        try {
            tv = on(app);
            if (tv) app.registerActivityLifecycleCallbacks(new TvEdition());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Restricts lifecycle handling to activities whose class lies under one of the two package
     * prefixes; other activities keep their own orientation.
     */
    private static boolean ours(Activity a) {
        String n = a.getClass().getName();
        return n.startsWith("com.nortano.app.") || n.startsWith("com.sellania.mobile.");
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
        // The player waits for TvPremium's answer, and when the callback passes true it shows the
        // next prompt and finishes the player; every other matching activity is forced to
        // landscape.
        try {
            if (!ours(a)) return;
            String klass = a.getClass().getName();
            if (PLAYER.equals(klass)) {
                TvPremium.whenKnown(a, allowed -> {
                    if (!allowed) return;
                    TvPremium.showNext();
                    a.finish();
                });
            } else a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        try {
            // attach returns early for an already attached decor view, so calling it on every
            // resume is cheap; the 450 ms focus delay gives the first layout time to finish.
            attach(a.getWindow());
            View root = a.getWindow().getDecorView();
            firstFocus(root, 450);
            if (MAIN.equals(a.getClass().getName())) {
                TvPremium.resumed(a);
                TvHome.hideBottomBar(root);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        SEEK_LABELS.remove(a);
    }

    /**
     * Lays out the detail view through TvTitle; when TvPremium reports true, after 150 ms it backs
     * out of the screen if the view is still attached, then shows the premium prompt.
     */
    static void detail(View detail) {
        if (detail == null || !on(detail.getContext())) return;
        TvTitle.layout(detail);
        Activity activity = activity(detail.getContext());
        if (activity == null) return;
        TvPremium.whenKnown(activity, allowed -> {
            if (!allowed) return;
            // Close the detail screen if it is still shown, then show the premium prompt.
            activity.getWindow().getDecorView().postDelayed(() -> {
                // Checked inside the delayed task because the activity may finish during the 150
                // ms wait.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (detail.isAttachedToWindow()) activity.onBackPressed();
                TvPremium.show(activity);
            }, 150);
        });
    }

    private static Activity activity(Context c) {
        return TvHome.activity(c);
    }

    public static void heroItems(Object adapter, List<?> items) {
        try {
            // Forwards only when tv is set and an adapter is given; errors are swallowed so
            // binding the list continues.
            if (adapter != null && tv) TvHome.items(adapter, items);
        } catch (Throwable ignored) {
        }
    }

    public static boolean mainKey(Activity a, KeyEvent e) {
        try {
            // A thrown error gives false, the same result as a key TvHome did not handle.
            return on(a) && TvHome.key(a, e);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Dialogs get the same ring and sweep as activities, with a shorter 250 ms first-focus delay
     * because a dialog's tree is small.
     */
    public static void dialog(Dialog dialog) {
        try {
            if (dialog == null || !on(dialog.getContext())) return;
            Window window = dialog.getWindow();
            if (window == null) return;
            attach(window);
            firstFocus(window.getDecorView(), 250);
        } catch (Throwable ignored) {
        }
    }

    private static void attach(Window window) {
        if (window == null) return;
        View root = window.getDecorView();
        // Set.add returns false for a decor view already present, so listeners are registered only
        // once per window.
        if (!ATTACHED.add(root)) return;
        ViewTreeObserver observer = root.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View old, View now) {
                // Unmarking the old view first leaves the ring only on the newly focused view.
                unmark(old);
                mark(now);
            }
        });
        // One Runnable instance is reused so removeCallbacks can cancel the pending run; a burst
        // of layout passes thus collapses into a single sweep 250 ms after the last pass.
        Runnable task = () -> sweep(root);
        observer.addOnGlobalLayoutListener(() -> {
            root.removeCallbacks(task);
            root.postDelayed(task, 250);
        });
        // Sweeps once straight away instead of waiting for a layout pass.
        root.post(task);
    }

    /**
     * Breadth-first walk that changes views in place; invisible views are skipped along with their
     * whole subtree, since their children are never queued.
     */
    private static void sweep(View root) {
        try {
            hide(root, "groupSettings");
            hide(root, "scan");
            View content = root.findViewById(android.R.id.content);
            // Prefers the content view's context and falls back to the root's; with no activity
            // the class name is empty, so neither screen-specific branch runs.
            Activity activity = activity((content != null ? content : root).getContext());
            String klass = activity == null ? "" : activity.getClass().getName();
            if (MAIN.equals(klass)) {
                TvHome.hideBottomBar(root);
                TvHome.topBar(root);
            } else if (PLAYER.equals(klass)) {
                hide(root, "lock");
                hide(root, "vtRotate");
            }
            int count = 0;
            ArrayDeque<View> queue = new ArrayDeque<>();
            queue.add(root);
            while (!queue.isEmpty() && count++ < MAX_SWEEP) {
                View view = queue.poll();
                if (view.getVisibility() != View.VISIBLE) continue;
                // Hero rows are handed to TvHome.hero on every sweep, so TvHome.hero runs again
                // for the same row on later sweeps.
                if (inList(view) && banner(view)) TvHome.hero(view);
                // Clickable, enabled views are made focusable so the D-pad can reach them and they
                // can receive the ring.
                if (view.isClickable() && view.isEnabled() && !view.isFocusable())
                    view.setFocusable(true);
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    // Do not descend into groups that block focus for their children.
                    if (group.getDescendantFocusability() != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                        for (int i = 0; i < group.getChildCount(); i++)
                            queue.add(group.getChildAt(i));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // A list row whose first child is a ViewPager2 is treated as the hero banner.
    private static boolean banner(View view) {
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        // An empty group is never a banner; the check goes by class-name suffix only.
        return group.getChildCount() != 0 && group.getChildAt(0).getClass().getName().endsWith("ViewPager2");
    }

    private static boolean inList(View view) {
        ViewParent parent = view.getParent();
        // Matched by class-name suffix, so any parent whose class name ends in RecyclerView
        // qualifies.
        return parent != null && parent.getClass().getName().endsWith("RecyclerView");
    }

    private static void hide(View root, String name) {
        View view = PlayerInteraction.find(root, name);
        // The named view is looked up through PlayerInteraction.find, and visibility changes only
        // when the view is not already GONE.
        if (view != null && view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
    }

    private static void mark(View view) {
        if (view == null || MARKED.contains(view)) return;
        try {
            Context c = view.getContext();
            int width = c.getResources().getDisplayMetrics().widthPixels;
            int height = c.getResources().getDisplayMetrics().heightPixels;
            // Skip views that fill most of the screen.
            if (view.getWidth() > width * 0.8f && view.getHeight() > height * 0.6f) return;
            GradientDrawable ring = new GradientDrawable();
            ring.setColor(0x00000000);
            ring.setCornerRadius(dp(c, view instanceof EditText ? 8 : 12));
            ring.setStroke(dp(c, 3), GOLD);
            // The old foreground, null included, is saved before the ring replaces it, so unmark
            // can put it back.
            OLD_FOREGROUND.put(view, view.getForeground());
            view.setForeground(ring);
            MARKED.add(view);
            // Only poster-sized controls get the small scale change.
            boolean poster = view.getWidth() > 0 && view.getWidth() < width * 0.45f
                    && view.getHeight() < height * 0.45f && !(view instanceof EditText);
            if (poster) view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(140).start();
        } catch (Throwable ignored) {
        }
    }

    private static void unmark(View view) {
        // MARKED.remove returns false for views this code never marked, so their foreground and
        // scale are left alone.
        if (view == null || !MARKED.remove(view)) return;
        try {
            view.setForeground(OLD_FOREGROUND.remove(view));
            view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * After the delay, a shown focused view other than the root just gets the ring. Otherwise the
     * content is swept first, so clickable views are focusable before focus is requested downward.
     */
    private static void firstFocus(View root, long delay) {
        root.postDelayed(() -> {
            try {
                View current = root.findFocus();
                if (current != null && current != root && current.isShown()) {
                    mark(current);
                    return;
                }
                View content = root.findViewById(android.R.id.content);
                if (content instanceof ViewGroup) {
                    sweep(content);
                    content.requestFocus(View.FOCUS_DOWN);
                }
            } catch (Throwable ignored) {
            }
        }, delay);
    }

    /**
     * Returns true when the key is consumed; only acts while the named player view is shown.
     */
    public static boolean playerKey(Activity activity, KeyEvent event) {
        try {
            if (activity == null || event == null || !on(activity)) return false;
            View root = activity.getWindow().getDecorView();
            View player = PlayerInteraction.find(root, "playerView");
            if (player == null || !player.isShown()) return false;
            View current = root.findFocus();
            // True when no visible control other than the player itself holds focus.
            boolean controlsVisible = current == null || current == player || current == root
                    || !current.isShown();
            int code = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left and right seek only when no other control holds focus, so D-pad navigation
                // between focused controls still works.
                if (!controlsVisible) return false;
                // Only ACTION_DOWN seeks, but the release is consumed too; each repeated down
                // seeks another 10 s.
                if (down) seek(activity, player, code == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? 10000L : -10000L);
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                // Media keys seek whatever holds focus.
                if (down) seek(activity, player, code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        ? 10000L : -10000L);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // A focused control keeps its own click; otherwise tap the
                // player when the key is released.
                if (!controlsVisible) return false;
                // The press is consumed and the tap is sent on the first release only.
                if (!down && event.getRepeatCount() == 0) tap(activity, player);
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void seek(Activity activity, View player, long delta) throws Exception {
        // The engine is taken from the player's getPlayer; the two numbers read from it are used
        // as current position and duration in milliseconds.
        Object engine = call(player, "getPlayer", new Class<?>[0]);
        if (engine == null) return;
        long current = ((Number) call(engine, "getCurrentPosition", new Class<?>[0])).longValue();
        long duration = ((Number) call(engine, "getDuration", new Class<?>[0])).longValue();
        // For example, current 55000 plus 10000 gives 65000, which a duration of 60000 clamps to
        // 59000; the label then reads "+10 seconds", then "0:59 / 1:00". A current of 5000 minus
        // 10000 floors at 0.
        long target = Math.max(0L, current + delta);
        if (duration > 0L) target = Math.min(target, Math.max(0L, duration - 1000L));
        call(engine, "seekTo", new Class<?>[]{long.class}, target);
        showSeek(activity, (delta < 0L ? "−" : "+") + Math.abs(delta / 1000L) + " seconds\n"
                + time(target) + (duration > 0L ? " / " + time(duration) : ""));
    }

    private static void tap(Activity activity, View player) {
        int[] pos = new int[2];
        player.getLocationInWindow(pos);
        // Dispatch a real down/up touch sequence at the center of the player view.
        float x = pos[0] + player.getWidth() / 2f;
        float y = pos[1] + player.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Both events share one down time; the up is stamped 60 ms later so the pair reads as a
        // short tap.
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent up = MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(up);
        up.recycle();
    }

    /**
     * Builds the label only when the content view is a FrameLayout, otherwise shows nothing; the
     * label stays up for 1.1 s after the latest seek.
     */
    private static void showSeek(Activity activity, String text) {
        TextView label = SEEK_LABELS.get(activity);
        if (label == null) {
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof FrameLayout)) return;
            label = new TextView(activity);
            label.setTextColor(Color.WHITE);
            label.setTextSize(20);
            label.setGravity(Gravity.CENTER);
            int pad = dp(activity, 16);
            label.setPadding(pad * 2, pad, pad * 2, pad);
            GradientDrawable back = new GradientDrawable();
            back.setColor(0xCC000000);
            back.setCornerRadius(dp(activity, 16));
            label.setBackground(back);
            ((FrameLayout) content).addView(label, new FrameLayout.LayoutParams(
                    -2, -2, Gravity.CENTER));
            SEEK_LABELS.put(activity, label);
        }
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        label.bringToFront();
        // The tag holds the hide Runnable, created once per label, so removeCallbacks cancels the
        // previous hide and repeated seeks extend the display.
        Runnable hide = (Runnable) label.getTag();
        if (hide == null) {
            TextView shown = label;
            hide = () -> shown.setVisibility(View.GONE);
            label.setTag(hide);
        }
        label.removeCallbacks(hide);
        label.postDelayed(hide, 1100);
    }

    /**
     * Returns false when not on TV, when the URL is empty, or on any build error; otherwise shows
     * a QR panel with a focused Close button and starts polling.
     */
    static boolean showSignInCode(Activity activity, String url) {
        if (activity == null || !on(activity) || url == null || url.isEmpty()) return false;
        try {
            Bitmap qr = qr(url, dp(activity, 260));
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            content.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
            GradientDrawable panel = new GradientDrawable();
            panel.setColor(0xFF151922);
            panel.setCornerRadius(dp(activity, 22));
            panel.setStroke(dp(activity, 1), 0x33F5C451);
            content.setBackground(panel);
            content.addView(label(activity, "Sign in with your phone", 22, true));
            TextView explain = label(activity, "Scan this code with your phone camera, sign in and approve this TV. The TV connects by itself.", 15, false);
            LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(dp(activity, 340), -2);
            explainParams.topMargin = dp(activity, 8);
            content.addView(explain, explainParams);

            ImageView image = new ImageView(activity);
            image.setImageBitmap(qr);
            image.setBackgroundColor(Color.WHITE);
            image.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(activity, 260), dp(activity, 260));
            imageParams.topMargin = dp(activity, 16);
            content.addView(image, imageParams);

            TextView link = label(activity, "Waiting for approval…", 14, false);
            link.setTextColor(GOLD);
            LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-2, -2);
            linkParams.topMargin = dp(activity, 12);
            content.addView(link, linkParams);

            TextView close = label(activity, "Close", 16, true);
            close.setFocusable(true);
            close.setClickable(true);
            close.setPadding(dp(activity, 28), dp(activity, 10), dp(activity, 28), dp(activity, 10));
            GradientDrawable button = new GradientDrawable();
            button.setColor(0xFF242A36);
            button.setCornerRadius(dp(activity, 24));
            close.setBackground(button);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
            buttonParams.topMargin = dp(activity, 16);
            content.addView(close, buttonParams);

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(content)
                    .setCancelable(true)
                    .create();
            close.setOnClickListener(view -> dialog.dismiss());
            dialog.show();
            // Window settings are applied after show, when the window exists; a transparent
            // background lets the rounded panel's corners show.
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogWindow.setLayout(-2, -2);
            }
            // Gives the sign-in dialog the same focus ring and sweep as other dialogs.
            dialog(dialog);
            close.requestFocus();

            // The one-element array lets the lambda re-post itself.
            final Runnable[] poller = new Runnable[1];
            poller[0] = () -> {
                // Polling stops for good once the dialog is dismissed or the activity is
                // finishing.
                if (!dialog.isShowing() || activity.isFinishing()) return;
                try {
                    // Reads the activity's api field; signedIn true closes the dialog, a false
                    // hasChallenge shows the expiry text and stops polling, and otherwise the
                    // activity's poll runs. Errors fall through to another try in 5 s.
                    Object api = field(activity, "api");
                    boolean linked = api != null && (boolean) call(api, "signedIn", new Class<?>[0]);
                    if (linked) {
                        dialog.dismiss();
                        return;
                    }
                    boolean active = api != null && (boolean) call(api, "hasChallenge", new Class<?>[0]);
                    if (!active) {
                        link.setText("This code has expired. Close it and choose website sign-in again.");
                        return;
                    }
                    call(activity, "poll", new Class<?>[0]);
                } catch (Throwable ignored) {
                }
                content.postDelayed(poller[0], 5000);
            };
            content.postDelayed(poller[0], 5000);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Package-visible entry to the QR builder for other classes.
     */
    static Bitmap qrCode(String text, int size) throws Exception {
        return qr(text, size);
    }

    /**
     * MARGIN 0 leaves out the quiet zone, which the ImageView's 10 dp white padding provides;
     * width and height are read back from the matrix rather than assumed equal to size.
     */
    private static Bitmap qr(String url, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE,
                size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Set modules become opaque black and the rest opaque white, stored row by row at
            // index y * width + x.
            for (int x = 0; x < width; x++) pixels[row + x] = matrix.get(x, y)
                    ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Bold labels get white text, the others light grey; all are centered.
     */
    private static TextView label(Context context, String text, int sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(bold ? 0xFFFFFFFF : 0xFFB9BCC4);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Walks up the superclasses because getDeclaredField sees only one class's own fields; returns
     * null when no class declares the name.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> owner = target.getClass();
        while (owner != null) {
            try {
                Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Declared methods are searched up the class chain first, including private ones. The final
     * getMethod call also finds inherited public interface methods, and it throws when nothing
     * matches.
     */
    private static Object call(Object target, String name, Class<?>[] types,
            Object... values) throws Exception {
        Class<?> owner = target.getClass();
        while (owner != null) {
            try {
                Method m = owner.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, values);
            } catch (NoSuchMethodException ignored) {
                owner = owner.getSuperclass();
            }
        }
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, values);
    }

    /**
     * Hours appear only when nonzero; for example 3725000 ms gives 1:02:05 and 59000 gives 0:59,
     * while negative input clamps to 0:00.
     */
    private static String time(long ms) {
        long s = Math.max(0L, ms / 1000L);
        long hours = s / 3600L;
        long minutes = (s / 60L) % 60L;
        long seconds = s % 60L;
        return hours > 0L ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Rounds to whole pixels; at density 2.0, 16 dp becomes 32 px.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
}
