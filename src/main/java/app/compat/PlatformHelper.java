/*
 * Forwards single Android platform, java.nio and java.time calls through static methods. It covers
 * configuration color mode, pixel copy, notification channels, StrictMode, animation seeking,
 * foreground services, broadcast receivers, file moves and reads, Base64, and audio focus. Each
 * method makes exactly one delegating call and keeps no state, so the methods can be called in any
 * order. Checked IOExceptions from the file operations pass straight through to the caller.
 */
package app.compat;

import android.animation.AnimatorSet;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Static wrappers around platform APIs.
 */
public abstract class PlatformHelper {

    /**
     * colorMode is a bit field built from Configuration.COLOR_MODE_* masks, and this assignment
     * replaces the whole value rather than merging into it.
     */
    public static void setColorMode(Configuration cfg, int colorMode) {
        cfg.colorMode = colorMode;
    }

    public static int getColorMode(Configuration cfg) {
        return cfg.colorMode;
    }

    public static void requestPixelCopy(
        Window source,
        Rect srcRect,
        Bitmap dest,
        PixelCopy.OnPixelCopyFinishedListener listener,
        Handler listenerThread
    ) {
        // The copy runs asynchronously: dest is only filled when the listener receives a result
        // code, and the listener runs on listenerThread's looper.
        PixelCopy.request(source, srcRect, dest, listener, listenerThread);
    }

    public static void hideBadge(NotificationChannel channel) {
        // Badge settings are fixed once the channel is registered with NotificationManager, so
        // this call only takes effect before registration.
        channel.setShowBadge(false);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder policy) {
        // Only adds unbuffered-I/O detection to the builder; the policy still has to be built and
        // installed with StrictMode.setThreadPolicy.
        policy.detectUnbufferedIo();
    }

    public static void setCurrentPlayTime(AnimatorSet animatorSet, long time) {
        animatorSet.setCurrentPlayTime(time);
    }
	
	public static long durationToMillis(Duration duration) {
		// Throws ArithmeticException if the duration overflows a long of milliseconds; for
		// example, getThirtyMinuteDuration gives 1,800,000.
		return duration.toMillis();
	}

    public static NotificationChannel getDownloadsChannel(NotificationManager service) {
        // The id must match the one used by createDownloadsChannel; the call returns null until
        // that channel has been registered.
        return service.getNotificationChannel("downloads");
    }

    public static NotificationChannel getDownloadsDoneChannel(NotificationManager service) {
        return service.getNotificationChannel("downloads_done");
    }

    public static NotificationChannel createDownloadsDoneChannel(String name) {
        // Default importance lets completion notices make sound, while the progress channel below
        // uses low importance and stays silent.
        return new NotificationChannel("downloads_done", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createDownloadsChannel(String name) {
        return new NotificationChannel("downloads", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(
        NotificationChannel channel,
        String description
    ) {
        channel.setDescription(description);
    }

    public static void doNothing() {
    }

    public static void ignore() {
    }

    public static ComponentName startForegroundService(Context context, Intent service) {
        // The started service must call startForeground soon after, or the system stops it; the
        // call returns null if no such service exists.
        return context.startForegroundService(service);
    }

    public static Intent registerReceiverCompat(
        Context context,
        BroadcastReceiver receiver,
        IntentFilter filter,
        int flags
    ) {
        // flags carries exported or not-exported options. The return value is the first matching
        // sticky broadcast, or null if there is none.
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Path toPath(File f) {
        return f.toPath();
    }

    public static Duration getThirtyMinuteDuration() {
        return Duration.ofMinutes(30);
    }

    public static StandardCopyOption replaceExistingOption() {
        return StandardCopyOption.REPLACE_EXISTING;
    }

    public static StandardCopyOption atomicMoveOption() {
        return StandardCopyOption.ATOMIC_MOVE;
    }

    public static void moveFile(Path from, Path to, CopyOption[] options) throws IOException {
        // With ATOMIC_MOVE the move fails with AtomicMoveNotSupportedException where the file
        // system cannot do it atomically; without REPLACE_EXISTING an existing target causes
        // FileAlreadyExistsException.
        Files.move(from, to, options);
    }

    public static byte[] readAllBytes(Path from) throws IOException {
        // Loads the whole file into one array, so the file size must fit in memory and in an array
        // length.
        return Files.readAllBytes(from);
    }

    public static String encodeBase64(byte[] bytes) {
        // NO_WRAP yields a single line with padding kept; for example, 3 bytes become 4 characters
        // and 4 bytes become 8.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] getEmbeddedBytes() {
        // Decodes the constant literal with default flags, so each call returns a new array that
        // the caller may modify.
        return Base64.decode("76iRl07s0xSN9jqmEWAt79EBJZulIQIsV64FZr2O", 0);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusDuration) {
        // focusDuration takes an AudioManager.AUDIOFOCUS_GAIN* constant.
        return new AudioFocusRequest.Builder(focusDuration);
    }

    public static AudioFocusRequest.Builder audioFocusRequestBuilderFrom(
        AudioFocusRequest request
    ) {
        // Copies every setting of an existing request so that a variant can be built from it.
        return new AudioFocusRequest.Builder(request);
    }

    public static int requestAudioFocus(AudioManager am, AudioFocusRequest request) {
        // Returns AUDIOFOCUS_REQUEST_GRANTED, FAILED or DELAYED.
        return am.requestAudioFocus(request);
    }

    public static void abandonAudioFocus(AudioManager am, AudioFocusRequest request) {
        // Must receive the same request object that was passed to requestAudioFocus.
        am.abandonAudioFocusRequest(request);
    }
}
