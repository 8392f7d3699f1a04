/*
 * Wraps a single FeedRepository.loadSubjectItems call: the captured mode, video ID, language and
 * label go in with a fixed count of 20, leaving the page and order at their defaults.
 */
package app.feed

class FetchSubtitlesContinuation(
    val repository: StreamResolver,
    val mode: Int,
    val videoId: String,
    val language: String,
    val label: String,
) {
    suspend fun invoke(): Any? = repository.loadSubjectItems(mode, videoId, 20, language, label)
}
