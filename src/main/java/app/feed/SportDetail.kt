package app.feed

import com.nortano.app.domain.model.SportTeam

// Details of one sports event.
data class SportDetail(
    val playPath: String?,
        val status: String,
    val statusLive: String,
    val startTimeMs: Long,
        val league: String?,
    val round: String?,
    val home: SportTeam?,
    val away: SportTeam?,
)
