/*
 * Binds one download folder to a list row: it fills the title, label, size, status and type icon
 * from the folder's records, paints a gradient derived from the key behind the poster, and loads
 * the poster URL when one is set. The three callbacks given at construction are attached again on
 * every bind, so a recycled row always acts on the folder it currently shows.
 */
package app.downloads2

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.databinding.FolderRowBinding
import coil.dispose
import coil.load
import app.downloads.DownloadSheet
import com.sellania.movies.tv.R

class FolderViewHolder(
    val binding: FolderRowBinding,
    val onOpen: (DownloadFolder) -> Unit,
    val onMore: (DownloadFolder, View) -> Any?,
    val onSave: (DownloadFolder) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(folder: DownloadFolder) {
        val records = folder.records
        val single = folder.singleRecord

        // A folder with one record shows that record's title. When the label is blank and the
        // quality is neither blank nor "AUTO", the quality is put in front: quality "1080p" and
        // title "Dune" give "1080p Dune".
        binding.titleView.text = if (single == null) {
            folder.title
        } else if (single.label.isBlank()) {
            if (single.quality.isBlank() || single.quality == "AUTO") {
                single.title
            } else {
                "${single.quality} ${single.title}"
            }
        } else {
            single.title
        }

        val label = folder.singleRecord?.label
        binding.labelView.text = label.orEmpty()
        // The label view is hidden when the single record's label is empty, and also when the
        // folder has several records, because singleRecord is then null.
        binding.labelView.isVisible = label.orEmpty().isNotEmpty()

        // Three records give "3 episodes | " followed by the formatted byte total, while one
        // record shows only its size.
        if (records.size > 1) {
            val size = records.sumOf { it.totalBytes }
            binding.sizeView.text = "${records.size} episodes | ${DownloadSheet.formatFileSize(size)}"
        } else {
            val size = records.sumOf { it.totalBytes }
            binding.sizeView.text = DownloadSheet.formatFileSize(size)
        }

        // True when at least one record has not been saved to the gallery yet
        val anyOpen = records.any { it.galleryUri == null }
        // anyOpen drives both this status text and the visibility of openView further down.
        binding.statusView.setText(if (anyOpen) R.string.downloads_not_open else R.string.downloads_in_gallery)

        binding.typeIcon.setImageResource(
            if (records.size > 1 || records.first().label.isNotBlank()) {
                R.drawable.ic_type_tv
            } else {
                R.drawable.ic_type_movie
            }
        )

        // Placeholder gradient whose hue is derived from the folder key
        val hue = Math.floorMod(folder.key.hashCode(), 360).toFloat().toDouble()
        val colors = intArrayOf(
            Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.42f, 0.40f)),
            Color.HSVToColor(floatArrayOf(((hue + 42.0f) % 360.0f).toFloat(), 0.55f, 0.20f))
        )
        binding.posterView.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)

        val posterUrl = folder.posterUrl
        // Without a poster URL the image is cleared, so a recycled row doesn't keep an earlier
        // folder's picture over the gradient.
        if (posterUrl != null) {
            binding.posterView.load(posterUrl) { crossfade(0) }
        } else {
            binding.posterView.dispose()
            binding.posterView.setImageDrawable(null)
        }

        binding.openView.isVisible = anyOpen
        binding.openView.setOnClickListener { onSave(folder) }
        binding.root.setOnClickListener { onOpen(folder) }
        binding.moreButton.setOnClickListener { onMore(folder, it) }
    }
}
