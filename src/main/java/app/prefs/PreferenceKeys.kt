/*
 * Keys of the preferences DataStore.
 */
package app.prefs

import androidx.datastore.preferences.core.stringPreferencesKey

object PreferenceKeys {
    val SAVED_URL = stringPreferencesKey("saved_url")
}
