/*
 * Formats millisecond durations as m:ss, or as h:mm:ss from one hour up.
 */
package timeformat

object TimeFormat {
    /** 65_000 ms gives "1:05", 3_725_000 ms gives "1:02:05". */
    @JvmStatic
    fun duration(ms: Long): String {
        // Negative input counts as zero.
        val s = ms.coerceAtLeast(0L) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
}
