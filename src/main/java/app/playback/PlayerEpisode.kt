package app.playback

/** One row of the player's episode list. */
data class PlayerEpisode(val season: Int, val episode: Int, val runtimeSeconds: Int)
