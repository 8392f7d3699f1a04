/*
 * Routes a click on a downloadable item row to one of the view holder's callbacks and passes it
 * the bound MediaItem. Action 0 calls onClick, and any other action calls onDownload.
 */
package app.home;

import android.view.View;

import com.nortano.app.domain.model.MediaItem;

public final class MediaItemClickListener implements View.OnClickListener {
    public final int action;
    public final MediaItem item;

    /**
     * The item is captured at construction, so a holder that is bound to a different item needs a
     * new listener to pass that item on.
     */
    public MediaItemClickListener(DownloadableItemViewHolder downloadableItemViewHolder, MediaItem mediaItem, int action) {
        this.action = action;
        this.owner = downloadableItemViewHolder;
        this.item = mediaItem;
    }

    @Override
    public final void onClick(View view) {
        MediaItem mediaItem;

        switch (this.action) {
            case 0:
                mediaItem = this.item;
                owner.getOnClick().invoke(mediaItem);
                break;
            default:
                mediaItem = this.item;
                owner.getOnDownload().invoke(mediaItem);
                break;
        }
    }

    public final DownloadableItemViewHolder owner;
}
