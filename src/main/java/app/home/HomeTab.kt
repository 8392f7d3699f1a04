/*
 * Immutable home tab: a numeric id plus its display label.
 */
package app.home

data class HomeTab(val id: Int, val label: String)
