package app.feed

// Immutable value describing one content row.
data class RowSpec(
    val title: String,
    val type: Int,
    val genre: String = "ALL",
    val sort: String = "POPULAR",
    val chips: List<String> = emptyList(),
    val wide: Boolean = false,
    val requireGenre: String? = null,
) {
    // Key built from the row's content fields; the title and chips are not part of it.
    fun cacheKey(): String = "$type|$genre|$sort|$wide|$requireGenre"
}
