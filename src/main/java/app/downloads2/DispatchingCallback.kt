/*
 * Implements many single-method callback interfaces in one object, where the `kind` fixed at
 * construction picks the branch of the result callback,
 * while the insets method serves one use and only casts `target` to the type it needs. The
 * branches react to permission and voice-search results.
 * `target` and `kind` never change, so a mismatched pairing shows up only as a ClassCastException
 * when the callback fires.
 */
package app.downloads2

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.list.RankingFragment
import com.nortano.app.ui.search.SearchFragment
import com.nortano.app.ui.transfer.TransferActivity
import com.sellania.movies.tv.R
import transfer2.TransferSource

/** One callback object shared by several listeners; [kind] selects the behaviour run against [target]. */
class DispatchingCallback<T>(val target: Any?, val kind: Int) : ActivityResultCallback<T>, OnApplyWindowInsetsListener {

    override fun onActivityResult(value: T) {
        val source = target
        when (kind) {
            0 -> {
                val fragment = source as DownloadsFragment
                // Kind 0 reloads only while the LOCAL tab is showing, and ignores the value.
                if (fragment.currentTab == DownloadSource.LOCAL) fragment.reloadItems()
            }
            1 -> {
                val saveFragment = source as SaveToSheet
                val granted = value as Boolean
                if (granted) saveFragment.onSavePermissionGranted() else Toast.makeText(saveFragment.requireContext(), R.string.save_to_permission, Toast.LENGTH_SHORT).show()
            }
            14 -> {
                val fragment = source as SearchFragment
                val result = value as ActivityResult
                // -1 is Activity.RESULT_OK, so cancelled voice searches do nothing.
                if (result.resultCode == -1) {
                    val data = result.data
                    var query = if (data != null) {
                        val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
                        if (results != null) {
                            val spoken = results.firstOrNull()
                            if (spoken != null) {
                                spoken.trim()
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // A missing intent, a missing results list or a null pick all collapse to an
                    // empty query, and an empty query is ignored. Otherwise the text fills the
                    // search box with the cursor at its end and is submitted.
                    if (query == null) query = ""
                    if (query.isNotEmpty()) {
                        val searchBinding = fragment.binding!!
                        (searchBinding.searchInput as EditText).setText(query)
                        val currentBinding = fragment.binding!!
                        (currentBinding.searchInput as EditText).setSelection(query.length)
                        fragment.submitSearch(query)
                    }
                }
            }
            else -> {
                val activity = source as TransferActivity
                val granted = value as Boolean
                if (granted) activity.updateTabs(TransferSource.LOCAL) else Toast.makeText(activity, R.string.transfer_permission_media, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets the header's top padding to the status-bar inset, keeping the other three sides. It returns the insets unchanged so they keep passing down the hierarchy.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val fragment = target as RankingFragment
        val binding = fragment.binding!!
        val header: View = binding.topBar as FrameLayout
        val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        header.setPadding(header.paddingLeft, topInset, header.paddingRight, header.paddingBottom)
        return insets
    }
}
