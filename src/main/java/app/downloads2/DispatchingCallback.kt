/*
 * Implements many single-method callback interfaces in one object, where the `kind` fixed at
 * construction picks the branch of the result callback,
 * while the other methods each serve one use and only cast `target` to the type they need. The
 * branches react to permission and voice-search results; `c` passes a fragment result on and `g`
 * forwards IME content into a view.
 * `target` and `kind` never change, so a mismatched pairing shows up only as a ClassCastException
 * when the callback fires.
 */
package app.downloads2

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.list.RankingFragment
import com.nortano.app.ui.search.SearchFragment
import com.nortano.app.ui.transfer.TransferActivity
import com.sellania.movies.tv.R
import transfer2.TransferSource

/** One callback object shared by several listeners; [kind] selects the behaviour run against [target]. */
class DispatchingCallback<T>(val target: Any?, val kind: Int) : ActivityResultCallback<T>, OnApplyWindowInsetsListener {

    /**
     * The arguments are passed on in reverse order, key first and bundle second.
     */
    fun c(bundle: Bundle?, key: String?) {
        (this.target as (String?, Bundle?) -> Unit).invoke(key, bundle)
    }

    /**
     * Commits IME content into the view. Returns false only when the requestPermission() step
     * fails, and otherwise returns true exactly when performReceiveContent returns null.
     */
    fun g(contentInfo: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        val view = this.target as View
        val sdkInt = Build.VERSION.SDK_INT
        var extras = bundle
        // On API 25 and later, when bit 1 of `flags` is set, permission is requested first and the
        // content info's parcel is added to the extras.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                contentInfo.requestPermission()
            } catch (ex: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", ex)
                return false
            }
            val parcelable = contentInfo.unwrap() as Parcelable
            // Copying the bundle keeps the caller's Bundle unchanged when the extra is added.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val info = contentInfo
        val clipData = ClipData(info.getDescription(), ClipData.Item(info.contentUri))
        val builder = ContentInfoCompat.Builder(clipData, 2)
        builder.setLinkUri(info.linkUri)
        builder.setExtras(extras)
        return ViewCompat.performReceiveContent(view, builder.build()) == null
    }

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
