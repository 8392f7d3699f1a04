/*
 * Draws a sport row's leagues as text chips built in code, and highlights the chip at the base
 * class's selected position. A tap runs SelectionAction with the holder's position, and onSelect
 * forwards whatever item and position it receives to onTile.
 */
package com.nortano.app.sport

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.domain.model.SportTile
import com.sellania.movies.tv.R
import sport.SelectableViewHolder
import sport.SelectionAction

/** League chips of a sport row; choosing one hands its SportTile to [onTile] (tile, position). */
class SectionAdapter(val onTile: (Any?, Any?) -> Any?) : SelectableViewHolder(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val chip = TextView(parent.context)
        // Sizes are in dp: at density 3, 14 dp of padding becomes 42 px.
        val d = parent.resources.displayMetrics.density
        chip.setPadding((14 * d).toInt(), (6 * d).toInt(), (14 * d).toInt(), (6 * d).toInt())
        chip.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = (8 * d).toInt() }
        return object : RecyclerView.ViewHolder(chip) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chip = holder.itemView as TextView
        val tile = getItem(position) as SportTile
        chip.text = tile.name
        // The highlight depends on position, so it moves only when the chips are rebound.
        val on = position == selected
        chip.setBackgroundResource(if (on) R.drawable.bg_transfer_tab_selected else R.drawable.bg_transfer_tab)
        chip.setTextColor(if (on) 0xFF12141A.toInt() else Color.WHITE)
        // bindingAdapterPosition is read at tap time, so a chip that moved since binding still
        // reports its current slot.
        chip.setOnClickListener { SelectionAction(this, holder.bindingAdapterPosition).invoke() }
    }

    override fun onSelect(item: Any, position: Int) {
        onTile(item, position)
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Any>() {
            // Chips match by league name; their contents are compared with SportTile's equals.
            override fun areItemsTheSame(oldItem: Any, newItem: Any) = (oldItem as SportTile).name == (newItem as SportTile).name
            @SuppressLint("DiffUtilEquals")
            override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
        }
    }
}
