package app.dispatch

import android.view.View

/** Two-view row binding; [kind] names the layout it came from (20 banner page, 21 category, 23 rank category, 25 wide card). */
class RankCategoryItemBinding(val root: View, val firstView: View, val secondView: View, val kind: Int) {
    val bar: View get() = firstView
    val name: View get() = secondView
    val recyclerView: View get() = secondView
}
