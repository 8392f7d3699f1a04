/*
 * Dispatches taps on PlayerActivity's overlay controls by an integer action code fixed at
 * construction. Most codes call straight into the activity to lock, seek, cycle resize mode or
 * speed, toggle playback or finish. Other codes build popups: the episodes sheet, a quality menu
 * over the activity's episodes list, and an extras menu that gathers audio tracks from the
 * player's current tracks. A quality choice is saved in PrefsStore as mode 0 for automatic or 1
 * for a fixed source before the activity reloads.
 */
package app.playback

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.media3.common.C
import app.util.VolumeUtils
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.PremiumAccess
import com.sellania.movies.tv.R
import java.util.LinkedHashMap
import java.util.Locale

// Click listener for PlayerActivity overlay controls. Mode selects the action.
class PlayerControlsClickListener(
    val player: PlayerActivity,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            13 -> {
                player.setLocked(true)
            }

            5 -> {
                player.setLocked(false)
            }

            6 -> {
                player.seekBy(-10000L)
            }

            9 -> {
                player.seekBy(10000L)
            }

            8 -> {
                // Removing the queued hideOverlayTask from mainHandler stops it from running
                // later, and pendingEpisode returns to 0 along with the hidden card.
                player.hideOverlayTask?.let { player.mainHandler.removeCallbacks(it) }
                player.hideOverlayTask = null
                player.pendingEpisode = 0
                player.binding.nextEpisodeCard.visibility = View.GONE
            }

            7 -> {
                player.applyPendingEpisode()
            }

            10 -> {
                player.player?.let { exo ->
                    if (exo.isPlaying) exo.pause() else exo.play()
                    player.binding.controls.show()
                }
            }

            11 -> {
                // The modulo wraps the index: with three resize modes, index 2 steps back to 0.
                // Speed below wraps the same way over SPEED_STEPS.
                player.resizeModeIndex = (player.resizeModeIndex + 1) % PlayerActivity.RESIZE_MODES.size
                player.updateResizeMode()
            }

            12 -> {
                player.speedIndex = (player.speedIndex + 1) % PlayerActivity.SPEED_STEPS.size
                player.updateSpeed()
            }

            3 -> {
                player.showSubtitleMenu()
            }

            0 -> {
                player.finishWithResult()
            }

            // Nothing opens when subjectId is null. The bundle keys match the ones EpisodesSheet
            // reads, so the sheet opens on the current season and scrolls to the current episode.
            1 -> {
                player.subjectId?.let { id ->
                    val season = player.season
                    val episode = player.episode
                    val sheet = EpisodesSheet()
                    sheet.arguments =
                        Bundle().apply {
                            putString("subject_id", id)
                            putInt("season", season)
                            putInt("episode", episode)
                        }
                    sheet.show(player.supportFragmentManager, "EpisodesSheet")
                }
            }

            2 -> {
                if (player.episodes.isNotEmpty()) {
                    val store = PrefsStore.get(player)
                    val ctx = ContextThemeWrapper(player, R.style.ThemeOverlay_NortaNo_Popup)
                    val menu = PopupMenu(ctx, player.qualityAnchor() ?: player.binding.controls)
                    // The automatic item uses id -1 so it cannot collide with a source index, and
                    // order 0 keeps it on top; it is ticked when the saved mode is 0.
                    menu.menu.add(0, -1, 0, player.getString(R.string.quality_auto)).apply {
                        isCheckable = true
                        isChecked = store.qualityMode() == 0
                    }
                    // Sources hidden by PremiumAccess are skipped, but the rest keep their list
                    // index as item id, so ids still match positions in player.episodes despite
                    // gaps.
                    player.episodes.forEachIndexed { i, ep ->
                        if (!PremiumAccess.showSource(ep)) return@forEachIndexed
                        // Sizes from 1 GiB up show in GB with one
                        // decimal and smaller ones in MB, so 1610612736 gives " · 1.5GB" and
                        // 524288000 gives " · 500MB". Null sizes add nothing.
                        val tag = ep.sizeBytes?.let { s -> if (s >= 1L shl 30) " · %.1fGB".format(s / (1L shl 30).toDouble()) else " · %.0fMB".format(s / (1L shl 20).toDouble()) } ?: ""
                        menu.menu.add(0, i, i + 1, ep.qualityLabel + tag).apply {
                            isCheckable = true
                            // A source is ticked only in manual mode and only when it is the one
                            // now playing.
                            isChecked = store.qualityMode() != 0 && i == player.currentIndex
                        }
                    }
                    menu.setOnMenuItemClickListener { mi ->
                        when {
                            // The automatic item saves mode 0 and reloads from index 0. A source
                            // saves mode 1 and reloads at its index, keeping type, season and
                            // episode. Other ids do nothing, but the click still counts as
                            // handled.
                            mi.itemId == -1 -> {
                                store.setQualityMode(0)
                                player.loadEpisode(0, player.subjectType, player.season, player.episode)
                            }

                            mi.itemId in player.episodes.indices -> {
                                store.setQualityMode(1)
                                player.loadEpisode(mi.itemId, player.subjectType, player.season, player.episode)
                            }
                        }
                        true
                    }
                    menu.show()
                    player.binding.controls.show()
                }
            }

            4 -> {
                val ctx = ContextThemeWrapper(player, R.style.ThemeOverlay_NortaNo_Popup)
                val menu = PopupMenu(ctx, player.binding.btnExtras)
                // Fixed ids from 200 up tell the extras apart in the handler; the third argument
                // sets display order, and subtitles and audio are added only when they are
                // available.
                val aspectId = 200; val speedId = 201; val volumeId = 203; val subId = 202; val audioId = 204
                menu.menu.add(0, aspectId, 0, player.getString(R.string.player_aspect_title))
                menu.menu.add(0, speedId, 1, player.getString(R.string.player_speed_title))
                menu.menu.add(0, volumeId, 2, player.getString(R.string.player_volume) + " · " + player.getString(R.string.player_volume_value, player.volume.volumeLevel))
                if (player.subtitleTracks.isNotEmpty()) menu.menu.add(0, subId, 3, player.getString(R.string.player_subtitles))
                // Audio level: count only in-source audio (≥2). Single/none = hidden.
                val exo = player.player
                val audioTracks: List<AudioTrackOption> =
                    if (exo == null) {
                        emptyList()
                    } else {
                        // Number of times each label was seen, to tell duplicates apart.
                        val seen = LinkedHashMap<String, Int>()
                        buildList {
                            for (group in exo.currentTracks.groups) {
                                if (group.type != C.TRACK_TYPE_AUDIO) continue
                                for (i in 0 until group.length) {
                                    if (!group.isTrackSupported(i)) continue
                                    val format = group.getTrackFormat(i)
                                    // The name falls back from the language's display name to the
                                    // format label and then to a numbered name; size is the count
                                    // of tracks added so far, so an unnamed third track gets 3.
                                    val language = format.language?.takeIf { it.isNotBlank() }
                                    val name =
                                        language?.let { Locale.forLanguageTag(it).displayLanguage }?.takeIf { it.isNotBlank() }
                                            ?: format.label?.takeIf { it.isNotBlank() }
                                            ?: player.getString(R.string.player_audio_track, size + 1)
                                    // More than two channels adds " 5.1", so "English" and
                                    // "English 5.1" are counted as different labels.
                                    var label = name + if (format.channelCount > 2) " 5.1" else ""
                                    val count = (seen[label] ?: 0) + 1
                                    seen[label] = count
                                    // Repeated labels get a running count: two tracks both named
                                    // English show as "English" and "English (2)".
                                    if (count > 1) label = "$label ($count)"
                                    add(AudioTrackOption(group, i, label))
                                }
                            }
                        }
                    }
                val hasExtraAudio = audioTracks.size > 1
                if (hasExtraAudio) menu.menu.add(0, audioId, 4, player.getString(R.string.player_audio))
                menu.setOnMenuItemClickListener { mi: MenuItem ->
                    when (mi.itemId) {
                        aspectId -> {
                            player.resizeModeIndex = (player.resizeModeIndex + 1) % PlayerActivity.RESIZE_MODES.size
                            player.updateResizeMode()
                        }
                        speedId -> {
                            player.speedIndex = (player.speedIndex + 1) % PlayerActivity.SPEED_STEPS.size
                            player.updateSpeed()
                        }
                        subId -> player.showSubtitleMenu()
                        // The handler uses the list captured when the menu opened, not a fresh
                        // read of the tracks.
                        audioId -> player.showAudioMenu(audioTracks)
                        volumeId -> VolumeUtils.showVolumeControl(player, player.volume)
                    }
                    true
                }
                menu.show()
                player.binding.controls.show()
            }

            else -> {
                // Any action code without a branch of its own ends up here.
                VolumeUtils.showVolumeControl(player, player.volume)
            }
        }
    }
}
