/*
 * One RecyclerView adapter serves three row layouts, and the constructor used fixes kind: 0 for
 * episode download rows, 1 for episode number tiles and 2 for transfer file rows. The fields are
 * reused differently per kind. In kind 1, items holds the download-click callback and selection
 * holds the tile list. In kinds 0 and 2, items holds the rows and selection holds what is checked.
 * Clicks go to listeners built from the adapter or holder plus the position or item, so the
 * selection state stays on the adapter.
 */
package app.downloads

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import callbacks.FolderCallback
import coil.Coil
import coil.request.ImageRequest
import com.sellania.mobile.DownloadUi
import com.sellania.movies.tv.R
import com.sellania.movies.tv.databinding.ItemDownloadEpisodeBinding
import com.sellania.movies.tv.databinding.ItemEpisodeTileBinding
import com.sellania.movies.tv.databinding.ItemTransferFileBinding
import java.util.Locale
import listeners.PositionClickListener
import tasks.DispatchRunnable
import transfer2.TransferFileHolder
import transfer2.TransferItem

class EpisodeListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is set once by the constructor and chosen in every override, so a kind never switches
     * layouts after construction.
     */
    val kind: Int
    val owner: Function1<*, *>
    /**
     * For kind 1 this holds the download-click callback and not a list, so casting it to List
     * there would throw.
     */
    var items: Any?
    var selection: Collection<*>

    constructor(onTileClick: EpisodeTileCallback, onDownloadClick: EpisodeTileCallback) : super() {
        kind = 1
        owner = onTileClick
        items = onDownloadClick
        selection = ArrayList<EpisodeTile>()
    }

    /**
     * The marker byte only tells this overload apart from the single-argument one and is never
     * read.
     */
    constructor(owner: FolderCallback, marker: Byte) : super() {
        kind = 2
        this.owner = owner
        items = emptyList<Any?>()
        selection = emptySet<Any?>()
    }

    constructor(owner: FolderCallback) : super() {
        kind = 0
        this.owner = owner
        items = emptyList<Any?>()
        selection = emptySet<Any?>()
    }

    /**
     * Kind 1 counts its tiles from selection, while the other kinds count items.
     */
    override fun getItemCount(): Int = when (kind) { 0 -> (items as List<*>).size; 1 -> (selection as ArrayList<*>).size; else -> (items as List<*>).size }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder = when (kind) {
        0 -> {
            val ctx = parent.context
            val binding = ItemDownloadEpisodeBinding.inflate(LayoutInflater.from(ctx), parent, false)
            FileComparator(this, binding)
        }
        1 -> {
            val binding = ItemEpisodeTileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            EpisodeTileHolder(binding, owner as EpisodeTileCallback, items as EpisodeTileCallback)
        }
        else -> {
            val binding = ItemTransferFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            TransferFileHolder(this, binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (kind) {
            0 -> {
                val h = holder as FileComparator
                val v = h.adapter
        val ep = (v.items as List<*>)[i] as Episode
        val ui = h.binding
        DownloadUi.label(ui.title, ep.title, ep)
        ui.size.text = ep.size
        ui.size.visibility = if (ep.size.isBlank()) View.GONE else View.VISIBLE
        ui.separator.visibility = if (ep.size.isBlank()) View.GONE else View.VISIBLE
        ui.duration.text = ep.duration
        // In this kind, selection holds row positions rather than episodes, so a check mark
        // belongs to the index even if the list changes.
        ui.radio.setImageResource(if (i in v.selection) R.drawable.ic_radio_on else R.drawable.ic_radio_off)
        ui.root.setOnClickListener(PositionClickListener(v, i, 2))
            }
            1 -> {
                val h = holder as EpisodeTileHolder
                val tile = (selection as ArrayList<*>)[i] as EpisodeTile
                val ui = h.binding
                val root = ui.root
                ui.number.text = tile.label
                ui.size.visibility = if (tile.size != null) View.VISIBLE else View.GONE
                ui.size.text = tile.size ?: ""
                val context = root.context
                // Tiles without a download button are narrower.
                val widthDp = if (tile.style == 0) 44 else 90
                root.layoutParams = RecyclerView.LayoutParams(
                    (widthDp * context.resources.displayMetrics.density).toInt(),
                    root.layoutParams.height
                )
                root.setOnClickListener(EpisodeTileClickListener(h, tile, 0))
                ui.download.setOnClickListener(EpisodeTileClickListener(h, tile, 1))
                ui.download.visibility = if (tile.style != 0) View.VISIBLE else View.GONE
            }
            else -> {
                val h = holder as TransferFileHolder
                val file = (items as List<*>)[i] as TransferItem
                val owner = h.adapter
                val ui = h.binding
        ui.title.text = file.title
        val bytes = file.sizeBytes
        // Sizes are divided by 1024 until below 1024 or at TB. For example, 1536 gives 1.5KB, 1000
        // stays 1000B, and zero or negative sizes show 0B.
        val sizeText = if (bytes <= 0L) {
            "0B"
        } else {
            val units = listOf("B", "KB", "MB", "GB", "TB")
            var value = bytes.toDouble()
            var unit = 0
            while (value >= 1024.0 && unit < units.lastIndex) {
                value /= 1024
                unit++
            }
            // Locale.US keeps the decimal point a dot whatever the device locale is.
            if (unit == 0) "${bytes}B" else String.format(Locale.US, "%.1f%s", value, units[unit])
        }
        ui.size.text = sizeText
        // In this kind, selection holds file keys, so the check survives reordering.
        val checked = file.key in owner.selection
        ui.radio.setImageResource(if (checked) R.drawable.ic_radio_on else R.drawable.ic_radio_off)
                ui.root.setOnClickListener(ClickDispatcher(15, owner, file))

        val poster = ui.thumb
        // The holder is reused, so the poster is tagged with this file's key and cleared before
        // loading, and the same tag is handed to the posted runnable.
        poster.tag = file.key
        poster.setImageDrawable(null)
        // A local thumbnail file takes priority, then a content: URI; any other non-blank URI is
        // loaded by Coil with a placeholder and a 100 ms crossfade.
        val local = file.thumbFile?.let { Uri.fromFile(it) }
            ?: file.thumbUri?.takeIf { it.startsWith("content:") }?.let { Uri.parse(it) }
        if (local != null) {
            poster.post(DispatchRunnable(h, local, poster.tag, 18))
        } else if (!file.thumbUri.isNullOrBlank()) {
            val loader = Coil.imageLoader(poster.context)
            loader.enqueue(
                ImageRequest.Builder(poster.context).apply {
                    data(file.thumbUri)
                    target(poster)
                    placeholder(R.drawable.bg_poster_placeholder)
                    crossfade(100)
                }.build()
            )
        } else {
            poster.setImageResource(R.drawable.bg_poster_placeholder)
        }
            }
        }
    }
}
