/*
 * Shows the user's hidden apps in a grid and also runs a one-shot "hide these apps" flow when the
 * launching intent carries a true TOHIDE extra. The hide flow writes rows to the hide table for
 * every app in AppSettings.drawerApps. It also strips those apps from folders and drag-drop pages,
 * walking nested folders and pages recursively, and keeps AppSettings.hiddenApps, apps and entries
 * in step with the database. Both flows first read the passwordhide table and, when a secret
 * exists, put a pattern or PIN overlay over the host layout until it is unlocked. In the browse
 * flow a long-press starts selection mode, and the selection bar then unhides, uninstalls or opens
 * system info for the chosen apps. A static callback, set in initViews and cleared in onDestroy,
 * lets other code close or refresh whichever instance is open.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.bitmap.DatabaseManager
import app.bitmap.isEmpty
import app.bitmap.isNotEmpty
import app.home.drag.ItemDao
import app.loader.LoadingLatches
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ConfirmDialog
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.FolderIconLoader
import app.gl.dialogs.ForgotPasswordDialog
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.UnreadCountStore
import app.gl.dialogs.logException
import listeners.AppItemClickListener
import listeners.AppItemLongClickListener
import password.LockCallback
import password.PatternView
import password.PinView
import java.util.ArrayList
import java.util.Collections

/**
 * Serves as its own long-click, click and confirm-dialog callback, so the grid listeners and the
 * unhide-all dialog are built with this instance and report back to onAppLongClick, onAppSelected
 * and onResult.
 */
class Hidden : AppCompatActivity(), AppItemLongClickListener.AppLongClickCallback,
        AppItemClickListener.AppClickCallback, ConfirmDialog.ResultListener {

    /**
     * State here lives outside any one activity instance, so it is visible to the static notify
     * functions and survives between screens.
     */
    companion object {
        /**
         * Points at the open screen's handlers; null before initViews runs and after onDestroy, in
         * which case both notify functions do nothing.
         */
        private var sCallback: Callback? = null

        /**
         * Wrappers around the highlighted grid cells; replaced with a fresh list on each
         * long-press and emptied by clearSelectionState.
         */
        private var selectedItems: MutableList<SelectedItem>? = null

        /**
         * Case-insensitive title order, so "apps" sorts before "Maps"; a null title throws from
         * the !! below.
         */
        @JvmStatic
        private fun compareByLabel(g1: AppItem, g2: AppItem): Int {
            val label1 = g1.title!!
            val label2 = g2.title!!
            return label1.compareTo(label2, true)
        }

        /**
         * Same case-insensitive title comparison as compareByLabel; hideclick sorts with this one.
         */
        @JvmStatic
        private fun compareByLabelSorted(g1: AppItem, g2: AppItem): Int {
            val label1 = g1.title!!
            val label2 = g2.title!!
            return label1.compareTo(label2, true)
        }

        /**
         * The view argument is not used; the popup is already anchored to the option icon it was
         * built with in setupOptionMenu.
         */
        @JvmStatic
        private fun showPopupMenu(popMenu: PopupMenu, view: View) {
            popMenu.show()
        }

        /**
         * Returns true when the item id matches one of the three handled actions, so the popup
         * treats it as consumed, and false for any other id.
         */
        @JvmStatic
        private fun onMenuItemSelected(host: Hidden, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.menu_password -> {
                    host.startActivity(Intent(host.applicationContext, PasswordActivity::class.java))
                    true
                }
                R.id.menu_advanced -> {
                    host.showAdvancedMenu()
                    true
                }
                R.id.menu_unhide_all -> {
                    host.showUnhideAll()
                    true
                }
                else -> false
            }
        }

        // Forwards to the currently open screen, if any.
        fun notifyClose() {
            try {
                sCallback?.onClose()
            } catch (e: Exception) {
                ErrorLogger.instance.logError(e)
            }
        }

        /**
         * Lets other code ask the open screen to rebuild or finish; an exception thrown by the
         * handler is logged rather than passed to the caller.
         */
        fun notifyRefresh() {
            try {
                sCallback?.onRefresh()
            } catch (e: Exception) {
                ErrorLogger.instance.logError(e)
            }
        }
    }

    /**
     * Set in onCreate when the THEME preference is non-zero; picks the light tints for icons and
     * text.
     */
    private var darkTheme = false
    /**
     * True only between onCreate and the first onStart, so onStart skips re-reading the password
     * that onCreate has just read.
     */
    private var firstRun = false
    /**
     * Read from the TOHIDE extra; true selects the hide-everything-and-leave flow, false the
     * browse-hidden-apps flow.
     */
    private var toHide = false
    /**
     * Set true by initViews just before the grid is filled; the first cell inflated after that
     * calls measureViews, which sets it back to false, so sizes are measured once.
     */
    private var ready = false
    /**
     * Root layout that the lock overlay is added to and removed from; assigned in onCreate before
     * any overlay can be shown.
     */
    private var host: RelativeLayout? = null
    private var gridView: GridView? = null
    /**
     * Selection toolbar; its visibility doubles as the selection-mode flag that onBackPressed
     * checks.
     */
    private var dragOpView: View? = null
    /**
     * Header area that is swapped with dragOpView when selection mode starts or ends.
     */
    private var hiddenTextView: View? = null
    /**
     * Inflated lock overlay; non-null means a lock is showing, which makes back finish the screen.
     */
    private var passwordView: View? = null
    /**
     * Id given to the PatternView or PinView so refreshPasswordView can find it inside the
     * overlay.
     */
    private val passwordViewId = R.id.PASSWORD_VIEW_ID
    /**
     * Secret read from passwordhide; an empty value means no lock is shown in either flow.
     */
    private var password = ""
    /**
     * True when column 0 of the passwordhide row is non-zero; chooses the pattern overlay over the
     * PIN overlay.
     */
    private var isPattern = false
    /**
     * Apps the selection-bar actions work on; kept in step with selectedItems, which holds the
     * matching cell views.
     */
    private var selectedApps: MutableList<AppItem>? = null
    private var forgotPasswordDialog: ForgotPasswordDialog? = null
    private var dialog: ConfirmDialog? = null
    private var advancedMenu: MultiListDialog? = null
    /**
     * Set whenever an app is hidden or unhidden; onDestroy then asks the home screen to refresh.
     */
    private var changed = false
    private var touchAnim: Animation? = null
    /**
     * Filled by measureViews and then assigned to every inflated cell, so all icons share one
     * params object.
     */
    private var imageParams: ViewGroup.LayoutParams? = null
    /**
     * Cell holder params whose height is icon height plus label height.
     */
    private var textParams: FrameLayout.LayoutParams? = null
    private var textSize = 0

    private var selectionMode = false

    /**
     * Walks the folderapps rows whose id is folder s, reads column 1 as a package name and adds
     * that package's unread count when its UNREADCOUNT_ switch is on. The total is then stored
     * under the folder id. For example, members with 3 and 4 unread, the second switched off,
     * store 3. If the query throws, the partial sum reached so far is still stored.
     */
    private fun updateFolderCount(s: String) {
        var unreadCount = 0
        try {
            val query = "SELECT * FROM folderapps WHERE id=$s"
            val cursor = DatabaseManager.instance.getFolderDb().rawQuery(query, null)
            while (cursor.moveToNext()) {
                val packageName = cursor.getString(1)
                if (isUnreadEnabled(packageName)) {
                    unreadCount += UnreadCountStore.getUnreadCount(packageName)
                }
            }
            cursor.close()
        } catch (e: Exception) {
            e.logException()
        }
        UnreadCountStore.setUnreadCount(s, unreadCount)
    }
    /**
     * Same summing as updateFolderCount, but over the pname values of drag_drop_table rows on page
     * s, stored under the page id.
     */
    private fun updateDragDropCount(s: String) {
        var unreadCount = 0
        try {
            val query = "SELECT pname FROM drag_drop_table WHERE pageid=$s"
            val cursor = DatabaseManager.instance.getViewDb().rawQuery(query, null)
            while (cursor.moveToNext()) {
                val packageName = cursor.getString(0)
                if (isUnreadEnabled(packageName)) {
                    unreadCount += UnreadCountStore.getUnreadCount(packageName)
                }
            }
            cursor.close()
        } catch (e: Exception) {
            e.logException()
        }
        UnreadCountStore.setUnreadCount(s, unreadCount)
    }
    /**
     * Reports that an action failed and leaves selection mode; a failure while clearing, for
     * example before dragOpView is set, is swallowed.
     */
    private fun showOperationError() {
        val message = getString(R.string.cant_operate_operation)
        showToast(message)
        try {
            clearSelectionState()
        } catch (e: Exception) {
        }
    }

    /**
     * Ends selection mode by clearing the highlight background of every recorded cell, emptying
     * both selection lists and swapping the toolbar back to the header. dragOpView and
     * hiddenTextView must already be set or the !! throws, which is why every caller wraps this in
     * try/catch.
     */
    private fun clearSelectionState() {
        selectionMode = false
        val selections = selectedItems
        if (selections != null) {
            if (selections.size != 0) {
                val size = selections.size
                var i = 0
                while (i < size) {
                    val selectedItem = selections[i]
                    // Each SelectedItem gets its view set before it is added, so this holds for
                    // every element.
                    val view = selectedItem.getView()!!
                    view.setBackground(null)
                    i++
                }
            }
            selections.clear()
        }

        selectedApps?.clear()

        dragOpView!!.setVisibility(View.INVISIBLE)
        hiddenTextView!!.setVisibility(View.VISIBLE)
    }
    /**
     * Drops the first cached entry whose label equals page id s; does nothing when there is no
     * match.
     */
    private fun removePageEntry(s: String) {
        val entries = AppSettings.cachedEntries
        val found = entries.firstOrNull { it.label == s }
        if (found != null) {
            AppSettings.cachedEntries.remove(found)
        }
    }

    /**
     * Cleans drag-drop data for package s. Rows whose cname does not start with
     * AppSettings.bangMarker are deleted by id; rows carrying the marker stay. Every row whose
     * pageid is below -1 also queues that page for removeDragDropPage. Example: rows (id 5, pageid
     * -3, plain cname) and (id 6, pageid 0, marked cname) delete row 5 only and then remove page
     * -3.
     */
    private fun deleteDragDropEntries(s: String?) {
        val query = "SELECT id,pageid,cname FROM drag_drop_table WHERE pname=?"
        val viewDb = DatabaseManager.instance.getViewDb()
        val cursor = viewDb.rawQuery(query, arrayOf(s))
        val list = mutableListOf<Int>()
        val list2 = mutableListOf<Int>()
        // No rows for this package means nothing to delete and no pages to revisit.
        if (cursor.isEmpty) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            val string = cursor.getString(2)
            val startsWith = string.startsWith(AppSettings.bangMarker, false)
            if (!startsWith) {
                val elem = cursor.getInt(0)
                list2.add(elem)
            }
            val i = cursor.getInt(1)
            // Only page ids below -1 are followed as drag-drop pages; 0, -1 and positive ids are
            // skipped.
            if (i < -1) {
                val element = cursor.getInt(1)
                list.add(element)
            }
        }
        cursor.close()
        // Builds the IN list, e.g. ids 5 and 9 become "5,9".
        val delIds = TextUtils.join(",", list2)
        viewDb.delete("drag_drop_table", "id IN ($delIds)", null)
        // Pages are revisited only after the rows are deleted, so removeDragDropPage counts what
        // remains on each page.
        val itr = list.iterator()
        while (itr.hasNext()) {
            val removePageId = itr.next()
            removeDragDropPage(removePageId)
        }
    }

    /**
     * Called before a new popup opens, so the advanced menu and the confirm dialog are never both
     * showing.
     */
    private fun dismissPopups() {
        advancedMenu?.dismiss()
        dialog?.dismiss()
    }

    private fun showAdvancedMenu() {
        // The four drawables are paired with the strings by index, so their order must match the
        // hided_advanced array.
        val items = resources.getStringArray(R.array.hided_advanced)
        val resIds = intArrayOf(
                R.drawable.ic_gesture_black_24dp,
                R.drawable.ic_touch_app_black_24dp,
                R.drawable.ic_widgets_black_24dp,
                R.drawable.ic_more_horiz_black_24dp
        )
        dismissPopups()
        val menu = MultiListDialog(this, items, resIds)
        advancedMenu = menu
        menu.show()
    }

    /**
     * The confirm dialog reports back through onResult under the "unhide_all" tag.
     */
    private fun showUnhideAll() {
        dismissPopups()
        val title = getString(R.string.unhide_all)
        val message = getString(R.string.are_you_sure)
        val preferences = AppSettings.prefs
        val tag = "unhide_all"
        val confirmDialog = ConfirmDialog(this, this, title, message, tag, preferences)
        dialog = confirmDialog
        confirmDialog.show()
    }

    /**
     * Deletes every swipe row for pname s, then resets the label preferences keyed by column 0 of
     * each row read before the delete. Nothing happens when there are no such rows.
     */
    private fun deleteSwipeEntries(s: String) {
        val databaseManager = DatabaseManager.instance
        val swipeDb = databaseManager.getSwipeDb()
        val query = "SELECT * FROM swipe WHERE pname='$s'"
        val cursor = swipeDb.rawQuery(query, null)
        if (cursor.isEmpty) {
            cursor.close()
            return
        }
        val swipeDb2 = databaseManager.getSwipeDb()
        val sql = "DELETE FROM swipe WHERE pname='$s'"
        swipeDb2.execSQL(sql)
        while (cursor.moveToNext()) {
            val string = cursor.getString(0)
            resetAppLabels(string)
        }
        cursor.close()
    }

    /**
     * Writes "None" under key s and under s + "cna"; apply updates the in-memory preferences at
     * once and saves to disk in the background.
     */
    private fun resetAppLabels(s: String) {
        AppSettings.prefs
                .edit()
                .putString(s, "None")
                .putString(s + "cna", "None")
                .apply()
    }

    /**
     * Runs the hide flow when TOHIDE was set, otherwise builds the browse screen; onCreate calls
     * this once with no password, or once per passwordhide row.
     */
    private fun dispatchHide() {
        if (toHide) {
            hideOrExit()
        } else {
            initAndCheckPassword()
        }
    }

    /**
     * s must be non-null or the !! throws; the lookup itself is done by LoadingLatches.
     */
    private fun findAppInfo(s: String?, s1: String): AppItem? {
        return LoadingLatches.instance.findApp(s!!, s1)
    }

    /**
     * Taps reach onAppSelected through AppItemClickListener, which receives this activity as its
     * callback; gridView must already be set by populateGrid.
     */
    private fun setItemClickListener() {
        val view = gridView!!
        val listener = AppItemClickListener(this)
        view.setOnItemClickListener(listener)
    }

    /**
     * Prepares the selection bar. The folder button is hidden, the hide button shows a visibility
     * icon, and every icon and the count text are tinted for the current theme. The long-click
     * listener that starts selection mode is also installed here, so gridView must already exist
     * and selection is only reachable once this has run.
     */
    private fun setupDragOpView() {
        val view = findViewById<View>(R.id.dragop)
        dragOpView = view
        view.findViewById<View>(R.id.folder_img).visibility = View.GONE
        val view2 = dragOpView!!.findViewById<ImageView>(R.id.hided_img)
        view2.setImageResource(R.drawable.ic_visibility_black_24dp)
        val defaultColor = if (darkTheme) 0xfff9f9f9.toInt() else Color.BLACK
        val view5 = dragOpView!!.findViewById<ImageView>(R.id.hided_img)
        view5.setColorFilter(defaultColor)
        val view7 = dragOpView!!.findViewById<ImageView>(R.id.uninstall_img)
        view7.setColorFilter(defaultColor)
        val view9 = dragOpView!!.findViewById<ImageView>(R.id.selected_text_back_img)
        view9.setColorFilter(defaultColor)
        val view11 = dragOpView!!.findViewById<ImageView>(R.id.nav_info_img)
        view11.setColorFilter(if (darkTheme) 0xfff9f9f9.toInt() else Color.BLACK)
        val view13 = dragOpView!!.findViewById<TextView>(R.id.selected_text)
        view13.setTextColor(if (darkTheme) Color.WHITE else Color.BLACK)
        // hiddenTextView is assigned here, so clearSelectionState cannot succeed before this
        // method runs.
        hiddenTextView = findViewById(R.id.hidedtxtandother)
        val view14 = gridView!!
        val longClickListener = AppItemLongClickListener(this)
        view14.setOnItemLongClickListener(longClickListener)
    }

    /**
     * With no password, hiding runs straight away and the screen closes even when hideApps throws,
     * after a toast. With a password, the overlay is shown and hiding waits for its unlock
     * callback.
     */
    private fun hideOrExit() {
        if (password.isEmpty()) {
            try {
                hideApps()
            } catch (e: Exception) {
                val message = getString(R.string.cant_hide_apps)
                showToast(message)
            }
            onBackPressed()
        } else {
            showPasswordView()
        }
    }

    /**
     * Hides every item in AppSettings.drawerApps. Folder items, whose className equals
     * folderAction, go through removeFolderRecursive. Plain apps get a hide row and leave their
     * folders and drag-drop pages. drawerApps is then nulled, so a second call does nothing, and
     * hiddenApps is re-sorted by title.
     */
    private fun hideApps() {
        val drawerApps = AppSettings.drawerApps

        if (drawerApps != null) {
            val size = AppSettings.drawerApps!!.size
            if (size >= 1) {

                val list = AppSettings.drawerApps!!
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    val g: AppItem = iterator.next()
                    // Marked for every item visited, so onDestroy refreshes the home screen even
                    // if a later item fails.
                    changed = true
                    val c = g.className
                    val folderActionName = AppSettings.folderAction
                    if (c == folderActionName) {
                        val label = g.folderId
                        removeFolderRecursive(label)
                    } else {
                        val databaseManager = DatabaseManager.instance
                        val hideDb = databaseManager.getHideDb()
                        // Deleting before inserting leaves exactly one hide row per (folderId,
                        // className) pair, even if the app was already hidden.
                        val query = "DELETE FROM hide WHERE name=? AND cla=?"
                        hideDb.execSQL(query, arrayOf<Any?>(g.folderId, g.className))
                        val hideDb2 = databaseManager.getHideDb()
                        val query2 = "INSERT INTO hide VALUES(?,?);"
                        hideDb2.execSQL(query2, arrayOf<Any?>(g.folderId, g.className))
                        // Adds the app to hiddenApps only when no entry with the same (folderId,
                        // className) pair exists; the remove before add drops any equal object
                        // first.
                        val containsApp = containsApp(g.folderId, g.className)
                        if (!containsApp) {
                            AppSettings.hiddenApps!!.remove(g)
                            AppSettings.hiddenApps!!.add(g)
                        }
                        // While AppSettings.locked is true, the visible apps list is left
                        // untouched.
                        if (!AppSettings.locked) {
                            AppSettings.apps!!.remove(g)
                        }
                        // Collects column 0 of every folderapps row holding this app, deletes
                        // those memberships, and then calls removeFolder for each collected id so
                        // each affected folder is deleted or has its icon and count rebuilt.
                        val apps = ArrayList<String>()
                        val query3 = "SELECT * FROM folderapps WHERE cname=? AND pname=?"
                        val folderDb = databaseManager.getFolderDb()
                        val cursor = folderDb.rawQuery(query3, arrayOf(g.className, g.folderId))
                        val notEmpty = cursor.isNotEmpty
                        if (notEmpty) {
                            while (cursor.moveToNext()) {
                                val fid = cursor.getString(0)
                                apps.add(fid)
                            }
                        }
                        cursor.close()
                        val folderDb2 = databaseManager.getFolderDb()
                        val command = "DELETE FROM folderapps WHERE pname=? AND cname=?"
                        folderDb2.execSQL(command, arrayOf<Any?>(g.folderId, g.className))
                        val innerIterator = apps.iterator()
                        while (innerIterator.hasNext()) {
                            val folderId = innerIterator.next()
                            removeFolder(folderId)
                        }
                        // Finally clears the app's drag-drop cells and any pages those cells lead
                        // to.
                        val dragDropLabel = g.folderId
                        deleteDragDropEntries(dragDropLabel)
                    }
                }
                AppSettings.drawerApps = null


                AppSettings.hiddenApps!!.sortWith(object : Comparator<AppItem> {
                    override fun compare(g1: AppItem, g2: AppItem): Int {
                        return compareByLabel(g1, g2)
                    }

                })
            }
        }
    }

    /**
     * Called after folder s loses a member. With no member rows left, it notifies HomeActivity,
     * collects the folders that hold s, and deletes s's memberships, unread count, swipe rows,
     * folder row, app item and entry, then recurses into each holder. With members left, it
     * rebuilds the folder icon and unread count and recurses into the holders so they refresh too.
     * Example: app leaves folder 7, which sits in folder 3; 7 empties and is deleted, then
     * removeFolder("3") finds 3 still has rows and recounts it.
     */
    private fun removeFolder(s: String) {
        val databaseManager = DatabaseManager.instance
        val folderDb = databaseManager.getFolderDb()
        val query = "SELECT * FROM folderapps WHERE id=$s"
        val cursor = folderDb.rawQuery(query, null)
        val count = cursor.count
        // count holds the remaining member rows of folder s.
        if (count < 1) {
            HomeActivity.onFolderRemoved(this, s)

            val folderDb2 = databaseManager.getFolderDb()
            // Rows with pname equal to s are the places s sits as a member; column 0 is the
            // containing folder.
            val query2 = "SELECT * FROM folderapps WHERE pname='$s'"
            val cursor2 = folderDb2.rawQuery(query2, null)
            val list = mutableListOf<String>()
            val moveToNext = cursor2.isNotEmpty
            if (moveToNext) {
                while (cursor2.moveToNext()) {
                    val containerId = cursor2.getString(0)
                    list.add(containerId)
                }
            }
            cursor2.close()
            val folderDb3 = databaseManager.getFolderDb()
            val command = "DELETE FROM folderapps WHERE pname='$s'"
            folderDb3.execSQL(command)
            val folderDb4 = databaseManager.getFolderDb()
            val command2 = "DELETE FROM folderapps WHERE id=$s"
            folderDb4.execSQL(command2)
            UnreadCountStore.resetUnreadCount(s)
            deleteSwipeEntries(s)
            val folderDb5 = databaseManager.getFolderDb()
            val deleteCommand = "DELETE FROM folder WHERE id=$s"
            folderDb5.execSQL(deleteCommand)

            val g: AppItem? = findAppInfo(s, AppSettings.folderAction)
            AppSettings.apps!!.remove(g)


            // Linear search for the entry labelled s; diff stays -1 when none matches, and only
            // the first match is removed.
            val entriesSize = AppSettings.entries!!.size
            var entryIndex = 0
            var diff = -1

            while (entryIndex < entriesSize) {
                val entry = AppSettings.entries!![entryIndex]
                val label = entry.label
                if (label == s) {
                    diff = entryIndex
                    break
                }
                entryIndex++
            }
            if (diff > -1) {
                AppSettings.entries!!.removeAt(diff)
            }
            val folderIterator = list.iterator()
            while (folderIterator.hasNext()) {
                val compositeFolderId = folderIterator.next()
                removeFolder(compositeFolderId)
            }
        } else {


            val entriesSize = AppSettings.entries!!.size
            var entryIndex = 0
            var diff = -1

            while (entryIndex < entriesSize) {
                val entry = AppSettings.entries!![entryIndex]
                val label = entry.label
                if (label == s) {
                    diff = entryIndex
                    break
                }
                entryIndex++
            }
            if (diff > -1) {
                AppSettings.entries!!.removeAt(diff)
            }


            // In this branch the folder item must be findable and its icon loadable, or the !!
            // throws out of the whole hide operation.
            val g: AppItem = findAppInfo(s, AppSettings.folderAction)!!
            val icon = FolderIconLoader().getFolderIcon(s, this)!!
            // The fresh folder icon is also used as the badge icon and the default icon.
            g.setIconDrawable(icon.icon)
            val icon2 = g.iconDrawable
            g.setBadgeIcon(icon2)
            val icon3 = g.iconDrawable
            g.setDefaultIcon(icon3)
            updateFolderCount(s)
            // Holders of s are revisited even though s survives, so their composite icons and
            // counts pick up the change.
            val folderDb6 = databaseManager.getFolderDb()
            val query6 = "SELECT * FROM folderapps WHERE pname='$s'"
            val cursor = folderDb6.rawQuery(query6, null)
            val list = mutableListOf<String>()
            val notEmpty = cursor.isNotEmpty
            if (notEmpty) {
                while (cursor.moveToNext()) {
                    val containerId = cursor.getString(0)
                    list.add(containerId)
                }
            }
            cursor.close()
            val itr = list.iterator()
            while (itr.hasNext()) {
                val folderId = itr.next()
                removeFolder(folderId)
            }
        }
        // Closes the member-count cursor from the top for both branches.
        cursor.close()
    }

    /**
     * Called when a cell left drag-drop page i, with i a negative id below -1. If no
     * drag_drop_table rows remain on the page, it collects the pages that list i as an entry,
     * resets its count, deletes its ItemDao items and its folder row, drops its cached entry and
     * recurses into those parents. Otherwise it drops the cached entry, recounts the page and
     * still recurses into the parents. Example: page -5 empties and is listed on page -2; -5 is
     * deleted and removeDragDropPage(-2) recounts -2.
     */
    private fun removeDragDropPage(i: Int) {
        val s = i.toString()
        val databaseManager = DatabaseManager.instance
        val viewDb = databaseManager.getViewDb()
        val query = "SELECT * FROM drag_drop_folder_table WHERE id=$s"
        val cursor = viewDb.rawQuery(query, null)
        val count = cursor.count
        if (count < 1) {
            cursor.close()
        }
        cursor.close()

        val viewDb2 = databaseManager.getViewDb()
        // Counts the cells still placed on page s.
        val query2 = "SELECT id FROM drag_drop_table WHERE pageid=$s"
        val cursor2 = viewDb2.rawQuery(query2, null)
        val count2 = cursor2.count
        if (count2 < 1) {
            val viewDb3 = databaseManager.getViewDb()
            // Other pages hold this page as a cell whose pname is the page id as text; only their
            // pageids below -1 are followed.
            val query3 = "SELECT pageid FROM drag_drop_table WHERE pname='$s'"
            val cursor3 = viewDb3.rawQuery(query3, null)
            val list = mutableListOf<Int>()
            val notEmpty = cursor3.isNotEmpty
            if (notEmpty) {
                while (cursor3.moveToNext()) {
                    val i2 = cursor3.getInt(0)
                    if (i2 < -1) {
                        val pageId = cursor3.getInt(0)
                        list.add(pageId)
                    }
                }
            }
            cursor3.close()
            UnreadCountStore.resetUnreadCount(s)
            ItemDao.INSTANCE.deleteItemsByPackage(s)
            val viewDb4 = databaseManager.getViewDb()
            val deleteQuery6 = "DELETE FROM drag_drop_folder_table WHERE id=$s"
            viewDb4.execSQL(deleteQuery6)
            removePageEntry(s)
            val itr = list.iterator()
            while (itr.hasNext()) {
                val compositePageId = itr.next()
                removeDragDropPage(compositePageId)
            }
            cursor2.close()
        } else {
            // The page keeps its rows but its cached entry is dropped and its unread count
            // recomputed from the remaining cells.
            removePageEntry(s)
            updateDragDropCount(s)
            val viewDb5 = databaseManager.getViewDb()
            val query5 = "SELECT pageid FROM drag_drop_table WHERE pname='$s'"
            val cursor4 = viewDb5.rawQuery(query5, null)
            val list = mutableListOf<Int>()
            val queryResult2 = cursor4.isNotEmpty
            if (queryResult2) {
                while (cursor4.moveToNext()) {
                    val rawPageId = cursor4.getInt(0)
                    if (rawPageId < -1) {
                        val resultInt = cursor4.getInt(0)
                        list.add(resultInt)
                    }
                }
            }
            cursor4.close()
            val itr = list.iterator()
            while (itr.hasNext()) {
                val compositePageId = itr.next()
                removeDragDropPage(compositePageId)
            }
        }
        cursor2.close()
    }

    /**
     * Dissolves folder s when the folder item itself is being hidden. It first removes s from
     * every folder that holds it and lets removeFolder update those holders. Then
     * unhideFolderApps(s) writes hide rows for the plain apps inside, and each subfolder is
     * detached and dissolved the same way. Last come the folder row, swipe rows, memberships, app
     * item, entry and home-screen notice. Example: folder 3 inside folder 1, holding app A and
     * folder 8, updates 1, hides A, dissolves 8, then deletes 3.
     */
    private fun removeFolderRecursive(s: String?) {
        // Rows where s is a member of another folder; column 0 is the holder.
        val query = "SELECT * FROM folderapps WHERE cname='${AppSettings.folderAction}' AND pname='$s'"
        val databaseManager = DatabaseManager.instance
        val folderDb = databaseManager.getFolderDb()
        val cursor = folderDb.rawQuery(query, null)
        val list = mutableListOf<String>()
        val moveToNext = cursor.isNotEmpty
        if (moveToNext) {
            while (cursor.moveToNext()) {
                val containerId = cursor.getString(0)
                list.add(containerId)
            }
        }
        cursor.close()
        val folderDb2 = databaseManager.getFolderDb()
        val commandString = "DELETE FROM folderapps WHERE pname='$s'"
        folderDb2.execSQL(commandString)
        val itr2 = list.iterator()
        while (itr2.hasNext()) {
            val compositeList = itr2.next()
            removeFolder(compositeList)
        }
        unhideFolderApps(s)
        // Folder-type members of s other than itself; column 1 is the subfolder id, and each
        // membership row is deleted before that subfolder is dissolved.
        val query3 = "SELECT * FROM folderapps WHERE id=$s AND cname='${AppSettings.folderAction}' AND pname!='$s'"
        val folderDb3 = databaseManager.getFolderDb()
        val cursor2 = folderDb3.rawQuery(query3, null)
        val list2 = mutableListOf<String>()
        val notEmpty2 = cursor2.isNotEmpty
        if (notEmpty2) {
            while (cursor2.moveToNext()) {
                val folderDb4 = databaseManager.getFolderDb()
                val command2 = "DELETE FROM folderapps WHERE id=$s AND pname='${cursor2.getString(1)}'"
                folderDb4.execSQL(command2)
                val subfolderId = cursor2.getString(1)
                list2.add(subfolderId)
            }
        }
        cursor2.close()
        val itr3 = list2.iterator()
        while (itr3.hasNext()) {
            val folderId = itr3.next()
            removeFolderRecursive(folderId)
        }
        val folderDb5 = databaseManager.getFolderDb()
        // s must be non-null from here on or the !! throws.
        val deleteFolder = "DELETE FROM folder WHERE id=" + s!!
        folderDb5.execSQL(deleteFolder)
        deleteSwipeEntries(s)
        val folderDb6 = databaseManager.getFolderDb()
        val deleteMembers = "DELETE FROM folderapps WHERE id=$s"
        folderDb6.execSQL(deleteMembers)
        val g = findAppInfo(s, AppSettings.folderAction)
        AppSettings.apps!!.remove(g)
        val entriesSize = AppSettings.entries!!.size
        var entryIndex = 0
        var diff = -1

        while (entryIndex < entriesSize) {
            val entry = AppSettings.entries!![entryIndex]
            val label = entry.label
            if (label == s) {
                diff = entryIndex
                break
            }
            entryIndex++
        }
        if (diff > -1) {
            AppSettings.entries!!.removeAt(diff)
        }
        val folderId2 = s
        HomeActivity.onFolderRemoved(this, folderId2)
        val settings = AppSettings
        // Decremented once per dissolved folder, so the example above with folders 3 and 8 lowers
        // the count by 2.
        settings.folderCount -= 1
    }

    /**
     * Counting defaults to on when no UNREADCOUNT_ preference has been stored for the package.
     */
    private fun isUnreadEnabled(s: String): Boolean {
        val preferences = AppSettings.prefs
        val tag = "UNREADCOUNT_$s"
        return preferences.getBoolean(tag, true)
    }

    /**
     * Matches on the (folderId, className) pair, not on object identity. hiddenApps must be
     * non-null.
     */
    private fun containsApp(s: String?, s1: String?): Boolean {
        val hiddenApps = AppSettings.hiddenApps
        val iterator = hiddenApps!!.iterator()
        while (iterator.hasNext()) {
            val g: AppItem = iterator.next()
            val labels = g.folderId
            if (labels == s) {
                val packageNames = g.className
                if (packageNames == s1) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * PasswordActivity is started with extra "forgotted" set to "opened".
     */
    private fun openPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "opened")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Any overlay already attached is removed first, so only one is ever on screen. A new overlay
     * is inflated and a PatternView set up from the theme, vibration, hidden-pattern, fingerprint
     * and background-color preferences is added full size over host. Unlocking hides the apps and
     * leaves in the hide flow, or just removes the overlay in the browse flow.
     */
    private fun showPatternView() {
        if (passwordView != null) {
            if (passwordView!!.parent != null) {
                removePasswordView()
            }
        }
        passwordView = layoutInflater.inflate(R.layout.password_view, null, false)
        val view = PatternView(this)
        view.id = passwordViewId
        val callback = object : LockCallback {
            override fun onUnlocked() {
                if (toHide) {
                    hideApps()
                    onBackPressed()
                } else {
                    removePasswordView()
                }
            }

            override fun onForgotPassword() {
                showForgotPasswordDialog()
            }
        }
        val prefs = AppSettings.prefs
        view.setup(callback, password, prefs.getInt("THEME", 0), prefs.getBoolean("VIBRATEPATTERN", false),
                prefs.getBoolean("HIDEPATTERN", false), prefs.getBoolean("FINGER_LOCK", true),
                prefs.getInt("DEF_LOCKERBKCLR", -32768))
        // The view is given this activity; the forgot-password path of the callback opens
        // ForgotPasswordDialog from here.
        view.setActivity(this)
        val linearLayout = passwordView!!.findViewById<LinearLayout>(R.id.password_view)
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        linearLayout.addView(view, LinearLayout.LayoutParams(width, width))
        view.start()
        val relativeLayout = host!!
        val layoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT
        relativeLayout.addView(passwordView, RelativeLayout.LayoutParams(layoutWidth, layoutWidth))
    }

    /**
     * Same setup as showPatternView, but with a PinView whose hidden-pattern flag is always false.
     */
    private fun showPinView() {
        if (passwordView != null) {
            if (passwordView!!.parent != null) {
                removePasswordView()
            }
        }
        passwordView = layoutInflater.inflate(R.layout.password_view, null, false)
        val view = PinView(this)
        view.id = passwordViewId
        val callback = object : LockCallback {
            override fun onUnlocked() {
                if (toHide) {
                    hideApps()
                    onBackPressed()
                } else {
                    removePasswordView()
                }
            }

            override fun onForgotPassword() {
                showForgotPasswordDialog()
            }
        }
        val prefs = AppSettings.prefs
        view.setup(callback, password, prefs.getInt("THEME", 0), prefs.getBoolean("VIBRATEPATTERN", false), false,
                prefs.getBoolean("FINGER_LOCK", true), prefs.getInt("DEF_LOCKERBKCLR", -32768))
        view.setActivity(this)
        val linearLayout = passwordView!!.findViewById<LinearLayout>(R.id.password_view)
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        linearLayout.addView(view, LinearLayout.LayoutParams(width, width))
        view.start()
        val relativeLayout = host!!
        val layoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT
        relativeLayout.addView(passwordView, RelativeLayout.LayoutParams(layoutWidth, layoutWidth))
    }

    /**
     * Resets the lock input before passwordView is nulled, because refreshPasswordView finds the
     * lock view through passwordView. Any failure is logged and not rethrown.
     */
    private fun removePasswordView() {
        try {
            if (passwordView != null) {
                host!!.removeView(passwordView)
                refreshPasswordView()
                passwordView = null
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    /**
     * Reads every member of folder s that is not itself a folder, with column 1 as package and
     * column 2 as class. For each it replaces the hide row and deletes that app's memberships in
     * all folders. It also adds the matching AppItem to hiddenApps if no equal pair is there,
     * drops it from apps unless locked, and clears its drag-drop cells. Members with no loaded
     * AppItem still get their database rows changed.
     */
    private fun unhideFolderApps(s: String?) {
        val query = "SELECT * FROM folderapps WHERE id=$s AND cname!='${AppSettings.folderAction}'"
        val databaseManager = DatabaseManager.instance
        val folderDb = databaseManager.getFolderDb()
        val cursor = folderDb.rawQuery(query, null)
        if (cursor.isEmpty) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            val hideDb = databaseManager.getHideDb()
            val queryString = "DELETE FROM hide WHERE name=? AND cla=?"
            hideDb.execSQL(queryString, arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            val hideDb2 = databaseManager.getHideDb()
            val queryString2 = "INSERT INTO hide VALUES(?,?);"
            hideDb2.execSQL(queryString2, arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            val folderDb2 = databaseManager.getFolderDb()
            val queryString3 = "DELETE FROM folderapps WHERE pname=? AND cname=?"
            folderDb2.execSQL(queryString3, arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            val folderId = cursor.getString(1)
            val packageName = cursor.getString(2)
            val ua = findAppInfo(folderId, packageName)
            if (ua != null) {
                val containsApp = containsApp(ua.folderId, ua.className)
                if (!containsApp) {
                    AppSettings.hiddenApps!!.remove(ua)
                    AppSettings.hiddenApps!!.add(ua)
                }
                if (!AppSettings.locked) {
                    AppSettings.apps!!.remove(ua)
                }
                val dragFolderLabel = ua.folderId
                deleteDragDropEntries(dragFolderLabel)
            }
        }
        cursor.close()
    }

    /**
     * Installs sCallback first, so notifyClose and notifyRefresh reach this instance from then on.
     * onClose only finishes in the hide flow. onRefresh in the browse flow closes popups, ends
     * selection, re-sorts and rebuilds the grid. In the hide flow it clears drawerApps and
     * finishes.
     */
    private fun initViews() {
        sCallback = object : Callback {
            override fun onClose() {
                if (toHide) {
                    finish()
                }
            }

            override fun onRefresh() {
                if (!toHide) {
                    dismissPopups()
                    try {
                        clearSelectionState()
                    } catch (e: Exception) {
                    }
                    Collections.sort(AppSettings.hiddenApps!!, object : Comparator<AppItem> {
                        override fun compare(g1: AppItem, g2: AppItem): Int {
                            return compareByLabel(g1, g2)
                        }

                    })
                    populateGrid()
                } else {
                    AppSettings.drawerApps = null
                    finish()
                }
            }
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.touch_anim)
        touchAnim = animation
        val view1 = findViewById<TextView>(R.id.hidedapp)
        val color1 = if (darkTheme) Color.WHITE else Color.BLACK
        view1.setTextColor(color1)
        val view3 = findViewById<ImageView>(R.id.option)
        val color2 = if (darkTheme) Color.WHITE else Color.BLACK
        view3.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP)
        val view5 = findViewById<View>(R.id.dragop)
        view5.setBackgroundColor(Color.TRANSPARENT)
        setupOptionMenu()
        // ready must be true before populateGrid so the first inflated cell measures sizes;
        // populateGrid must run before the two setup calls because both dereference gridView.
        ready = true
        populateGrid()
        setItemClickListener()
        setupDragOpView()
    }

    private fun showPasswordView() {
        if (isPattern) {
            showPatternView()
        } else {
            showPinView()
        }
    }

    /**
     * The popup is themed from the THEME preference: 0 gives AppThemeforPrefW, any other value
     * AppThemeforPrefB. Clicks on the option icon show it, and item clicks are routed to the
     * static onMenuItemSelected with this activity as host.
     */
    private fun setupOptionMenu() {
        val view = findViewById<ImageView>(R.id.option)
        val themeIndex = AppSettings.prefs.getInt("THEME", 0)
        val themeRes = if (themeIndex == 0)
            R.style.AppThemeforPrefW
        else
            R.style.AppThemeforPrefB
        val themedContext = ContextThemeWrapper(this, themeRes)
        val popMenu = PopupMenu(themedContext, view)
        popMenu.inflate(R.menu.hided_menu)
        view.setOnClickListener { Hidden.showPopupMenu(popMenu, it) }
        val menuHost = this
        popMenu.setOnMenuItemClickListener { Hidden.onMenuItemSelected(menuHost, it) }
    }

    // Sizes the grid cells from the icon and label size preferences.
    private fun measureViews(view: ImageView) {
        // Clearing ready stops later cells from measuring again; they reuse the params set here.
        ready = false
        // The first cell's own icon params object becomes the shared one handed to every later
        // cell.
        imageParams = view.layoutParams
        textParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                50
        )
        textSize = AppSettings.prefs.getInt("TXTSIZE", 10)
        imageParams!!.height = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        textParams!!.height = AppSettings.prefs.getInt("TXTHEIGHT", 20)
        // With IMGHEIGHT 50 and TXTHEIGHT 20, the icon is 50 by 50 and the holder 70 tall; the 50
        // given in the constructor is always overwritten.
        textParams!!.height += imageParams!!.height
        imageParams!!.width = imageParams!!.height
    }

    /**
     * Browse flow: the grid is built first and then covered by the lock overlay when a password
     * exists.
     */
    private fun initAndCheckPassword() {
        initViews()
        if (password.isNotEmpty()) {
            showPasswordView()
        }
    }

    /**
     * Clears the entered input on whichever lock view is showing; passwordView must be non-null,
     * and callers either check that or catch the exception.
     */
    private fun refreshPasswordView() {
        if (isPattern) {
            val view = passwordView!!.findViewById<PatternView>(passwordViewId)
            view.reset()
        } else {
            val view = passwordView!!.findViewById<PinView>(passwordViewId)
            view.reset()
        }
    }

    private fun showToast(s: String) {
        Toast.makeText(applicationContext, s, Toast.LENGTH_SHORT).show()
    }

    /**
     * Answer to the unhide-all dialog: on confirmation every hidden app is copied into
     * selectedApps and passed to hideclick. A declined dialog, a null list or an empty list
     * changes nothing.
     */
    override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, whichone: String) {
        if (confirmed) {
            if (AppSettings.hiddenApps != null) {
                val size = AppSettings.hiddenApps!!.size
                if (size >= 1) {
                    selectedApps = null
                    selectedApps = ArrayList()
                    selectedApps!!.addAll(AppSettings.hiddenApps!!)
                    hideclick(null)
                }
            }
        }
    }

    /**
     * Creates ForgotPasswordDialog. A correct answer dismisses it, leaves through onBackPressed
     * and opens PasswordActivity in its forgotten mode; cancelling does nothing.
     */
    fun showForgotPasswordDialog() {
        val forgotPasswordListener = object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                forgotPasswordDialog!!.dismiss()
                onBackPressed()
                openPasswordActivity()
            }

            override fun onCancelled() {
            }

        }
        forgotPasswordDialog = ForgotPasswordDialog(this, forgotPasswordListener)
    }

    /**
     * Click handler that takes a View and simply runs the back logic.
     */
    fun back(v: View) {
        onBackPressed()
    }

    /**
     * For each selected app, deletes its hide row and removes it from hiddenApps. When not locked,
     * it moves the app to the end of apps, with remove before add so it never appears twice. Then
     * selection ends and the grid is re-sorted and rebuilt. Any exception, such as a null
     * selectedApps, ends in showOperationError.
     */
    fun hideclick(view: View?) {
        try {
            val it = selectedApps!!.iterator()
            while (it.hasNext()) {
                val g: AppItem = it.next()
                changed = true
                val queryString = "DELETE FROM hide WHERE name=? AND cla=?"
                DatabaseManager.instance.getHideDb().execSQL(queryString, arrayOf<Any?>(g.folderId, g.className))
                AppSettings.hiddenApps!!.remove(g)
                if (!AppSettings.locked) {
                    AppSettings.apps!!.remove(g)
                    AppSettings.apps!!.add(g)
                }
            }
            try {
                clearSelectionState()
            } catch (e: Exception) {
            }
            Collections.sort<AppItem>(AppSettings.hiddenApps!!, object : Comparator<AppItem> {
                override fun compare(g1: AppItem, g2: AppItem): Int {
                    return compareByLabelSorted(g1, g2)
                }

            })
            populateGrid()
        } catch (e: Exception) {
            showOperationError()
        }
    }

    /**
     * Opens the system app-details screen using the first selected app's folderId as the package.
     * The info button is only enabled with exactly one selection. On failure the early return
     * skips the second clear, because showOperationError has already cleared.
     */
    fun info(v: View) {
        try {
            val packageNameString = selectedApps!![0].folderId!!
            val uri = Uri.parse("package:" + packageNameString)
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri)
            startActivity(intent)
        } catch (e: Exception) {
            showOperationError()
            return
        }

        try {
            clearSelectionState()
        } catch (m: Exception) {}
    }

    /**
     * Ignored while selection mode is on, so a second long-press returns false. Otherwise it
     * starts new selection lists holding only this cell, highlights it, shows a count of 1,
     * enables the info button and swaps the header for the selection bar.
     */
    override fun onAppLongClick(appInfo: AppItem, view: View, from: String): Boolean {
        if (selectionMode) return false
        selectedApps = null
        selectedApps = ArrayList()
        selectedItems = ArrayList()
        selectionMode = true
        val selection = SelectedItem()
        selection.setView(view)
        val listInstance = selectedItems!!
        listInstance.add(selection)
        val sdkVersion = Build.VERSION.SDK_INT
        view.setBackgroundResource(R.drawable.selecteditem)
        selectedApps!!.add(appInfo)
        val selectedText = findViewById<TextView>(R.id.selected_text)
        selectedText.text = selectedApps!!.size.toString()
        val infoButton = findViewById<View>(R.id.nav_info_img)
        if (selectedApps!!.size == 1) {
            infoButton.alpha = 1.0F
            infoButton.isClickable = true
        } else {
            infoButton.alpha = 0.4F
            infoButton.isClickable = false
        }
        dragOpView!!.visibility = View.VISIBLE
        hiddenTextView!!.visibility = View.INVISIBLE
        return true
    }

    fun nothing(v: View) {}

    /**
     * With a lock overlay present, back always finishes. This is also how the unlock callback
     * leaves after hiding apps in the hide flow. With the selection bar visible, back ends
     * selection instead of leaving; otherwise the screen finishes.
     */
    override fun onBackPressed() {
        if (passwordView != null) {
            finish()
        } else {
            val view = dragOpView
            if (view != null) {
                if (dragOpView!!.visibility == View.VISIBLE) {
                    try {
                        clearSelectionState()
                    } catch (e: Exception) {
                    }
                } else {
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    /**
     * The theme is applied before super.onCreate so the layout inflates with it.
     */
    override fun onCreate(bundle: Bundle?) {
        darkTheme = AppSettings.prefs.getInt("THEME", 0) != 0
        val defStyle = ThemeHelper.themeStyleRes
        setTheme(defStyle)
        super.onCreate(bundle)
        hideActionBar()
        val intent = intent
        toHide = intent.getBooleanExtra("TOHIDE", false)
        setContentView(R.layout.hide)
        host = findViewById(R.id.hided_host)
        firstRun = true
        val query = "SELECT * FROM passwordhide"
        // An empty passwordhide table dispatches once with no password; otherwise dispatchHide
        // runs once for each row read, with that row's type and secret.
        val cursor = DatabaseManager.instance.getPasswordDb().rawQuery(query, null)
        if (cursor.isEmpty) {
            password = ""
            dispatchHide()
        } else {
            while (cursor.moveToNext()) {
                isPattern = cursor.getInt(0) != 0
                password = cursor.getString(1)
                dispatchHide()
            }
        }
        cursor.close()
    }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * A pending change makes the home screen refresh, and AppSettings.homeScreen must then be
     * non-null. The static callback is cleared so notify calls stop reaching this instance, and
     * drawerApps is nulled whichever flow ran.
     */
    override fun onDestroy() {
        if (changed) {
            val homeScreen = AppSettings.homeScreen!!
            homeScreen.refresh()
        }
        sCallback = null
        AppSettings.drawerApps = null
        super.onDestroy()
    }

    /**
     * Skipped on the first start, because onCreate has just read the password. On later starts,
     * such as a return from PasswordActivity, the secret is re-read with the last row winning, and
     * the overlay is shown or removed to match.
     */
    override fun onStart() {
        super.onStart()
        if (!firstRun) {
            val queryString = "SELECT * FROM passwordhide"
            val cursor = DatabaseManager.instance.getPasswordDb().rawQuery(queryString, null)
            val emptyFlag = cursor.isEmpty
            if (emptyFlag) {
                password = ""
            } else {
                while (cursor.moveToNext()) {
                    val type = cursor.getInt(0)
                    isPattern = type != 0
                    val value = cursor.getString(1)
                    password = value
                }
            }
            cursor.close()
            if (password.isNotEmpty()) {
                showPasswordView()
            } else {
                removePasswordView()
            }
        }
        firstRun = false
    }

    /**
     * Before stopping, the lock input is reset and selection mode ended; any exception from either
     * step is swallowed.
     */
    override fun onStop() {
        try {
            if (passwordView != null) {
                refreshPasswordView()
            }
            clearSelectionState()
        } catch (e: Exception) {
        }
        super.onStop()
    }

    /**
     * Starts one ACTION_DELETE request for each selected app, using its folderId as the package.
     * The first failure shows the error, which already clears the selection, and returns.
     */
    fun uninstall(v: View) {
        try {
            for (i: Int in 0 until selectedApps!!.size) {
                val packageNameString = selectedApps!![i].folderId!!
                val uri = Uri.parse("package:" + packageNameString)
                val intent = Intent(Intent.ACTION_DELETE, uri)
                startActivity(intent)
            }
        } catch (e: Exception) {
            showOperationError()
            return
        }


        try {
            clearSelectionState()
        } catch (m: Exception) {}
    }

    /**
     * In selection mode a tap toggles the cell, treating a non-null background as selected. When
     * the last app is deselected selection mode ends, and the count and info button are still
     * updated, showing 0. Outside selection mode the tap launches the app, and any other failure
     * shows the generic sorry toast.
     */
    override fun onAppSelected(apl: AppItem, view: View, from: String) {
        try {
            if (selectionMode) {
                val selection = SelectedItem()
                selection.setView(view)
                if (view.background != null) {
                    selectedApps!!.remove(apl)
                    selectedItems!!.remove(selection)
                    view.background = null
                    if (selectedApps!!.size == 0) {
                        try {
                            clearSelectionState()
                        } catch (e: Exception) {
                        }
                    }
                    val infoButton = findViewById<View>(R.id.nav_info_img)
                    if (selectedApps!!.size == 1) {
                        infoButton.alpha = 1.0F
                        infoButton.isClickable = true
                    } else {
                        infoButton.alpha = 0.4F
                        infoButton.isClickable = false
                    }
                    val selectedText = findViewById<TextView>(R.id.selected_text)
                    selectedText.text = selectedApps!!.size.toString()
                } else {
                    view.setBackgroundResource(R.drawable.selecteditem)
                    selectedApps!!.add(apl)
                    selectedItems!!.add(selection)
                    if (selectedApps!!.size == 1) {
                        findViewById<View>(R.id.nav_info_img).alpha = 1.0F
                        findViewById<View>(R.id.nav_info_img).isClickable = true
                    } else {
                        findViewById<View>(R.id.nav_info_img).alpha = 0.4F
                        findViewById<View>(R.id.nav_info_img).isClickable = false
                    }
                    val selectedText = findViewById<TextView>(R.id.selected_text)
                    selectedText.text = selectedApps!!.size.toString()
                }
            } else {
                try {
                    view.clearAnimation()
                    val packageManager = getPackageManager()
                    val labelString = apl.folderId!!
                    // folderId is passed as the package and className as the class. A package
                    // with no launch intent throws here, which shows the can't-launch toast.
                    val intent = packageManager.getLaunchIntentForPackage(labelString)
                    val labelString2 = apl.folderId!!
                    val packageNameString = apl.className!!
                    intent!!.setClassName(labelString2, packageNameString)
                    startActivity(intent)
                } catch (e: Exception) {
                    val message = getString(R.string.sorry_cant_launch_app)
                    showToast(message)
                }
            }
        } catch (e: Exception) {
            val message = getString(R.string.sorry)
            showToast(message)
        }
    }

    /**
     * Fills the grid from AppSettings.hiddenApps with the COLUMNNO preference as column count,
     * default 4. An empty list removes the adapter, so no stale cells stay on screen. The adapter
     * holds that same list, so later changes to hiddenApps show up after the next rebuild.
     */
    private fun populateGrid() {
        val view = findViewById<GridView>(R.id.hiapps_list)
        gridView = view
        val columnCount = AppSettings.prefs.getInt("COLUMNNO", 4)
        gridView!!.numColumns = columnCount
        val list = AppSettings.hiddenApps!!
        val size = list.size
        if (size < 1) {
            gridView!!.adapter = null
            return
        }
        val adapter = object : ArrayAdapter<AppItem>(this, R.layout.list_item, AppSettings.hiddenApps!!) {
            private var holder: LinearLayout? = null
            private var icon: ImageView? = null
            private var label: TextView? = null
            // Action 0 is MotionEvent.ACTION_DOWN; returning false lets the touch carry on to the
            // click and long-click listeners.
            private fun touchAnimate(activity: Hidden, view: View, event: MotionEvent): Boolean {
                val action = event.action
                if (action == 0) {
                    view.startAnimation(activity.touchAnim)
                }
                return false
            }

            // Giving each position its own view type, with getViewTypeCount returning the item
            // count, means a recycled view only comes back for the position it was built for;
            // cells are bound only when first inflated.
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var convertView1 = convertView
                if (convertView1 == null) {
                    convertView1 = layoutInflater.inflate(R.layout.list_item, null, false)!!
                    holder = convertView1.findViewById<LinearLayout>(R.id.item_app_holder)
                    icon = convertView1.findViewById<ImageView>(R.id.item_app_icon)
                    label = convertView1.findViewById<TextView>(R.id.item_app_label)
                    holder!!.setOnTouchListener { v, touch -> touchAnimate(this@Hidden, v, touch) }
                    if (ready) {
                        measureViews(icon!!)
                    }
                    icon!!.layoutParams = imageParams
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the TXTSIZE preference is read as
                    // pixels.
                    label!!.setTextSize(0, textSize.toFloat())
                    holder!!.layoutParams = textParams
                    // If the icon lookup throws, the default android icon is shown; a failing
                    // title lookup likewise falls back to the generic app label.
                    try {
                        val iconDrawable = AppSettings.hiddenApps!![position].iconDrawable
                        icon!!.setImageDrawable(iconDrawable)
                    } catch (e: Exception) {
                        icon!!.setImageResource(R.drawable.android_icon)
                    }
                    try {
                        val appLabel = AppSettings.hiddenApps!![position].title
                        label!!.text = appLabel
                    } catch (e: Exception) {
                        label!!.setText(R.string.app)
                    }
                }
                return convertView1
            }

            override fun getViewTypeCount(): Int {
                return count
            }
        }
        gridView!!.adapter = adapter
    }

    /**
     * Contract behind sCallback, reached through notifyClose and notifyRefresh.
     */
    private interface Callback {
        fun onClose()
        fun onRefresh()
    }
    /**
     * Holds a highlighted grid cell so clearSelectionState can clear its background later.
     */
    private inner class SelectedItem {
        private var view: View? = null

        fun getView(): View? {
            return view
        }

        fun setView(view: View) {
            this.view = view
        }
    }
}
