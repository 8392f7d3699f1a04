/* View binding for item_episode_tile. */
package com.sellania.movies.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sellania.movies.tv.R

class ItemEpisodeTileBinding(val root: View, val number: TextView, val size: TextView, val download: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemEpisodeTileBinding {
            val v = inflater.inflate(R.layout.item_episode_tile, parent, attach)
            return ItemEpisodeTileBinding(v, v.findViewById<TextView>(R.id.number)!!, v.findViewById<TextView>(R.id.size)!!, v.findViewById<View>(R.id.download)!!)
        }
    }
}
