/*
 * Builds a player intent by handing every argument to PlayerActivity.newIntent.
 */
package playback

import android.content.Context
import android.content.Intent
import com.nortano.app.ui.player.PlayerActivity

/**
 * Stateless; JvmStatic lets Java call playerIntent as a static method.
 */
object IntentFactory {
    /** Full-screen player for a title, resuming at positionMs. */
    @JvmStatic
    fun playerIntent(
        ctx: Context, subjectId: String, title: String?, season: Int, episode: Int, positionMs: Long,
        posterUrl: String?, type: String?,
    ): Intent = PlayerActivity.newIntent(ctx, subjectId, title, season, episode, positionMs, posterUrl, type)
}
