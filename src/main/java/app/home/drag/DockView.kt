/*
 * A one-row absolute layout that shows the dock entries stored for one page. It turns each
 * in-bounds row into a view: an app launcher, a folder, an intent shortcut, an app widget, or a
 * placeholder for a widget of a hidden app. Each view is placed by cell, with margins of
 * cellX*cellWidth and cellY*cellHeight, and registered with the DragController under pageId. setup
 * must run before anything else, because it sets the controller, the listener and pageId, reads
 * the size settings, loads the animations and then loads the items. Moves change the layout
 * margins, either at once or frame by frame through MoveAnimation. The touch, click and long-click
 * listeners read the item back from the view tag and pass it to ItemCallbacks.
 */
package app.home.drag

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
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
import app.loader.LoadingLatches
import g.app.gl.al.views.MyAbsoluteLayout
import app.gl.dialogs.AUGApplication
import app.gl.dialogs.BadgeStyles
import app.gl.dialogs.HomeFolderIconLoader
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import g.app.gl.al.MyAppWidgetHostView
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost

class DockView(private val context: Context) : MyAbsoluteLayout(context) {

    /**
     * loadDockSettings always sets this to 1, so loadItems skips any stored item whose cellY is 1
     * or more.
     */
    private var rowCount: Int = 0
    private var columnCount: Int = 0
    private var iconHeight: Int = 0
    private var textSize: Int = 0
    private var textColor: Int = 0
    /**
     * Height of one dock cell, from the icon height plus the text height; with the defaults it is
     * 50 + 20 = 70 px.
     */
    private var cellHeight: Int = 0
    private var cellWidth: Int = 0
    /**
     * This is 5 dp in pixels, computed once; toggleWidgetPadding switches a widget container
     * between this padding and none.
     */
    private val edgePadding: Int

    /**
     * Read from the view tag in setup; it filters the database query and goes with every
     * dragController call.
     */
    private var pageId: Int = 0

    private var dragController: DragController? = null
    /**
     * During one load, the first item view's icon holder params are sized to iconHeight and then
     * shared by the icon holder of every later item view.
     */
    private var cachedLayoutParams: ViewGroup.LayoutParams? = null
    private var listener: ItemCallbacks? = null

    private var touchAnimation: Animation? = null
    private var dragAnimation: Animation? = null

    /**
     * Fetched lazily by bindAppItem and set back to null at the end of loadItems, so it lives only
     * for one load.
     */
    private var packageManager: PackageManager? = null

    init {
        // Keep touch events from being split across the children
        isMotionEventSplittingEnabled = false

        // Set default tag
        tag = -1

        val r = resources
        // On a screen with density 2.0, 5 dp becomes 10 px.
        edgePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, r.displayMetrics)
                .toInt()
    }

    /**
     * Loads the icon, chooses a label, builds a launch intent and then adds the item view;
     * fromStore is passed on to the icon loader unchanged.
     */
    private fun bindAppItem(item: ItemInfo, fromStore: Boolean) {
        LoadingLatches.instance.bindIcon(item, fromStore)

        var label = item.label
        // A null label, or one equal to AppSettings.bracketBang, falls back to the item's title.
        if (item.label == null || item.label == AppSettings.bracketBang) {
            label = item.title
        }

        if (packageManager == null) {
            packageManager = context.packageManager
        }

        // getLaunchIntentForPackage returns null when the package has no launcher entry; the item
        // then gets a generic icon, the generic app label and a null intent.
        val i = packageManager!!.getLaunchIntentForPackage(item.packageName!!)
        if (i == null) {
            item.icon = IconLoader(context).getDrawable(R.drawable.android_icon)
            item.title = context.getString(R.string.app)
            label = context.getString(R.string.app)
        }
        if (i != null) {
            // The launch intent's component is replaced with the stored package and class, so the
            // stored activity is the one started.
            i.component = ComponentName(item.packageName!!, item.className!!)
        }

        item.intent = i

        addItemView(item, label)
    }

    /**
     * Common path for every non-widget item: it sets the title, inflates the item layout, places
     * it by cell, sizes the icon, shows the badge, sets the listeners and registers the item with
     * the controller. For example, cellX 3 with a cell width of 70 gives leftMargin 210.
     */
    private fun addItemView(item: ItemInfo, label: String?) {
        item.title = label
        // Inflate the view and initialize all its attributes.
        val view = LayoutInflater.from(context).inflate(R.layout.list_item, null, false)
        val params = MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
        params.topMargin = item.cellY * cellHeight
        params.leftMargin = item.cellX * cellWidth

        addView(view, params)

        val layout = view.findViewById<View>(R.id.item_app_icon_count_holder)
        // Only the first view of a load sets these params; because the object is shared, the icon
        // holders of all item views point at the same instance.
        if (cachedLayoutParams == null) {
            cachedLayoutParams = layout.layoutParams
            cachedLayoutParams!!.height = iconHeight
            cachedLayoutParams!!.width = iconHeight
        }
        layout.layoutParams = cachedLayoutParams
        BadgeStyles.showBadge(view, BadgeStyles.unreadCount(item.packageName), "DOCK")

        val img = layout.findViewById<ImageView>(R.id.item_app_icon)

        img.setImageDrawable(item.icon)

        val txt = view.findViewById<TextView>(R.id.item_app_label)
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        txt.setTextColor(textColor)
        txt.text = label

        // The tag holds the ItemInfo; the listeners, removeView and the drag code all read the
        // item back from it.
        view.tag = item
        view.setOnTouchListener(TouchListener())
        view.setOnClickListener(ItemClickListener())
        view.setOnLongClickListener(ItemLongClickListener())

        // hostView is set before the item is handed to the controller, and removeItemFromLayout
        // and moveItem later read it.
        item.hostView = view
        dragController!!.addItem(item, true, pageId)
    }

    private fun loadItems(refresh: Boolean) {
        val query = "SELECT * FROM drag_drop_table WHERE pageid=$pageId"
        val c = DatabaseManager.viewDb.rawQuery(query, null)

        // An empty cursor returns early, so cachedLayoutParams from the previous load is kept.
        if (c.isEmpty) {
            c.close()
            return
        }
        // Cleared so the next item view sizes the icon holder again with the current iconHeight.
        cachedLayoutParams = null

        while (c.moveToNext()) {
            // Items that are out of bounds are not added
            val item = ItemInfo()
            // Column order is id, page, cellX, cellY, spanX, spanY, package, class, label, current
            // icon, icon, intent URI, and then the widget id.
            item.id = c.getInt(0)
            item.pageId = c.getInt(1)
            item.cellX = c.getInt(2)
            item.cellY = c.getInt(3)
            // The target and saved cells start out at the stored cell. moveItem later reads
            // targetCellX and targetCellY as the destination cell.
            item.targetCellX = item.cellX
            item.targetCellY = item.cellY
            item.savedCellX = item.cellX
            item.savedCellY = item.cellY


            // With the default columnCount of 5, an item at cellX 5 or any item at cellY 1 is
            // skipped without touching the database.
            if (item.cellX >= columnCount || item.cellY >= rowCount) {
                continue
            }

            item.spanX = c.getInt(4)
            item.spanY = c.getInt(5)
            item.packageName = c.getString(6)
            item.className = c.getString(7)
            item.label = c.getString(8)
            item.currentIconBytes = c.getBlob(9)
            item.iconBytes = c.getBlob(10)
            item.intentUri = c.getString(11)
            item.title = ""

            // Class names are checked in this order: an exact folderAction match, then a
            // bangMarker substring for widgets, then a plusMarker substring for intent shortcuts;
            // anything else is an app. A name that contains both markers is treated as a widget.
            if (item.className == AppSettings.folderAction) {
                // On the first load fromStore is true, and on a refresh it is false.
                addFolderItem(item, !refresh)
            } else if (item.className!!.contains(AppSettings.bangMarker)) {
                item.widgetId = c.getInt(12)
                addWidget(item)
            } else if (item.className!!.contains(AppSettings.plusMarker)) {
                addIntentShortcut(item)
            } else {
                bindAppItem(item, !refresh)
            }
        }
        c.close()
        packageManager = null
    }

    /**
     * bindDrawable is expected to fill item.icon; if it leaves the icon null, the stored row is
     * deleted and no view is added.
     */
    private fun addFolderItem(item: ItemInfo, fromStore: Boolean) {
        // Bind the folder item and remove it if no icon could be loaded
        LoadingLatches.instance.bindDrawable(item, fromStore)
        if (item.icon == null) {
            ItemDao.INSTANCE.deleteItem(item)
            return
        }

        addItemView(item, item.label)
    }

    private fun addIntentShortcut(item: ItemInfo) {
        // Adding intent shortcuts
        item.icon = if (item.currentIconBytes == null || item.currentIconBytes!!.size == 0) ThemeHelper.bytesToDrawable(context, item.iconBytes) else ThemeHelper.bytesToDrawable(context, item.currentIconBytes)
        if (item.icon == null) {
            ItemDao.INSTANCE.deleteItem(item)
            return
        }

        // A URI that fails to parse deletes the stored row, so the broken shortcut is not loaded
        // again.
        try {
            item.intent = Intent.parseUri(item.intentUri, 0)
        } catch (e: Exception) {
            ItemDao.INSTANCE.deleteItem(item)
            return
        }

        addItemView(item, item.label)
    }

    /**
     * Used when a widget is dropped onto the dock. Unlike addWidget, it adds the container and
     * registers the item synchronously.
     */
    private fun addWidgetItem(item: ItemInfo) {
        // Clamps the span to the dock width and saves it; for example, columnCount 5, cellX 3 and
        // spanX 4 give spanX 2.
        if (item.cellX + item.spanX > columnCount) {
            item.spanX = columnCount - item.cellX
            ItemDao.INSTANCE.updateItem(item)
        }

        // The placeholder is used only when the package is in the stored list, the app is not
        // locked and HIDEDSHOWWIDGET is false; otherwise the real widget is built.
        if (HomeActivity.isInStoredList(item.packageName!!) && !AppSettings.locked && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
            // adding hidden widget
            val view = LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false)
            val widgetWidth = cellWidth * item.spanX
            val widgetHeight = cellHeight * item.spanY
            val lp = MyAbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
            lp.topMargin = item.cellY * cellHeight
            lp.leftMargin = item.cellX * cellWidth
            addView(view, lp)

            item.hostView = view
            view.tag = item
            view.setOnLongClickListener(ItemLongClickListener(true))
        } else {
            val widgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)
            var hostView: MyAppWidgetHostView = AUGApplication.appWidgetHost.createView(
                    context.applicationContext, item.widgetId, widgetInfo) as MyAppWidgetHostView
            hostView.setAppWidget(item.widgetId, widgetInfo)
            hostView.setPadding(0, 0, 0, 0)

            val width = cellWidth * item.spanX
            val height = cellHeight * item.spanY
            hostView.minimumHeight = height
            hostView.minimumWidth = width
            // Giving the same min and max sizes, in dp, reports one exact size to the provider.
            val dpWidth = (width / resources.displayMetrics.density).toInt()
            val dpHeight = (height / resources.displayMetrics.density).toInt()
            hostView.updateAppWidgetSize(null, dpWidth, dpHeight, dpWidth, dpHeight)
            val lp = ViewGroup.LayoutParams(width, height)
            hostView.layoutParams = lp

            val layout = LayoutInflater.from(context).inflate(R.layout.widgets, null, false) as WidgetHost
            val lpV = MyAbsoluteLayout.LayoutParams(width, height)
            lpV.topMargin = item.cellY * cellHeight
            lpV.leftMargin = item.cellX * cellWidth
            addView(layout, lpV)
            layout.addView(hostView)
            val padding = AppSettings.prefs.getInt("WIDGETPADDING" + item.widgetId, 0)
            layout.setPadding(padding, padding, padding, padding)
            layout.tag = item

            // When no provider info is found, a click goes to onUnboundWidgetClicked instead of
            // the widget.
            if (widgetInfo == null) layout.setOnClickListener(WidgetClickListener())
            layout.setOnLongClickListener(ItemLongClickListener())

            item.hostView = layout
        }

        dragController!!.addItem(item, true, pageId)
    }

    /**
     * The widget path used by loadItems. The host view is built now, but the container is added
     * later through addWidgetPosted.
     */
    private fun addWidget(item: ItemInfo) {
        // Clamp the span so the widget fits into the dock
        if (item.cellX + item.spanX > columnCount) {
            item.spanX = columnCount - item.cellX
            ItemDao.INSTANCE.updateItem(item)
        }

        // If the package is in the stored list but the dock is locked or HIDEDSHOWWIDGET is set,
        // control falls through and the real widget is shown.
        if (HomeActivity.isInStoredList(item.packageName!!)) {
            // Show a placeholder instead of the widget of a hidden app
            if (!AppSettings.locked && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
                val view = LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false)
                val widgetWidth = cellWidth * item.spanX
                val widgetHeight = cellHeight * item.spanY
                val lp = MyAbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
                lp.topMargin = item.cellY * cellHeight
                lp.leftMargin = item.cellX * cellWidth
                addView(view, lp)

                item.hostView = view
                view.tag = item
                view.setOnLongClickListener(ItemLongClickListener(true))
                dragController!!.addItem(item, true, pageId)
                return
            }
        }

        val widgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)
        var hostView: MyAppWidgetHostView = AUGApplication.appWidgetHost.createView(
                context.applicationContext, item.widgetId, widgetInfo) as MyAppWidgetHostView
        hostView.setAppWidget(item.widgetId, widgetInfo)
        hostView.setPadding(0, 0, 0, 0)

        val width = cellWidth * item.spanX
        val height = cellHeight * item.spanY
        hostView.minimumHeight = height
        hostView.minimumWidth = width
        val dpWidth = (width / resources.displayMetrics.density).toInt()
        val dpHeight = (height / resources.displayMetrics.density).toInt()
        hostView.updateAppWidgetSize(null, dpWidth, dpHeight, dpWidth, dpHeight)
        val lp = ViewGroup.LayoutParams(width, height)
        hostView.layoutParams = lp
        // Until the posted runnable runs, this item has no container in the dock and is not
        // registered with the controller.
        addWidgetPosted(item, hostView)
    }

    /**
     * The cell and span are read when the runnable runs, not when it is posted, so any change made
     * in between is used.
     */
    private fun addWidgetPosted(item: ItemInfo, hostView: MyAppWidgetHostView) {
        post {
            val layout = LayoutInflater.from(context).inflate(R.layout.widgets, null, false) as WidgetHost
            val width = cellWidth * item.spanX
            val height = cellHeight * item.spanY
            val lpV = MyAbsoluteLayout.LayoutParams(width, height)
            lpV.topMargin = item.cellY * cellHeight
            lpV.leftMargin = item.cellX * cellWidth
            addView(layout, lpV)
            layout.addView(hostView)
            val padding = AppSettings.prefs.getInt("WIDGETPADDING" + item.widgetId, 0)
            layout.setPadding(padding, padding, padding, padding)
            layout.tag = item

            // Here the host view's own appWidgetInfo decides whether the unbound-widget click is
            // attached.
            if (hostView.appWidgetInfo == null) layout.setOnClickListener(WidgetClickListener())
            layout.setOnLongClickListener(ItemLongClickListener())

            item.hostView = layout
            dragController!!.addItem(item, true, pageId)
        }
    }

    private fun animateMove(
        resumeDragAnimation: Boolean,
        hostView: View,
        lp: MyAbsoluteLayout.LayoutParams,
        fromX: Int,
        fromY: Int,
        destX: Int,
        destY: Int
    ) {
        // MoveAnimation takes the Y start and delta before the X pair; the deltas are destination
        // minus start.
        val animation = MoveAnimation(lp, fromY, destY - fromY, fromX, destX - fromX, hostView)
        animation.duration = 200
        // The listener restarts the drag animation at the end when resumeDragAnimation is set.
        animation.setAnimationListener(AnimationEndListener(resumeDragAnimation, this, lp, destX, destY, hostView))
        hostView.startAnimation(animation)
    }

    private fun loadDockSettings() {
        rowCount = 1
        // Defaults: 5 columns, 50 px icons, 10 px text, 70 px cell width and 20 px of extra height
        // for the label.
        columnCount = AppSettings.prefs.getInt("DOCKITEMSNO", 5)

        iconHeight = AppSettings.prefs.getInt("DOCKIMGHEIGHT", 50)
        textSize = AppSettings.prefs.getInt("DOCKTXTSIZE", 10)
        textColor = AppSettings.prefs.getInt("DOCKTXTCLR", Color.WHITE)
        cellWidth = AppSettings.prefs.getInt("DOCKTXTWIDTH", 70)
        cellHeight = iconHeight + AppSettings.prefs.getInt("DOCKTXTHEIGHT", 20)
    }

    /**
     * The animations are loaded before the items, so the touch listener of every new view has
     * touchAnimation ready.
     */
    private fun reloadAnimations(refresh: Boolean) {
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_anim)
        dragAnimation = AnimationUtils.loadAnimation(context, R.anim.draged_anim)

        loadItems(refresh)
    }

    /**
     * Deletes the stored row, unregisters the item and calls super.removeView, which avoids the
     * overridden removeView that would call back into this method.
     */
    fun removeItemFromLayout(item: ItemInfo) {
        ItemDao.INSTANCE.deleteItem(item)
        dragController!!.removeItem(item, true, pageId)
        super.removeView(item.hostView)
    }

    /**
     * Removes the view and the controller entry but keeps the stored row, so the item can be added
     * again.
     */
    fun detachItem(item: ItemInfo) {
        dragController!!.removeItem(item, true, pageId)
        super.removeView(item.hostView)
    }

    fun deleteItem(item: ItemInfo?) {
        if (item == null) {
            return
        }

        // Release the widget id and drop its stored padding
        AUGApplication.appWidgetHost.deleteAppWidgetId(item.widgetId)
        AppSettings.prefs.edit().remove("WIDGETPADDING" + item.widgetId).apply()

        removeItemFromLayout(item)
        super.removeView(item.hostView)
    }

    fun onItemDropped(item: ItemInfo) {
        when (item.className) {
            // A dropped folder drops its icon bytes and cached icon, so bindDrawable with
            // fromStore false builds them again.
            AppSettings.folderAction -> {
                item.iconBytes = null
                HomeFolderIconLoader().removeCached(item.packageName!!)
                item.icon = null
                addFolderItem(item, false)
            }
            else -> if (item.className!!.contains(AppSettings.bangMarker)) {
                addWidgetItem(item)
            } else if (item.className!!.contains(AppSettings.plusMarker)) {
                addIntentShortcut(item)
            } else {
                bindAppItem(item, false)
            }
        }
    }

    /**
     * Also clears the controller's items for this page, so the controller does not keep entries
     * whose views are gone.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.clearItems(true, pageId)
    }

    /**
     * Any removeView call on the dock deletes the item's stored row; the view's tag must be an
     * ItemInfo or the cast fails.
     */
    override fun removeView(view: View) {
        removeItemFromLayout(view.tag as ItemInfo)
    }

    fun moveItem(item: ItemInfo, animated: Boolean, resumeDragAnimation: Boolean) {
        // The destination is the cell in targetCellX and targetCellY. Cell 2
        // with a cell width of 70 gives 140 px.
        val destX = item.targetCellX * cellWidth
        val destY = item.targetCellY * cellHeight

        val hostView = item.hostView!!
        val lp = hostView.layoutParams as MyAbsoluteLayout.LayoutParams

        // An animated move starts from the current margins. A direct move first clears any running
        // MoveAnimation, so that later frames do not overwrite the new margins.
        if (animated) {
            animateMove(resumeDragAnimation, hostView, lp, lp.leftMargin, lp.topMargin, destX, destY)
        } else {
            hostView.clearAnimation()
            lp.topMargin = destY
            lp.leftMargin = destX
            hostView.layoutParams = lp
        }
    }

    fun toggleWidgetPadding(item: ItemInfo) {
        val host = item.hostView as WidgetHost
        // The padding toggles: 0 becomes edgePadding, and any other top padding becomes 0. The
        // value is saved under the widget's padding key, which the widget builders read back.
        val padding = if (host.paddingTop == 0) edgePadding else 0
        host.setPadding(padding, padding, padding, padding)
        AppSettings.prefs.edit().putInt("WIDGETPADDING" + item.widgetId, padding).apply()
    }

    fun setup(controller: DragController, listener: ItemCallbacks) {
        this.dragController = controller
        this.listener = listener
        // pageId must be set before loadItems runs its query, and the settings must be loaded
        // before items are placed.
        this.pageId = tag as Int

        loadDockSettings()
        reloadAnimations(false)
    }

    fun refresh() {
        // The settings are reread before the rebuild, so the bounds check and the sizes use the
        // new values; removeAllViews clears both the views and the controller's entries.
        loadDockSettings()
        removeAllViews()
        reloadAnimations(true)
    }

    /**
     * Keeps the stored row and rebuilds the view from the item's current fields through the drop
     * path.
     */
    fun relocateItem(item: ItemInfo) {
        detachItem(item)
        onItemDropped(item)
    }

    private inner class TouchListener : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setItemTouched(true)
                v.startAnimation(touchAnimation)
            }
            // Returning false lets the click and long-click listeners still receive the event.
            return false
        }
    }

    private inner class WidgetClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            listener!!.onUnboundWidgetClicked(v.tag as ItemInfo)
        }
    }

    private inner class ItemClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            listener!!.onItemClicked(v.tag as ItemInfo)
        }
    }

    private inner class ItemLongClickListener
    @JvmOverloads constructor
            (
            // This can be used for marking if the view is hidden widget
            private val isHiddenWidget: Boolean = false
    ) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // dragItemRef is set before the callback, so the long-click handler can start a drag
            // of this item.
            dragController!!.dragItemRef = v.tag as ItemInfo
            listener!!.onItemLongClicked(v, isHiddenWidget)

            return true
        }

    }

    private class AnimationEndListener(
        private val resumeDragAnimation: Boolean,
        private val dock: DockView,
        private val viewParams: MyAbsoluteLayout.LayoutParams,
        private val finalX: Int,
        private val finalY: Int,
        private val layout: View
    ) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {}

        /**
         * The drag animation restarts only while a drag is active and the margins still equal the
         * destination; if another move changed them, it does not restart.
         */
        override fun onAnimationEnd(animation: Animation) {
            if (resumeDragAnimation && dock.dragController!!.isActive) {
                if (viewParams.leftMargin == finalX && viewParams.topMargin == finalY) layout.startAnimation(dock.dragAnimation)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}

    }

    private class MoveAnimation(
        private val viewParams: MyAbsoluteLayout.LayoutParams,
        private val startY: Int,
        private val deltaY: Int,
        private val startX: Int,
        private val deltaX: Int,
        internal var layout: View
    ) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Margins are interpolated linearly; with startX 70, deltaX 140 and a time of 0.5,
            // leftMargin becomes 140.
            viewParams.topMargin = startY + (deltaY * interpolatedTime).toInt()
            viewParams.leftMargin = startX + (deltaX * interpolatedTime).toInt()
            layout.layoutParams = viewParams
        }

    }
}
