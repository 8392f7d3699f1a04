package tabs

/** One bottom-bar tab: destination id, icons, label, and which badge it carries. */
data class TabItem(
    val id: Int,
    val iconRes: Int,
    val activeIconRes: Int,
    val labelRes: Int,
    val hasCountBadge: Boolean = false,
    val hasRedDot: Boolean = false,
)
