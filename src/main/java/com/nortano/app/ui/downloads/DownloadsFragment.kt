/*
 * Drives the downloads screen, which switches between three sources through chips: the app's own
 * download records, videos found on the device, and video files in a received folder. onCreateView
 * builds the view binding by hand. onViewCreated wires the clicks and collects two flows,
 * recommendations and download records, into counters, and runs DownloadsStateCollector, which
 * draws the download and folder rows. reloadItems rebuilds the local list for the
 * two non-library tabs. Every path ends in updateSectionVisibility, which decides from currentTab
 * and the four counters which sections show, and all of it needs the binding, which exists only
 * between onCreateView and onDestroyView.
 */
package com.nortano.app.ui.downloads

import android.Manifest
import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.load
import coil.request.videoFramePercent
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import databinding.DownloadsLayoutBinding
import databinding.LocalVideoItemBinding
import app.downloads2.DownloadSource
import app.downloads2.LocalVideo
import downloads.LocalVideoHolder
import downloads.LocalVideoScanner
import app.downloads2.SaveToSheet
import app.downloads2.DownloadsActionHandler
import app.downloads2.DownloadsTabListener
import app.downloads2.DownloadsStateCollector
import app.downloads2.DownloadFolder
import app.downloads2.FolderViewHolder
import downloadui.ActiveDownloadViewHolder
import app.downloads2.SubtitlesSheet
import com.nortano.app.ui.transfer.TransferActivity
import app.feed.FeedRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.home.PosterAdapter
import app.downloads.DownloadSheet
import java.io.File

class DownloadsFragment : Fragment() {

    /**
     * The backing field is non-null only while the view exists, so reading binding before
     * onCreateView or after onDestroyView throws a NullPointerException.
     */
    private var _binding: DownloadsLayoutBinding? = null
    val binding get() = _binding!!

    /**
     * Counts of incomplete and complete download records, refreshed on every emission of
     * DownloadEngine.downloads; UpdateCollector 5 sets them to active records and folders.
     */
    var activeCount = 0
    var folderCount = 0
    /**
     * Number of rows last built by reloadItems; set to zero whenever the library tab is shown.
     */
    private var localCount = 0
    /**
     * Size of the latest recommendation list.
     */
    private var forYouCount = 0

    /**
     * Its forYou flow feeds the horizontal recommendation row.
     */
    private val itemSelection = FeedRepository()
    /**
     * requireActivity runs only when a poster is clicked, so the adapter can be built before the
     * fragment is attached; rank badges are turned off.
     */
    private val adapter = PosterAdapter { item -> DownloadsActionHandler(this, 3)(item) }.apply {
        showRank = false
    }

    /**
     * Starts on the library tab, and selectTab ignores the current tab, so the local list is first
     * loaded only when another chip is chosen.
     */
    var currentTab = DownloadSource.MOVIEBOX

    /**
     * Row holders and the items last bound to them, keyed by record id or folder key, filled by
     * UpdateCollector 5; cleared in onDestroyView so no views of a destroyed hierarchy are kept.
     */
    val activeItems = LinkedHashMap<Long, ActiveDownloadViewHolder>()
    val downloadedItems = LinkedHashMap<String, FolderViewHolder>()
    val forYouItems = LinkedHashMap<Long, DownloadRecord>()
    val localItems = LinkedHashMap<String, DownloadFolder>()

    /**
     * Registered as a field so it exists before the fragment starts, as the Activity Result API
     * requires; a grant reruns reloadItems so the list fills without another tap, while a denial
     * leaves it empty.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) reloadItems()
    }

    companion object {
        /**
         * Wraps each whole title, from 0 to its length, in a white color span before showing, so
         * item text is drawn white whatever the popup theme's text color is.
         */
        fun PopupMenu.tintMenuAndShow() {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val spanString = SpannableString(item.title)
                spanString.setSpan(ForegroundColorSpan(Color.WHITE), 0, spanString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                item.title = spanString
            }
            show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the fragment manager adds the returned root.
        val view = inflater.inflate(R.layout.fragment_downloads, container, false)
        // Binds every view of the layout; yields the id of the first one that is missing
        val missingId = run {
            val activeList = ViewBindings.findChildViewById<LinearLayout>(view, R.id.activeList) ?: return@run R.id.activeList
            val available = ViewBindings.findChildViewById<TextView>(view, R.id.available) ?: return@run R.id.available
            val chipLocal = ViewBindings.findChildViewById<TextView>(view, R.id.chipLocal) ?: return@run R.id.chipLocal
            val chipMoviebox = ViewBindings.findChildViewById<TextView>(view, R.id.chipMoviebox) ?: return@run R.id.chipMoviebox
            val chipReceived = ViewBindings.findChildViewById<TextView>(view, R.id.chipReceived) ?: return@run R.id.chipReceived
            // downloadedHeader and header are only checked for presence and are not passed to the
            // binding.
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.downloadedHeader) ?: return@run R.id.downloadedHeader
            val downloadedList = ViewBindings.findChildViewById<LinearLayout>(view, R.id.downloadedList) ?: return@run R.id.downloadedList
            val downloadingHeader = ViewBindings.findChildViewById<LinearLayout>(view, R.id.downloadingHeader) ?: return@run R.id.downloadingHeader
            val downloadingTitle = ViewBindings.findChildViewById<TextView>(view, R.id.downloadingTitle) ?: return@run R.id.downloadingTitle
            val emptyState = ViewBindings.findChildViewById<LinearLayout>(view, R.id.emptyState) ?: return@run R.id.emptyState
            val findSources = ViewBindings.findChildViewById<TextView>(view, R.id.findSources) ?: return@run R.id.findSources
            val forYou = ViewBindings.findChildViewById<RecyclerView>(view, R.id.forYou) ?: return@run R.id.forYou
            val forYouHeader = ViewBindings.findChildViewById<TextView>(view, R.id.forYouHeader) ?: return@run R.id.forYouHeader
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.header) ?: return@run R.id.header
            val localEmpty = ViewBindings.findChildViewById<TextView>(view, R.id.localEmpty) ?: return@run R.id.localEmpty
            val localList = ViewBindings.findChildViewById<LinearLayout>(view, R.id.localList) ?: return@run R.id.localList
            val manage = ViewBindings.findChildViewById<TextView>(view, R.id.manage) ?: return@run R.id.manage
            val transfer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.transfer) ?: return@run R.id.transfer
            // The layout root must be a ScrollView; the cast throws ClassCastException otherwise.
            val root = view as ScrollView
            _binding = DownloadsLayoutBinding(
                root, activeList, available, chipLocal, chipMoviebox, chipReceived, downloadedList,
                downloadingHeader, downloadingTitle, emptyState, findSources, forYou, forYouHeader,
                localEmpty, localList, manage, transfer
            )
            // Returning here leaves onCreateView, so the throw below runs only when a lookup
            // failed.
            return root
        }
        // getResourceName gives the full name of the absent id, in the form package:id/name, for
        // the crash message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the top system-bar inset becomes padding, keeping content below the status bar; the
        // left, right and bottom padding stay as the layout set them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, v.paddingBottom)
            insets
        }
        // A horizontal row for recommendations.
        binding.forYou.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.forYou.adapter = adapter
        binding.movieboxTab.setOnClickListener { selectTab(DownloadSource.MOVIEBOX) }
        binding.chipLocal.setOnClickListener { selectTab(DownloadSource.LOCAL) }
        binding.chipReceived.setOnClickListener { selectTab(DownloadSource.RECEIVED) }
        // A tab kept from an earlier view is selected again so the new view is styled and filled.
        if (currentTab != DownloadSource.MOVIEBOX) currentTab.let { kept -> currentTab = DownloadSource.MOVIEBOX; selectTab(kept) }
        // Switches the host to the search tab.
        binding.findSources.setOnClickListener(DownloadsTabListener(this, 5))
        // Bulk menu: pause all, resume all, clear finished.
        binding.moreButton.setOnClickListener(DownloadsTabListener(this, 3))
        binding.transfer.setOnClickListener { startActivity(Intent(requireContext(), TransferActivity::class.java)) }
        // Opens the system downloads viewer; if no activity handles ACTION_VIEW_DOWNLOADS,
        // startActivity throws and an error toast appears instead.
        binding.manage.setOnClickListener {
            val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                showToast(R.string.error)
            }
        }

        // Both collectors run in the view lifecycle scope, so they stop with the view before the
        // binding is cleared; collectLatest drops an unfinished handler when a newer value
        // arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            itemSelection.forYou.collectLatest { items ->
                adapter.submitList(items)
                forYouCount = items.size
                updateSectionVisibility()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            DownloadEngine.downloads.collectLatest { records ->
                activeCount = records.count { !it.isComplete }
                folderCount = records.count { it.isComplete }
                updateSectionVisibility()
            }
        }
        // Builds and refreshes the download and folder rows while the view is resumed.
        viewLifecycleOwner.lifecycleScope.launch { DownloadsStateCollector(this@DownloadsFragment, 1).invoke(this) }
    }

    override fun onDestroyView() {
        // The adapter field outlives each view, so detaching it stops the RecyclerView and the
        // adapter from holding each other past the view.
        binding.forYou.adapter = null
        activeItems.clear()
        downloadedItems.clear()
        forYouItems.clear()
        localItems.clear()
        // binding is read above, so the field is cleared only after that cleanup.
        super.onDestroyView()
        _binding = null
    }

    /**
     * Resolves the finished file through DownloadEngine; if the file is gone a toast is shown and
     * nothing plays, otherwise a file uri with the title, quality and resource id goes to the
     * player.
     */
    fun playRecord(record: com.nortano.app.data.local.DownloadRecord) {
        val file = DownloadEngine.findDownloadedFile(record)
        if (!file.exists()) return showToast(R.string.downloads_missing_file)
        startActivity(PlayerActivity.buildIntent(requireContext(), Uri.fromFile(file).toString(), record.playerTitle, record.quality, record.resourceId))
    }

    /**
     * Rebuilds the local list for the current tab on the calling thread, including the MediaStore
     * query and the directory listing.
     */
    fun reloadItems() {
        // The library tab has no local list, so zeroing localCount and refreshing visibility is
        // all it needs.
        if (currentTab == DownloadSource.MOVIEBOX) {
            localCount = 0
            updateSectionVisibility()
            return
        }
        // Only the device-video tab needs a permission: READ_MEDIA_VIDEO on Android 13 and later,
        // READ_EXTERNAL_STORAGE before that; the received folder is read without asking.
        val permission = when { 
            currentTab == DownloadSource.LOCAL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.READ_MEDIA_VIDEO
            currentTab == DownloadSource.LOCAL -> Manifest.permission.READ_EXTERNAL_STORAGE
            else -> null 
        }
        
        // When the permission is not yet granted, the request is launched and the method goes on,
        // so the LOCAL branch sees no grant and yields an empty list until the launcher callback
        // reloads.
        permission?.takeIf { ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED }?.let { permissionLauncher.launch(it) }
        val items: List<LocalVideo> = when (currentTab) {
            DownloadSource.MOVIEBOX -> emptyList()
            DownloadSource.LOCAL -> {
                val requiredPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_MEDIA_VIDEO
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
                if (ContextCompat.checkSelfPermission(requireContext(), requiredPermission) == PackageManager.PERMISSION_GRANTED) {
                    val context = requireContext()
                    val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    // DATA holds the file path, used here only to leave out the app's folder.
                    val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA)
                    // Videos stored under the app's own download folder are left out
                    val downloadRoot = File(DownloadEngine.getDownloadDir(context), "Received").parentFile?.absolutePath.orEmpty()
                    // A failure in the query or a column lookup gives an empty list instead of a
                    // crash, and a null cursor does the same through orEmpty; rows come newest
                    // first by DATE_ADDED.
                    runCatching {
                        context.contentResolver.query(
                            collection, projection, null, null, "${MediaStore.Video.Media.DATE_ADDED} DESC"
                        )?.use { cursor ->
                            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                            // DATA is looked up without throwing; if the column is absent, path
                            // stays empty and no row is left out by folder.
                            val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                            buildList {
                                while (cursor.moveToNext()) {
                                    val id = cursor.getLong(idColumn)
                                    val path = if (dataColumn >= 0) cursor.getString(dataColumn).orEmpty() else ""
                                    // With a root of <download dir>, the path
                                    // <download dir>/Received/a.mp4 is skipped; an empty
                                    // root would match every path, hence the isNotEmpty guard.
                                    if (downloadRoot.isNotEmpty() && path.startsWith(downloadRoot)) continue
                                    val size = cursor.getLong(sizeColumn)
                                    // Files under 64 KiB (65,536 bytes) are dropped, so a
                                    // 50,000-byte clip is skipped.
                                    if (size < 64 * 1024) continue
                                    add(
                                        LocalVideo(
                                            title = cursor.getString(nameColumn).orEmpty().substringBeforeLast('.'),
                                            uri = ContentUris.withAppendedId(collection, id),
                                            sizeBytes = size,
                                            durationMs = cursor.getLong(durationColumn)
                                        )
                                    )
                                }
                            }
                        }.orEmpty()
                    }.getOrDefault(emptyList())
                } else emptyList()
            }
            DownloadSource.RECEIVED -> {
                // This is under the folder the LOCAL scan leaves out, so files here are never
                // listed on the device tab.
                val receivedDir = File(DownloadEngine.getDownloadDir(requireContext()), "Received")
                // listFiles returns null when the folder is absent or unreadable, giving an empty
                // list; only files whose lowercased extension is in
                // LocalVideoScanner.videoExtensions are kept, newest modified first, and duration
                // stays 0 because it is not read.
                receivedDir.listFiles()
                    ?.filter { file -> file.isFile && file.extension.lowercase() in LocalVideoScanner.videoExtensions }
                    ?.sortedByDescending { file -> file.lastModified() }
                    ?.map { file -> LocalVideo(title = file.nameWithoutExtension, uri = Uri.fromFile(file), sizeBytes = file.length(), durationMs = 0L) }
                    ?: emptyList()
            }
        }
        localCount = items.size
        val localList = binding.localList
        // Old rows are removed first so repeated reloads don't stack.
        localList.removeAllViews()

        items.forEach { item ->
            val itemView = layoutInflater.inflate(R.layout.item_local_video, localList, false)
            val meta = ViewBindings.findChildViewById<TextView>(itemView, R.id.meta)
                ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.meta))
            val thumb = ViewBindings.findChildViewById<ImageView>(itemView, R.id.thumb)
                ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.thumb))
            val title = ViewBindings.findChildViewById<TextView>(itemView, R.id.title)
                ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.title))
            // The click callback plays the video by its uri with an empty quality and no resource
            // id.
            val holder = LocalVideoHolder(LocalVideoItemBinding(itemView as LinearLayout, meta, thumb, title)) { video ->
                startActivity(PlayerActivity.buildIntent(requireContext(), video.uri.toString(), video.title, "", null))
            }
            
            holder.view.title.text = item.title
            val durationText = if (item.durationMs <= 0L) {
                ""
            } else {
                // Integer division: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown
                // as "01:02:05"; 95,000 ms has no hours and shows as "01:35".
                val totalSeconds = item.durationMs / 1000
                val hours = totalSeconds / 3600
                val minutes = totalSeconds % 3600 / 60
                val seconds = totalSeconds % 60
                if (hours > 0L) {
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    String.format("%02d:%02d", minutes, seconds)
                }
            }
            // Empty parts are dropped before joining, so an unknown duration gives just the size
            // without a trailing separator.
            holder.view.meta.text = listOf(
                DownloadSheet.formatFileSize(item.sizeBytes), durationText
            ).filter { it.isNotEmpty() }.joinToString(" | ")

            // The thumbnail is a frame taken at 20% of the video's length, loaded with no
            // crossfade.
            holder.view.thumb.load(item.uri) {
                videoFramePercent(0.2)
                crossfade(0)
            }
            // The row click goes through the holder's callback with this item.
            holder.view.root.setOnClickListener { holder.onClick(item) }
            localList.addView(holder.itemView)
        }

        // The empty label's wording depends on which non-library tab is shown.
        binding.localEmpty.setText(if (currentTab == DownloadSource.LOCAL) R.string.downloads_local_empty else R.string.downloads_received_empty)
        updateSectionVisibility()
    }

    /**
     * Depends only on currentTab and the four counters, and every path that changes one of them
     * calls it, so the order in which the flows emit doesn't matter.
     */
    fun updateSectionVisibility() {
        val isLibrary = currentTab == DownloadSource.MOVIEBOX
        binding.downloadingHeader.isVisible = isLibrary && activeCount > 0
        binding.container.isVisible = isLibrary && activeCount > 0
        binding.folderContainer.isVisible = isLibrary && folderCount > 0
        // On the library tab, 0 downloading and 0 downloaded shows the empty state, and one record
        // of either kind hides it.
        binding.emptyState.isVisible = isLibrary && activeCount == 0 && folderCount == 0
        binding.forYouHeader.isVisible = isLibrary && forYouCount > 0
        binding.forYou.isVisible = isLibrary && forYouCount > 0
        // On the other tabs exactly one of localList and localEmpty shows; on the library tab
        // neither does.
        binding.localList.isVisible = !isLibrary && localCount > 0
        binding.localEmpty.isVisible = !isLibrary && localCount == 0
    }

    /**
     * An empty id list opens nothing; the ids reach the sheet as a long array under "ids".
     */
    fun showSaveSheet(ids: List<Long>) {
        if (ids.isEmpty()) return
        SaveToSheet().apply { arguments = Bundle().apply { putLongArray("ids", ids.toLongArray()) } }.show(parentFragmentManager, "SaveToSheet")
    }

    fun selectTab(tab: DownloadSource) {
        // Tapping the selected chip again does nothing, so there is no reload and no permission
        // prompt.
        if (currentTab == tab) return
        currentTab = tab
        // Restyles all three chips so only the chosen one has the selected background and the
        // primary text color.
        listOf(binding.movieboxTab to DownloadSource.MOVIEBOX, binding.chipLocal to DownloadSource.LOCAL, binding.chipReceived to DownloadSource.RECEIVED).forEach { (view, chipTab) ->
            val isSelected = chipTab == currentTab
            view.setBackgroundResource(if (isSelected) R.drawable.bg_downloads_chip_selected else R.drawable.bg_downloads_chip)
            view.setTextColor(ContextCompat.getColor(requireContext(), if (isSelected) R.color.text_primary else R.color.text_secondary))
        }
        reloadItems()
    }

    /**
     * Finished records get menu ids 1 play, 8 save, 7 subtitles and 2 delete, and unfinished ones
     * get 3 cancel; the fourth argument of add sets display order.
     */
    fun showItemMenu(record: com.nortano.app.data.local.DownloadRecord, anchor: View) {
        val popup = PopupMenu(ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_NortaNo_Popup), anchor)
        if (record.isComplete) {
            popup.menu.add(0, 1, 0, R.string.downloads_play)
            // Save appears only while the record has no gallery uri, and subtitles only when it
            // has a resource id.
            if (record.galleryUri == null) popup.menu.add(0, 8, 1, R.string.downloads_save_action)
            if (record.resourceId != null) popup.menu.add(0, 7, 2, R.string.downloads_subtitles)
            popup.menu.add(0, 2, 3, R.string.downloads_delete)
        } else {
            popup.menu.add(0, 3, 0, R.string.downloads_cancel)
        }

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> playRecord(record)
                8 -> showSaveSheet(listOf(record.id))
                7 -> record.resourceId?.let {
                    // The display name loses its last extension; with no dot, the whole name is
                    // passed.
                    SubtitlesSheet.show(parentFragmentManager, it, record.label, record.title, record.fileName.substringBeforeLast('.', record.fileName))
                }
                // The local list is reloaded right after the delete.
                2 -> { DownloadEngine.removeDownload(record.id); reloadItems() }
                // Cancel calls no reload here.
                3 -> DownloadEngine.removeDownload(record.id)
            }
            // Returning true marks every click as handled.
            true
        }
        popup.tintMenuAndShow()
    }

    /**
     * Uses requireContext, so calling it while the fragment is detached throws.
     */
    fun showToast(messageRes: Int) {
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }
}
