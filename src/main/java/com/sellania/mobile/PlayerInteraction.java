/*
 * Turns an activity's raw touches on a player view into player gestures. A horizontal swipe seeks.
 * A vertical swipe changes window brightness on the left half and volume on the right half. A
 * double tap jumps ten seconds and a long press plays at double speed. While the player is locked,
 * the screen takes every touch and only a tap on the unlock badge gets through. One Session per
 * activity is created on first use; dispatch feeds it each event, and Session.touch takes a
 * snapshot of the player on ACTION_DOWN and resets on UP, CANCEL or a second pointer. The player
 * is reached by reflection, so any step can throw; dispatch catches that and resets the session.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.nortano.app.ui.player.PlayerActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.WeakHashMap;

public final class PlayerInteraction {
    /**
     * Holds one gesture session per activity. dispatch and showCinemaVolume create entries,
     * hideFeedback reads them and release removes them.
     */
    private static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();

    private PlayerInteraction() {
    }

    /**
     * Looks a view up by its id resource name at runtime. Returns null when the name has no id in
     * the app package (getIdentifier gives 0) or when that id is not under parent.
     */
    static View find(View parent, String name) {
        int id = parent.getResources().getIdentifier(name, "id", parent.getContext().getPackageName());
        return id == 0 ? null : parent.findViewById(id);
    }

    /**
     * Converts dp to pixels with rounding; for example 16 dp at density 2.75 gives 44 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static void attachInline(View root) {
        InlineControls.attach(root);
    }

    /**
     * A true result means the gesture has claimed the event. On any exception the error is logged
     * and the session is cleared, and false is returned so the event goes on to the views as
     * usual.
     */
    public static boolean dispatch(Activity activity, MotionEvent event) {
        Session session = sessions.get(activity);
        if (session == null) {
            session = new Session(activity);
            sessions.put(activity, session);
        }
        try {
            return session.touch(activity, event);
        } catch (Exception error) {
            Log.w("SellaNiaPlayer", "Gesture unavailable", error);
            session.reset();
            return false;
        }
    }

    /**
     * Cancels the pending hides and puts the playback speed back before clearing state. Nulling
     * screen and feedback drops the session's view references.
     */
    public static void release(Activity activity) {
        Session session = sessions.remove(activity);
        if (session == null) return;
        if (session.feedback != null) session.feedback.removeCallbacks(session.hide);
        if (session.level != null) session.level.removeCallbacks(session.hideLevel);
        session.stopFast();
        session.reset();
        session.screen = null;
        session.feedback = null;
    }

    /**
     * Hides both overlays at once and ends the current gesture; delayed hides that are still
     * queued only set GONE again.
     */
    static void hideFeedback(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null) return;
        session.hide.run();
        session.hideLevel.run();
        session.reset();
    }

    /**
     * Shows the volume pill when the controller's volume changes outside a swipe. It does nothing
     * while locked, without a controller, without window focus or in picture-in-picture. screen is
     * looked up again because showLevel attaches the pill to it.
     */
    public static void showCinemaVolume(PlayerActivity activity) {
        if (activity.locked || activity.volumeController == null
            || !activity.hasWindowFocus() || activity.isInPictureInPictureMode()) return;
        Session session = sessions.get(activity);
        if (session == null) {
            session = new Session(activity);
            sessions.put(activity, session);
        }
        session.screen = find(activity.getWindow().getDecorView(), "playerView");
        session.showLevel(activity, false, activity.volumeController.getVolumeLevel(), 200);
    }

    private static final class Session {
        final WeakReference<Activity> owner;
        final GestureDetector detector;
        View screen;
        Object player;
        Object fastPlayer;
        /**
         * start, duration and preview are milliseconds from the player, read on ACTION_DOWN;
         * preview is the seek target shown while swiping.
         */
        long start;
        long duration;
        long preview;
        /**
         * Raw screen position of the ACTION_DOWN that started the gesture; swipe deltas are
         * measured from here.
         */
        float x;
        float y;
        /**
         * volume, maxVolume and brightness are the levels at ACTION_DOWN, so a swipe is always
         * applied to its starting level rather than added up event by event.
         */
        int volume;
        int maxVolume;
        float brightness;
        // 0 = undecided, 1 = horizontal seek, 2 = vertical level
        int mode;
        /**
         * candidate is set only when the down landed on the player and not on a control; while it
         * is false, every later event is passed on.
         */
        boolean candidate;
        /**
         * consumed means the gesture has claimed the touch, so the children get one cancel and
         * dispatch returns true.
         */
        boolean consumed;
        boolean cancelledChildren;
        /**
         * State of a possible tap on the locked screen: whether it is still within slop, whether
         * it began on the unlock badge, and where it began.
         */
        boolean lockedTap;
        boolean tappedUnlock;
        float lockX;
        float lockY;
        /**
         * While fast is set, the speed and pitch seen before are kept in fastBefore and fastPitch,
         * and fastPlayer is the object whose speed was changed, so stopFast can restore it.
         */
        boolean fast;
        float fastBefore = 1f;
        float fastPitch = 1f;
        TextView fastBadge;
        TextView feedback;
        PlayerLevel level;
        final Runnable hide = () -> {
            if (feedback != null) feedback.setVisibility(View.GONE);
        };
        final Runnable hideLevel = () -> {
            if (level != null) level.setVisibility(View.GONE);
        };

        Session(Activity activity) {
            owner = new WeakReference<>(activity);
            detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    Activity host = owner.get();
                    // Needs a known duration. The jump direction comes from which half of the
                    // player the raw tap falls in; for example, with the screen at x 0 and width
                    // 1080, a tap at 300 is left of 540 and gives −10000 ms.
                    if (host == null || player == null || locked(host) || duration <= 0) return false;
                    try {
                        int[] location = new int[2];
                        screen.getLocationOnScreen(location);
                        long delta = event.getRawX() < location[0] + screen.getWidth() / 2f
                                ? -10000L : 10000L;
                        // The current value comes from the player's getCurrentPosition; the sum goes through
                        // SeekMath.clamp with the duration.
                        long target = SeekMath.clamp(value(player, "getCurrentPosition") + delta, duration);
                        seek(player, target);
                        consumed = true;
                        show(host, (delta < 0 ? "\u221210 seconds" : "+10 seconds") + "\n" + time(target));
                        return true;
                    } catch (Exception error) {
                        return false;
                    }
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    Activity host = owner.get();
                    // Only fires before a swipe direction has been chosen and while the down is
                    // still a candidate. It is limited to an unlocked PlayerActivity that is not
                    // in picture-in-picture.
                    if (host == null || player == null || !candidate || mode != 0
                            || locked(host) || !(host instanceof PlayerActivity)
                            || host.isInPictureInPictureMode()) return;
                    if (startFast(host)) consumed = true;
                }
            });
            detector.setIsLongpressEnabled(true);
        }

        /**
         * Clears only the per-gesture flags. Fast mode and the overlays are ended separately,
         * through stopFast and the hide runnables.
         */
        void reset() {
            candidate = false;
            consumed = false;
            cancelledChildren = false;
            mode = 0;
            player = null;
        }

        boolean touch(Activity activity, MotionEvent event) throws Exception {
            if (locked(activity)) return touchWhileLocked(activity, event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A new down first ends any fast playback left over and clears the last gesture.
                stopFast();
                reset();
                View decor = activity.getWindow().getDecorView();
                screen = find(decor, "playerView");
                // Falls back to the inline player when the full player view is absent.
                if (screen == null) screen = find(decor, "inlinePlayer");
                // A down outside the player, or on a clickable control over it, returns false with
                // candidate still false, so the whole gesture goes to the views.
                if (!contains(screen, event.getRawX(), event.getRawY())) return false;
                if (interactive(decor, event.getRawX(), event.getRawY(), screen)) return false;
                player = invoke(screen, "getPlayer", new Class<?>[0]);
                if (player == null) return false;
                // Starting position and duration are read through the player's E and J methods;
                // the preview starts at the current position.
                start = value(player, "getCurrentPosition");
                duration = value(player, "getDuration");
                preview = start;
                x = event.getRawX();
                y = event.getRawY();
                candidate = true;
                AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // A PlayerActivity with its own volume controller uses that controller's 0–200
                // scale; otherwise the system music stream's own range is used.
                if (activity instanceof PlayerActivity host && host.volumeController != null) {
                    volume = host.volumeController.getVolumeLevel();
                    maxVolume = 200;
                } else {
                    volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
                // A negative window brightness means the window follows the system setting. That
                // setting (0–255, default 128) is then scaled to 0–1, so 128 gives about 0.5.
                brightness = activity.getWindow().getAttributes().screenBrightness;
                if (brightness < 0) brightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
            }
            if (!candidate) return false;
            // A second finger aborts the gesture. A synthetic cancel drops any pending double tap
            // or long press in the detector, and the result still reports whether the gesture had
            // already claimed the touch.
            if (event.getPointerCount() > 1) {
                stopFast();
                MotionEvent cancel = cancel(event);
                detector.onTouchEvent(cancel);
                cancel.recycle();
                if (consumed) cancelChildren(activity, event);
                boolean result = consumed;
                hide.run();
                hideLevel.run();
                reset();
                return result;
            }
            detector.onTouchEvent(event);
            // In fast mode movement is ignored, so a long press does not turn into a swipe.
            if (action == MotionEvent.ACTION_MOVE && !fast) {
                float dx = event.getRawX() - x;
                float dy = event.getRawY() - y;
                if (mode == 0) {
                    // The direction is settled only once movement passes 1.5 times the touch slop.
                    int next = SeekMath.direction(dx, dy,
                        ViewConfiguration.get(activity).getScaledTouchSlop() * 1.5f);
                    // A vertical direction is always taken. A horizontal one is taken only when
                    // the duration is known; otherwise the event is passed on and the mode stays
                    // undecided.
                    if (next != 0 && (next != 1 || duration > 0)) {
                        mode = next;
                        consumed = true;
                        // Stops scrolling parents from intercepting the rest of the swipe.
                        screen.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    else if (next != 0) return false;
                }
                if (mode == 1) {
                    preview = SeekMath.swipe(start, dx, screen.getWidth(), duration);
                    // Integer division truncates toward zero, so a preview 2500 ms back reads "-2
                    // seconds" and no change reads "+0 seconds".
                    long seconds = (preview - start) / 1000L;
                    show(activity, time(preview) + " / " + time(duration)
                        + "\n" + (seconds >= 0 ? "+" : "") + seconds + " seconds");
                } else if (mode == 2) {
                    // A swipe up the full height of the player gives +1.2; for example, a height
                    // of 600 px and dy of −300 gives +0.6.
                    float delta = -dy / Math.max(1, screen.getHeight()) * 1.2f;
                    int[] bounds = new int[2];
                    screen.getLocationOnScreen(bounds);
                    // The side is picked from the down position, so crossing the middle during a
                    // swipe does not switch between brightness and volume.
                    if (x < bounds[0] + screen.getWidth() / 2f) {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        // Clamped to 0.03–1; from 0.5 with delta 0.6 the sum is 1.1, which becomes
                        // 1.0 and shows as 100.
                        params.screenBrightness = Math.max(0.03f, Math.min(1f, brightness + delta));
                        activity.getWindow().setAttributes(params);
                        showLevel(activity, true, Math.round(params.screenBrightness * 100), 100);
                    } else if (activity instanceof PlayerActivity host && host.volumeController != null) {
                        // On the 0–200 scale, volume 100 with delta 0.6 gives 160. setVolume is
                        // called only when the value changes.
                        int next = Math.max(0, Math.min(200, volume + Math.round(delta * 100)));
                        if (next != host.volumeController.getVolumeLevel()) host.volumeController.setVolume(next);
                        showLevel(activity, false, host.volumeController.getVolumeLevel(), 200);
                    } else {
                        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        // With a stream maximum of 15, volume 5 and delta 0.6 give 5 + 9 = 14,
                        // shown as round(1400/15) = 93 percent.
                        int next = Math.max(0, Math.min(maxVolume, volume + Math.round(maxVolume * delta)));
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
                        showLevel(activity, false, Math.round(next * 100f / Math.max(1, maxVolume)), 100);
                    }
                }
            }
            // Sent after claiming, so views that already received the down get one cancel instead
            // of a tap.
            if (consumed) cancelChildren(activity, event);
            boolean result = consumed;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The seek is applied only on UP in seek mode; a cancel drops the preview. Fast
                // mode ends on either UP or CANCEL.
                if (fast) stopFast();
                else if (mode == 1 && action == MotionEvent.ACTION_UP) seek(player, preview);
                if (screen != null && screen.getParent() != null) {
                    screen.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Ending the gesture shortens the remaining display to 850 ms for the text and 750
                // ms for the pill.
                if (feedback != null) {
                    feedback.removeCallbacks(hide);
                    feedback.postDelayed(hide, 850);
                }
                if (level != null && level.getVisibility() == View.VISIBLE) {
                    level.removeCallbacks(hideLevel);
                    level.postDelayed(hideLevel, 750);
                }
                reset();
            }
            return result;
        }

        /**
         * Uses the PlayerActivity's player field when present and otherwise the session's player, then
         * reads its playback parameters. Returns false if the speed is already 2 or
         * more or if any reflective step fails. The earlier speed and pitch are saved so stopFast
         * can put them back.
         */
        boolean startFast(Activity activity) {
            try {
                Object owner = activity instanceof PlayerActivity
                    ? Bridge.field(activity, "player") : null;
                if (owner == null) owner = player;
                PlaybackParameters playback = ((Player) owner).getPlaybackParameters();
                float before = playback.speed;
                float pitch = playback.pitch;
                if (before >= 2f) return false;
                speed(owner, 2f, pitch);
                fast = true;
                fastPlayer = owner;
                fastBefore = before;
                fastPitch = pitch;
                hide.run();
                hideLevel.run();
                fastBadge(activity);
                if (screen != null) screen.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            } catch (Throwable error) {
                return false;
            }
        }

        /**
         * The flag is cleared first, so repeated calls do nothing even when restoring throws;
         * failures to restore are ignored.
         */
        void stopFast() {
            if (!fast) return;
            fast = false;
            try {
                if (fastPlayer != null) speed(fastPlayer, fastBefore, fastPitch);
            } catch (Throwable ignored) {
            }
            fastPlayer = null;
            if (fastBadge != null) fastBadge.setVisibility(View.GONE);
        }

        void fastBadge(Activity activity) {
            // The badge is shown only when the player view is a FrameLayout. It is rebuilt if it
            // still sits in an older parent.
            if (!(screen instanceof FrameLayout frame)) return;
            if (fastBadge == null || fastBadge.getParent() != frame) {
                if (fastBadge != null && fastBadge.getParent() instanceof ViewGroup old) {
                    old.removeView(fastBadge);
                }
                fastBadge = new TextView(activity);
                fastBadge.setText("2×  ▶▶");
                fastBadge.setTextColor(0xffffffff);
                fastBadge.setTextSize(15);
                fastBadge.setTypeface(Typeface.DEFAULT_BOLD);
                fastBadge.setPadding(dp(activity, 16), dp(activity, 7), dp(activity, 16), dp(activity, 7));
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(0x99000000);
                shape.setCornerRadius(dp(activity, 18));
                fastBadge.setBackground(shape);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                params.topMargin = dp(activity, 28);
                frame.addView(fastBadge, params);
            }
            fastBadge.setVisibility(View.VISIBLE);
            fastBadge.bringToFront();
        }

        /**
         * A tap is a single-pointer down and up within touch slop. A tap that starts and ends on
         * the unlock badge clicks it; any other tap goes to CinemaControls.revealUnlock.
         */
        boolean touchWhileLocked(Activity activity, MotionEvent event) {
            int action = event.getActionMasked();
            View badge = find(activity.getWindow().getDecorView(), "lockedBadge");
            if (action == MotionEvent.ACTION_DOWN) {
                reset();
                lockX = event.getRawX();
                lockY = event.getRawY();
                lockedTap = true;
                tappedUnlock = contains(badge, lockX, lockY);
            } else if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() > 1) {
                lockedTap = false;
            } else if (lockedTap) {
                int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                float dx = event.getRawX() - lockX;
                float dy = event.getRawY() - lockY;
                // Squared distance is compared with squared slop; with a slop of 8, a move of (6,
                // 6) gives 72 > 64 and so is no longer a tap.
                if (dx * dx + dy * dy > slop * slop) lockedTap = false;
                if (action == MotionEvent.ACTION_UP && lockedTap) {
                    lockedTap = false;
                    if (tappedUnlock && contains(badge, event.getRawX(), event.getRawY())) {
                        badge.performClick();
                    } else {
                        CinemaControls.revealUnlock(badge);
                    }
                }
            }
            // The locked screen consumes every event.
            return true;
        }

        /**
         * Returns a copy whose action is CANCEL; the caller must recycle it.
         */
        MotionEvent cancel(MotionEvent event) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            return cancel;
        }

        /**
         * Sends the cancel through the window's normal dispatch so the views see their touch end.
         * The flag keeps this to once per gesture.
         */
        void cancelChildren(Activity activity, MotionEvent event) {
            if (cancelledChildren) return;
            MotionEvent cancel = cancel(event);
            activity.getWindow().superDispatchTouchEvent(cancel);
            cancel.recycle();
            cancelledChildren = true;
        }

        /**
         * Hides the level pill first, so only one overlay shows at a time. The centered label is
         * made lazily and hides itself 1200 ms after its last update.
         */
        void show(Activity activity, String text) {
            hideLevel.run();
            if (!(screen instanceof FrameLayout frame)) return;
            if (feedback == null || feedback.getParent() != frame) {
                if (feedback != null && feedback.getParent() instanceof ViewGroup old) {
                    old.removeView(feedback);
                }
                feedback = new TextView(activity);
                feedback.setTextColor(0xffffffff);
                feedback.setTextSize(16);
                feedback.setGravity(Gravity.CENTER);
                feedback.setPadding(dp(activity, 14), dp(activity, 9),
                    dp(activity, 14), dp(activity, 9));
                feedback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(0x99000000);
                shape.setCornerRadius(dp(activity, 10));
                feedback.setBackground(shape);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                frame.addView(feedback, params);
            }
            feedback.removeCallbacks(hide);
            feedback.setText(text);
            feedback.setVisibility(View.VISIBLE);
            feedback.bringToFront();
            feedback.postDelayed(hide, 1200);
        }

        /**
         * Hides the text label and attaches the pill to the player frame. Its height is up to 144
         * dp, limited to the frame height minus 32 dp. For example, a frame 160 dp tall gives a
         * 128 dp pill; a frame 100 dp tall gives 68 dp, which is under 74, so the call returns
         * without showing it. Brightness goes on the left and volume on the right, and it hides
         * after 1000 ms.
         */
        void showLevel(Activity activity, boolean brightnessLevel, int value, int max) {
            if (!(screen instanceof FrameLayout frame)) return;
            hide.run();
            if (level == null) level = new PlayerLevel(activity);
            if (level.getParent() != frame) {
                if (level.getParent() instanceof ViewGroup old) old.removeView(level);
                frame.addView(level);
            }
            int inset = dp(activity, 16);
            int height = Math.min(dp(activity, 144), frame.getHeight() - inset * 2);
            if (height < dp(activity, 74)) return;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(activity, 50), height,
                Gravity.CENTER_VERTICAL | (brightnessLevel ? Gravity.LEFT : Gravity.RIGHT));
            params.leftMargin = inset;
            params.rightMargin = inset;
            level.setLayoutParams(params);
            level.setLevel(brightnessLevel, value, max);
            level.setVisibility(View.VISIBLE);
            level.bringToFront();
            level.removeCallbacks(hideLevel);
            level.postDelayed(hideLevel, 1000);
        }
    }

    private static Object invoke(Object target, String name, Class<?>[] types,
                                 Object... args) throws Exception {
        // getMethod finds only public methods, inherited ones included.
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Accepts any numeric return type and widens it to long.
     */
    private static long value(Object player, String name) throws Exception {
        return ((Number) invoke(player, name, new Class<?>[0])).longValue();
    }

    private static void seek(Object player, long position) throws Exception {
        // Calls the player's seekTo(long) with the target position.
        invoke(player, "seekTo", new Class<?>[]{long.class}, position);
    }

    private static void speed(Object player, float speed, float pitch) throws Exception {
        ((Player) player).setPlaybackParameters(new PlaybackParameters(speed, pitch));
    }

    /**
     * Null or hidden views never contain the point. Raw coordinates are truncated to int and
     * checked against the on-screen visible rectangle.
     */
    private static boolean contains(View view, float x, float y) {
        Rect bounds = new Rect();
        return view != null && view.isShown() && view.getGlobalVisibleRect(bounds)
            && bounds.contains((int) x, (int) y);
    }

    /**
     * Checks children from last to first before the view itself, so a clickable control inside the
     * player or its control view counts even though those two are never interactive themselves.
     */
    private static boolean interactive(View view, float x, float y, View screen) {
        if (!contains(view, x, y)) return false;
        boolean group = view instanceof ViewGroup;
        if (group) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (interactive(parent.getChildAt(i), x, y, screen)) return true;
            }
        }
        if (view == screen || view.getClass().getName().contains("PlayerControlView")) {
            return false;
        }
        // A nearly full-screen wrapper group is not treated as interactive.
        if (group && view.getWidth() >= screen.getWidth() * 0.8f
                && view.getHeight() >= screen.getHeight() * 0.8f) return false;
        // Focusable counts only for leaf views, so focusable layout groups do not block gestures.
        return view instanceof SeekBar || view.isClickable()
            || view.isLongClickable() || (!group && view.isFocusable());
    }

    private static boolean locked(Activity activity) {
        return activity instanceof PlayerActivity host && host.locked;
    }

    /**
     * Negative times show as zero; 3725000 ms gives "1:02:05" and 65000 ms gives "01:05".
     */
    private static String time(long ms) {
        long total = Math.max(0, ms) / 1000L;
        return total >= 3600
            ? String.format(Locale.US, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
            : String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }
}
