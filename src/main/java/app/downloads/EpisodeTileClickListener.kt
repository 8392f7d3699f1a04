/* Kind 0 sends a tile tap, kind 1 a tap on its download button, to the holder's callbacks. */
package app.downloads

import android.view.View

class EpisodeTileClickListener(val holder: EpisodeTileHolder, val tile: EpisodeTile, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 0) holder.onTileClick(tile) else holder.onDownloadClick(tile)
    }
}
