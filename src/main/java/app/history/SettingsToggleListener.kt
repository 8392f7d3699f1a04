/*
 * Writes a settings switch's new state to preferences under a key chosen by a code fixed at
 * construction, with a follow-up step for downloads and crash reports.
 */
package app.history

import android.widget.CompoundButton
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.PrefsStore

// 0: subtitles, 1: Wi-Fi only downloads, else: crash reports
class SettingsToggleListener(
    val prefs: PrefsStore,
    val action: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (action) {
            0 -> {
                prefs.prefs.edit().putBoolean("subtitles_enabled", isChecked).apply()
            }
            1 -> {
                prefs.prefs.edit().putBoolean("wifi_only_downloads", isChecked).apply()
                // apply() updates the in-memory preferences at once, so anything
                // startPendingDownloads reads from these preferences already has the new Wi-Fi
                // value.
                DownloadEngine.startPendingDownloads()
            }
            else -> {
                prefs.prefs.edit().putBoolean("crash_reports_enabled", isChecked).apply()
                // The preference is written first, so it stays stored even when this lookup throws
                // because Firebase isn't initialised, or the component is missing and the
                // NullPointerException below fires.
                val firebaseCrashlytics = FirebaseApp.getInstance().get(FirebaseCrashlytics::class.java)
                if (firebaseCrashlytics != null) {
                    firebaseCrashlytics.setCrashlyticsCollectionEnabled(isChecked)
                } else {
                    throw NullPointerException("FirebaseCrashlytics component is not present.")
                }
            }
        }
    }
}
