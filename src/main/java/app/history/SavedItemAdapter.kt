/*
 * Shows the saved list in a RecyclerView, diffing updates through a shared callback. Each row is
 * inflated and bound by hand, painted with a two-colour gradient seeded by the item id, given its
 * poster when one exists, and wired to click listeners for opening and removing.
 */
package app.history

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.viewbinding.ViewBindings
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.domain.model.SavedItem
import app.downloads.ItemDiffCallback
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.sellania.movies.tv.R
import databinding.ItemSavedBinding

class SavedItemAdapter(
    val onOpen: SavedItemAction,
    val onRemove: SavedItemAction
) : ListAdapter<SavedItem, SavedItemViewHolder>(ITEM_CALLBACK) {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_saved, parent, false)
        // Views are looked up in the order cover, remove, title; the first one absent ends
        // creation with a NullPointerException naming its resource id, so the layout must contain
        // all three.
        val cover = ViewBindings.findChildViewById<View>(view, R.id.cover) as ShapeableImageView?
        if (cover == null) {
        } else {
            val remove = ViewBindings.findChildViewById<View>(view, R.id.remove) as ImageButton?
            if (remove == null) {
            } else {
                val title = ViewBindings.findChildViewById<View>(view, R.id.title) as TextView?
                if (title == null) {
                } else {
                    // The root view is cast to ConstraintLayout, so the layout's top element must
                    // be one.
                    val itemSavedBinding = ItemSavedBinding(view as ConstraintLayout, cover, remove, title)
                    return SavedItemViewHolder(itemSavedBinding, onOpen, onRemove)
                }
                throw NullPointerException(StringBuilder().append("Missing required view with ID: ").append(view.resources.getResourceName(R.id.title)).toString())
            }
            throw NullPointerException(StringBuilder().append("Missing required view with ID: ").append(view.resources.getResourceName(R.id.remove)).toString())
        }
        throw NullPointerException(StringBuilder().append("Missing required view with ID: ").append(view.resources.getResourceName(R.id.cover)).toString())
    }
    
    override fun onBindViewHolder(holder: SavedItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.binding.title.setText(item.title)
        val shapeableImageView = holder.binding.cover
        val seed = item.id
        // Background gradient whose hue is derived from the item id
        val floorMod: Int = Math.floorMod(seed.hashCode(), 360)
        shapeableImageView.setBackground(GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.HSVToColor(floatArrayOf(floorMod.toFloat(), 0.42f, 0.4f)), Color.HSVToColor(floatArrayOf(((floorMod.toFloat()) + 42.0f) % 360.0f, 0.55f, 0.2f)))))
        if (item.posterUrl != null) {
            val posterUrl = item.posterUrl
            val imageLoader = shapeableImageView.getContext().imageLoader
            val imageRequest = ImageRequest.Builder(shapeableImageView.getContext())
            imageRequest.data(posterUrl)
            imageRequest.target(shapeableImageView)
            imageRequest.crossfade(false)
            imageLoader.enqueue(imageRequest.build())
        } else {
            // Clearing the drawable leaves only the gradient showing and stops the row keeping the
            // image of the item it held before.
            shapeableImageView.dispose()
            shapeableImageView.setImageDrawable(null)
        }
        // Listeners are set on every bind so they capture the item now at this position; code 0
        // goes on the whole row and code 1 on the remove button.
        holder.binding.root.setOnClickListener(SavedItemClickListener(holder, item, 0))
        holder.binding.remove.setOnClickListener(SavedItemClickListener(holder, item, 1))
    }
    
    companion object {
        val ITEM_CALLBACK = ItemDiffCallback<SavedItem>(9)
    }
}
