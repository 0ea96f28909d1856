/*
 * Shows a folder or a home-page group as a panel laid over the home screen, with its items in a
 * drag-enabled grid. The constructor inflates the layout and wires the exit animation, and init()
 * must run next because it creates the lateinit controller and popupMenu that closeFolder,
 * stopDrag and onTouch use. openFolder reads a title and an item list from one of two SQLite
 * databases, chosen by fromHome, passes the list to DragGridView and adds the panel to host.
 * closeFolder detaches it again, through the exit animation or at once. The loaders store the open
 * id in AppSettings.selectedName, and addAppToFolder and refreshDragItem reuse it to query the
 * same folder or page again.
 */
package folder

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import app.bitmap.DatabaseManager
import app.bitmap.InstallerHelper
import app.bitmap.isNotEmpty

import dragcontrol.DragListener
import dragcontrol.DragScrollController

import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.FolderIconLoader
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.UnreadCountStore
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.grid.DragGridView

/**
 * host is the parent the panel is added to while it is open, dragHost is handed to the
 * DragScrollController, and height sizes the folder area in init().
 */
class FolderView(
    private val mContext: HomeActivity,
    private val host: RelativeLayout,
    private val dragHost: RelativeLayout,
    private val width: Int,
    private val height: Int
) : DragListener {
    private val folderView: ViewGroup
    private val dragOpLayout: ViewGroup
    private val topGradient: View
    private val gridView: DragGridView
    private lateinit var controller: DragScrollController
    private lateinit var popupMenu: PopupMenu
    private val exitAnimation: Animation
    private val enterAnimation: Animation
    /**
     * Set by openFolder and cleared by closeFolder. sortApps and the background thread started in
     * openFolder check it, so a panel closed before the grid is ready never gets prepareDrag.
     */
    private var isShowing: Boolean = false
    /**
     * Both dimensions are MATCH_PARENT, so the panel covers the whole host.
     */
    private val hostParams = RelativeLayout.LayoutParams(-1, -1)
    /**
     * Replaced on every load and passed whole to gridView.setFolder; it stays null until the first
     * load.
     */
    private var folderApps: MutableList<AppItem>? = null

    private fun removeFromHost() {
        host.removeView(folderView)
    }

    /**
     * Sets mContext.folderName only when a row exists. A false result makes openFolder stop before
     * it touches the grid.
     */
    private fun loadFolderName(folderId: String): Boolean {
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT name FROM folder WHERE id=" + folderId, null as Array<String>?)
        if (cursor.moveToNext()) {
            val name = cursor.getString(0)
            mContext.folderName = name
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * In the fromHome path, openFolder matches the same id string against pname here and against
     * pageid in loadPageApps.
     */
    private fun loadLabelByPackage(packageName: String): Boolean {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT label FROM drag_drop_table WHERE pname=?", arrayOf(packageName))
        if (cursor.moveToNext()) {
            val label = cursor.getString(0)
            mContext.folderName = label
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Returns -1 when AppSettings.apps is null and the number of built items otherwise; openFolder
     * treats anything below 1 as failure. selectedName is assigned before the null check, so it
     * changes even on failure, and a non-numeric id throws at toInt.
     */
    private fun loadFolderApps(folderId: String): Int {
        AppSettings.selectedName = folderId
        if (AppSettings.apps == null) {
            return -1
        }
        folderApps = null
        folderApps = ArrayList()
        val folderIndex = AppSettings.selectedName!!.toInt()
        // Ordering by position keeps the grid order equal to the stored order.
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=" + folderId + " ORDER BY position ASC", null as Array<String>?)
        while (cursor.moveToNext()) {
            // Rows whose app cannot be resolved are skipped, so the count can be lower than the
            // number of rows.
            buildAppDetail(cursor, folderIndex)?.let { app ->
                folderApps!!.add(app)
            }
        }
        cursor.close()
        return folderApps!!.size
    }

    /**
     * Same contract as loadFolderApps, but buildDragApp may also delete rows it cannot draw.
     */
    private fun loadPageApps(pageId: String): Int {
        AppSettings.selectedName = pageId
        if (AppSettings.apps == null) {
            return -1
        }
        folderApps = null
        folderApps = ArrayList()
        // buildDragApp reads these columns by index 0 to 7, so their order here must not change.
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=" + pageId + " ORDER BY x ASC", null as Array<String>?)
        val pageIndex = pageId.toInt()
        while (cursor.moveToNext()) {
            buildDragApp(cursor, pageIndex)?.let { app ->
                folderApps!!.add(app)
            }
        }
        cursor.close()
        return folderApps!!.size
    }

    private fun setTopView(grid: DragGridView, v: View) {
        grid.setTopView(v)
    }

    fun updateFolderName() {
        val textView = folderView.findViewById<View>(R.id.folder_name) as TextView
        textView.setText(mContext.folderName)
    }

    /**
     * Refreshes the title, since the loaders have just changed folderName, and hides the
     * drag-operation bar and the top gradient.
     */
    private fun hideHeader() {
        updateFolderName()
        dragOpLayout.setVisibility(View.INVISIBLE)
        folderView.findViewById<View>(R.id.top_gradient_grid).setVisibility(View.INVISIBLE)
    }

    private fun sortApps() {
        if (isShowing) {
            gridView.arrangeApps()
        }
    }

    /**
     * Holds the on-screen coordinates of the visible part of v; prepareDrag uses them as the drop
     * area.
     */
    private fun getGlobalRect(v: View): Rect {
        val rect = Rect()
        v.getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Reads columns 1 and 2 as the two keys for findOrCreateApp and column 3 as the grid column,
     * so a SELECT * must return folderapps columns in that order. Every item gets the caller's
     * row, which is the numeric folder id.
     */
    private fun buildAppDetail(cursor: Cursor, row: Int): AppItem? {
        val app = mContext.findOrCreateApp(cursor.getString(1), cursor.getString(2))
        return if (app != null) {
            app.column = cursor.getInt(3)
            app.row = row
            app
        } else null
    }

    /**
     * Handles three kinds of row: folder entries, entries not starting with plusMarker that are
     * resolved against known apps, and all other entries, which are drawn from stored icon bytes.
     * The pname column is stored in folderId.
     */
    private fun buildDragApp(cursor: Cursor, row: Int): AppItem? {
        val app = AppItem()
        app.index = cursor.getInt(0)
        app.sortKey = AppSettings.homeKey
        app.row = row
        app.column = cursor.getInt(1)
        app.folderId = cursor.getString(2)
        app.className = cursor.getString(3)
        app.title = cursor.getString(4)
        app.iconBytes = cursor.getBlob(5)

        // className!! throws if the cname column is null.
        if (app.className!! == AppSettings.folderAction) {
            val bytes = app.iconBytes
            if (bytes != null) {
                // Stored non-empty bytes take precedence; FolderIconLoader is used only when they
                // are absent or give no drawable.
                if (bytes.isNotEmpty()) {
                    app.defaultIcon = ThemeHelper.bytesToDrawable(mContext, bytes)
                }
            }
            if (app.defaultIcon == null) {
                app.defaultIcon = FolderIconLoader().getFolderIcon(app.folderId, mContext)?.icon
                if (app.defaultIcon == null) {
                    // The entry has no usable icon any more, so it is removed
                    DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE id=" + app.index)
                    return null
                }
            }
            // For folder entries, position carries the folder's unread count rather than a grid
            // position.
            app.position = UnreadCountStore.getUnreadCount(app.folderId!!)
            return app
        }

        // When the app cannot be found, this branch returns null but keeps the row, unlike the
        // icon failures that delete it.
        if (!app.className!!.startsWith(AppSettings.plusMarker)) {
            val installed = mContext.findOrCreateApp(app.folderId, app.className)
            if (installed != null) {
                // The app's own subtitle replaces a label that is null or equal to bracketBang.
                if (app.title == null || app.title == AppSettings.bracketBang) {
                    app.title = installed.subtitle
                }
                // A non-empty stored icon overrides the app icon; null or zero-length bytes, for
                // example an empty array, fall back to installed.iconDrawable.
                app.defaultIcon = if (app.iconBytes != null) {
                    if ((app.iconBytes as ByteArray).isNotEmpty()) {
                        ThemeHelper.bytesToDrawable(mContext, app.iconBytes as ByteArray)
                    } else {
                        installed.iconDrawable
                    }
                } else {
                    installed.iconDrawable
                }
                app.badgeIcon = installed.badgeIcon
                app.isHidden = installed.isHidden
                app.position = installed.position
                return app
            }
            return null
        }

        // Tries current_icon (column 5) first and then icon (column 6); if neither decodes, the
        // row is deleted. Otherwise column 7 becomes iconName.
        app.defaultIcon = ThemeHelper.bytesToDrawable(mContext, app.iconBytes)
        if (app.defaultIcon == null) {
            app.defaultIcon = ThemeHelper.bytesToDrawable(mContext, cursor.getBlob(6))
        }
        if (app.defaultIcon != null) {
            app.iconName = cursor.getString(7)
            return app
        }
        DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE id=" + app.index)
        return null
    }

    /**
     * Queries the open folder again for one package/class pair and swaps the rebuilt item into the
     * grid. selectedName!! throws if no folder has been loaded yet, and only the first matching
     * row is used.
     */
    fun addAppToFolder(packageName: String, className: String) {
        val db = DatabaseManager.folderDb
        val cursor = db.rawQuery("SELECT * FROM folderapps WHERE id=" + AppSettings.selectedName + " AND pname=? AND cname=?", arrayOf(packageName, className))
        if (cursor.isNotEmpty && cursor.moveToNext()) {
            val row = AppSettings.selectedName!!.toInt()
            val app = buildAppDetail(cursor, row)
            if (app != null) {
                gridView.updateApp(packageName, className, app)
            }
        }
        cursor.close()
    }

    /**
     * Rebuilds one home-page item by id; if buildDragApp drops the item, the grid is left
     * unchanged.
     */
    fun refreshDragItem(itemId: Int) {
        val db = DatabaseManager.viewDb
        val cursor = db.rawQuery("SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=" + AppSettings.selectedName + " AND id=" + itemId, null as Array<String>?)
        if (cursor.isNotEmpty && cursor.moveToNext()) {
            val row = AppSettings.selectedName!!.toInt()
            val app = buildDragApp(cursor, row)
            if (app != null) {
                gridView.updateAppAt(itemId, app)
            }
        }
        cursor.close()
    }

    /**
     * Does nothing when the panel is not showing. In the animated case the view is removed by the
     * exit animation's onAnimationEnd. isShowing is cleared first so that a pending open thread
     * will not prepare drag.
     */
    fun closeFolder(animated: Boolean) {
        if (isShowing) {
            isShowing = false
            popupMenu.dismiss()
            if (animated) {
                folderView.startAnimation(exitAnimation)
            } else {
                removeFromHost()
            }
        }
    }

    /**
     * Returns false when no title row exists or when the load yields fewer than one item; the grid
     * has already been cleared by then. Every path past that check returns true.
     */
    fun openFolder(id: String, animated: Boolean, fromHome: Boolean): Boolean {
        val loaded = if (fromHome) loadLabelByPackage(id) else loadFolderName(id)
        if (!loaded) {
            return false
        }
        gridView.clearItems()
        val count = if (fromHome) loadPageApps(id) else loadFolderApps(id)
        return if (count < 1) {
            false
        } else {
            gridView.setFolder(folderApps!!, id)
            hideHeader()
            isShowing = true
            // Clears any animation still attached to the view, such as the exit animation from an
            // earlier close.
            folderView.clearAnimation()
            host.addView(folderView, hostParams)
            // The listener removes itself on its first call, so drag setup runs once per open.
            folderView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    folderView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    // gridView.getInitedLock() is called on a new thread, and the view lookup and
                    // prepareDrag are posted back to the UI thread.
                    Thread {
                        gridView.getInitedLock()
                        if (isShowing) {
                            folderView.post {
                                val area = folderView.findViewById<View>(R.id.folder_host)
                                val globalRect = getGlobalRect(area)
                                gridView.prepareDrag(globalRect)
                            }
                        }
                    }.start()
                }
            })
            if (animated) {
                folderView.startAnimation(enterAnimation)
                // Loads the first batch 10 ms before the enter animation ends; with a 300 ms
                // duration it runs at 290 ms. postDelayed returns false when the message cannot be
                // queued, and then the batch loads at once.
                if (InstallerHelper.createMainHandler().postDelayed({ gridView.loadFirstBatch() }, (enterAnimation.getDuration() - 10))) {
                    true
                } else {
                    gridView.loadFirstBatch()
                    true
                }
            } else {
                gridView.loadFirstBatch()
                true
            }
        }
    }

    /**
     * THEME 0 selects the light popup style and any other value the dark one. The menu is anchored
     * to the option button with END gravity.
     */
    fun setupPopupMenu() {
        val isLightBG = (AppSettings.prefs.getInt("THEME", 0) == 0)
        val themedContext: Context
        if (isLightBG) {
            themedContext = ContextThemeWrapper(mContext, R.style.AppThemeforPrefW)
        } else {
            themedContext = ContextThemeWrapper(mContext, R.style.AppThemeforPrefB)
        }
        popupMenu = PopupMenu(themedContext, folderView.findViewById<View>(R.id.option), Gravity.END)
        popupMenu.inflate(R.menu.folder_option)
        // Sort and settings are reported as handled. Any other item returns false and is left to
        // the default handling.
        popupMenu.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.folder_option_menu_sort) {
                sortApps()
                true
            } else if (item.itemId != R.id.folder_option_menu_settings) {
                false
            } else {
                // The settings activity is opened by class name, with extra "which" set to
                // "folder".
                val intent = Intent().setClassName(mContext, "g.app.gl.al.activity.GLsettings")
                val data = Bundle()
                data.putString("which", "folder")
                intent.putExtras(data)
                mContext.startActivity(intent)
                true
            }
        }
    }

    fun moveDragView(v: View, downX: Float, downY: Float, rect: Rect) {
        gridView.startDrag(v, downX, downY, rect)
    }

    override fun onDragStarted(v: View) {
        mContext.enableDrag()
    }

    /**
     * Saves the new place, removes the top view and places the item. The folder icon, keyed by row
     * (the folder id), is refreshed only when the move can change it. With maxIcons 4, a move from
     * 5 to 7 or from 2 to 2 skips the refresh, while a move from 5 to 2 triggers it.
     */
    override fun onItemDropped(appDetail: AppItem, oldIndex: Int) {
        FolderOrder.storePlace(appDetail)
        gridView.removeTopView()
        gridView.placeApp(appDetail, appDetail.column)
        if (((oldIndex >= AppSettings.maxIcons && appDetail.column >= AppSettings.maxIcons) || appDetail.column == oldIndex)) {
            return
        }
        mContext.refreshFolderIcon(appDetail.row.toString())
    }

    override fun onFolderReordered(id: String) {
        mContext.refreshFolderIcon(id)
    }

    override fun onDragCancelled(dragController: DragScrollController) {
        mContext.onDragEnd(dragController)
    }

    override fun onItemLongClicked(v: View) {
        // The dragged view's tag must be an AppItem, or this cast throws.
        mContext.startFolderDrag(v.tag as AppItem, v)
    }

    override fun onItemClicked(appDetail: AppItem) {
        mContext.launchFolderApp(appDetail)
    }

    override fun onItemMoved(fromIndex: Int, toIndex: Int) {
        gridView.shiftItems(fromIndex, toIndex)
    }

    fun loadSettings() {
        gridView.loadSettings()
    }

    /**
     * Returns the dragged item to its slot before the activity is told that the folder drag has
     * ended.
     */
    fun stopDrag() {
        controller.returnToSlot()
        mContext.endFolderDrag()
    }

    fun getDragOpLayout(): ViewGroup {
        return dragOpLayout
    }

    fun onTouch(me: MotionEvent) {
        controller.handleTouch(me)
    }

    /**
     * The layout is inflated with no parent and is attached only in openFolder. The exit
     * animation's end callback is what detaches the panel after an animated close.
     */
    init {
        this.folderView = LayoutInflater.from(mContext).inflate(R.layout.folder_view_main, null as ViewGroup?, false) as ViewGroup
        this.dragOpLayout = folderView.findViewById<View>(R.id.dragop_folder) as ViewGroup
        this.topGradient = folderView.findViewById(R.id.top_gradient_grid)
        this.gridView = folderView.findViewById<View>(R.id.folder_content) as DragGridView
        this.exitAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.folder_exit)
        this.enterAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.folder_enter)
        this.exitAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                removeFromHost()
            }
        })
    }

    /**
     * Must run once after construction and before the panel is shown. It creates the drag
     * controller, reads folder colours and position from prefs, and sizes and pads the layout.
     */
    fun init() {
        this.controller = DragScrollController(this.mContext, this, this.dragHost)
        this.gridView.attachDragController(this, this.controller)
        loadSettings()
        val back = AppSettings.prefs.getInt("FOLDERBACKCLR", -1)
        setupPopupMenu()
        this.folderView.findViewById<View>(R.id.option).setOnClickListener {
            this@FolderView.popupMenu.show()
        }
        val iconClr = AppSettings.prefs.getInt("FOLDERICONCOLR", -16777216)
        this.folderView.findViewById<ImageView>(R.id.option).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        this.dragOpLayout.findViewById<ImageView>(R.id.remove_frm_flder_img).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        this.dragOpLayout.findViewById<ImageView>(R.id.uninstall_img).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        this.dragOpLayout.findViewById<ImageView>(R.id.nav_info_img).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        this.dragOpLayout.findViewById<ImageView>(R.id.hided_img).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        this.dragOpLayout.findViewById<ImageView>(R.id.folder_img).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        this.dragOpLayout.findViewById<ImageView>(R.id.selected_text_back_img).setColorFilter(iconClr, PorterDuff.Mode.SRC_ATOP)
        (this.dragOpLayout.findViewById<TextView>(R.id.selected_text)).setTextColor(iconClr)
        this.dragOpLayout.setBackgroundColor(0)
        val folderHost = this.folderView.findViewById<RelativeLayout>(R.id.folder_host)
        this.folderView.findViewById<View>(R.id.navigation_bar).setVisibility(View.GONE)
        val padding = HomeActivity.Companion.dpToPx(2)
        this.gridView.setContainerPadding(padding, padding, padding, padding)
        // Positions 0 and 3 reach the bottom edge and leave room for the navigation bar
        var extraPadding = false
        // Values other than 0 to 3 leave the container gravity as it is in the layout.
        when (AppSettings.prefs.getInt("FOLDERPOS", 1)) {
            0 -> {
                extraPadding = true
                this.folderView.findViewById<LinearLayout>(R.id.folder_host_all).setGravity(Gravity.TOP)
            }
            1 -> this.folderView.findViewById<LinearLayout>(R.id.folder_host_all).setGravity(Gravity.TOP)
            2 -> this.folderView.findViewById<LinearLayout>(R.id.folder_host_all).setGravity(Gravity.CENTER)
            3 -> {
                extraPadding = true
                this.folderView.findViewById<LinearLayout>(R.id.folder_host_all).setGravity(Gravity.BOTTOM)
            }
        }
        if ((extraPadding) && this.mContext.isNavIndicatorShown) {
            this.gridView.setContainerPadding(padding, padding, padding, padding + HomeActivity.Companion.navHeight)
            this.folderView.findViewById<View>(R.id.navigation_bar).setVisibility(View.VISIBLE)
            val params = this.folderView.findViewById<View>(R.id.navigation_bar).getLayoutParams()
            params.height = HomeActivity.Companion.navHeight
            this.folderView.findViewById<View>(R.id.navigation_bar).setLayoutParams(params)
            this.folderView.findViewById<View>(R.id.navigation_bar).setBackgroundColor(this.mContext.currentPageIndex)
        }
        // Returning true reports long-presses on the panel area as handled.
        this.folderView.findViewById<View>(R.id.folder_host_all).setOnLongClickListener { true }
        val folderName = this.folderView.findViewById<TextView>(R.id.folder_name)
        folderName.setText(this.mContext.folderName)
        folderName.setTextColor(AppSettings.prefs.getInt("FOLDERTITLECLR", -16777216))
        // Any exception from renameFolder is caught and ignored, so a failed rename leaves the
        // panel as it was.
        folderName.setOnClickListener {
            try {
                this@FolderView.mContext.renameFolder()
            } catch (e: Exception) {
            }
        }
        // The grid receives the top gradient as its top view; onItemDropped later removes it
        // through the grid.
        setTopView(this.gridView, this.folderView.findViewById(R.id.top_gradient_grid))
        // This local hostParams shadows the field and holds folder_host's LinearLayout params.
        val hostParams = folderHost.getLayoutParams()
        (hostParams as LinearLayout.LayoutParams).height = if (AppSettings.prefs.getInt("FOLDERPOS", 1) == 0) -1 else (height / 3) * 2
        folderHost.setLayoutParams(hostParams)
        folderHost.setPadding(0, HomeActivity.Companion.bottomPadding, 0, 0)
        folderHost.setBackgroundColor(back)
    }
}
