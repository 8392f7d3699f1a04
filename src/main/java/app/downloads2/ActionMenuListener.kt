/*
 * Handles clicks from several popup menus through one listener. kind picks a branch that casts
 * target and payload to that menu's types, and the item id picks the action. The branches cover a
 * record in a folder, a record in the downloads list, a whole folder, bulk queue actions, a
 * history row, and player options for resize, speed, subtitles, volume, audio and quality. Every
 * path returns true, matched or not, so the click is always reported as handled. A target or
 * payload of the wrong type makes the cast fail.
 */
package app.downloads2

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.media3.exoplayer.ExoPlayer
import app.history.HistoryRowViewHolder
import app.playback.AudioTrackOption
import app.playback.SourceSelector
import app.playback.TrackMenuClickListener
import app.util.VolumeUtils
import com.nortano.app.data.local.DialogClickListener
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.DownloadRecordTransform
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.ui.downloads.DownloadFolderFragment
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

// The kind selects which popup menu this listener serves
class ActionMenuListener(
    val kind: Int,
    val target: Any,
    val payload: Any?
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {
            // Kind 0 serves a record inside DownloadFolderFragment. Item 3 only asks for
            // confirmation: the record reaches DialogActionListener with kind 0 through the
            // positive button, while cancel's null listener just dismisses the dialog.
            0 -> {
                val fragment = target as DownloadFolderFragment
                val record = payload as DownloadRecord
                when (item.itemId) {
                    1 -> fragment.playDownload(record)
                    2 -> fragment.showSaveSheet(record)
                    3 -> AlertDialog.Builder(fragment.requireContext())
                        .setMessage(fragment.getString(R.string.downloads_delete_confirm, record.title))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.downloads_delete, DialogActionListener(record, 0))
                        .show()
                }
                return true
            }
            // Kind 1 serves a record row in DownloadsFragment, and item ids that match no case
            // fall through.
            1 -> {
                val fragment = target as DownloadsFragment
                val record = payload as DownloadRecord
                when (item.itemId) {
                    1 -> fragment.playRecord(record)
                    2 -> AlertDialog.Builder(fragment.requireContext())
                        .setMessage(fragment.getString(R.string.downloads_delete_confirm, record.title))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.downloads_delete, DialogClickListener(1, record, fragment))
                        .show()
                    // Each map entry is removed as it is cancelled, so nothing keeps tracking the
                    // stopped transfer. The file and the list entry are dropped only if the engine
                    // still knows the record, and pending downloads start after the list has been
                    // saved without it. The toast shows either way.
                    0x3 -> {
                        val id = record.id
                        DownloadEngine.calls.remove(id)?.cancel()
                        DownloadEngine.jobs.remove(id)?.cancel(null)
                        val existing = DownloadEngine.findRecord(id)
                        if (existing != null) {
                            DownloadEngine.findDownloadedFile(existing).delete()
                            synchronized(DownloadEngine) { DownloadEngine.publishRecords(DownloadEngine.records.value.filter { it.id != id }) }
                            DownloadEngine.startPendingDownloads()
                        }
                        fragment.showToast(R.string.downloads_cancelled)
                    }
                    0x7 -> {
                        // A record without a resourceId makes this item do nothing.
                        val resourceId = record.resourceId ?: return true
                        SubtitlesSheet.show(fragment.parentFragmentManager, resourceId, record.label, record.title, record.fileName.substringBeforeLast('.', record.fileName))
                    }
                    0x8 -> fragment.showSaveSheet(listOf(record.id))
                }
                return true
            }
            2 -> {
                val fragment = target as DownloadsFragment
                val folder = payload as DownloadFolder
                when (item.itemId) {
                    // Item 8 saves only records not yet in the gallery: a folder of three records,
                    // one of which has a galleryUri, passes two ids.
                    8 -> {
                        val ids = folder.records.filter { it.galleryUri == null }.map { it.id }
                        fragment.showSaveSheet(ids)
                    }
                    // Item 9 shows the record count in the confirmation and hands the whole folder
                    // to DialogActionListener with kind 1.
                    9 -> AlertDialog.Builder(fragment.requireContext())
                        .setMessage(fragment.getString(R.string.downloads_delete_all_confirm, folder.records.size))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.downloads_delete, DialogActionListener(folder, 1))
                        .show()
                }
                return true
            }
            // Kind 3 carries two record lists. Item 4 pauses every record in target, item 5 works
            // on payload, and item 6 ignores both and reads the engine's current list instead.
            3 -> {
                val records = target as ArrayList<DownloadRecord>
                val active = payload as ArrayList<DownloadRecord>
                when (item.itemId) {
                    4 -> {
                        val iterator = records.iterator()
                        while (iterator.hasNext()) {
                            DownloadEngine.pauseDownload(iterator.next().id)
                        }
                    }
                    5 -> {
                        val iterator = active.iterator()
                        while (iterator.hasNext()) {
                            val current = iterator.next()
                            val id = current.id
                            // The engine's latest copy is checked rather than the menu's snapshot,
                            // so a record that was removed or completed after the menu opened is
                            // skipped.
                            val latest = DownloadEngine.findRecord(id) ?: continue
                            if (latest.status == "COMPLETE") continue
                            // Pending downloads are started after each record that passes the
                            // checks, once per record.
                            DownloadEngine.updateRecord(id, DownloadRecordTransform(6))
                            DownloadEngine.startPendingDownloads()
                        }
                    }
                    6 -> {
                        val list = DownloadEngine.records.value
                        val filtered = list.filter { it.status == "COMPLETE" }
                        val finishedIterator = filtered.iterator()
                        while (finishedIterator.hasNext()) {
                            DownloadEngine.removeDownload(finishedIterator.next().id)
                        }
                    }
                }
                return true
            }
            // Kind 4 removes the history entry on any item id.
            4 -> {
                val binding = target as HistoryRowViewHolder
                val entry = payload as HistoryEntry
                binding.onRemove.invoke(entry)
                return true
            }
            5 -> {
                val activity = target as PlayerActivity
                when (item.itemId) {
                    200 -> {
                        // The index wraps around: with three modes, index 2 becomes (2 + 1) % 3 =
                        // 0.
                        activity.resizeModeIndex = (activity.resizeModeIndex + 1) % PlayerActivity.RESIZE_MODES.size
                        activity.updateResizeMode()
                    }
                    201 -> {
                        // Speed cycles the same way and returns to step 0 after step
                        // SPEED_STEPS.size - 1.
                        activity.speedIndex = (activity.speedIndex + 1) % PlayerActivity.SPEED_STEPS.size
                        activity.updateSpeed()
                    }
                    202 -> activity.showSubtitleMenu()
                    203 -> VolumeUtils.showVolumeControl(activity, activity.volume)
                    204 -> {
                        val player = activity.player
                        val audioTracks = payload as List<AudioTrackOption>
                        // The audio menu is built only when a player exists and payload holds
                        // tracks; otherwise the item does nothing.
                        if (player != null && audioTracks.isNotEmpty()) {
                            val wrapper = ContextThemeWrapper(activity, R.style.ThemeOverlay_NortaNo_Popup)
                            val popup = PopupMenu(wrapper, activity.binding.trackButton)
                            for ((trackIndex, option) in audioTracks.withIndex()) {
                                // Each item's id and order equal its position in audioTracks, and
                                // its check mark comes from option.group's selection at option.index. A
                                // clicked id therefore indexes the same list that is passed to
                                // TrackMenuClickListener.
                                popup.menu.add(0, trackIndex, trackIndex, option.label).also {
                                    it.isCheckable = true
                                    it.isChecked = option.group.isTrackSelected(option.index)
                                }
                            }
                            popup.setOnMenuItemClickListener(TrackMenuClickListener(audioTracks, player, activity))
                            popup.show()
                            activity.binding.controls.show()
                        }
                    }
                }
                return true
            }
            6 -> {
                val activity = target as PlayerActivity
                val player = payload as ExoPlayer
                // Item 0 is the off entry. The selection index becomes -1, and the text track type
                // is disabled with its overrides cleared.
                if (item.itemId == 0) {
                    activity.selectedSubtitleIndex = -1
                    val builder = player.trackSelectionParameters.buildUpon()
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    player.trackSelectionParameters = builder.build()
                    Toast.makeText(activity, R.string.player_subs_off, Toast.LENGTH_SHORT).show()
                } else {
                    // Other ids are shifted by one to make room for the off entry: id 3 selects
                    // subtitleTracks[2], and an id past the end of the list does nothing.
                    val track = activity.subtitleTracks.getOrNull(item.itemId - 1) ?: return true
                    val label = track.label
                    val language = track.language
                    val videoFile = activity.videoFile
                    // The fetch runs only when videoFile is set, the URL starts with "http"
                    // (case-sensitive), and no subtitle is cached for that language.
                    if (videoFile != null && track.url.startsWith("http", ignoreCase = false) && !activity.hasSubtitleCached(language)) {
                        activity.fetchSubtitle(track, videoFile, false)
                    }
                    val currentPlayer = activity.player
                    if (currentPlayer != null) {
                        // Text track group (type 3) holding the chosen subtitle
                        var targetGroup: Tracks.Group? = null
                        // Scans groups in order, skips non-text groups, and stops at the first group
                        // with a format whose label or language matches.
                        val groupsIterator = currentPlayer.currentTracks.groups.iterator()
                        while (groupsIterator.hasNext()) {
                            val group = groupsIterator.next()
                            if (group.type != C.TRACK_TYPE_TEXT) continue
                            val indices = 0 until group.length
                            val indexIterator = indices.iterator()
                            while (indexIterator.hasNext()) {
                                val trackIndex = indexIterator.next()
                                val format = group.getTrackFormat(trackIndex)
                                if (format.label == label || format.language == language) {
                                    targetGroup = group
                                    break
                                }
                            }
                            if (targetGroup != null) break
                        }
                        val builder = currentPlayer.trackSelectionParameters.buildUpon()
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        builder.setPreferredTextLanguage(language)
                        builder.setSelectUndeterminedTextLanguage(true)
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        if (targetGroup != null) {
                            // Rescanning the chosen group with the same test finds the first
                            // matching index, so the default of 0 is never what the search above
                            // leads to.
                            val trackIndices = 0 until targetGroup.length
                            val indexIterator = trackIndices.iterator()
                            var resolvedIndex = 0
                            while (indexIterator.hasNext()) {
                                val trackIndex = indexIterator.next()
                                val format = targetGroup.getTrackFormat(trackIndex)
                                if (format.label == label || format.language == language) {
                                    resolvedIndex = trackIndex
                                    break
                                }
                            }
                            builder.addOverride(TrackSelectionOverride(targetGroup.mediaTrackGroup, resolvedIndex))
                        }
                        currentPlayer.trackSelectionParameters = builder.build()
                        // indexOf returns the first entry equal to track, which is item.itemId - 1
                        // unless an equal entry comes earlier.
                        activity.selectedSubtitleIndex = activity.subtitleTracks.indexOf(track)
                    }
                    // The label toast appears even when there is no player and no selection was
                    // applied.
                    Toast.makeText(activity, label, Toast.LENGTH_SHORT).show()
                }
                return true
            }
            else -> {
                // Any other kind is the quality menu. Id -1 asks for height 0, other ids take that
                // episode's height, and an unknown id does nothing.
                val activity = target as PlayerActivity
                val prefs = payload as PrefsStore
                val targetHeight: Int
                if (item.itemId == -1) {
                    targetHeight = 0
                } else {
                    targetHeight = activity.episodes.getOrNull(item.itemId)?.height ?: return true
                }
                val selectedIndex = SourceSelector.pickSource(targetHeight, activity.episodes)
                // A negative index from pickSource leaves the preference, the label and playback
                // untouched. Otherwise the requested height is saved as preferred_quality,
                // whatever source pickSource returned.
                if (selectedIndex >= 0) {
                    val editor = prefs.prefs.edit()
                    editor.putInt("preferred_quality", targetHeight)
                    editor.apply()
                    activity.qualityView?.text = activity.episodes[selectedIndex].qualityLabel
                    // Playback restarts only when the source actually changes, resuming from
                    // the current position, or from 0 when there is no player.
                    if (selectedIndex != activity.currentIndex) {
                        activity.currentIndex = selectedIndex
                        val stream = activity.episodes[selectedIndex]
                        val position = activity.player?.currentPosition ?: 0L
                        activity.startPlayback(stream, position)
                    }
                }
                return true
            }
        }
    }
}
