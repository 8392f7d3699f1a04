/*
 * Holds one ranking row's views as untyped lateinit fields. Callers cast them, and a field read
 * before it is set throws.
 */
package he

import android.view.View

/** Views of item_ranking, filled by RankingAdapter. */
class FolderRowBinding {
    lateinit var root: View
    lateinit var description: View
    lateinit var download: View
    lateinit var language: View
    lateinit var poster: View
    lateinit var rankNumber: View
    lateinit var rankTop: View
    lateinit var score: View
    lateinit var title: View
}
