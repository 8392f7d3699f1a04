/*
 * Runs one episode-info request: the query and the optional season and episode numbers go to
 * playInfo (mode 0) or playInfoV2 (any other mode).
 */
package app.feed

import app.auth.ApiClient

class FetchEpisodesContinuation(val query: String, val startEpisode: Int?, val endEpisode: Int?, val mode: Int) {

    /**
     * Mode 0 calls playInfo and any other mode calls playInfoV2. Both receive an empty first
     * argument and the same query and range.
     */
    suspend fun execute() = if (mode == 0) ApiClient.getApiService().playInfo("", query, startEpisode, endEpisode) else ApiClient.getApiService().playInfoV2("", query, startEpisode, endEpisode)
}
