package app.playback

import android.database.ContentObserver
import android.os.Handler
import app.runnables.CaseRunnable

/** Watches system settings; each change posts the stream-volume sync (CaseRunnable kind 12). */
class StreamVolumeObserver(val controller: VolumeController, val handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        handler.post(CaseRunnable(controller, 12))
    }
}
