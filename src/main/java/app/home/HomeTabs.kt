/*
 * Holds the fixed set and order of home tabs and merges a supplied tab list onto that set.
 */
package app.home

import java.util.ArrayList

object HomeTabs {
    val tabs = listOf(
        HomeTab(33, "Football"),
        HomeTab(1, "Trending"),
        HomeTab(2, "Movie"),
        HomeTab(5, "TV"),
        HomeTab(42, "TV Channel"),
        HomeTab(8, "Anime"),
        HomeTab(13, "ShortTV"),
        HomeTab(23, "Kids")
    )

    val allowedTabIds = tabs.map { it.id }.toSet()

    /**
     * Output always has the built-in tabs' order and count; a supplied tab replaces the built-in
     * one with its id, so [HomeTab(2,"Films"), HomeTab(99,"X")] gives eight tabs, id 2 labelled
     * "Films", id 99 dropped.
     */
    fun filterTabs(tabs: List<HomeTab>): ArrayList<HomeTab> {
        val filtered = tabs.filter { it.id in allowedTabIds }
        return ArrayList(
            this.tabs.map { fallback ->
                filtered.firstOrNull { it.id == fallback.id } ?: fallback
            }
        )
    }
}
