/* View binding for item_transfer_file. */
package com.sellania.movies.tv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sellania.movies.tv.R

class ItemTransferFileBinding(val root: View, val title: TextView, val size: TextView, val radio: ImageView, val thumb: ImageView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ItemTransferFileBinding {
            val v = inflater.inflate(R.layout.item_transfer_file, parent, attach)
            return ItemTransferFileBinding(v, v.findViewById<TextView>(R.id.title)!!, v.findViewById<TextView>(R.id.size)!!, v.findViewById<ImageView>(R.id.radio)!!, v.findViewById<ImageView>(R.id.thumb)!!)
        }
    }
}
