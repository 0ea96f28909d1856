package app.gl.dialogs

/** Sizes of the unread badges. */
object BadgeStyles {
    /** The badge radius for an icon [iconSize] pixels high: a [divisor]th of it. */
    @JvmOverloads
    fun scaleBadgeSize(iconSize: Int, divisor: Int = 4) = iconSize / divisor
}
