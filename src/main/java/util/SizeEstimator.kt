package util

object SizeEstimator {
    /** The size to show for a resource: its byte count when known and positive, else none. */
    @JvmStatic
    fun estimate(bytes: Long?, durationSeconds: Int): Long? = bytes?.takeIf { it > 0L }
}
