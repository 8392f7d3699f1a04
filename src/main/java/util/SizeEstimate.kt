/* Size of a resource in bytes when the source reports one; null when it is unknown. */
package util

fun estimateBytes(sizeBytes: Long?, durationSeconds: Int): Long? = sizeBytes?.takeIf { it > 0 }
