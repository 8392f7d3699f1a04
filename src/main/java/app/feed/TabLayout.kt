/*
 * Holds one tab's layout: a hero slot and a rail slot, each with a type, genre and optional
 * filter, plus the tab's categories and content rows.
 */
package app.feed

/**
 * The secondary constructor below also leaves both filters null.
 */
data class TabLayout(
    val heroType: Int,
    val heroGenre: String,
    val railType: Int,
    val railGenre: String,
    val categories: List<String>,
    val rows: List<RowSpec>,
    val heroFilter: String? = null,
    val railFilter: String? = null
) {
    // Both genres default to "ALL"
    constructor(
        heroType: Int,
        railType: Int,
        categories: List<String>,
        rows: List<RowSpec>
    ) : this(heroType, "ALL", railType, "ALL", categories, rows, null, null)
}
