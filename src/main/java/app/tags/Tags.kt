/*
 * Wraps a map of tag names to nullable values, with one shared empty instance.
 */
package app.tags

data class Tags(val tags: Map<String, Any?>) {
    companion object {
        val EMPTY = Tags(emptyMap())
    }
}
