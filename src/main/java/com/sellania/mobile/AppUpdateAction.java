/*
 * Binds a button to installing one prepared update. When the installer cannot start yet, the
 * button is disabled and waitingForPermission is set. resume, called when the activity returns,
 * re-enables the button and retries if install is now permitted. pendingReleaseId and restore let
 * the caller carry that waiting state across recreation of the activity.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.widget.Button;

/** Drives an update install button, waiting for install permission when needed. */
final class AppUpdateAction {
    private final Activity host;
    private final Button button;
    private final java.util.function.Consumer<String> notice;
    private final AppUpdates.Ready update;
    private boolean waitingForPermission;

    AppUpdateAction(Activity host, Button button, AppUpdates.Ready update,
                    java.util.function.Consumer<String> notice) {
        this.host = host;
        this.update = update;
        this.button = button;
        this.notice = notice;
        button.setOnClickListener(view -> install());
    }

    long pendingReleaseId() {
        // 0 means nothing is waiting.
        return waitingForPermission ? update.release.id : 0;
    }

    void restore(long pendingReleaseId) {
        if (update.release.id != pendingReleaseId) return;
        waitingForPermission = true;
        button.setEnabled(false);
        if (ReleaseUpdate.canInstall(host)) install();
    }

    void resume() {
        if (!waitingForPermission) return;
        waitingForPermission = false;
        button.setEnabled(true);
        if (ReleaseUpdate.canInstall(host)) install();
    }

    private void install() {
        if (host.isFinishing() || host.isDestroyed()) return;
        AppUpdates.Ready current = AppUpdates.get(host).ready();
        // Compared by identity: if a different update is now ready, or its file is gone, a fresh
        // check runs instead.
        if (current != update || !update.exists()) {
            notice.accept("The app is preparing the update again.");
            AppUpdates.get(host).check(true, null);
            return;
        }
        try {
            // A false result from ReleaseUpdate.install marks the action as waiting and disables
            // the button until resume.
            waitingForPermission = !ReleaseUpdate.install(host, update.apk);
            button.setEnabled(!waitingForPermission);
        } catch (RuntimeException ignored) {
            notice.accept("Android could not open the update installer.");
        }
    }
}
