/*
 * Describes one on-device video: content Uri, name, byte size and millisecond duration.
 */
package com.nortano.app.data.local

import android.net.Uri

data class LocalVideo(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val durationMs: Long
)
