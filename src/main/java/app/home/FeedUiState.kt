/*
 * Immutable feed screen state whose defaults mean loading, with no sections.
 */
package app.home

data class FeedUiState(
    val sections: List<Any> = emptyList(),
    val loading: Boolean = true,
    val fromServer: Boolean = false,
    val error: Boolean = false
)
