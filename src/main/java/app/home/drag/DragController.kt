/*
 * A drag runs in stages. attach supplies the home's views. startDrag picks an item up and sends a
 * cancel so other views let go. onTouch then feeds every move to moveTo, and ACTION_UP ends in
 * drop, ACTION_CANCEL in endDrag. The items map, kept in step from outside through addItem and
 * removeItem, is what the free-cell test reads, so it must match what the grids show. Cells
 * carries positions between the steps: origin is where the item was, target where it would land.
 */
package app.home.drag

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.R
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.pageindicator.PageIndicatorDot

/**
 * Knows the items shown on each home page and in the dock, and carries the item that is picked up:
 * a copy of its view follows the finger over the home, a ghost marks the cells it would take, and
 * on release it lands on a page or the dock, on another item, or on one of the drop targets that
 * the host shows while dragging.
 */
class DragController {
    /** The items by page index; the dock's are under [DOCK]. */
    private val items = HashMap<Int, MutableList<ItemInfo>>()
    /**
     * Set by startDrag and resumeDrag and cleared by endDrag. moveTo and drop read it with !!, so
     * they need it set.
     */
    var dragItemRef: ItemInfo? = null
    /** True while an item is dragged. */
    var isActive = false
        private set

    /**
     * attach must run before any drag, because every lateinit here is read without a check.
     */
    private lateinit var root: RelativeLayout
    private lateinit var pager: ViewPager
    private lateinit var indicator: PageIndicatorDot
    private lateinit var dockHost: ViewGroup
    private lateinit var pages: MutableList<HomeWorkspace>
    private lateinit var callbacks: ItemCallbacks

    /** The app that is dragged, as the drop targets and the hidden-app list take it. */
    var dragApp: AppItem? = null
        private set
    /** Where the picked view was, in the home root. */
    val dragRect = Rect()
    /**
     * floating is the bitmap copy under the finger and ghost the cell marker. Both are in root
     * only while a drag runs.
     */
    private var floating: View? = null
    private var ghost: View? = null
    /**
     * Handed back unchanged to onItemDropped when the drag ends.
     */
    private var fromPlaceHolder = false
    /** The finger's place within the picked view, as a fraction of its size. */
    private var grabX = 0f
    private var grabY = 0f
    /**
     * The last raw screen position. onTouch updates it even when no drag runs, so startDrag knows
     * where the finger is.
     */
    private var lastX = 0f
    private var lastY = 0f
    /** The grid and cells that the item came from (null for a new item) and would land on. */
    private var origin: Cells? = null
    private var target: Cells? = null
    /**
     * True only when target fits its grid and no other item covers it. drop places the item only
     * then.
     */
    private var targetFree = false
    /** The page added by this drag past the last page. */
    private var addedPage: HomeWorkspace? = null
    /**
     * The page turn waiting to run, at most one at a time; null when none is posted.
     */
    private var edgeTurn: Runnable? = null

    /** A grid (a page or the dock) with a cell rectangle in it. */
    private inner class Cells(val grid: ViewGroup, val x: Int, val y: Int, val spanX: Int, val spanY: Int) {
        /**
         * The sizes are read from prefs when the Cells is built, and they are used directly as
         * pixels in the geometry below.
         */
        val isDock = grid is DockView
        val cols = if (isDock) pref("DOCKITEMSNO", 5) else pref("HOMECOLUMNNO", 4)
        /**
         * The dock is a single row, so moveTo cuts any spanY to 1 there.
         */
        val rows = if (isDock) 1 else pref("HOMEROWNO", 5)
        val cellWidth = pref(if (isDock) "DOCKTXTWIDTH" else "HOMETXTWIDTH", 70)
        val cellHeight = if (isDock) pref("DOCKIMGHEIGHT", 50) + pref("DOCKTXTHEIGHT", 20) else pref("HOMEIMGHEIGHT", 50) + pref("HOMETXTHEIGHT", 20)
        /**
         * A page's key is its index in pages. A grid missing from that list gives -1, whose item
         * list is empty.
         */
        val key = if (isDock) DOCK else pages.indexOf(grid)

        /**
         * The same grid with another rectangle; a new Cells reads the prefs again.
         */
        fun at(x: Int, y: Int, spanX: Int, spanY: Int) = Cells(grid, x, y, spanX, spanY)

        /**
         * Example: with 4 columns, x 3 and spanX 2 end at column 5, which is past 4, so the
         * rectangle does not fit.
         */
        fun fits() = x >= 0 && y >= 0 && x + spanX <= cols && y + spanY <= rows

        /** The items of this grid that cover part of the rectangle. */
        fun covered(vararg except: ItemInfo?) = items[key].orEmpty().filter {
            // Two rectangles overlap when, on both axes, each starts before the other ends. Items
            // in except are skipped, and a null there matches nothing.
            it !in except && it.cellX < x + spanX && x < it.cellX + it.spanX && it.cellY < y + spanY && y < it.cellY + it.spanY
        }
    }

    private fun pref(key: String, default: Int) = AppSettings.prefs.getInt(key, default)

    /**
     * All dock items share the key DOCK, which no page index can reach.
     */
    private fun key(isDock: Boolean, page: Int) = if (isDock) DOCK else page

    fun addItem(info: ItemInfo, isDock: Boolean, page: Int) {
        // A key's list is made on first use. Adding the same item twice stores it twice.
        items.getOrPut(key(isDock, page)) { ArrayList() }.add(info)
    }

    fun removeItem(info: ItemInfo, isDock: Boolean, page: Int) {
        // Removes by equality, and only the first match.
        items[key(isDock, page)]?.remove(info)
    }

    fun clearItems(isDock: Boolean, page: Int) {
        // Drops the whole list; a later addItem starts a new one.
        items.remove(key(isDock, page))
    }

    /** Puts every item of a page back at its cell after the page's cell size changed. */
    fun layoutPage(pageIndex: Int) {
        // targetCell is reset to the stored cell, so moveItem puts each view back where that cell
        // says.
        for (info in items[pageIndex].orEmpty()) {
            info.targetCellX = info.cellX
            info.targetCellY = info.cellY
            (info.hostView?.parent as? HomeWorkspace)?.moveItem(info, false, false)
        }
    }

    /** The home that drags run in: the floating copy and the ghost go into [root]. */
    fun attach(root: RelativeLayout, pager: ViewPager, indicator: PageIndicatorDot, dockHost: ViewGroup, pages: MutableList<HomeWorkspace>, callbacks: ItemCallbacks) {
        this.root = root
        this.pager = pager
        this.indicator = indicator
        this.dockHost = dockHost
        this.pages = pages
        this.callbacks = callbacks
    }

    /**
     * Picks up [view]: the item [info] of a page or the dock, or a new one (id 0) that the drawer
     * hands over with its [app]. The touch under way then belongs to the drag.
     */
    fun startDrag(view: View, info: ItemInfo, placeHolder: Boolean, app: AppItem? = null) {
        // The touch position comes from lastX and lastY, so onTouch must already have seen this
        // gesture's events.
        dragItemRef = info
        fromPlaceHolder = placeHolder
        val grid = info.hostView?.parent as? ViewGroup
        // An id of 0, or a view in no grid, gives no origin. Such an item is not hidden, is not
        // deleted on the remove target, and cannot be swapped back.
        origin = if (info.id != 0 && grid != null) Cells(grid, info.cellX, info.cellY, info.spanX, info.spanY) else null
        // The app is looked up in appMap as packageName/className. When that fails, a new AppItem
        // is built with the package name as folderId, plus the item's class name and title.
        dragApp = app ?: AppSettings.appMap?.get(info.packageName + "/" + info.className) ?: AppItem().apply {
            folderId = info.packageName
            setClassName(info.className)
            title = info.title
        }
        val rootAt = locate(root)
        val at = locate(view)
        // Subtracting the root's screen position gives the view's rectangle in root coordinates.
        dragRect.set(at[0] - rootAt[0], at[1] - rootAt[1], at[0] - rootAt[0] + view.width, at[1] - rootAt[1] + view.height)
        // Example: a 100-pixel-wide view at screen x 200, touched at x 250, gives grabX 0.5.
        // coerceAtLeast(1) avoids dividing by a zero width, and the clamp keeps a touch outside
        // the view at its edge.
        grabX = ((lastX - at[0]) / view.width.coerceAtLeast(1)).coerceIn(0f, 1f)
        grabY = ((lastY - at[1]) / view.height.coerceAtLeast(1)).coerceIn(0f, 1f)
        // The views that took the touch so far let go of it.
        val now = SystemClock.uptimeMillis()
        // isActive is set only after this cancel, so if it reaches onTouch, it does not end the
        // drag.
        MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, lastX, lastY, 0).also { root.dispatchTouchEvent(it) }.recycle()
        isActive = true
        // The first flag is true only for an item that came from a page. A className starting with
        // bangMarker marks a widget, and className must not be null.
        callbacks.onDragStarted(origin != null && !origin!!.isDock, info, info.className!!.startsWith(AppSettings.bangMarker), info.pageId)
        // The ghost starts with zero size; updateGhostTargets sizes and places it.
        ghost = View(root.context).also { root.addView(it, RelativeLayout.LayoutParams(0, 0)) }
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The view is drawn into the bitmap before it may be hidden below, so the copy shows it as
        // it was.
        view.draw(Canvas(bitmap))
        floating = ImageView(root.context).apply { setImageBitmap(bitmap) }
        root.addView(floating, RelativeLayout.LayoutParams(view.width, view.height))
        // Only an item from a grid is hidden, and endDrag shows it again.
        if (origin != null) view.visibility = View.INVISIBLE
        // Places the copy and the ghost at once, before any move event arrives.
        moveTo(lastX, lastY)
    }

    /** Sees every touch of the home first; while dragging it keeps them. */
    fun onTouch(event: MotionEvent): Boolean {
        // The position is recorded before the isActive test, for startDrag's use.
        lastX = event.rawX
        lastY = event.rawY
        if (!isActive) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> moveTo(lastX, lastY)
            MotionEvent.ACTION_UP -> drop()
            MotionEvent.ACTION_CANCEL -> endDrag()
        }
        // While a drag is active every event is consumed, so nothing under it reacts.
        return true
    }

    private fun locate(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }

    /** Where a grid's cells start: a page's where the pager is, since the page turned to settles there. */
    private fun cellsAt(grid: ViewGroup) = locate(if (grid is HomeWorkspace) pager else grid)

    private fun isOver(view: View, x: Float, y: Float): Boolean {
        val at = locate(view)
        // A view that is not shown never counts, and its right and bottom edges are exclusive.
        return view.isShown && x >= at[0] && x < at[0] + view.width && y >= at[1] && y < at[1] + view.height
    }

    /** The dock, or else the page shown, under the finger; none while the home is locked (HOMELOCKED). */
    private fun gridAt(x: Float, y: Float): ViewGroup? {
        val dock = dockHost.getChildAt(0) as? DockView
        return when {
            // A locked home gives no grid, so the ghost hides and a drop places nothing.
            AppSettings.prefs.getBoolean("HOMELOCKED", false) -> null
            // The dock is tested first, so it wins wherever it overlaps the pager.
            dock != null && isOver(dock, x, y) -> dock
            // The current page is used even while the pager is scrolling, and getOrNull covers an
            // index past the list.
            isOver(pager, x, y) -> pages.getOrNull(pager.currentItem)
            else -> null
        }
    }

    private fun moveTo(x: Float, y: Float) {
        // This does anything only between startDrag and endDrag, while the floating copy exists.
        val view = floating ?: return
        val rootAt = locate(root)
        // Keeps the grab point under the finger. With grabX 0.5 and width 100, the copy's left
        // edge sits 50 pixels left of the finger.
        view.translationX = x - rootAt[0] - grabX * view.width
        view.translationY = y - rootAt[1] - grabY * view.height
        val info = dragItemRef!!
        val grid = gridAt(x, y)
        if (grid == null) {
            target = null
        } else {
            // A zero-size Cells, used only to read the grid's sizes and key.
            val cells = Cells(grid, 0, 0, 0, 0)
            // The spans are cut to the grid, so a 2x2 item over the one-row dock is tried as 2x1.
            val spanX = info.spanX.coerceAtMost(cells.cols)
            val spanY = info.spanY.coerceAtMost(cells.rows)
            val at = cellsAt(grid)
            // The item's top-left corner comes from the grab fraction applied to its size in
            // cells, not to its view size.
            val left = x - at[0] - grabX * spanX * cells.cellWidth
            val top = y - at[1] - grabY * spanY * cells.cellHeight
            // target holds the bare grid first, because updateDragPosition builds its rectangle
            // from target's grid.
            target = cells
            // Rounding snaps to the nearest cell, and the clamp keeps the span inside the grid.
            // Example: left 160 with cellWidth 70 gives 2.29, which rounds to 2. With 4 columns
            // and spanX 2, the highest x allowed is 2, so it stays 2.
            updateDragPosition(
                Math.round(left / cells.cellWidth).coerceIn(0, cells.cols - spanX),
                Math.round(top / cells.cellHeight).coerceIn(0, cells.rows - spanY), spanX, spanY
            )
        }
        updateGhostTargets()
        turnPageAtEdge(x, grid)
    }

    /** Resting near a side of the pages turns them; past the last page a new one is added once. */
    private fun turnPageAtEdge(x: Float, grid: ViewGroup?) {
        val edge = HomeActivity.dpToPx(EDGE_DP)
        val at = locate(pager)
        val step = when {
            // Only a drag over a page turns pages. Over the dock or over nothing, any pending turn
            // is dropped.
            grid !is HomeWorkspace -> 0
            x < at[0] + edge -> -1
            x >= at[0] + pager.width - edge -> 1
            else -> 0
        }
        if (step == 0) {
            edgeTurn?.let { root.removeCallbacks(it) }
            edgeTurn = null
        } else if (edgeTurn == null) {
            edgeTurn = Runnable {
                // Cleared first, so the moveTo below can post the next turn if the finger is still
                // at the edge.
                edgeTurn = null
                val next = pager.currentItem + step
                // A page is added only when stepping right from the last page, once per drag, and
                // while pageLimit allows.
                if (next == pages.size && addedPage == null && pages.size < AppSettings.pageLimit) addPage()
                // Stepping left from page 0 gives -1, and nothing happens.
                if (next in pages.indices) pager.setCurrentItem(next, true)
                // Recomputes the target on the page now shown, without waiting for a move event.
                moveTo(lastX, lastY)
            }
            root.postDelayed(edgeTurn, EDGE_DELAY)
        }
    }

    private fun addPage() {
        // The new page gets a row from createPage, and the next index as its position.
        val page = HomeWorkspace(root.context, ItemDao.INSTANCE.createPage(), pages.size)
        page.setControllers(this, callbacks)
        pages.add(page)
        addedPage = page
        pager.adapter!!.notifyDataSetChanged()
        // The limit rises with each page, so the pager keeps every page built.
        pager.offscreenPageLimit = pages.size
        indicator.addPage()
    }

    /** Asks whether the item may take these cells of the grid it is over; they become its target. */
    fun updateDragPosition(x: Int, y: Int, spanX: Int, spanY: Int): Boolean {
        // target must already name a grid. If it is null, it stays null and the result is false.
        val cells = target?.at(x, y, spanX, spanY)
        target = cells
        // The dragged item does not block its own old cells, so it can be dropped back where it
        // was.
        targetFree = cells != null && cells.fits() && cells.covered(dragItemRef).isEmpty()
        return targetFree
    }

    /** Moves the ghost onto the target: light where the cells are free, orange where they are taken. */
    fun updateGhostTargets() {
        val view = ghost ?: return
        val cells = target
        if (cells == null) {
            view.visibility = View.INVISIBLE
            return
        }
        val rootAt = locate(root)
        val at = cellsAt(cells.grid)
        val params = view.layoutParams as RelativeLayout.LayoutParams
        // The ghost covers the full span in pixels, placed at the cells' grid position in root
        // coordinates.
        params.width = cells.spanX * cells.cellWidth
        params.height = cells.spanY * cells.cellHeight
        params.leftMargin = at[0] - rootAt[0] + cells.x * cells.cellWidth
        params.topMargin = at[1] - rootAt[1] + cells.y * cells.cellHeight
        view.layoutParams = params
        view.setBackgroundColor(if (targetFree) GHOST_FREE else GHOST_TAKEN)
        view.visibility = View.VISIBLE
    }

    /** Takes up [info] again where it lies, for a change of its cells that is not a drag (resize). */
    fun resumeDrag(info: ItemInfo) {
        dragItemRef = info
        // A view in no grid leaves target as it was, though dragItemRef is already set.
        val grid = info.hostView?.parent as? ViewGroup ?: return
        target = Cells(grid, info.cellX, info.cellY, info.spanX, info.spanY)
    }

    private fun drop() {
        val info = dragItemRef!!
        val cells = target
        // The drop targets are looked up by id on each drop, and one missing from the layout is
        // skipped.
        val remove = root.findViewById<View>(R.id.drag_n_drop_option_remove)
        val hide = root.findViewById<View>(R.id.hide_drag)
        val folder = root.findViewById<View>(R.id.folder_drag)
        val edit = root.findViewById<View>(R.id.edit_drag)
        // The drop targets are tested in this order, and before any grid, at the finger's raw
        // position.
        when {
            // An item with no origin dropped on remove is simply not placed.
            remove != null && isOver(remove, lastX, lastY) -> if (origin != null) delete(info)
            hide != null && isOver(hide, lastX, lastY) -> hideApp()
            // An app from the drawer goes into a new drawer folder.
            folder != null && isOver(folder, lastX, lastY) -> (callbacks as HomeActivity).makeDrawerFolder(dragApp!!)
            // Its icon and label are edited in IconEdit; a home or dock item as that item.
            edit != null && isOver(edit, lastX, lastY) -> (callbacks as HomeActivity).editItem(info, origin != null)
            // Over no grid, the drop does nothing, and endDrag shows the item again.
            cells == null -> {}
            targetFree -> place(info, cells)
            // One item under the drop: the host says what happens, with the page index (-1: the dock).
            else -> cells.covered(info).singleOrNull()?.let { callbacks.onItemSwapped(info, it, if (cells.isDock) -1 else cells.key) }
        }
        // endDrag runs after every branch, so onItemDropped always follows the drop.
        endDrag()
    }

    /**
     * Swaps the dragged item [info] with [other], which lies on the cells it was dropped on:
     * [other] goes to the cells that [info] came from. A new item has no such cells, and an
     * [other] that does not fit there stays; then nothing moves.
     */
    fun swapItems(info: ItemInfo, other: ItemInfo) {
        // Both a drag's origin and its target are needed; resumeDrag sets no origin, so nothing
        // happens after it alone.
        val from = origin ?: return
        val to = target ?: return
        // other goes to the origin's top-left cell with its own spans, cut to that grid. So a 1x1
        // item swapped with a 2x2 takes one cell there.
        val back = from.at(from.x, from.y, other.spanX.coerceAtMost(from.cols), other.spanY.coerceAtMost(from.rows))
        // True when the cells that other would take cross the cells info goes to. This can only
        // happen when both are on the same grid.
        val overlap = back.grid === to.grid && to.x < back.x + back.spanX && back.x < to.x + to.spanX && to.y < back.y + back.spanY && back.y < to.y + to.spanY
        // covered skips both items, since both are about to move.
        if (!back.fits() || overlap || back.covered(info, other).isNotEmpty()) return
        // info leaves its grid first, so its old cells are free before other is placed on them.
        detach(info)
        place(other, back)
        place(info, to)
    }

    /** Stores [info] at [cells] and shows it there. */
    private fun place(info: ItemInfo, cells: Cells) {
        // The grid's tag holds the page id that is stored in the item, and it must be an Int.
        info.pageId = cells.grid.tag as Int
        info.cellX = cells.x
        info.cellY = cells.y
        info.targetCellX = cells.x
        info.targetCellY = cells.y
        // The cell, targetCell and savedCell positions all take the new place.
        info.savedCellX = cells.x
        info.savedCellY = cells.y
        info.spanX = cells.spanX
        info.spanY = cells.spanY
        // An id of 0 means the item is not stored yet, so it is saved; otherwise its row is
        // updated.
        if (info.id == 0) ItemDao.INSTANCE.saveItem(info) else ItemDao.INSTANCE.updateItem(info)
        val view = info.hostView
        // A view already in this grid is only shown and moved. Any other view is detached from its
        // old grid and placed anew.
        if (view != null && view.parent === cells.grid) {
            view.visibility = View.VISIBLE
            when (val grid = cells.grid) {
                is HomeWorkspace -> grid.moveItem(info, true, false)
                is DockView -> grid.moveItem(info, true, false)
            }
            return
        }
        detach(info)
        when (val grid = cells.grid) {
            is HomeWorkspace -> grid.placeItem(info)
            is DockView -> grid.onItemDropped(info)
        }
    }

    fun detach(info: ItemInfo) {
        // An item with no view, or whose view is in no grid, has nothing to detach.
        when (val grid = info.hostView?.parent) {
            is HomeWorkspace -> grid.detachItem(info)
            is DockView -> grid.detachItem(info)
        }
    }

    /** Deletes the item's row and view; a widget gives back its widget id too. */
    private fun delete(info: ItemInfo) {
        // Widgets are told apart by the bangMarker prefix on className.
        val widget = info.className!!.startsWith(AppSettings.bangMarker)
        when (val grid = info.hostView?.parent) {
            is HomeWorkspace -> if (widget) grid.uninstallWidget(info) else grid.deleteItem(info)
            is DockView -> if (widget) grid.deleteItem(info) else grid.removeItemFromLayout(info)
        }
    }

    /** Hands the app to the hidden-apps screen, which hides what AppSettings.drawerApps holds. */
    fun hideApp(app: AppItem = dragApp!!) {
        // The list is replaced with just this app before the screen starts.
        AppSettings.drawerApps = mutableListOf(app)
        try {
            // A failure to start the screen is logged, and the drop goes on to endDrag.
            root.context.startActivity(Intent().setClassName(root.context, HIDDEN).putExtra("TOHIDE", true))
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    /** Ends the drag: the copy and the ghost go, an item that did not move shows again where it was. */
    private fun endDrag() {
        // A second call finds dragItemRef null and returns at once.
        val info = dragItemRef ?: return
        edgeTurn?.let { root.removeCallbacks(it) }
        edgeTurn = null
        root.removeView(floating)
        root.removeView(ghost)
        floating = null
        ghost = null
        // The picked view is shown again, even after a drop that moved it.
        info.hostView?.visibility = View.VISIBLE
        isActive = false
        keepOrRemoveAddedPage()
        // The last argument is always false here.
        callbacks.onItemDropped(info, fromPlaceHolder, AppSettings.isAnimationEnabled(), false)
        // Cleared only after onItemDropped, so calls made from that callback still see the drag
        // state.
        dragItemRef = null
        origin = null
        target = null
    }

    /** The page added past the last one stays if something landed on it; else it goes again. */
    private fun keepOrRemoveAddedPage() {
        // Only a page added during this drag is looked at, and only once.
        val page = addedPage ?: return
        addedPage = null
        val index = pages.indexOf(page)
        // If anything is stored under the page's index, the page stays, and the indicator marks it
        // as new.
        if (items[index].orEmpty().isNotEmpty()) {
            indicator.setNewPageMarker(true, pager.currentItem == index)
            return
        }
        // Otherwise the stored page is deleted, and the page leaves the list, the map and the
        // pager.
        ItemDao.INSTANCE.deletePage(page.tag as Int)
        pages.removeAt(index)
        items.remove(index)
        pager.adapter!!.notifyDataSetChanged()
        indicator.setNewPageMarker(false, false)
        indicator.setCurrentPage(pager.currentItem)
    }

    private companion object {
        const val DOCK = Int.MIN_VALUE
        const val EDGE_DP = 24
        /**
         * How long, in milliseconds, a finger must rest at an edge before a page turns.
         */
        const val EDGE_DELAY = 500L
        const val GHOST_FREE = 0x55FFFFFF
        const val GHOST_TAKEN = 0x55FF8800
        /**
         * The hidden-apps screen is started by its class name, so it is looked up at run time.
         */
        const val HIDDEN = "g.app.gl.al.activity.Hidden"
    }
}
