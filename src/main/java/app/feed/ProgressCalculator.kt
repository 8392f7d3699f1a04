package app.feed

typealias SeasonInfo = SeasonEntry

object ProgressCalculator {
    // (season, episode) from a title such as "S1 EP 2"; null when it has no such code.
    fun parseSeasonPosition(title: String?): Pair<Int, Int>? {
        val match = FeedRepository.seasonPattern.find(title ?: return null) ?: return null
        val season = match.groupValues[1].toIntOrNull() ?: return null
        return match.groupValues[2].toIntOrNull()?.let { season to it }
    }
}
