/*
 * Opens one folder at a time over the home and runs what happens inside it: launching its apps,
 * dragging one onto the popup's drop targets, renaming it, and building folders when an item lands
 * on another. openId marks the open folder and gates startDrag, takeOut and the label update in
 * refreshIcon, and every open builds a fresh FolderView in the shared dragLayer. The activity
 * feeds onTouch every touch first, so lastX and lastY always hold the latest raw position, which
 * startDrag and isOver read. Home folder rows go through ItemDao and drawer folder rows through
 * folderDb's folder and folderapps tables. Each change ends in refreshIcon or reloadDrawer, then a
 * reopen.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import app.bitmap.DatabaseManager
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.FolderListLoader
import app.gl.dialogs.ItemPopup
import app.gl.dialogs.NameInputDialog
import app.gl.dialogs.R
import app.home.drag.DockView
import app.home.drag.DragController
import app.home.drag.HomeWorkspace
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import app.launcher.pin.LauncherPinHelper
import folder.FolderView
import folder.FolderApps
import g.app.gl.al.drawer.DrawerGrid

/**
 * The home's folders. A home folder (drag_drop_table) is made by dropping an app on another one
 * on a page or the dock, a drawer folder (FlDB) by dropping an app on the drag popup's folder
 * target. A folder opens over the home in a folder.FolderView; a long-press on one of its apps
 * drags it within the folder, and ItemPopup's targets beside it take the app out, hide it, or put
 * it into a new drawer folder.
 */
internal class HomeFolders(
    private val home: HomeActivity,
    private val root: RelativeLayout,
    private val drawer: DrawerGrid,
    private val pages: List<HomeWorkspace>,
    private val dockHost: ViewGroup,
    private val dragController: DragController,
    private val popup: () -> ItemPopup
) {
    private var view: FolderView? = null
    /** The open folder's id, null while none is open. */
    private var openId: String? = null
    val isOpen get() = openId != null
    /**
     * Whether the open folder was opened from the home; takeOut reopens the folder with the same
     * value.
     */
    private var fromHome = false
    /** The app of the open folder that is dragged, and the touch that carries it. */
    private var dragged: AppItem? = null
    /**
     * Read by onTouch and cleared by endDrag; while it is true, every touch goes to the folder
     * view and the drop targets.
     */
    var dragging = false
    /**
     * Raw screen coordinates of the last touch seen by onTouch, kept for startDrag's drag copy and
     * for isOver's hit tests.
     */
    private var lastX = 0f
    private var lastY = 0f
    var renameDialog: NameInputDialog? = null

    /** The layer that the dragged copy moves in: the whole window, from its origin. */
    private val dragLayer by lazy {
        // Built on first use and added once to the decor view, so every FolderView made later
        // shares this one layer.
        RelativeLayout(home).also { (home.window.decorView as ViewGroup).addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    /**
     * Reuses the current FolderView or builds one sized to root's current width and height; init()
     * runs before the view is stored.
     */
    private fun folderView() = view ?: FolderView(home, root, dragLayer, root.width, root.height).also {
        it.init()
        view = it
    }

    fun open(id: String, fromHome: Boolean, animated: Boolean = AppSettings.isAnimationEnabled()) {
        // Any folder already open shuts at once, without animation, and any drag in it ends before
        // the new one is shown.
        close(false)
        this.fromHome = fromHome
        // The folder's look and grid may have changed since the last open: FolderView.init() reads them into a new view.
        view = null
        // openId is set only when openFolder reports success; otherwise the home stays with no
        // folder open.
        if (folderView().openFolder(id, animated, fromHome)) openId = id
    }

    /** Closes the open folder; false when none was open. */
    fun close(animated: Boolean = AppSettings.isAnimationEnabled()): Boolean {
        openId ?: return false
        // The drag ends before the view closes, so the popup's overlay does not outlive the
        // folder.
        endDrag()
        view?.closeFolder(animated)
        openId = null
        return true
    }

    /** Starts [app] of the open folder the way the home starts its items. */
    fun launch(app: AppItem) {
        // An app with no class name starts nothing and leaves the folder open.
        val cls = app.className ?: return
        try {
            when {
                // The class-name prefix picks one of three forms. With doublePlus it starts a
                // pinned shortcut, with folderId as the package and iconName as its id. With
                // plusMarker it reads iconName as an intent URI. Anything else starts the launcher
                // activity folderId/className.
                cls.startsWith(AppSettings.doublePlus) -> LauncherPinHelper(home).startShortcut(app.folderId!!, app.iconName!!)
                cls.startsWith(AppSettings.plusMarker) -> home.startActivity(Intent.parseUri(app.iconName, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                else -> home.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app.folderId!!, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            // A failed start is logged and shown as a toast; the close-on-launch setting below is
            // still applied.
            ErrorLogger.instance.logError(e)
            Toast.makeText(home, R.string.cant_open_app, Toast.LENGTH_SHORT).show()
        }
        if (AppSettings.prefs.getBoolean("FOLDERCLOSEONLAUNCH", false)) close(false)
    }

    /** A long-press on [cell], the view of [app]: a copy follows the finger, the drop targets show beside it. */
    fun startDrag(app: AppItem, cell: View) {
        // Only an app of an open folder can be dragged; the folder id also picks the popup's
        // target set.
        val id = openId ?: return
        dragged = app
        // The rect is in window coordinates and places the copy in dragLayer, which covers the
        // window from its origin. It is then shifted by root's screen position for the popup: a
        // cell top of 400 with root at y 63 becomes 337.
        val rect = Rect().also { cell.getGlobalVisibleRect(it) }
        folderView().moveDragView(cell, lastX, lastY, rect)
        val rootAt = IntArray(2).also { root.getLocationOnScreen(it) }
        rect.offset(-rootAt[0], -rootAt[1])
        popup().showDragOptions(if (HomeActivity.isHomeFolderId(id)) "homefolder" else "drawerfolder", rect, app)
        // The views that took the touch so far let go of it.
        val now = SystemClock.uptimeMillis()
        // The made-up cancel event goes back to the pool with recycle() once it has been
        // dispatched.
        MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, lastX, lastY, 0).also { root.dispatchTouchEvent(it) }.recycle()
    }

    fun endDrag() {
        if (!dragging) return
        dragging = false
        popup().removeOverlay()
        // Clears the activity's drag flag as well.
        home.isDragging = false
    }

    /** Sees every touch of the home first; while an app of the folder is dragged it keeps them. */
    fun onTouch(ev: MotionEvent): Boolean {
        // The position is recorded even when no drag is under way, because startDrag reads it on
        // the long-press.
        lastX = ev.rawX
        lastY = ev.rawY
        if (!dragging) return false
        view?.onTouch(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // The target is found before endDrag() runs, since isOver counts only views that are
            // still shown. The first of the four ids under the finger wins, and a drop on none of
            // them runs no action.
            val target = listOf(R.id.drag_n_drop_option_remove, R.id.hide_drag, R.id.folder_drag, R.id.edit_drag).firstOrNull { isOver(root.findViewById(it)) }
            endDrag()
            val app = dragged ?: return true
            when (target) {
                R.id.drag_n_drop_option_remove -> takeOut(app)
                R.id.hide_drag -> dragController.hideApp(app)
                // openId here is the folder the app leaves; makeDrawerFolder deletes the app's
                // folderapps row for that id before it makes the new folder.
                R.id.folder_drag -> makeDrawerFolder(app, openId)
                // As for a drawer app, IconEdit edits the app.
                R.id.edit_drag -> home.editItem(ItemInfo().apply { packageName = app.folderId; className = app.className }, false)
            }
        }
        // Returns true for every event while dragging, so the home's other views get none of them.
        return true
    }

    private fun isOver(view: View?): Boolean {
        // A missing or hidden target never counts as hit.
        if (view == null || !view.isShown) return false
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        // The test is half-open on both axes: a view at x 100 with width 50 covers 100 up to, but
        // not including, 150.
        return lastX >= at[0] && lastX < at[0] + view.width && lastY >= at[1] && lastY < at[1] + view.height
    }

    /** Takes [app] out of the open folder; the folder shows the rest, and goes when none is left. */
    private fun takeOut(app: AppItem) {
        val id = openId ?: return
        // Apps of a home folder are removed through ItemDao by their item index. Apps of a drawer
        // folder are removed as the row matching the folder id, the package (folderId) and the
        // class.
        if (HomeActivity.isHomeFolderId(id)) ItemDao.INSTANCE.deleteItemById(app.index)
        else DatabaseManager.instance.folderDb.execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", arrayOf(id, app.folderId, app.className))
        refreshIcon(id)
        // The folder is reopened without animation and with the same fromHome, so a fresh
        // FolderView shows the remaining apps.
        open(id, fromHome, false)
    }

    /** Puts [app] into a new drawer folder (out of the drawer folder [from] it was in) and opens it. */
    fun makeDrawerFolder(app: AppItem, from: String? = null) {
        val db = DatabaseManager.instance.folderDb
        // Removing the old row first keeps the app from sitting in both the old drawer folder and
        // the new one.
        if (from != null) db.execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", arrayOf(from, app.folderId, app.className))
        // The new id is one past the largest folder id, so a MAX of 7 gives 8; coerceAtLeast keeps
        // it at 1 or more.
        val id = db.rawQuery("SELECT MAX(id) FROM folder", null).use { if (it.moveToNext()) it.getInt(0) + 1 else 1 }.coerceAtLeast(1)
        // The folder starts with the no-name label; rename() can change it once the folder is
        // open.
        db.execSQL("INSERT INTO folder VALUES(?,?)", arrayOf<Any>(id, home.getString(R.string.folder_no_name)))
        FolderApps.addApp(id, app.folderId!!, app.className!!, 0)
        reloadDrawer()
        // Opened as a drawer folder, so fromHome is false.
        open(id.toString(), false)
    }

    /**
     * [dragged] dropped on [target] on a page or the dock: an app or shortcut goes into a home
     * folder, or makes one with another app or shortcut in the target's cells. False for other
     * pairs (a widget or a folder dragged, a widget under it).
     */
    fun dropOn(dragged: ItemInfo, target: ItemInfo): Boolean {
        // Both items must pass canJoin, except that the target may itself be a folder.
        if (!canJoin(dragged) || (target.className != AppSettings.folderAction && !canJoin(target))) return false
        // The target's grid is read before any item is detached below.
        val grid = target.hostView?.parent
        // A drop on a folder reuses that folder. Otherwise a new folder item takes the target's
        // page and cell, the target moves into it, and the new item is saved. Inside apply,
        // packageName is the new folder's id.
        val folder = if (target.className == AppSettings.folderAction) target else ItemInfo().apply {
            pageId = target.pageId
            cellX = target.cellX
            cellY = target.cellY
            packageName = ItemDao.INSTANCE.createFolder()
            className = AppSettings.folderAction
            label = home.getString(R.string.folder_no_name)
            dragController.detach(target)
            ItemDao.INSTANCE.moveItemToFolder(target, packageName)
            ItemDao.INSTANCE.saveItem(this)
        }
        // A dragged item with id 0 is saved first, and any other is detached from where it sat;
        // either way it then moves into the folder.
        if (dragged.id == 0) ItemDao.INSTANCE.saveItem(dragged) else dragController.detach(dragged)
        ItemDao.INSTANCE.moveItemToFolder(dragged, folder.packageName)
        // An existing folder is relocated, which redraws it. A new one is placed on the page or
        // dropped on the dock. A grid of any other type places nothing.
        when (grid) {
            is HomeWorkspace -> if (folder === target) grid.relocateItem(folder) else grid.placeItem(folder)
            is DockView -> if (folder === target) grid.relocateItem(folder) else grid.onItemDropped(folder)
        }
        return true
    }

    /**
     * Returns false for a null class name, for a folder, and for a class starting with bangMarker.
     */
    private fun canJoin(info: ItemInfo) = info.className.let { it != null && it != AppSettings.folderAction && !it.startsWith(AppSettings.bangMarker) }

    /** The folder items of home folder [id] on the pages and the dock. */
    private fun homeItems(id: String) = (pages + listOfNotNull(dockHost.getChildAt(0) as? ViewGroup))
        .flatMap { grid -> (0 until grid.childCount).mapNotNull { grid.getChildAt(it).tag as? ItemInfo } }
        .filter { it.className == AppSettings.folderAction && it.packageName == id }

    /** Shows folder [id]'s icon again, or drops the folder when it is empty, as the icon loaders do. */
    fun refreshIcon(id: String) {
        // For a drawer folder id, only the drawer is reloaded.
        if (!HomeActivity.isHomeFolderId(id)) return reloadDrawer()
        // Every copy of the folder on the pages and the dock is redrawn, not just the first.
        for (info in homeItems(id)) {
            // Only the open folder takes the current name, which rename() may have changed.
            if (id == openId) home.folderName?.let { info.label = it }
            when (val grid = info.hostView?.parent) {
                is HomeWorkspace -> grid.relocateItem(info)
                is DockView -> grid.relocateItem(info)
            }
        }
    }

    /** The drawer's lists again from FlDB: drawer folders first, then the apps in none. */
    fun reloadDrawer() {
        FolderListLoader(home)
        drawer.load()
    }

    fun rename() {
        // The dialog is prefilled with the current name, or left empty when there is none.
        val name = home.folderName.orEmpty()
        renameDialog = NameInputDialog(
            home, FolderRenameListener(name, home), name, home.getString(R.string.rename_folder),
            home.getString(R.string.folder_no_name), home.getString(R.string.cant_be_empty)
        ).also { it.show() }
    }

    /** The open folder's new name, as typed. */
    fun showName(name: String) {
        // The name is stored on the activity first; refreshIcon reads it from there for the open
        // folder's label.
        home.folderName = name
        view?.updateFolderName()
    }
}
