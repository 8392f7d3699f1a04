/*
 * Drives picture-in-picture for an activity whose media3 PlayerView is found by the name
 * playerView. params builds a 16:9 configuration with one play/pause RemoteAction whose icon
 * follows the current playback state; attach applies it and refreshes it every 3 seconds, while
 * enter and leaving put the activity into picture-in-picture on request or when it goes to the
 * background on Android 8 to 11. modeChanged hides the player's controls while in
 * picture-in-picture and keeps one broadcast receiver per activity that toggles playback when the
 * action is tapped.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import androidx.media3.exoplayer.ExoPlayer;
import com.sellania.movies.tv.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

/** Picture-in-picture controls for the activity's player view. */
public final class Pip {
  static final String ACTION = "com.sellania.mobile.PIP_PLAY_PAUSE";
  /**
   * Marks a view whose refresh loop is already running, so repeated attach calls start only one.
   */
  private static final int TAG_KEY = R.id.vt_pip_auto_tag;
  private static final WeakHashMap<Activity, BroadcastReceiver> RECEIVERS = new WeakHashMap<>();
  private Pip() {}

  static boolean supported(Activity activity) {
    return Build.VERSION.SDK_INT >= 26
        && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  private static PlayerView view(Activity activity) {
    View page = activity.getWindow().getDecorView();
    View found = PlayerInteraction.find(page, "playerView");
    return found instanceof PlayerView ? (PlayerView) found : null;
  }

  private static ExoPlayer player(Activity activity) {
    PlayerView view = view(activity);
    Player player = view == null ? null : view.getPlayer();
    // Only a player of type ExoPlayer is used; any other type gives null.
    return player instanceof ExoPlayer ? (ExoPlayer) player : null;
  }

  private static boolean playing(Activity activity) {
    try {
      ExoPlayer player = player(activity);
      // Reports not playing when the player is missing or the check throws.
      return player != null && player.isPlaying();
    } catch (RuntimeException error) {
      return false;
    }
  }

  private static android.app.PictureInPictureParams params(Activity activity, boolean autoEnter) {
    android.app.PictureInPictureParams.Builder builder =
        new android.app.PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
    ArrayList<RemoteAction> actions = new ArrayList<>();
    boolean playing = playing(activity);
    Intent intent = new Intent(ACTION).setPackage(activity.getPackageName());
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent across
    // refreshes; setPackage keeps the broadcast inside this app.
    PendingIntent pending = PendingIntent.getBroadcast(activity, 28777, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Icon icon = Icon.createWithResource(activity,
        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    actions.add(new RemoteAction(icon, playing ? "Pause" : "Play",
        playing ? "Pause" : "Play", pending));
    builder.setActions(actions);
    if (Build.VERSION.SDK_INT >= 31) builder.setAutoEnterEnabled(autoEnter);
    return builder.build();
  }

  public static void attach(Activity activity) {
    CinemaCutout.apply(activity);
    if (activity == null || !supported(activity)) return;
    try {
      // Auto-enter is turned on only when the user setting allows it and something is playing at
      // this moment.
      activity.setPictureInPictureParams(params(activity, AppUi.autoPip(activity) && playing(activity)));
    } catch (RuntimeException ignored) {}
    PlayerView view = view(activity);
    if (view == null || view.getTag(TAG_KEY) != null) return;
    view.setTag(TAG_KEY, Boolean.TRUE);
    view.postDelayed(new Runnable() {
      @Override public void run() {
        // The loop stops for good once the activity is finishing or destroyed or the view is
        // detached.
        if (activity.isFinishing() || activity.isDestroyed() || !view.isAttachedToWindow()) return;
        // Refresh the params periodically while not in picture-in-picture mode.
        if (Build.VERSION.SDK_INT >= 31 && !activity.isInPictureInPictureMode()) {
          try {
            activity.setPictureInPictureParams(params(activity,
                AppUi.autoPip(activity) && playing(activity)));
          } catch (RuntimeException ignored) {}
        }
        view.postDelayed(this, 3000L);
      }
    }, 3000L);
  }

  public static void enter(Activity activity) {
    if (activity == null) return;
    if (!supported(activity)) {
      Bridge.message(activity, "Picture-in-picture is not available on this phone.");
      return;
    }
    try {
      // Manual entry never enables auto-enter; a refusal is reported to the user instead of
      // thrown.
      activity.enterPictureInPictureMode(params(activity, false));
    } catch (RuntimeException error) {
      Bridge.message(activity, "Turn on picture-in-picture for Movies SellaNia in Android settings.");
    }
  }

  public static void leaving(Activity activity) {
    // Android 12 receives setAutoEnterEnabled above. Android 8-11 use this
    // explicit, still user-controllable, app-background fallback instead.
    if (activity == null || Build.VERSION.SDK_INT >= 31 || !supported(activity)
        || !AppUi.autoPip(activity) || !playing(activity)) return;
    try {
      activity.enterPictureInPictureMode(params(activity, false));
    } catch (RuntimeException ignored) {}
  }

  public static void modeChanged(Activity activity, boolean entering) {
    PlayerView view = view(activity);
    if (view != null) {
      try { view.setUseController(!entering); } catch (RuntimeException ignored) {}
    }
    // Any earlier receiver is removed first, so leaving unregisters it and entering twice never
    // registers two.
    BroadcastReceiver old = RECEIVERS.remove(activity);
    if (old != null) {
      try { activity.unregisterReceiver(old); } catch (RuntimeException ignored) {}
    }
    if (!entering) return;
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        ExoPlayer player = player(activity);
        if (player == null) return;
        try {
          // Passes the opposite of the current playing state to the player.
          player.setPlayWhenReady(!playing(activity));
          // After 250 ms the params are rebuilt so the action's icon and label show the state read
          // at that time.
          activity.getWindow().getDecorView().postDelayed(() -> {
            try {
              activity.setPictureInPictureParams(params(activity, false));
            } catch (RuntimeException ignored) {}
          }, 250L);
        } catch (RuntimeException ignored) {}
      }
    };
    IntentFilter filter = new IntentFilter(ACTION);
    if (Build.VERSION.SDK_INT >= 33) {
      // API 33 requires an export flag for runtime receivers; not exported means only broadcasts
      // from this app arrive.
      activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else activity.registerReceiver(receiver, filter);
    RECEIVERS.put(activity, receiver);
  }
}
