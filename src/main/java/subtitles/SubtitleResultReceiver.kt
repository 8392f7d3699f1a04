package subtitles

/** Told whether a subtitle file was saved. */
fun interface SubtitleResultReceiver {
    fun onSubtitleResult(saved: Boolean)
}
