/*
 * Watches the lifecycle of the app's own activities to show a downloaded update in a popup over
 * whichever one is resumed. On resume it attaches to that activity, listens to AppUpdates and
 * triggers a check. Each change reruns render, which shows, keeps or closes the popup depending on
 * whether the offer matches a verified ready download. Pausing or destroying the host detaches the
 * listener and dismisses the popup. A count of started activities tells when the app has gone to
 * the background so a background install can run.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Presents downloaded updates in-app with SellaNia-styled popups.
 */
public final class UpdatePrompt implements Application.ActivityLifecycleCallbacks {
    /**
     * Only one instance exists per process; bind returns early on later calls, so the callbacks
     * are never registered twice.
     */
    private static UpdatePrompt instance;

    /**
     * Held in a field so the same Runnable reference can be removed from AppUpdates on detach.
     */
    private final Runnable listener = this::render;
    private Activity host;
    private FancyDialog popup;
    private ReleaseUpdate shown;
    /**
     * Release ID the user postponed; render stays silent for an optional offer with this ID.
     */
    private long laterId;
    /**
     * Release ID whose install could not start; the next resume retries that install once if
     * canInstall now allows it.
     */
    private long permissionId;
    private int started;

    public static void bind(Application application) {
        if (instance != null) return;
        instance = new UpdatePrompt();
        application.registerActivityLifecycleCallbacks(instance);
        InviteUsage.bind(application);
        TvEdition.bind(application);
    }

    static boolean visible() {
        return instance != null && instance.popup != null && instance.popup.isShowing();
    }

    static Activity resumed() {
        return instance == null ? null : instance.host;
    }

    /** True while any of the app's activities is started. */
    static boolean inUse() {
        return instance != null && instance.started > 0;
    }

    /**
     * Only activities under these two package prefixes are tracked; every callback ignores all
     * other activities.
     */
    private static boolean ours(Activity activity) {
        String name = activity.getClass().getName();
        return name.startsWith("com.nortano.app.") || name.startsWith("com.sellania.mobile.");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!ours(activity)) return;
        String className = activity.getClass().getName();
        // Detaches first so the previous host's listener and popup are released before the new
        // host is attached.
        detach();
        host = activity;
        AppUpdates updates = AppUpdates.get(host);
        updates.observe(listener);
        updates.check(false, null);
        AppUpdates.Ready ready = updates.ready();
        // The pending ID is read and cleared on every resume, so a retry happens at most once and
        // only for the same ready release.
        long returnedPermission = permissionId;
        permissionId = 0L;
        if (ready != null && ready.release.id == returnedPermission
                && ReleaseUpdate.canInstall(host)) install(ready);
        // The main screen also resumes campaign popups and checks the celebration feed.
        if (className.equals("com.nortano.app.MainActivity")) {
            CampaignPopups.resume(activity);
            Celebrate.checkFeed(activity);
        }
    }

    private void render() {
        if (host == null || host.isFinishing() || host.isDestroyed()) return;
        AppUpdates updates = AppUpdates.get(host);
        ReleaseUpdate offer = updates.offer();
        AppUpdates.Ready ready = updates.ready();
        // Nothing is shown unless the offered release and the ready download refer to the same
        // release.
        boolean verified = offer != null && ready != null && offer.sameAs(ready.release);
        if (!verified) {
            close();
            return;
        }

        boolean installOnNextClose = "auto".equals(AppUi.installMode(host, offer.code));
        // In auto mode, an optional update whose background install is supported and hasn't failed
        // is armed instead of shown; required updates always get the popup.
        if (installOnNextClose && !offer.required && BackgroundInstall.supported(host)
                && !BackgroundInstall.failed(offer.id)) {
            BackgroundInstall.arm(host.getApplicationContext(), ready);
            close();
            return;
        }
        if (!offer.required && offer.id == laterId) {
            close();
            return;
        }
        // Avoids rebuilding the popup when notifications repeat for the same offer.
        if (popup != null && popup.isShowing() && offer.sameAs(shown)) return;

        close();
        shown = offer;
        String notes = offer.notes == null ? "" : offer.notes.trim();
        FancyDialog dialog = FancyDialog.with(host).green()
                .icon("🚀")
                .title(offer.required ? "Update required" : (installOnNextClose ? "Update ready to install" : "New update available"))
                .body("Movies SellaNia " + offer.name
                        + (notes.isEmpty() ? " is downloaded and ready." : "\n\n" + notes))
                .note(installOnNextClose ? "✓ Downloaded and verified · one tap to install" : "✓ Downloaded and verified")
                .cancelable(!offer.required)
                .primary(offer.required || installOnNextClose ? "Install now" : "Update now",
                        () -> {
                            // The dialog closes before this runs; clearing shown keeps that close from counting as Later.
                            shown = null;
                            install(ready);
                        });
        if (offer.required) {
            dialog.tertiary("Exit app", () -> {
                if (host != null) host.finishAffinity();
            });
        } else {
            dialog.tertiary("Later", () -> laterId = offer.id);
        }
        dialog.onDismiss(() -> {
            // close and the install button clear shown, so only a user dismissal of the current
            // dialog counts as Later; required offers are never postponed.
            if (popup == dialog && !offer.required && shown != null) laterId = offer.id;
            if (popup == dialog) popup = null;
        });
        popup = dialog;
        dialog.show();
    }

    private void install(AppUpdates.Ready ready) {
        if (host == null || ready == null || !ready.exists()) return;
        // Skips the install if AppUpdates now holds a different Ready object than the one the
        // popup was built with.
        if (AppUpdates.get(host).ready() != ready) return;
        try {
            // A false return records the release, so onActivityResumed can retry the install on
            // the next resume once canInstall allows it.
            if (!ReleaseUpdate.install(host, ready.apk)) permissionId = ready.release.id;
        } catch (RuntimeException error) {
            Toast.makeText(host, "Android could not open the installer. Try again from Me → App updates.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void close() {
        FancyDialog previous = popup;
        popup = null;
        shown = null;
        if (previous != null) previous.dismiss();
    }

    private void detach() {
        if (host == null) return;
        CampaignPopups.pause(host);
        AppUpdates.get(host).remove(listener);
        close();
        host = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == host) detach();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == host) detach();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (ours(activity)) started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!ours(activity)) return;
        // Clamped at zero so that extra stop calls never drive the count negative.
        started = Math.max(0, started - 1);
        // The 1.5 second delay and the recheck let a quick switch between the app's activities
        // start another one before the app is treated as hidden.
        if (started == 0) Api.MAIN.postDelayed(() -> {
            if (started == 0) BackgroundInstall.appHidden(activity.getApplicationContext());
        }, 1500L);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
