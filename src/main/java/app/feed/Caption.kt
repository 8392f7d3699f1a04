/*
 * Describes one caption track: its language, an optional label and its URL.
 */
package app.feed

data class Caption(
    val language: String,
    val label: String?,
    val url: String
)
