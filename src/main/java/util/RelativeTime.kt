package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Day word then clock time of [ms] as seen from [nowMs], e.g. "Today 20:30", "Tomorrow 18:00",
 * "Sat 21:00" within a week, else "12/03 20:30". Empty for an unknown time (ms <= 0).
 */
fun formatRelativeTime(ms: Long, nowMs: Long): String {
    if (ms <= 0) return ""
    fun dayIndex(t: Long) = Math.floorDiv(t + TimeZone.getDefault().getOffset(t), 86_400_000L)
    val days = dayIndex(ms) - dayIndex(nowMs)
    val day = when {
        days == 0L -> "Today"
        days == 1L -> "Tomorrow"
        days == -1L -> "Yesterday"
        days in 2L..6L -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(ms))
        else -> SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date(ms))
    }
    return day + " " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
}
