package app.player

import app.playback.EpisodesSheet
import app.playback.PlayerEpisode
import app.support.CallbackDispatcher

/** Episode row tap in EpisodesSheet: hands the pick back as the "episodes" result (CallbackDispatcher 17). */
class EpisodeClickHandler(val sheet: EpisodesSheet) : (PlayerEpisode) -> Unit {
    override fun invoke(episode: PlayerEpisode) {
        CallbackDispatcher(sheet, 17).invoke(EpisodesSheet.EpisodeItem(episode.season, episode.episode))
    }
}
