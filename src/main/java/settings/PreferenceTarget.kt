package settings

import androidx.datastore.preferences.core.MutablePreferences

/** Receives the preferences after an edit. */
fun interface PreferenceTarget {
    fun apply(prefs: MutablePreferences)
}
