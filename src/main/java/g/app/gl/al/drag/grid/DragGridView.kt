/*
 * Keeps a folder's apps in one list whose order is their places, and shows each app as a cell that
 * sits at the container's origin and is moved to its place by translation, not by layout.
 * setFolder takes the list and numbers it, then loadFirstBatch makes the cells and frees anyone
 * blocked in getInitedLock. Before a drag, prepareDrag fills the controller with the same apps and
 * sizes. During the drag, shiftItems and placeApp reorder the list and call layoutCells, which
 * writes each app's column from its index and resizes the container to hold every row.
 */
package g.app.gl.al.drag.grid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.BadgeStyles
import app.gl.dialogs.R
import dragcontrol.DragListener
import dragcontrol.DragScrollController
import folder.FolderOrder
import g.app.gl.al.activity.HomeActivity
import java.util.concurrent.CountDownLatch

/**
 * The apps of an open folder in a scrolling grid of FOLDERCLNNO columns, where an app's column is
 * its place in the folder (0, 1, 2, ... row by row). A tap on an app reports onItemClicked, a
 * long-press onItemLongClicked; the listener then starts the drag with [startDrag], and the
 * DragScrollController moves the others aside with [shiftItems] and lands the app with [placeApp].
 * The drag layer that the controller moves the copy in lies at the window's origin, so the
 * positions given to it are screen positions.
 */
class DragGridView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    /**
     * Every cell is a child at (0, 0) shifted by translationX/Y, so the container's size is set by
     * layoutCells rather than measured from its cells.
     */
    private val container = FrameLayout(context)
    /**
     * The order of this list is the display order; layoutCells copies each index into the app's
     * column.
     */
    private var apps: MutableList<AppItem> = ArrayList()
    private var folderId = ""
    private var listener: DragListener? = null
    private var controller: DragScrollController? = null
    private var topView: View? = null
    /** The app that is dragged. */
    private var dragged: AppItem? = null
    @Volatile
    private var inited = CountDownLatch(1)
    private val prefs get() = AppSettings.prefs
    /**
     * These hold their defaults until loadSettings runs; cellWidth comes from the label width and
     * cellHeight from the icon height plus the label height.
     */
    private var columns = 3
    private var cellWidth = 70
    private var cellHeight = 70

    init {
        addView(container, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_HORIZONTAL))
    }

    fun loadSettings() {
        // layoutCells divides and takes remainders by columns, so a stored 0 would throw; it is
        // raised to 1.
        columns = prefs.getInt("FOLDERCLNNO", 3).coerceAtLeast(1)
        cellWidth = prefs.getInt("FOLDERTXTWIDTH", 70)
        // With the defaults a cell is 50 + 20 = 70 px tall.
        cellHeight = prefs.getInt("FOLDERIMGHEIGHT", 50) + prefs.getInt("FOLDERTXTHEIGHT", 20)
    }

    fun attachDragController(listener: DragListener, controller: DragScrollController) {
        this.listener = listener
        this.controller = controller
    }

    fun setContainerPadding(left: Int, top: Int, right: Int, bottom: Int) = container.setPadding(left, top, right, bottom)

    /** The view that shows while the grid is scrolled away from its top. */
    fun setTopView(view: View) {
        topView = view
    }

    fun removeTopView() {
        topView?.visibility = View.INVISIBLE
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // t is the new vertical scroll, so the top view shows only while the grid is scrolled down
        // and hides again at 0.
        topView?.visibility = if (t > 0) View.VISIBLE else View.INVISIBLE
    }

    /** Shows [list], the apps of folder [id] in their order; the views come with [loadFirstBatch]. */
    fun setFolder(list: MutableList<AppItem>, id: String) {
        apps = list
        folderId = id
        // Every app carries its place before any view exists, and the new latch makes
        // getInitedLock wait for the next loadFirstBatch.
        apps.forEachIndexed { i, app -> app.column = i }
        inited = CountDownLatch(1)
    }

    fun clearItems() {
        container.removeAllViews()
        apps = ArrayList()
        controller?.clearItems()
        // The latch opens here as well, so a waiting thread is not left blocked when no views will
        // be made.
        inited.countDown()
    }

    fun loadFirstBatch() {
        container.removeAllViews()
        // cellFor also stores each view on its app and tags the view with the app, which
        // startDrag, shiftItems and placeApp depend on.
        apps.forEach { container.addView(cellFor(it)) }
        layoutCells(false)
        inited.countDown()
    }

    /** Waits until the apps' views are made. */
    fun getInitedLock() = inited.await()

    /** Hands the grid to the controller, with [area], the folder on the screen, as the drop bounds. */
    fun prepareDrag(area: Rect) {
        // Without attachDragController there is no controller and nothing is prepared.
        val controller = controller ?: return
        controller.setGridView(this)
        controller.setGridMetrics(area.right, columns, cellHeight, cellWidth)
        // The controller is emptied and refilled so it holds exactly this folder's apps in their
        // current order.
        controller.clearItems()
        apps.forEach { controller.addItem(it) }
        controller.setScrollBounds(Rect().also { getGlobalVisibleRect(it) }, area)
    }

    /** Picks up the app of [view]: a copy of it follows the finger while the view keeps its place. */
    fun startDrag(view: View, x: Float, y: Float, rect: Rect) {
        val controller = controller ?: return
        // Bitmap.createBitmap throws for a zero width or height, as with a view not yet laid out,
        // so each side is at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val copy = ImageView(context).apply { setImageBitmap(bitmap) }
        // The real cell is only hidden, so its slot stays empty under the finger; placeApp shows
        // it again.
        view.visibility = View.INVISIBLE
        dragged = view.tag as AppItem
        controller.setItem(dragged)
        controller.startDrag(copy, x, y, rect)
        listener?.onDragStarted(copy)
    }

    /** The app at place [from] goes to place [to]; those between move up or down one. */
    fun shiftItems(from: Int, to: Int) {
        val app = dragged ?: return
        // The old place comes from the list itself. Example: A B C D with B dragged to 3 gives A C
        // D after the remove and A C D B after the add, so C and D each move up one; nothing moves
        // if the app is no longer in the list.
        if (!apps.remove(app)) return
        // After the remove the list is one shorter, so apps.size is the last place and coerceIn
        // keeps the index within it.
        apps.add(to.coerceIn(0, apps.size), app)
        // The dragged app still gets its new column but its hidden view is not moved; the other
        // cells glide over MOVE_MS.
        layoutCells(true, app)
    }

    /** Lands the dragged [app] at place [column] (the last place at most) and shows it. */
    fun placeApp(app: AppItem, column: Int) {
        if (!apps.remove(app)) return
        apps.add(column.coerceIn(0, apps.size), app)
        // Without animation the landed app and its neighbours jump straight to their places.
        layoutCells(false)
        app.view?.visibility = View.VISIBLE
    }

    /** Sorts the apps by title and stores that order. */
    fun arrangeApps() {
        // The comparison ignores case, and a null title sorts as the empty string.
        apps.sortWith { a, b -> a.title.orEmpty().compareTo(b.title.orEmpty(), true) }
        layoutCells(true)
        // This runs after layoutCells, so each stored place is the app's column in the new sorted
        // order.
        apps.forEach { FolderOrder.storePlace(it) }
        listener?.onFolderReordered(folderId)
    }

    fun updateApp(packageName: String, className: String, app: AppItem) =
        replace(apps.indexOfFirst { it.folderId == packageName && it.className == className }, app)

    fun updateAppAt(id: Int, app: AppItem) = replace(apps.indexOfFirst { it.index == id }, app)

    private fun replace(index: Int, app: AppItem) {
        if (index < 0) return
        // The new cell is added last among the children; that order does not matter, because
        // layoutCells places every cell by translation.
        container.removeView(apps[index].view)
        apps[index] = app
        container.addView(cellFor(app))
        layoutCells(false)
    }

    /** Puts each app's view at its place, which becomes its column; [except] is the one dragged. */
    private fun layoutCells(animated: Boolean, except: AppItem? = null) {
        // Example with 3 columns and 70 px cells: place 4 is column 1, row 1, so it goes to x = 70
        // + dpToPx(2) and y = 70 + dpToPx(2), with a 2 dp gap after each earlier column and row.
        apps.forEachIndexed { i, app ->
            app.column = i
            // An app with no view yet still gets its column.
            val view = app.view ?: return@forEachIndexed
            if (app === except) return@forEachIndexed
            val x = (i % columns * cellWidth + HomeActivity.dpToPx(i % columns * 2)).toFloat()
            val y = (i / columns * cellHeight + HomeActivity.dpToPx(i / columns * 2)).toFloat()
            if (animated) view.animate().translationX(x).translationY(y).setDuration(MOVE_MS).start()
            else { view.translationX = x; view.translationY = y }
        }
        // This rounds up: 7 apps in 3 columns give 3 rows.
        val rows = (apps.size + columns - 1) / columns
        val params = container.layoutParams
        params.width = columns * cellWidth + HomeActivity.dpToPx((columns - 1) * 2) + container.paddingLeft + container.paddingRight
        // With no apps there are 0 rows, and coerceAtLeast(0) keeps the gap term from going
        // negative.
        params.height = rows * cellHeight + HomeActivity.dpToPx((rows - 1).coerceAtLeast(0) * 2) + container.paddingTop + container.paddingBottom
        container.layoutParams = params
        // The scroll view measures the container by its content, which the translated cells leave
        // one cell tall; the least height keeps every row in it.
        container.minimumHeight = params.height
    }

    private fun cellFor(app: AppItem): View {
        // The container is passed as parent only so the layout's attributes resolve; the size is
        // then set explicitly to one cell.
        val cell = LayoutInflater.from(context).inflate(R.layout.list_item, container, false)
        cell.layoutParams = FrameLayout.LayoutParams(cellWidth, cellHeight)
        val iconHeight = prefs.getInt("FOLDERIMGHEIGHT", 50)
        val holder = cell.findViewById<View>(R.id.item_app_icon_count_holder)
        holder.layoutParams.width = iconHeight
        holder.layoutParams.height = iconHeight
        // When FOLDERIMGVISIBLE is false the icon holder is GONE, and the badge inside it is
        // hidden too.
        holder.visibility = if (prefs.getBoolean("FOLDERIMGVISIBLE", true)) View.VISIBLE else View.GONE
        cell.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(app.defaultIcon ?: app.iconDrawable)
        val label = cell.findViewById<TextView>(R.id.item_app_label)
        label.text = app.title
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt("FOLDERTXTSIZE", 10).toFloat())
        // The default colour is opaque black.
        label.setTextColor(prefs.getInt("FOLDERTXTCLR", 0xFF000000.toInt()))
        label.visibility = if (prefs.getBoolean("FOLDERTXTVISIBLE", true)) View.VISIBLE else View.GONE
        BadgeStyles.showBadge(cell, BadgeStyles.unreadCount(app.folderId), "FOLDER")
        cell.tag = app
        app.setView(cell)
        cell.setOnClickListener { listener?.onItemClicked(app) }
        cell.setOnLongClickListener {
            // Returning true consumes the long-press, so the click listener does not also fire
            // when the finger lifts.
            listener?.onItemLongClicked(it)
            true
        }
        return cell
    }

    /** Where place 0 shows on the screen with the grid at its top. */
    val visibleLeft get() = IntArray(2).also { container.getLocationOnScreen(it) }[0] + scrollX + container.paddingLeft
    val visibleTop get() = IntArray(2).also { container.getLocationOnScreen(it) }[1] + scrollY + container.paddingTop

    /** A screen position in the grid's own places, scrolling included. */
    fun toContainerX(x: Float) = x - IntArray(2).also { container.getLocationOnScreen(it) }[0] - container.paddingLeft
    fun toContainerY(y: Float) = y - IntArray(2).also { container.getLocationOnScreen(it) }[1] - container.paddingTop

    /**
     * This is the content height minus the scroll view's inner height, and it is 0 when everything
     * fits.
     */
    val scrollRange get() = (container.height - (height - paddingTop - paddingBottom)).coerceAtLeast(0)

    private companion object {
        const val MOVE_MS = 150L
        const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT
    }
}
