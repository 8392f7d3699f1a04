/*
 * Short text forms of byte counts and durations for download lines and notifications.
 */
package com.nortano.app.data.local

import java.util.Locale

object Formatters {
    /** 512 gives "512 B", 1,536 gives "1.5 KB", 5,242,880 gives "5.0 MB". */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) { value /= 1024; unit++ }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}

/** Seconds as "m:ss" or "h:mm:ss"; zero or less gives "". */
fun Long.formatDuration(): String {
    if (this <= 0) return ""
    val h = this / 3600
    val m = this % 3600 / 60
    val s = this % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}
