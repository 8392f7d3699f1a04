package app.ranking

/** A ranking category to request. sort = POPULAR / RATING / NEWEST / RECOMMEND; genre & country default to ALL. */
data class RankCategory(val label: String, val sort: String, val genre: String = "ALL", val country: String = "ALL")
