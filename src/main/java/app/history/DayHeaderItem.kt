/*
 * A header row that holds only its display label.
 */
package app.history

/** Day header row in the history list. */
data class DayHeaderItem(@JvmField val label: String) : ResourceInfo {
    override fun toString(): String = "Day(label=$label)"
}
