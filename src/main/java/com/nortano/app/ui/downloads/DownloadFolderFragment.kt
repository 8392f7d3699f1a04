/*
 * Shows the downloaded videos of one folder, chosen by the "media_id" argument and titled by
 * "title". onCreateView looks up
 * the required child views and builds the binding by hand. onViewCreated then wires the list and
 * collects the folder's records in a coroutine tied to the view's lifecycle. Each row's callbacks
 * either play the file, delete the record through DownloadEngine, or open the save sheet.
 */
package com.nortano.app.ui.downloads

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bindings.ItemSavedBinding

import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.sellania.movies.tv.R

import app.downloads2.FolderAdapter
import app.downloads2.SaveToSheet

import androidx.fragment.app.Fragment

import app.downloads.DispatchFunction
import app.downloads2.DownloadFolderObserver
import app.downloads2.FolderAction
import com.nortano.app.ui.player.PlayerActivity

import kotlinx.coroutines.launch

import androidx.viewbinding.ViewBindings

/**
 * Shows the downloaded videos of a single folder (argument "media_id"), titled by "title".
 */
class DownloadFolderFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so every binding!! access must stay
     * inside that window.
     */
    var binding: ItemSavedBinding? = null
    /**
     * Created once per fragment, so it outlives each view; the three callbacks send a folder to
     * playback, the action menu and the save sheet.
     */
    val recordAdapter = FolderAdapter(FolderAction(this, 0), DispatchFunction(this, 1), FolderAction(this, 1))

    override fun onDestroyView() {
        // Detaching the adapter first stops the old RecyclerView from staying referenced by the
        // adapter, which outlives the view.
        binding!!.list.adapter = null
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pads the root by the system bar insets and returns the insets unconsumed, so children
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root) { root, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }

        binding!!.title.text = arguments?.getString("title").orEmpty()
        binding!!.back.setOnClickListener { parentFragmentManager.popBackStack() }

        binding!!.list.layoutManager = LinearLayoutManager(requireContext())
        binding!!.list.adapter = recordAdapter

        // The view lifecycle scope cancels this load if the view is destroyed before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            DownloadFolderObserver(this@DownloadFolderFragment).observe()
        }
    }

    /** Play a downloaded video straight from this folder. */
    fun playDownload(record: DownloadRecord) {
        val file = DownloadEngine.findDownloadedFile(record)
        // A record whose file is gone shows a toast instead of launching the player.
        if (!file.exists()) {
            Toast.makeText(requireContext(), R.string.downloads_missing_file, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            PlayerActivity.buildIntent(requireContext(), Uri.fromFile(file).toString(), record.playerTitle, record.quality, null)
        )
    }

    /** Open the folder picker for one of this folder's videos. */
    fun showSaveSheet(record: DownloadRecord) {
        val ids = listOf(record.id)
        val sheet = SaveToSheet()
        val args = Bundle()
        // The sheet reads the ids back from its arguments under the "ids" key as a long array.
        args.putLongArray("ids", ids.toLongArray())
        sheet.arguments = args
        sheet.show(childFragmentManager, "SaveToSheet")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_download_folder, container, false)
        // Remembers which required child was not found, for the error message
        var missingId = R.id.back
        // Each lookup first sets missingId to the view it is about to check, so a failure names
        // the first absent child.
        val back: ImageButton? = ViewBindings.findChildViewById(view, R.id.back)
        if (back != null) {
            missingId = R.id.list
            val list: RecyclerView? = ViewBindings.findChildViewById(view, R.id.list)
            if (list != null) {
                missingId = R.id.title
                val title: TextView? = ViewBindings.findChildViewById(view, R.id.title)
                if (title != null) {
                    // The layout's root must be a LinearLayout, or this cast throws.
                    val root = view as LinearLayout
                    binding = ItemSavedBinding(root, back, list, title)
                    return root
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
}
