package callbacks

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.nortano.app.ui.detail.DetailFragment

/**
 * Result of the full-screen player launched from the detail screen (kind 29). A player handed back
 * by SharedCinema is shown inline again; otherwise inline playback resumes where the player left.
 */
class ResultCallback(val fragment: DetailFragment, val kind: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val binding = fragment.binding ?: return
        val player = fragment.mediaPlayer
        if (player != null) {
            binding.inlinePlayer.player = player
            fragment.updatePlaybackControls()
            return
        }
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) return
        val position = data.getLongExtra("position_ms", 0L)
        if (position > 0L) fragment.startPlayback(data.getIntExtra("season", -1), position, data.getIntExtra("episode", -1))
    }
}
