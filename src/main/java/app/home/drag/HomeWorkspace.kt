/*
 * One page of a home-screen grid: it reads the drag_drop_table rows for its page id and shows each
 * one as an absolutely positioned child view, with left = cellX * cellWidth and top = cellY *
 * cellHeight. setControllers must run first. It stores the DragController and ItemCallbacks, takes
 * the page id from the view tag, loads animations and settings, and then loads items. Most methods
 * dereference both with !! and would throw before that call. Each row is sent by className to an
 * app, folder, uri or widget builder. Every built view carries its ItemInfo as its tag, is stored
 * in info.hostView and is registered with the DragController under pageIndex. Listeners forward
 * touches and clicks to ItemCallbacks, while moveItem, placeItem, detachItem and deleteItem let
 * drag code move, add or remove views and keep the store, controller and child list in step.
 */
package app.home.drag

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import app.bitmap.DatabaseManager
import app.bitmap.IconLoader
import app.bitmap.isEmpty
import app.gl.dialogs.AUGApplication
import app.gl.dialogs.BadgeStyles
import app.gl.dialogs.HomeFolderIconLoader
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import g.app.gl.al.MyAppWidgetHostView
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost
import app.loader.LoadingLatches
import g.app.gl.al.views.MyAbsoluteLayout

/**
 * tag becomes the view tag in init and is read back as pageId in setControllers, so it must be an
 * Int; pageIndex is the key passed to every DragController call.
 */
class HomeWorkspace(
    private val context: Context,
    tag: Int,
    private val pageIndex: Int,
) : MyAbsoluteLayout(context) {

    /**
     * Page id used in the row query; it stays 0 until setControllers copies it from the tag.
     */
    private var pageId: Int = 0

    /**
     * Padding that toggleWidgetPadding switches on for widget hosts: GAP_DP converted to pixels
     * once and truncated, so at density 2.0 it is 10 px.
     */
    private val gapPx: Int

    private var listener: ItemCallbacks? = null
    private var dragController: DragController? = null

    /**
     * Played on ACTION_DOWN of app, folder and uri item views; loaded in setControllers.
     */
    private var touchAnimation: Animation? = null
    /**
     * Restarted on a view after an animated move when the drag is still active.
     */
    private var dragAnimation: Animation? = null

    /**
     * Grid geometry, all filled by loadSettings; every margin and size below is a multiple of
     * cellWidth or cellHeight.
     */
    private var rowCount = 0
    private var cellWidth = 0
    private var cellHeight = 0
    private var columnCount = 0
    private var labelTextSize = 0
    private var labelTextColor = 0
    private var iconHeight = 0

    /**
     * One LayoutParams object shared by every icon holder built during a load, sized iconHeight
     * square; reloadItems resets it so a new icon size takes effect.
     */
    private var cachedLayoutParams: ViewGroup.LayoutParams? = null

    /**
     * Fetched lazily by addAppItem and dropped at the end of reloadItems.
     */
    private var packageManager: PackageManager? = null

    init {
        // Touch events are not split among children, so a second finger is not delivered to
        // another item view.
        isMotionEventSplittingEnabled = false
        setTag(tag)
        gapPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, GAP_DP, resources.displayMetrics,
        ).toInt()
    }

    /**
     * Must run before any view is built because margins and sizes are multiples of these values.
     * cellHeight is icon height plus text height; with the defaults this is 50 + 20 = 70.
     */
    private fun loadSettings() {
        val p = AppSettings
        rowCount      = p.prefs.getInt("HOMEROWNO", 5)
        columnCount   = p.prefs.getInt("HOMECOLUMNNO", 4)
        iconHeight    = p.prefs.getInt("HOMEIMGHEIGHT", 50)
        labelTextSize = p.prefs.getInt("HOMETXTSIZE", 10)
        labelTextColor = p.prefs.getInt("HOMETXTCLR", -0x1)
        cellWidth     = p.prefs.getInt("HOMETXTWIDTH", 70)
        cellHeight    = iconHeight + p.prefs.getInt("HOMETXTHEIGHT", 20)
    }

    private fun loadItems(reload: Boolean = false) = reloadItems(reload)

    /**
     * Binds the icon through LoadingLatches, picks the title, builds an explicit launch intent,
     * and then builds the view. A label that is null or equals AppSettings.bracketBang falls back
     * to info.title.
     */
    private fun addAppItem(info: ItemInfo, doThrottle: Boolean = false) {
        LoadingLatches.instance.bindIcon(info, doThrottle)

        var title = info.label
        if (info.label == null || info.label == AppSettings.bracketBang) {
            title = info.title
        }

        if (packageManager == null) packageManager = context.getPackageManager()
        // getLaunchIntentForPackage returns null when the package has no launch activity, which is
        // handled below.
        val intent = packageManager!!.getLaunchIntentForPackage(info.packageName!!)

        // With no launch intent, the item still appears, with a fallback icon and the app string
        // as its title; info.intent ends up null.
        if (intent == null) {
            val fallback = IconLoader(context).getDrawable(R.drawable.android_icon)
            info.icon = fallback
            title = context.getString(R.string.app)
            info.title = title
        }

        // The component is replaced only when an intent exists, so the stored className is
        // launched rather than the default launch activity.
        intent?.component = ComponentName(info.packageName!!, info.className!!)
        info.intent = intent

        addItemView(info, title)
    }

    /**
     * doThrottle is passed through to bindDrawable; reloadItems passes !refresh, while placeItem
     * uses the default false.
     */
    private fun addFolderItem(info: ItemInfo, doThrottle: Boolean = false) {
        LoadingLatches.instance.bindDrawable(info, doThrottle)
        // A folder whose drawable could not be bound is removed from the store rather than shown
        // blank.
        if (info.icon == null) {
            ItemDao.INSTANCE.deleteItem(info); return
        }
        addItemView(info, info.label)
    }

    /**
     * Builds either a placeholder for a widget of a stored-list app or a real host view. It adds
     * the view at once, unlike addDeferredWidgetItem.
     */
    private fun addWidgetItem(info: ItemInfo) {
        // A row with widgetId -1 is deleted from the store and not shown.
        if (info.widgetId == -1) {
            ItemDao.INSTANCE.deleteItem(info); return
        }

        // Spans are clamped to the grid and the clamp is persisted. For example, with columnCount
        // 4, cellX 3 and spanX 2, spanX becomes 1.
        var adjusted = false
        if (info.cellX + info.spanX > columnCount) {
            info.spanX = columnCount - info.cellX
            adjusted = true
        }
        if (info.cellY + info.spanY > rowCount) {
            info.spanY = rowCount - info.cellY
            adjusted = true
        }
        if (adjusted) {
            ItemDao.INSTANCE.updateItem(info)
        }

        // For a stored-list package, a placeholder is shown only when not locked and
        // HIDEDSHOWWIDGET is false; otherwise this falls through and the real widget is built.
        if (HomeActivity.isInStoredList(info.packageName!!)
        ) {
            // Widgets of hidden apps get a placeholder view instead
            if (!AppSettings.locked && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
                val hiddenView = LayoutInflater.from(context)
                    .inflate(R.layout.widget_hided, null, false)

                val hideCellWidth  = cellWidth  * info.spanX
                val hideCellHeight = cellHeight * info.spanY

                val hideParams = MyAbsoluteLayout.LayoutParams(hideCellWidth, hideCellHeight)
                hideParams.topMargin  = info.cellY * cellHeight
                hideParams.leftMargin = info.cellX * cellWidth
                addView(hiddenView, hideParams)

                info.hostView = hiddenView
                hiddenView.tag = info
                hiddenView.setOnTouchListener(HiddenItemTouchListener())
                // The true flag reaches onItemLongClicked so callers can tell a placeholder from a
                // real item.
                hiddenView.setOnLongClickListener(ItemLongClickListener(true))
                dragController!!.addItem(info, false, pageIndex)
                return
            }
        }

        // providerInfo may be null; in that case a click listener is added below that reports the
        // widget through onUnboundWidgetClicked.
        val providerInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(info.widgetId)

        val widgetView = AUGApplication.appWidgetHost
            .createView(context.applicationContext, info.widgetId, providerInfo)
                as MyAppWidgetHostView

        widgetView.setPadding(0, 0, 0, 0)

        // Pixel area of the span: cellWidth 70 with spanX 2 gives 140 px, and at density 2.0 that
        // becomes 70 dp below.
        val totalWidth  = cellWidth  * info.spanX
        val totalHeight = cellHeight * info.spanY
        widgetView.minimumHeight = totalHeight
        widgetView.minimumWidth  = totalWidth
        // Minimum and maximum are both set to the cell area, in dp, so the provider sees one fixed size.
        val dpWidth = (totalWidth / resources.displayMetrics.density).toInt()
        val dpHeight = (totalHeight / resources.displayMetrics.density).toInt()
        widgetView.updateAppWidgetSize(null, dpWidth, dpHeight, dpWidth, dpHeight)
        // Plain ViewGroup params, because widgetView lives inside the WidgetHost, not directly in
        // this layout.
        widgetView.layoutParams = ViewGroup.LayoutParams(totalWidth, totalHeight)

        val hostView = LayoutInflater.from(context)
            .inflate(R.layout.widgets, null, false) as WidgetHost

        val params = MyAbsoluteLayout.LayoutParams(totalWidth, totalHeight)
        params.topMargin  = info.cellY * cellHeight
        params.leftMargin = info.cellX * cellWidth
        addView(hostView, params)
        hostView.addView(widgetView)

        // Per-widget padding saved by toggleWidgetPadding; it defaults to 0.
        val savedPad = AppSettings.prefs.getInt("WIDGETPADDING" + info.widgetId, 0)
        hostView.setPadding(savedPad, savedPad, savedPad, savedPad)

        info.hostView = hostView
        hostView.tag  = info

        if (providerInfo == null) {
            hostView.setOnClickListener(WidgetClickListener())
        }

        hostView.setOnLongClickListener(ItemLongClickListener())
        dragController!!.addItem(info, false, pageIndex)
    }

    /**
     * Same checks and sizing as addWidgetItem, but the host view is created and added through
     * postWidgetView. reloadItems uses this path.
     */
    private fun addDeferredWidgetItem(info: ItemInfo) {
        if (info.widgetId == -1) {
            ItemDao.INSTANCE.deleteItem(info); return
        }

        var adjusted = false
        if (info.cellX + info.spanX > columnCount) {
            info.spanX = columnCount - info.cellX
            adjusted = true
        }
        if (info.cellY + info.spanY > rowCount) {
            info.spanY = rowCount - info.cellY
            adjusted = true
        }
        if (adjusted) {
            ItemDao.INSTANCE.updateItem(info)
        }

        if (HomeActivity.isInStoredList(info.packageName!!)
        ) {
            if (!AppSettings.locked && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
                val hiddenView = LayoutInflater.from(context)
                    .inflate(R.layout.widget_hided, null, false)

                val hideWidth  = cellWidth  * info.spanX
                val hideHeight = cellHeight * info.spanY

                val hideParams = MyAbsoluteLayout.LayoutParams(hideWidth, hideHeight)
                hideParams.topMargin  = info.cellY * cellHeight
                hideParams.leftMargin = info.cellX * cellWidth
                addView(hiddenView, hideParams)

                info.hostView = hiddenView
                hiddenView.tag = info
                hiddenView.setOnTouchListener(HiddenItemTouchListener())
                hiddenView.setOnLongClickListener(ItemLongClickListener(true))
                dragController!!.addItem(info, false, pageIndex)
                return
            }
        }

        val providerInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(info.widgetId)

        val widgetView = AUGApplication.appWidgetHost
            .createView(context.applicationContext, info.widgetId, providerInfo)
                as MyAppWidgetHostView

        widgetView.setPadding(0, 0, 0, 0)

        val totalWidth  = cellWidth  * info.spanX
        val totalHeight = cellHeight * info.spanY
        widgetView.minimumHeight = totalHeight
        widgetView.minimumWidth  = totalWidth
        val dpWidth = (totalWidth / resources.displayMetrics.density).toInt()
        val dpHeight = (totalHeight / resources.displayMetrics.density).toInt()
        widgetView.updateAppWidgetSize(null, dpWidth, dpHeight, dpWidth, dpHeight)
        widgetView.layoutParams = ViewGroup.LayoutParams(totalWidth, totalHeight)

        postWidgetView(info, widgetView)
    }

    /**
     * The runnable runs later on the UI thread, so the widget is added and registered with the
     * DragController only then. Spans and cell sizes are read again at that moment, and the click
     * check uses widgetView.appWidgetInfo instead of providerInfo.
     */
    private fun postWidgetView(info: ItemInfo, widgetView: MyAppWidgetHostView) {
        post {
            val hostView = LayoutInflater.from(context)
                .inflate(R.layout.widgets, null, false) as WidgetHost

            val totalWidth  = cellWidth  * info.spanX
            val totalHeight = cellHeight * info.spanY

            val params = MyAbsoluteLayout.LayoutParams(totalWidth, totalHeight)
            params.topMargin  = info.cellY * cellHeight
            params.leftMargin = info.cellX * cellWidth
            addView(hostView, params)
            hostView.addView(widgetView)

            val savedPad = AppSettings.prefs.getInt("WIDGETPADDING" + info.widgetId, 0)
            hostView.setPadding(savedPad, savedPad, savedPad, savedPad)

            info.hostView = hostView
            hostView.tag = info

            if (widgetView.appWidgetInfo == null) {
                hostView.setOnClickListener(WidgetClickListener())
            }
            hostView.setOnLongClickListener(ItemLongClickListener())
            dragController!!.addItem(info, false, pageIndex)
        }
    }

    /**
     * Shared view builder for app, folder and uri items. It overwrites info.title with label and
     * places one cell-sized list_item at the item's cell.
     */
    private fun addItemView(info: ItemInfo, label: String?) {
        info.title = label

        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.list_item, null, false)

        val itemParams = MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
        itemParams.topMargin  = info.cellY * cellHeight
        itemParams.leftMargin = info.cellX * cellWidth
        addView(itemView, itemParams)

        val holder = itemView.findViewById<View>(R.id.item_app_icon_count_holder)

        // The first holder of a load supplies the shared params, resized to iconHeight square;
        // each later holder gets that same object.
        if (cachedLayoutParams == null) {
            cachedLayoutParams = holder.layoutParams
            cachedLayoutParams!!.height = iconHeight
            cachedLayoutParams!!.width  = iconHeight
        }
        holder.layoutParams = cachedLayoutParams
        // The unread count is looked up by package name.
        BadgeStyles.showBadge(itemView, BadgeStyles.unreadCount(info.packageName), "HOME", "DRAGLAYER")

        val icon = holder.findViewById<ImageView>(R.id.item_app_icon)
        icon.setImageDrawable(info.icon)

        val labelView = itemView.findViewById<TextView>(R.id.item_app_label)
        // labelTextSize is applied as raw pixels, not sp.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize.toFloat())
        labelView.setTextColor(labelTextColor)
        labelView.text = label

        itemView.tag = info
        itemView.setOnTouchListener(ItemTouchListener())
        itemView.setOnClickListener(ItemClickListener())
        itemView.setOnLongClickListener(ItemLongClickListener())

        info.hostView = itemView
        dragController!!.addItem(info, false, pageIndex)
    }

    /**
     * Uses currentIconBytes when non-empty and iconBytes otherwise. If the icon cannot be decoded
     * or intentUri fails to parse, the row is deleted instead of shown.
     */
    private fun addUriItem(info: ItemInfo) {
        info.icon = ThemeHelper.bytesToDrawable(
            context,
            info.currentIconBytes?.takeIf { it.isNotEmpty() } ?: info.iconBytes,
        )
        if (info.icon == null) {
            ItemDao.INSTANCE.deleteItem(info); return
        }
        try {
            info.intent = Intent.parseUri(info.intentUri, 0)
        } catch (e: Exception) {
            ItemDao.INSTANCE.deleteItem(info); return
        }
        addItemView(info, info.label)
    }

    /**
     * Slides a view by interpolating its margins over 200 ms. For example, from left 0 to 140 at
     * interpolatedTime 0.5 gives leftMargin 70, truncated by toInt.
     */
    private fun animateMove(
        resumeDragAnimation: Boolean,
        view: View,
        params: MyAbsoluteLayout.LayoutParams,
        startLeft: Int,
        startTop: Int,
        endLeft: Int,
        endTop: Int,
    ) {
        val anim = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                params.topMargin  = startTop  + ((endTop  - startTop ) * interpolatedTime).toInt()
                params.leftMargin = startLeft + ((endLeft - startLeft) * interpolatedTime).toInt()
                view.layoutParams = params
            }
        }
        anim.duration = 200L
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(a: Animation) {}
            override fun onAnimationRepeat(a: Animation) {}
            // dragAnimation resumes only when requested, while the controller is active, and when
            // the last frame landed exactly on the end margins.
            override fun onAnimationEnd(a: Animation) {
                if (resumeDragAnimation && dragController!!.isActive) {
                    if (params.leftMargin == endLeft && params.topMargin == endTop) {
                        view.startAnimation(dragAnimation)
                    }
                }
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Loads all rows for pageId. An empty result only closes the cursor, leaving existing views
     * and cachedLayoutParams unchanged.
     */
    private fun reloadItems(refresh: Boolean) {
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT * FROM drag_drop_table WHERE pageid=$pageId",
            null,
        )
        if (cursor.isEmpty) {
            cursor.close(); return
        }
        cachedLayoutParams = null
        while (cursor.moveToNext()) {
            readItemFromCursor(cursor, refresh)
        }
        cursor.close()
        // Released after the load; addAppItem fetches it again when needed.
        packageManager = null
    }

    /**
     * Reads fixed column positions 0 to 11, plus 12 for widgets. refresh is inverted into
     * doThrottle, so the initial load throttles icon binding and resetItems does not.
     */
    private fun readItemFromCursor(c: Cursor, refresh:Boolean) {
        val info = ItemInfo()

        info.id       = c.getInt(0)
        info.pageId   = c.getInt(1)
        info.cellX    = c.getInt(2)
        info.cellY    = c.getInt(3)
        // A row whose cell lies outside the current grid is skipped but left in the store. With
        // columnCount 4, a cellX of 4 is skipped.
        if (info.cellX >= columnCount || info.cellY >= rowCount) return
        // targetCellX and targetCellY hold the cell that moveItem moves to. Both start at the stored
        // cell.
        info.targetCellX = info.cellX
        info.targetCellY = info.cellY
        // savedCellX and savedCellY also start at the stored cell.
        info.savedCellX = info.cellX
        info.savedCellY = info.cellY

        info.spanX      = c.getInt(4)
        info.spanY      = c.getInt(5)
        info.packageName= c.getString(6)
        info.className  = c.getString(7)
        info.label      = c.getString(8)
        info.currentIconBytes = c.getBlob(9)
        info.iconBytes        = c.getBlob(10)
        info.intentUri  = c.getString(11)
        info.title      = ""

        // Order of checks: an exact folderAction match first, then the bangMarker prefix for
        // widgets (which reads column 12), the plusMarker prefix for uri items, and otherwise an
        // app.
        when {
            info.className == AppSettings.folderAction ->
                addFolderItem(info, !refresh)
            info.className!!.startsWith(AppSettings.bangMarker) -> {
                info.widgetId = c.getInt(12)
                addDeferredWidgetItem(info)
            }
            info.className!!.startsWith(AppSettings.plusMarker) ->
                addUriItem(info)
            else ->
                addAppItem(info, !refresh)
        }
    }

    /**
     * longPressed is true only for hidden-widget placeholders. It is forwarded to
     * onItemLongClicked.
     */
    private inner class ItemLongClickListener(private var longPressed: Boolean = false) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // The pressed item is stored as dragItemRef before the callback, so drag code can read
            // it from the controller.
            dragController!!.dragItemRef = v.tag as ItemInfo
            listener!!.onItemLongClicked(v, longPressed)
            return true
        }
    }

    private inner class HiddenItemTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            // Flags the touch without playing touchAnimation; returning false keeps the long click
            // working.
            if (ev.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setItemTouched(true)
            }
            return false
        }
    }

    private inner class ItemTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            // Returning false lets the view go on to fire its click and long-click listeners.
            if (ev.action == MotionEvent.ACTION_DOWN) {
                v.startAnimation(touchAnimation)
                HomeActivity.setItemTouched(true)
            }
            return false
        }
    }

    private inner class ItemClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            listener!!.onItemClicked(v.tag as ItemInfo)
        }
    }

    /**
     * Attached only to widget hosts whose provider info was null.
     */
    private inner class WidgetClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            listener!!.onUnboundWidgetClicked(v.tag as ItemInfo)
        }
    }

    /**
     * Compares only the cellX and cellY of each tagged child with those of info; children without
     * a tag are skipped.
     */
    private fun isOccupied(info: ItemInfo): Boolean {
        for (i in 0 until childCount) {
            val tag = getChildAt(i).tag
            if (tag == null) continue
            val other = tag as ItemInfo
            if (other.cellX == info.cellX && info.cellY == other.cellY) return true
        }
        return false
    }

    /**
     * Reloads settings and asks the controller to lay out the page; no views are rebuilt.
     */
    fun refresh() {
        loadSettings()
        dragController!!.layoutPage(pageIndex)
    }

    /**
     * removeAllViews also clears the controller's items for this page, and the reload then runs
     * with refresh true.
     */
    fun resetItems() {
        loadSettings()
        removeAllViews()
        loadItems(true)
    }

    /**
     * Removes the view and controller entry, then rebuilds from info at its current cell without
     * deleting the row.
     */
    fun relocateItem(info: ItemInfo) {
        detachItem(info)
        placeItem(info)
    }

    fun deleteItem(info: ItemInfo) {
        ItemDao.INSTANCE.deleteItem(info)
        dragController!!.removeItem(info, false, pageIndex)
        // super is used because this class's removeView override calls deleteItem, which would
        // recurse.
        super.removeView(info.hostView)
    }

    fun detachItem(info: ItemInfo) {
        dragController!!.removeItem(info, false, pageIndex)
        super.removeView(info.hostView)
    }

    /**
     * Frees the widget id with the host, removes its saved padding, and then deletes the item.
     */
    fun uninstallWidget(info: ItemInfo?) {
        if (info == null) return
        AUGApplication.appWidgetHost.deleteAppWidgetId(info.widgetId)
        AppSettings.prefs.edit().remove("WIDGETPADDING" + info.widgetId).apply()
        deleteItem(info)
        super.removeView(info.hostView)
    }

    fun placeItem(info: ItemInfo) {
        // Returns silently if another tagged child already sits at the same cell.
        if (isOccupied(info)) return
        when {
            info.className == AppSettings.folderAction -> {
                // Clears the cached folder icon so addFolderItem binds a fresh one.
                info.iconBytes = null
                HomeFolderIconLoader().removeCached(info.packageName!!)
                info.icon = null
                addFolderItem(info)
            }
            info.className!!.startsWith(AppSettings.bangMarker) -> addWidgetItem(info)
            info.className!!.startsWith(AppSettings.plusMarker) -> addUriItem(info)
            else                                      -> addAppItem(info)
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        // Keeps the controller's item list in step with the emptied layout.
        dragController!!.clearItems(false, pageIndex)
    }

    override fun removeView(view: View) {
        // Any removal through this method is a full delete, so the view must carry an ItemInfo
        // tag.
        deleteItem(view.tag as ItemInfo)
    }

    fun moveItem(info: ItemInfo, animated: Boolean, resumeDragAnimation: Boolean) {
        // The target comes from targetCellX and targetCellY. Cell 2 with cellWidth 70 gives a left
        // margin of 140.
        val newLeft = info.targetCellX * cellWidth
        val newTop  = info.targetCellY * cellHeight
        val view    = info.hostView
        val params  = view!!.layoutParams as MyAbsoluteLayout.LayoutParams

        if (animated) {
            animateMove(resumeDragAnimation, view, params, params.leftMargin, params.topMargin, newLeft, newTop)
        } else {
            // A running slide would keep rewriting the margins, so it is cleared before the jump.
            view.clearAnimation()
            params.topMargin  = newTop
            params.leftMargin = newLeft
            view.layoutParams = params
        }
    }

    /**
     * Flips the host padding between 0 and gapPx based on its current top padding, then saves it
     * under the widget id so the next placement restores it.
     */
    fun toggleWidgetPadding(info: ItemInfo) {
        val widget = info.hostView as ViewGroup
        val pad = if (widget.paddingTop == 0) gapPx else 0
        widget.setPadding(pad, pad, pad, pad)
        AppSettings.prefs.edit().putInt("WIDGETPADDING" + info.widgetId, pad).apply()
    }

    /**
     * Order matters: the controller and listener must be set before loadItems, because every
     * builder registers with dragController, and loadSettings must come before loadItems, because
     * margins use the grid sizes.
     */
    fun setControllers(
        dragController: DragController,
        listener: ItemCallbacks,
    ) {
        this.dragController = dragController
        this.listener = listener
        pageId = tag as Int
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_anim)
        dragAnimation  = AnimationUtils.loadAnimation(context, R.anim.draged_anim)
        loadSettings()
        loadItems()
    }

    private companion object {
        const val GAP_DP = 5f
    }
}
