/*
 * Holds a track group, an index within it, and a display label.
 */
package app.playback

import y2.w0_2

data class AudioTrackOption(val group: w0_2, val index: Int, val label: String)
