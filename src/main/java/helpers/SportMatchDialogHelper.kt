package helpers

import app.feed.ContentRemoteLoader
import app.feed.FeedRepository
import app.feed.SportDetail
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import sport.SportMatchDialog

/** Keeps a match dialog's status fresh from match-detail and opens its stream. */
class SportMatchDialogHelper {
    /** Stream path of the last detail fetched; null until one reports a playPath. */
    var playPath: String? = null

    /** Re-reads the match every 30 s until it has ended, reporting each updated copy. */
    suspend fun refreshStatus(dialog: SportMatchDialog, m: SportMatch, onUpdate: (SportMatch) -> Unit) {
        var current = m
        while (true) {
            val detail = runCatching {
                withContext(Dispatchers.IO) { ContentRemoteLoader(3, FeedRepository(), m.id).run() as? SportDetail }
            }.getOrNull()
            if (detail != null) {
                playPath = detail.playPath
                current = current.copy(
                    status = detail.status,
                    statusLive = detail.statusLive,
                    startTimeMs = if (detail.startTimeMs > 0) detail.startTimeMs else current.startTimeMs,
                    home = detail.home ?: current.home,
                    away = detail.away ?: current.away,
                )
                if (dialog.binding != null) onUpdate(current)
            }
            if (current.isEnded) return
            delay(30_000)
        }
    }

    fun openPlayer(dialog: SportMatchDialog, m: SportMatch) {
        val context = dialog.context ?: return
        val path = playPath ?: return
        dialog.startActivity(PlayerActivity.buildIntent(context, path, m.title, "", null))
    }
}
