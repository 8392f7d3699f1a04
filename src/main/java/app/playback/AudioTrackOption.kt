/*
 * Holds a track group, an index within it, and a display label.
 */
package app.playback

import androidx.media3.common.Tracks

data class AudioTrackOption(val group: Tracks.Group, val index: Int, val label: String)
