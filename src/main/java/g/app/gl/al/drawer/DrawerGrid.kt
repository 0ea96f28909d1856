/*
 * Builds one of two views from AppSettings.pinnedApps each time load runs: a ListView when
 * VIEWSTYLE is set, otherwise a CustomViewPager whose pages are GridViews over equal slices of the
 * apps. Both styles share one AppsAdapter class, which draws a row or a cell from the current
 * settings, and one pair of item listeners, which send each tap or long-press to callbacks with
 * the item at that position. resetPosition, refreshBadges and canScrollVertically work on
 * whichever of list or pager load built last.
 */
package g.app.gl.al.drawer

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.BadgeStyles
import app.gl.dialogs.R
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.activity.SizeSettings
import g.app.gl.al.drag.CustomViewPager

/**
 * The drawer's apps and folders (AppSettings.pinnedApps): pages of a COLUMNNO x ROWNO grid turned
 * with the PAGEANIM animation, on the card that SizeSettings draws (CARDBKGRND), or one list with
 * a fast-scroll index (VIEWSTYLE not 0).
 */
class DrawerGrid(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Receives every tap and long-press from both styles; onAppLongClicked returns whether the
     * long-press was consumed.
     */
    interface Callbacks {
        fun onAppClicked(item: AppItem, view: View)
        fun onAppLongClicked(item: AppItem, view: View): Boolean
    }

    var callbacks: Callbacks? = null
    private var pager: CustomViewPager? = null
    private var list: ListView? = null
    private val prefs get() = AppSettings.prefs

    /** Builds the grid or the list again from the current app list and settings. */
    fun load() {
        // The old view and both references are dropped, so later calls act only on the style built
        // now.
        removeAllViews()
        pager = null
        list = null
        // toList copies the apps, so the pages stay as they are until the next load, and a null
        // list gives an empty drawer.
        val apps = AppSettings.pinnedApps.orEmpty().toList()
        if (prefs.getInt("VIEWSTYLE", 0) != 0) {
            list = ListView(context).apply {
                adapter = AppsAdapter(apps, R.layout.drawer_row)
                isFastScrollEnabled = prefs.getBoolean("FASTSCROLLVERTICAL", true)
                onItemClickListener = clickListener
                onItemLongClickListener = longClickListener
            }
            addView(list)
            return
        }
        val columns = prefs.getInt("COLUMNNO", 4)
        val perPage = columns * prefs.getInt("ROWNO", 5)
        // Example: 4 columns × 5 rows give 20 per page, so 45 apps become pages of 20, 20 and 5.
        // chunked throws on a size below 1, hence coerceAtLeast, and ifEmpty keeps one empty page
        // so the pager has something to show.
        val pages = apps.chunked(perPage.coerceAtLeast(1)).ifEmpty { listOf(emptyList()) }
        pager = CustomViewPager(context, null).apply {
            adapter = object : PagerAdapter() {
                override fun getCount() = pages.size
                // The GridView returned by instantiateItem is its own page key.
                override fun isViewFromObject(view: View, item: Any) = view === item
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val grid = GridView(context)
                    grid.numColumns = columns
                    SizeSettings.applyCardBackground(grid)
                    grid.adapter = AppsAdapter(pages[position], R.layout.list_item)
                    grid.onItemClickListener = clickListener
                    grid.onItemLongClickListener = longClickListener
                    container.addView(grid)
                    return grid
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            }
            // A PAGEANIM outside the transformer list gives null, which sets no transformer;
            // otherwise invoke makes a new transformer.
            setPageTransformer(false, HomeActivity.pageTransformers.getOrNull(prefs.getInt("PAGEANIM", 0))?.invoke())
        }
        addView(pager)
    }

    /** Back at the first page or row, unless REMEMBERPOSDRAWER keeps the place. */
    fun resetPosition() {
        // REMEMBERPOSDRAWER defaults to true, so the position is kept unless the setting is turned
        // off.
        if (prefs.getBoolean("REMEMBERPOSDRAWER", true)) return
        pager?.setCurrentItem(0, false)
        list?.setSelection(0)
    }

    /** Shows the current unread counts on the icons. */
    fun refreshBadges() {
        (list?.adapter as? BaseAdapter)?.notifyDataSetChanged()
        val pages = pager ?: return
        // Only the pages the pager holds as children now are refreshed; a page built later gets a
        // new adapter that reads the counts then. Each child is a GridView because instantiateItem
        // adds nothing else.
        for (i in 0 until pages.childCount) ((pages.getChildAt(i) as GridView).adapter as BaseAdapter).notifyDataSetChanged()
    }

    /**
     * The paged grid reports that it cannot scroll vertically; only the list answers for itself.
     */
    override fun canScrollVertically(direction: Int) = list?.canScrollVertically(direction) ?: false

    /**
     * parent.adapter is the adapter of that page or of the list, so position counts within that
     * page only.
     */
    private val clickListener = AdapterView.OnItemClickListener { parent, view, position, _ ->
        callbacks?.onAppClicked(parent.adapter.getItem(position) as AppItem, view)
    }

    private val longClickListener = AdapterView.OnItemLongClickListener { parent, view, position, _ ->
        callbacks?.onAppLongClicked(parent.adapter.getItem(position) as AppItem, view) ?: false
    }

    private inner class AppsAdapter(private val apps: List<AppItem>, private val layout: Int) : BaseAdapter() {
        override fun getCount() = apps.size
        override fun getItem(position: Int) = apps[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A reused convertView gets every setting applied again, so it shows the current app
            // with the current settings.
            val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
            val app = apps[position]
            val iconHeight = prefs.getInt("IMGHEIGHT", 50)
            val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
            holder.layoutParams.width = iconHeight
            holder.layoutParams.height = iconHeight
            holder.visibility = if (prefs.getBoolean("IMGVISIBLE", true)) View.VISIBLE else View.GONE
            BadgeStyles.showBadge(view, BadgeStyles.unreadCount(app.folderId), "APPDRAWER")
            view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(app.defaultIcon ?: app.iconDrawable)
            val label = view.findViewById<TextView>(R.id.item_app_label)
            label.text = app.title
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt("TXTSIZE", 10).toFloat())
            // -1 is 0xFFFFFFFF, opaque white.
            label.setTextColor(prefs.getInt("TXTCLR", -1))
            label.visibility = if (prefs.getBoolean("TXTVISIBLE", true)) View.VISIBLE else View.GONE
            if (layout == R.layout.list_item) {
                // Only grid cells get a fixed height, the icon plus the label (50 + 20 = 70 px
                // with the defaults); list rows keep the height of drawer_row.
                view.layoutParams.height = iconHeight + prefs.getInt("TXTHEIGHT", 20)
            }
            return view
        }
    }
}
