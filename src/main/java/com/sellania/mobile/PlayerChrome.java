/*
 * Wires the player screen's controls once its layout exists: an audio-track chooser, a season
 * button, picture-in-picture, resize, speed, rotate and subtitle padding, plus a touch surface for
 * seeking, brightness and volume. bind is the entry point. It looks up each view with Bridge.find
 * and skips any that is absent, then passes work to bindAdvancedControls, CinemaBufferWatch and
 * CinemaControls. Player objects are reached by reflection, and each reflective step is wrapped so
 * that a failure shows a message, falls back, or is dropped instead of crashing. The activity
 * field s0 gates every gesture.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlayerChrome {
    public static void bind(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bridge.click(root, "vtAudio", () -> audio(activity, Bridge.find(root, "vtAudio")));
        Bridge.click(root, "vtSeason", () -> {
            View chip = Bridge.find(root, "episodeChip");
            // The season button has no list of its own and only forwards to the episode chip when
            // that chip is showing, so a hidden or missing chip gives the message instead.
            if (chip != null && chip.getVisibility() == View.VISIBLE) chip.performClick();
            else Bridge.message(activity, "This title has no season selection.");
        });
        View season = Bridge.find(root, "vtSeason");
        // The button stays visible only when the intent extra media_type is "TV", ignoring case; a
        // missing extra is null, so equalsIgnoreCase fails and the button is hidden.
        if (season != null && !"TV".equalsIgnoreCase(activity.getIntent().getStringExtra("media_type"))) season.setVisibility(View.GONE);
        bindAdvancedControls(activity, root);
        CinemaBufferWatch.bind(activity);
        View gestureView = Bridge.find(root, "volumeGesture");
        // Without the gesture surface there is nothing more to wire, so the seek, brightness and
        // volume handling is skipped entirely.
        if (gestureView == null) return;
        final View target = gestureView;
        final AudioManager sound = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final GestureDetector doubleTap = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent event) {
                // A double tap on the left half passes -10000L to seekBy and one on the right half
                // passes 10000L; this is skipped while locked is true, and any reflective failure is
                // ignored.
                try { if (!(boolean) Bridge.field(activity, "locked")) Bridge.invoke(activity, "seekBy", event.getX() < target.getWidth() / 2? -10000L: 10000L); } catch (Exception ignored) {}
                return true;
            }
        });
        final View player = root;
        // Vertical drags: left half adjusts screen brightness, right half adjusts media volume.
        target.setOnTouchListener(new View.OnTouchListener() {
            // These hold the values captured at ACTION_DOWN, and each later move is measured from
            // them rather than from the previous event.
            float y, x, brightness; int volume; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent event) {
                // While locked is true, returning false lets touches pass through untouched, and the
                // double-tap detector never sees them.
                try { if ((boolean) Bridge.field(activity, "locked")) return false; } catch (Exception ignored) {}
                // The detector is fed every event before the drag logic runs, so double taps are
                // recognised alongside drags.
                doubleTap.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    y = event.getY(); x = event.getX(); moved = false;
                    brightness = activity.getWindow().getAttributes().screenBrightness;
                    // A negative window brightness means the window follows the system setting, so
                    // the start value is read from that setting on its 0 to 255 scale; 128 gives
                    // about 0.5. If the read fails, 0.5 is used.
                    if (brightness < 0) { try { brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f; } catch (Exception ignored) { brightness = 0.5f; } }
                    volume = sound.getStreamVolume(AudioManager.STREAM_MUSIC); return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Up is positive, as a fraction of the view height, and max(1, …) avoids
                    // dividing by zero before layout. Dragging up 200px on a 1000px view gives dy
                    // = 0.2.
                    float dy = (y - event.getY()) / Math.max(1, v.getHeight());
                    // Movement under 20px from the start point is ignored until the first real
                    // drag, which keeps a tap from nudging the level; after that, moved stays true
                    // and small moves count.
                    if (Math.abs(y - event.getY()) < 20 && !moved) return true; moved = true;
                    if (x < v.getWidth() / 2) {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        // With dy 0.2 and a start of 0.5, brightness becomes 0.7. It is clamped to
                        // [0.03, 1] so the screen never goes fully dark.
                        params.screenBrightness = Math.max(0.03f, Math.min(1f, brightness + dy)); activity.getWindow().setAttributes(params);
                    } else {
                        int max = sound.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // With max 15 and dy 0.2, round(3) is added to the starting volume and the
                        // result is clamped to 0..max. Flag 0 shows no system volume UI.
                        sound.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume + Math.round(max * dy))), 0);
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The listener consumes every event, so a tap that never became a drag is
                    // passed on as a click on playerView.
                    if (!moved) { View playerView = Bridge.find(player, "playerView"); if (playerView != null) playerView.performClick(); }
                    return true;
                }
                // Other actions, such as cancel, are consumed as well, so they never reach the
                // views beneath.
                return true;
            }
        });
    }

    private static void bindAdvancedControls(Activity activity, View root) {
        View topView = Bridge.find(root, "topChrome");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && topView instanceof LinearLayout) {
            LinearLayout top = (LinearLayout) topView;
            boolean present = false;
            // The tag marks a button that was already added, so binding again does not add a
            // second PiP button.
            for (int i = 0; i < top.getChildCount(); i++) if ("movies-sellania-pip".equals(top.getChildAt(i).getTag())) present = true;
            if (!present) {
                TextView pip = new TextView(activity);
                pip.setTag("movies-sellania-pip");
                pip.setText("PiP");
                pip.setTextColor(0xFFFFFFFF);
                pip.setTextSize(13f);
                // Converts 10dp to pixels; at density 2.0 this gives 20px of padding on every
                // side.
                int pad = Math.round(10 * activity.getResources().getDisplayMetrics().density);
                pip.setPadding(pad, pad, pad, pad);
                pip.setContentDescription("Picture in Picture");
                pip.setOnClickListener(ignored -> Pip.enter(activity));
                top.addView(pip);
            }
        }

        final View fit = Bridge.find(root, "fit");
        final View screen = Bridge.find(root, "playerView");
        if (fit != null && screen != null) {
            // Cycles resize modes: fit (0) -> fill (3) -> zoom (4) -> fit.
            fit.setOnClickListener(ignored -> {
                try {
                    int mode = ((Number) screen.getClass().getMethod("getResizeMode").invoke(screen)).intValue();
                    // Any mode other than 0 or 3, such as 1, falls back to 0, so the cycle
                    // recovers from modes set elsewhere.
                    int next = mode == 0 ? 3
                        : mode == 3 ? 4
                        : 0;
                    screen.getClass().getMethod("setResizeMode", int.class).invoke(screen, next);
                    if (fit instanceof TextView) ((TextView) fit).setText(next == 0? "Fit":next == 3? "Fill":"Zoom");
                } catch (Exception exception) { Bridge.message(activity, "Resize is unavailable for this video."); }
            });
        }

        View speed = Bridge.find(root, "speed");
        if (speed != null && screen != null) {
            speed.setOnClickListener(ignored -> {
                // The two arrays are parallel: the dialog's index which selects both the speed and
                // the label shown afterwards, so they must keep the same order and length.
                final float[] values = new float[]{0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
                final String[] labels = new String[]{"0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×"};
                new AlertDialog.Builder(activity).setTitle("Playback speed").setItems(labels, (dialog, which) -> {
                    try {
                        Object exoPlayer = screen.getClass().getMethod("getPlayer").invoke(screen);
                        if (exoPlayer != null) {
                            exoPlayer.getClass().getMethod("setPlaybackSpeed", float.class).invoke(exoPlayer, values[which]);
                            if (speed instanceof TextView) ((TextView) speed).setText(labels[which]);
                        }
                    } catch (Exception exception) { Bridge.message(activity, "Playback speed could not be changed."); }
                }).show();
            });
        }
        View rotateButton = Bridge.find(root, "vtRotate");
        if (rotateButton instanceof TextView) {
            final TextView rotate = (TextView) rotateButton;
            rotate.setOnClickListener(new CinemaRotateClick(activity, rotate));
        }

        if (screen != null) {
            try {
                Object subtitles = screen.getClass().getMethod("getSubtitleView").invoke(screen);
                // Raises the subtitle baseline by 0.14 of the subtitle view's height; a failed
                // lookup just leaves the default.
                if (subtitles != null) subtitles.getClass().getMethod("setBottomPaddingFraction", float.class).invoke(subtitles, 0.14f);
            } catch (Exception ignored) {}
        }

        CinemaControls.bind(activity, root);
    }

    // Collects the playable audio tracks by reflection and opens the app's own track chooser.
    private static void audio(Activity activity, View anchor) {
        try {
            Object exoPlayer = Bridge.field(activity, "player");
            // player is null until playback has started, so the chooser is not opened before then.
            if (exoPlayer == null) { Bridge.message(activity, "Audio tracks appear when playback starts."); return; }
            Object tracks = Bridge.invoke(exoPlayer, "getCurrentTracks");
            List<?> groups = (List<?>) Bridge.field(tracks, "groups");
            ArrayList<Object> options = new ArrayList<>();
            Class<?> groupType = Class.forName("androidx.media3.common.Tracks$Group");
            Constructor<?> optionType = Class.forName("app.playback.AudioTrackOption").getConstructor(groupType, int.class, String.class);
            for (Object group : groups) {
                Object trackGroup = Bridge.field(group, "mediaTrackGroup");
                // Only groups whose type field equals 1 are offered; all others are skipped.
                if (((Number) Bridge.field(trackGroup, "type")).intValue() != 1) continue;
                int length = ((Number) Bridge.field(group, "length")).intValue();
                // Only track indexes for which isTrackSupported returns true are listed, each paired with its
                // group and index.
                for (int i = 0; i < length; i++) if ((boolean) groupType.getMethod("isTrackSupported", int.class).invoke(group, i)) {
                    Object format = groupType.getMethod("getTrackFormat", int.class).invoke(group, i);
                    String language = (String) Bridge.field(format, "language");
                    // A tag such as "en" becomes its name in the device locale, for example
                    // "English". A track with no tag is numbered by its position, so a third
                    // unnamed option reads "Audio 3".
                    String label = (language != null && !language.isEmpty()) ? Locale.forLanguageTag(language).getDisplayLanguage() : "Audio " + (options.size() + 1);
                    options.add(optionType.newInstance(group, i, label));
                }
            }
            // A chooser only makes sense with two or more choices: none means loading, one means
            // there is nothing to switch.
            if (options.size() < 2) {
                new AlertDialog.Builder(activity).setTitle("Audio").setMessage(options.isEmpty() ? "Audio information is loading." : "This stream has one available audio track.").setPositiveButton("OK", null).show();
                return;
            }
            Object listener = Class.forName("app.downloads2.ActionMenuListener").getConstructor(int.class, Object.class, Object.class).newInstance(5, activity, options);
            PopupMenu menu = new PopupMenu(activity, anchor);
            ((PopupMenu.OnMenuItemClickListener) listener).onMenuItemClick(menu.getMenu().add(0, 204, 0, "Audio"));
        } catch (Exception exception) {
            // Any reflective failure above falls back to clicking the settings view, if it exists.
            View settings = Bridge.find(activity.getWindow().getDecorView(), "settings");
            if (settings != null) settings.performClick();
        }
    }
}
