package app.gl.dialogs

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.home.drag.ItemInfo

/** Sizes of the unread badges, and the badge that shows a count on an icon. */
object BadgeStyles {
    /** The badge radius for an icon [iconSize] pixels high: a [divisor]th of it. */
    @JvmOverloads
    fun scaleBadgeSize(iconSize: Int, divisor: Int = 4) = iconSize / divisor

    /** The count of a package or a folder id; 0 while the package's UNREADCOUNT_ switch is off. */
    fun unreadCount(id: String?) =
        if (id == null || !AppSettings.prefs.getBoolean("UNREADCOUNT_$id", true)) 0 else UnreadCountStore.getUnreadCount(id)

    /**
     * Shows [count] on the icon of [item] (a list_item or drawer_row view): a circle in the
     * UNREADBADGE colours at the radius stored for [radiusPlace], else the one scaled from the
     * icon. It is hidden at 0 and while UNREADBADGE[place] is off.
     */
    fun showBadge(item: View, count: Int, place: String, radiusPlace: String = place) {
        val badge = item.findViewById<TextView>(R.id.item_app_count) ?: return
        val prefs = AppSettings.prefs
        if (count < 1 || !prefs.getBoolean("UNREADBADGE$place", true)) {
            badge.visibility = View.GONE
            return
        }
        val iconSize = item.findViewById<View>(R.id.item_app_icon_count_holder).layoutParams.height
        val radius = prefs.getInt("UNREADBADGE${radiusPlace}RADIUS", scaleBadgeSize(iconSize))
        badge.layoutParams = FrameLayout.LayoutParams(2 * radius, 2 * radius, Gravity.TOP or Gravity.END)
        badge.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(prefs.getInt("UNREADBADGEBKCLR", Color.RED))
            setStroke(1 + radius / 10, prefs.getInt("UNREADBADGESTROKECLR", 0x64000000))
        }
        badge.setTextColor(prefs.getInt("UNREADBADGETEXTCLR", Color.WHITE))
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, radius.toFloat())
        badge.text = count.toString()
        badge.visibility = View.VISIBLE
    }

    /** Shows the current counts on the home or dock items in [parent]. */
    fun refreshBadges(parent: ViewGroup, place: String, radiusPlace: String = place) {
        for (i in 0 until parent.childCount) {
            val item = parent.getChildAt(i)
            val info = item.tag as? ItemInfo ?: continue
            showBadge(item, unreadCount(info.packageName), place, radiusPlace)
        }
    }
}
