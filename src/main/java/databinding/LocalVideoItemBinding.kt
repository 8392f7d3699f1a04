/* View binding for item_local_video. */
package databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Root row plus the thumbnail, title and meta text of one local video.
 */
class LocalVideoItemBinding(val root: LinearLayout, val meta: TextView, val thumb: ImageView, val title: TextView)
