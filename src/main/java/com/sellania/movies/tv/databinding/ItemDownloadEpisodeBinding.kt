/* View binding for item_download_episode. */
package com.sellania.movies.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sellania.movies.tv.R

class ItemDownloadEpisodeBinding(
    val root: View, val title: TextView, val size: TextView, val separator: View, val duration: TextView, val radio: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemDownloadEpisodeBinding {
            val v = inflater.inflate(R.layout.item_download_episode, parent, attach)
            return ItemDownloadEpisodeBinding(v, v.findViewById<TextView>(R.id.title)!!, v.findViewById<TextView>(R.id.size)!!, v.findViewById<View>(R.id.separator)!!, v.findViewById<TextView>(R.id.duration)!!, v.findViewById<ImageView>(R.id.radio)!!)
        }
    }
}
