/*
 * Turns taps on the detail screen into actions on a DetailFragment. Each control gets its own
 * listener, and the integer action code chosen at construction decides what onClick does. Most
 * branches work directly on the fragment's player, binding views and playback fields, so they
 * assume the fragment's view still exists (binding is force-unwrapped) while allowing player to be
 * null. Some branches hand work on: the season popup routes picks through DetailMenuItemListener
 * with code 0, and full-screen playback goes to PlayerActivity. Any code outside 0 to 13 just
 * starts playback.
 */
package app.downloads

import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.nortano.app.ui.detail.DetailFragment
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.SharedCinema
import com.sellania.movies.tv.R
import app.util.VolumeUtils

/**
 * Both the code and the fragment are fixed for the listener's lifetime, so a tap after the
 * fragment's view is gone throws at the binding!! reads.
 */
class DetailClickListener(val fragment: DetailFragment, val action: Int) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        when (action) {
            0 -> {
                fragment.binding!!.play.visibility = View.GONE
                fragment.startPlayback()
            }
            1 -> fragment.showDownloadSheet()
            2 -> fragment.showDownloadSheet()
            3 -> {
                val anchor = view!!
                // With one season or none the tap does nothing, because there is nothing to switch
                // to.
                if (fragment.seasons.size > 1) {
                    val popupMenu = PopupMenu(ContextThemeWrapper(fragment.requireContext(), R.style.ThemeOverlay_NortaNo_Popup), anchor)
                    for (season in fragment.seasons) {
                        val number = season.season
                        // Each item's id and its order are both the season number, so the popup
                        // lists seasons in numeric order and season 3 reaches the menu listener as
                        // itemId 3.
                        popupMenu.menu.add(0, number, number, fragment.getString(R.string.detail_season, number))
                    }
                    popupMenu.setOnMenuItemClickListener(DetailMenuItemListener(0, fragment))
                    popupMenu.show()
                }
            }
            4 -> {
                val player = fragment.mediaPlayer
                if (player != null) {
                    // Rewinds to the start before playing; with no player, only the replay overlay
                    // is hidden.
                    player.seekTo(0L)
                    player.play()
                }
                fragment.binding!!.inlineReplay.visibility = View.GONE
            }
            5 -> {
                val player = fragment.mediaPlayer
                // With no player yet, the play/pause control starts playback instead of toggling;
                // otherwise it flips the playing state and redraws the button to match.
                if (player == null) {
                    fragment.startPlayback()
                } else {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                    fragment.updatePlaybackControls()
                }
            }
            6 -> {
                val isTv = fragment.mediaItem.type.equals("TV", ignoreCase = true)
                val player = fragment.mediaPlayer
                // The position is read before pausing, so the player activity resumes where the
                // inline player stopped; with no player it starts at 0.
                val position = player?.currentPosition ?: 0L
                player?.pause()
                fragment.updatePlaybackControls()
                val season = if (isTv) {
                    // The season falls back from the playing season to the item's own season and
                    // then to 1, so playingSeason 0 with a null item season gives 1; movies always
                    // pass 0 for both season and episode.
                    fragment.playingSeason.takeIf { it > 0 } ?: fragment.mediaItem.season ?: 1
                } else {
                    0
                }
                val episode = if (isTv) {
                    fragment.playingEpisode.takeIf { it > 0 } ?: 1
                } else {
                    0
                }
                val intent = PlayerActivity.newIntent(
                    fragment.requireContext(),
                    fragment.mediaItem.id,
                    fragment.mediaItem.title,
                    season,
                    episode,
                    position,
                    fragment.mediaItem.posterUrl,
                    fragment.mediaItem.type
                )
                // SharedCinema.stage receives the fragment before the launch, so whatever it
                // records is in place before the player activity starts.
                SharedCinema.stage(fragment)
                fragment.resultLauncher.launch(intent)
            }
            7 -> {
                // PictureInPictureParams needs API 26, so older devices only get the toast.
                if (Build.VERSION.SDK_INT < 26) {
                    Toast.makeText(fragment.requireContext(), R.string.player_pip, Toast.LENGTH_SHORT).show()
                } else {
                    val activity = fragment.activity
                    if (activity != null) {
                        if (!activity.packageManager.hasSystemFeature("android.software.picture_in_picture")) {
                            Toast.makeText(fragment.requireContext(), R.string.player_pip, Toast.LENGTH_SHORT).show()
                        } else {
                            // Each dimension falls back on its own, so a 1920x1080 video gives
                            // Rational(1920, 1080), while a known width of 1280 with height 0
                            // gives 1280:9.
                            val videoSize = fragment.mediaPlayer?.videoSize
                            // Fall back to 16:9 while the video size is unknown
                            val width = videoSize?.width?.takeIf { it > 0 } ?: 16
                            val height = videoSize?.height?.takeIf { it > 0 } ?: 9
                            // Any exception thrown while entering picture-in-picture is shown with
                            // the same toast instead of propagating out of onClick.
                            val failure = runCatching {
                                activity.enterPictureInPictureMode(
                                    PictureInPictureParams.Builder().setAspectRatio(Rational(width, height)).build()
                                )
                            }.exceptionOrNull()
                            if (failure != null) {
                                Toast.makeText(fragment.requireContext(), R.string.player_pip, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            8 -> {
                fragment.controlsVisible = true
                fragment.binding!!.inlineControls.visibility = View.VISIBLE
            }
            9 -> {
                // Only fields that are present are added, always in this order: type, year,
                // rating, country, genres, duration, language, episode count, season. Null, blank
                // or non-positive values are skipped.
                val details = buildList<String> {
                    add(fragment.getString(if (fragment.mediaItem.type.equals("TV", ignoreCase = true)) R.string.info_type_series else R.string.info_type_movie))
                    fragment.mediaItem.year?.let { add(it.toString()) }
                    fragment.mediaItem.rating?.let { add(fragment.getString(R.string.info_rating, DetailFragment.formatRating(it))) }
                    fragment.mediaItem.country?.takeIf { !it.isBlank() }?.let { add(it) }
                    if (fragment.mediaItem.genres.isNotEmpty()) {
                        add(fragment.mediaItem.genres.joinToString(", "))
                    }
                    // Durations in H:MM:SS form are shown as "Xh Ym"
                    val rawDuration = fragment.mediaItem.duration?.trim() ?: ""
                    var durationText: String? = rawDuration
                    val parts = rawDuration.split(":")
                    // For example, "1:45:00" gives "1h 45m", "0:52:10" gives "52m" with the
                    // seconds dropped, "95 min" is not three parts so it is kept as is, blank is
                    // dropped, and "x:45:00" keeps its raw text because the hours fail to parse.
                    if (parts.size != 3) {
                        if (rawDuration.isBlank()) {
                            durationText = null
                        }
                    } else {
                        val hours = parts[0].toIntOrNull()
                        if (hours != null) {
                            val minutes = parts[1].toIntOrNull()
                            if (minutes != null) {
                                durationText = if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
                            }
                        }
                    }
                    durationText?.let { add(it) }
                    fragment.mediaItem.language?.takeIf { !it.isBlank() }?.let { add(it) }
                    fragment.mediaItem.episodeCount?.takeIf { it > 0 }?.let { add(fragment.getString(R.string.info_episodes, it)) }
                    fragment.mediaItem.season?.takeIf { it > 0 }?.let { add(fragment.getString(R.string.info_season, it)) }
                }
                val message = StringBuilder()
                if (details.isNotEmpty()) {
                    message.append(details.joinToString("  \u00b7  "))
                }
                val description = fragment.mediaItem.description?.trim() ?: ""
                // The description, or a fallback string when it is empty after trimming, always
                // follows the details; a blank line separates them only if there are details.
                if (description.isNotEmpty()) {
                    if (message.isNotEmpty()) {
                        message.append("\n\n")
                    }
                    message.append(description)
                } else {
                    if (message.isNotEmpty()) {
                        message.append("\n\n")
                    }
                    message.append(fragment.getString(R.string.info_no_description))
                }
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle(fragment.mediaItem.title)
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.action_close, null)
                    .show()
            }
            10 -> {
                // Cancels the pending auto-advance callback first, so it cannot also fire and
                // start the next episode a second time.
                fragment.upNextTicker?.let { fragment.mainHandler.removeCallbacks(it) }
                fragment.upNextTicker = null
                fragment.startPlayback(fragment.seasonNumber, episode = fragment.episodeNumber)
            }
            11 -> {
                fragment.upNextTicker?.let { fragment.mainHandler.removeCallbacks(it) }
                fragment.upNextTicker = null
                // Besides cancelling the callback, this records the dismissal and swaps the
                // next-episode card for the replay overlay.
                fragment.nextEpisodeDismissed = true
                fragment.binding!!.inlineUpNext.visibility = View.GONE
                fragment.binding!!.inlineReplay.visibility = View.VISIBLE
            }
            12 -> {
                VolumeUtils.showVolumeControl(fragment.requireContext(), fragment.volume)
            }
            13 -> {
                fragment.findNavController().navigateUp()
            }
            else -> {
                // Unlike code 0, this path leaves the play overlay visible.
                fragment.startPlayback()
            }
        }
    }
}
