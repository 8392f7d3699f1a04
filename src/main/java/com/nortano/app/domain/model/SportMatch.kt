/*
 * Describes one match between two teams and derives live, ended and started flags from the status
 * string, ignoring case.
 */
package com.nortano.app.domain.model

data class SportMatch(
    val id: String,
    val home: SportTeam,
    val away: SportTeam,
    val league: String? = null,
    val leagueLogo: String? = null,
    val startTimeMs: Long = 0L,
    val status: String = "",
    val statusLive: String = "",
    val hasReplay: Boolean = false,
    val imageUrl: String? = null,
    val round: String? = null
) {
    val isLive: Boolean get() = status.equals("MatchIng", ignoreCase = true)
    val isEnded: Boolean get() = status.equals("MatchEnded", ignoreCase = true)
    /**
     * Any status other than "MatchNotStart", including the empty default, counts as started.
     */
    val hasStarted: Boolean get() = !status.equals("MatchNotStart", ignoreCase = true)
    val title: String get() = "${home.name} vs ${away.name}"
}
