/*
 * Builds the home in two phases. onCreate opens prefs and databases, runs the settings migration
 * and wires the views, the drag controller and the gesture layer. loadApps then reads the app and
 * folder lists on a worker thread, and buildHome fills the pages, dock and drawer on the UI
 * thread; until then loaded is false and isTouchAllowed refuses gestures. Settings screens call
 * back through LauncherController, mostly to rebuild one part, and refresh defers a full reload to
 * the next onResume. Back presses, touches and activity results are routed to whichever overlay is
 * open, and the companion holds process-wide state and helpers.
 */
package g.app.gl.al.activity

import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.view.animation.AnimationUtils
import app.bitmap.RoundedImageLoader
import g.app.gl.al.views.UserImageView
import homescreen.HomeScreenController
import homescreen.HomeScreenItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.bitmap.AppLoader
import app.bitmap.DatabaseManager
import app.bitmap.GestureHelper
import app.bitmap.SettingsMigrator
import app.bitmap.StoragePaths
import app.cache.AppFileStore
import app.gl.dialogs.AUGApplication
import app.gl.dialogs.AppItem
import app.gl.dialogs.PickerEntry
import app.gl.dialogs.FolderListLoader
import app.gl.dialogs.AppSettings
import app.gl.dialogs.BadgeStyles
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.ItemPopup
import app.gl.dialogs.LayoutPrefs
import app.gl.dialogs.R
import app.gl.dialogs.UnreadCountStore
import app.gl.dialogs.WidgetPreview
import app.home.drag.DockView
import app.home.drag.DragController
import app.home.drag.HomeWorkspace
import app.home.drag.ItemCallbacks
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import app.launcher.pin.LauncherPinHelper
import app.loader.LoadingLatches
import app.pager.transform.CubeInPageTransformer
import app.pager.transform.CubeOutPageTransformer
import app.pager.transform.FadePageTransformer
import app.pager.transform.FadeSlidePageTransformer
import app.pager.transform.RotateDownPageTransformer
import app.pager.transform.RotatePageTransformer
import app.pager.transform.RotateYPageTransformer
import app.pager.transform.RotateYSlidePageTransformer
import app.pager.transform.ScaleCenterPageTransformer
import app.pager.transform.ZoomOutPageTransformer
import app.pager.transform.ZoomOutSlidePageTransformer
import app.pager.transform.ZoomPageTransformer
import app.resize.ResizeHandler
import g.app.gl.al.LauncherController
import g.app.gl.al.drag.CustomViewPager
import g.app.gl.al.drawer.DrawerGrid
import g.app.gl.al.pageindicator.PageIndicatorDot
import g.app.gl.al.shortcut.AddToHomeShortcutListener
import g.app.gl.al.views.DockHost
import g.app.gl.al.views.MainAppDrawerHolder
import g.app.gl.al.views.MainHomeHolder
import gesture.ActivityCallbacks
import swipe.DrawerSlider

/**
 * The launcher's home screen: the home pages in a pager with their dots, and the dock. It loads the
 * app list off the UI thread at start, and is AppSettings.homeScreen while it runs.
 */
class HomeActivity : AppCompatActivity(), LauncherController, ItemCallbacks, ActivityCallbacks, DrawerGrid.Callbacks {
    private lateinit var homeRoot: MainHomeHolder
    private lateinit var pager: CustomViewPager
    private lateinit var pageIndicator: PageIndicatorDot
    private lateinit var dockHost: DockHost
    private lateinit var dock: DockView
    private lateinit var drawerHolder: MainAppDrawerHolder
    private lateinit var drawerGrid: DrawerGrid
    private lateinit var drawerSlider: DrawerSlider
    private lateinit var gestures: HomeGestures
    /**
     * One controller serves every page and the dock. Each page's items are cleared through it
     * before that page is replaced.
     */
    private val dragController = DragController()
    /** The pages in page_table order: each page's id and its view. */
    private val pages = ArrayList<HomeWorkspace>()
    /**
     * Set by buildHome. It gates touches, resume reloads, item updates and badge refreshes until
     * the first build.
     */
    private var loaded = false
    /**
     * Set by refresh and cleared at the end of every onResume, so a refresh made while the home is
     * in front waits for the next resume.
     */
    private var reloadPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs and databases are opened first, because the migration and everything after it read
        // them.
        AppSettings.initPrefs(this)
        DatabaseManager.instance.openAll(this)
        AppFileStore.INSTANCE.initPaths()
        val size = getScreenSize()
        // The migrator gets the stored VERSION (0 when none is stored), this build's version code,
        // and the real screen size.
        SettingsMigrator(this, size.x, size.y).migrate(AppSettings.prefs.getString("VERSION", "0")!!, getString(R.string.version_code))
        GestureHelper.INSTANCE.updateDimensions(resources)
        setContentView(R.layout.home_main)
        homeRoot = findViewById(R.id.home_root)
        pager = findViewById(R.id.home_pager)
        pageIndicator = findViewById(R.id.page_indicator)
        dockHost = findViewById(R.id.dock_host)
        drawerHolder = findViewById(R.id.drawer_holder)
        drawerGrid = findViewById(R.id.grid)
        drawerSlider = DrawerSlider(drawerHolder, listOf(pager, pageIndicator, dockHost, findViewById<View>(R.id.home_gesture_results)))
        drawerHolder.setSwipeActionForDrawer(drawerSlider)
        drawerGrid.callbacks = this
        homeRoot.setListener(this)
        // The controller receives the pages list itself, so the changes loadPages makes to it are
        // seen there.
        dragController.attach(homeRoot, pager, pageIndicator, dockHost, pages, this)
        // The lambda reads touchedItem at the moment of each touch, because the flag changes from
        // touch to touch.
        gestures = HomeGestures(this, findViewById(R.id.home_gesture), findViewById(R.id.home_gesture_results)) { touchedItem }
        // folders is lazy, so the lambda only builds it when a gesture first opens a folder.
        gestures.folderOpener = { folders.open(it, false) }
        loadTouchSettings()
        // Keeps the dots on whichever page the pager lands on, whether it was swiped or set in
        // code.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = pageIndicator.setCurrentPage(position)
        })
        // Registered before loading starts; onDestroy clears it only while it still points at this
        // activity.
        AppSettings.homeScreen = this
        loadApps()
        // The first-run welcome and tutorial; StartHelper marks itself completed when it starts.
        if (!AppSettings.prefs.getBoolean("STARTHELPERCOMPLETED", false)) startActivity(Intent(this, StartHelper::class.java))
    }

    /** Loads the app list off the UI thread, then shows the pages and the dock. */
    private fun loadApps() {
        val latches = LoadingLatches.instance
        // The latches are reset before the thread starts, so waiters block until this load counts
        // them down.
        latches.resetLatches()
        Thread {
            // A failure in either loader is logged, and the home is built afterwards all the same.
            try {
                AppLoader(applicationContext)
                FolderListLoader(applicationContext)
            } catch (e: Exception) {
                ErrorLogger.instance.logError(e)
            }
            runOnUiThread {
                // The activity may be destroyed by the time the lists are read; buildHome is then
                // skipped, but readyLatch still falls.
                if (!isDestroyed) buildHome()
                latches.readyLatch.countDown()
            }
            // loadLatch falls on the worker thread right after posting, so it usually falls before
            // readyLatch, which waits for the UI-thread build.
            latches.loadLatch.countDown()
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is active only while another screen is in front, from onPause to
        // here.
        AppSettings.prefs.unregisterOnSharedPreferenceChangeListener(AppSettings.prefsListener)
        // Dark status-bar and navigation-bar icons, as the theme screen's switches say.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (if (AppSettings.prefs.getBoolean("BLACKSYSTEMDECORSTATUS", false)) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0) or
            if (AppSettings.prefs.getBoolean("BLACKSYSTEMDECORNAV", false)) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        // No rebuild happens before the first load, because that load builds everything anyway.
        if (reloadPending && loaded) {
            // Apps may have been hidden or shown meanwhile: the lookups and the drawer list follow.
            // Folder icons are drawn again, on the folder background as it is set now.
            AppSettings.defaultIcon = null
            AppSettings.cachedEntries.clear()
            // HideDB is read again before the folder lists load, so they see the current hidden
            // set. Here the lists load on the UI thread, unlike in loadApps.
            initialize()
            FolderListLoader(this)
            loadTouchSettings()
            buildHome()
        }
        // Cleared in every case, so one refresh causes at most one rebuild.
        reloadPending = false
    }

    /** While another screen is on top, a changed setting reloads the home when it comes back. */
    override fun onPause() {
        super.onPause()
        AppSettings.prefs.registerOnSharedPreferenceChangeListener(AppSettings.prefsListener)
    }

    override fun onDestroy() {
        AppSettings.prefs.unregisterOnSharedPreferenceChangeListener(AppSettings.prefsListener)
        // A newer home may already be registered, so only a reference to this activity is cleared.
        if (AppSettings.homeScreen === this) AppSettings.homeScreen = null
        gestures.release()
        super.onDestroy()
    }

    /** Builds the pages, the dock and the drawer from the stored items. */
    private fun buildHome() {
        loaded = true
        loadPages()
        loadDock()
        loadDrawer()
        gestures.loadSettings()
    }

    private fun loadTouchSettings() {
        val prefs = AppSettings.prefs
        // DOCK_DRAG_TO_DRAWER defaults to on, as does DOCK_SWIPE_TO_DRAWER below.
        dockHost.setSwipeActionForDrawer(drawerSlider, prefs.getBoolean("DOCK_DRAG_TO_DRAWER", true))
        // The first value is how many dock heights fit into the screen height, by integer
        // division: a 2400 px screen with a 200 px dock gives 12.
        homeRoot.setGestureConfig(getScreenSize().y / LayoutPrefs.getDockHeight(), prefs.getBoolean("DOCK_SWIPE_TO_DRAWER", true))
        drawerHolder.loadPrefs()
    }

    /** The drawer's look changed. */
    override fun onDrawerBackgroundChanged() = loadDrawer()

    private fun loadDrawer() {
        val prefs = AppSettings.prefs
        // BACKALPHAWALL is the alpha, out of 255, of a black scrim over the drawer holder; the
        // default is 50.
        drawerHolder.setBackgroundColor(android.graphics.Color.argb(prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0))
        // DRAWERCLR defaults to white.
        drawerGrid.setBackgroundColor(prefs.getInt("DRAWERCLR", android.graphics.Color.WHITE))
        drawerGrid.load()
    }

    fun openDrawer() {
        // The grid's position is reset before the drawer slides open.
        drawerGrid.resetPosition()
        drawerSlider.open()
    }

    @Deprecated("The home screen keeps the back key for its drawer.")
    override fun onBackPressed() {
        // Back closes what is on top: an open folder, the page overview, the home menu, a widget's
        // resize frame, the widget picker, a widget's options, the drawer, the gesture results.
        when {
            // close reports whether a folder was open; when none was, back moves on to the next
            // case.
            folders.close() -> {}
            pageOverview != null -> closePageOverview()
            menu != null -> closeMenu()
            resizeFrame != null -> closeResizeFrame()
            // The picker is forgotten only when it reports its top view gone; until then each back
            // reaches it again.
            widgetPreview != null -> if (widgetPreview!!.dismissTopView()) widgetPreview = null
            isPanelOpen -> itemPopup.removeOverlay()
            // With nothing open, the last case closes the drawn-gesture results.
            drawerSlider.isOpen -> drawerSlider.close()
            else -> gestures.closeResults()
        }
    }

    private fun loadPages() {
        // The drag controller forgets the items of the pages that are replaced.
        pages.indices.forEach { dragController.clearItems(false, it) }
        pages.clear()
        // Each cursor row is one page: its first column is the page id, and the current pages.size
        // becomes its index.
        val cursor = ItemDao.INSTANCE.queryPages()
        while (cursor.moveToNext()) {
            val page = HomeWorkspace(this, cursor.getInt(0), pages.size)
            page.setControllers(dragController, this)
            pages.add(page)
        }
        cursor.close()
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // Each page view is its own key, because instantiateItem returns the view itself.
            override fun isViewFromObject(view: View, item: Any) = view === item
            // POSITION_NONE tells the pager to drop and re-create every page whenever the data is
            // reported changed.
            override fun getItemPosition(item: Any) = POSITION_NONE
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pages[position])
                return pages[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        // HOMEANIM indexes pageTransformers, default 1. Index 0 and any value out of range give no
        // transformer, which is the plain slide.
        pager.setPageTransformer(false, pageTransformers.getOrNull(AppSettings.prefs.getInt("HOMEANIM", 1))?.invoke())
        // Every page stays instantiated; the pager requires a limit of at least 1 even when there
        // are no pages.
        pager.offscreenPageLimit = pages.size.coerceAtLeast(1)
        // MAINHOMEPAGE is clamped to the pages that exist: with 3 pages a stored 5 opens page 2,
        // and with none it opens page 0.
        val mainPage = AppSettings.prefs.getInt("MAINHOMEPAGE", 0).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        pager.setCurrentItem(mainPage, false)
        pageIndicator.setPages(pages.size, mainPage)
        pageIndicator.visibility = if (AppSettings.prefs.getBoolean("HOMEPAGEINDICATOR", true)) View.VISIBLE else View.GONE
    }

    private fun loadDock() {
        // The old dock view and its items in the controller are dropped before a fresh DockView is
        // built.
        dockHost.removeAllViews()
        // true marks the dock's items, whereas loadPages passes false with a page index.
        dragController.clearItems(true, 0)
        dock = DockView(this)
        dock.setup(dragController, this)
        // The same dock height divides the screen height in loadTouchSettings.
        dockHost.addView(dock, ViewGroup.LayoutParams.MATCH_PARENT, LayoutPrefs.getDockHeight())
        // Must follow the assignment of dock, because it sets dock's background.
        loadDockBackground()
    }

    /** Whether the dock shows (DOCK), and its background as DockBackground makes it (DOCKBK*). */
    private fun loadDockBackground() {
        val prefs = AppSettings.prefs
        dockHost.visibility = if (prefs.getBoolean("DOCK", true)) View.VISIBLE else View.GONE
        val shape = GradientDrawable()
        // Each stored corner radius is used for both x and y. The corners follow
        // GradientDrawable's order: top-left, top-right, bottom-right, bottom-left.
        shape.cornerRadii = listOf("lefttop", "righttop", "rightbottom", "leftbottom")
            .flatMap { corner -> List(2) { prefs.getInt("DOCKBK$corner", 0).toFloat() } }.toFloatArray()
        // The fill and stroke colours default to white with an alpha of 0x10.
        shape.setColor(prefs.getInt("DOCKBKbkclr", 0x10FFFFFF))
        shape.setStroke(prefs.getInt("DOCKBKstrokesize", 0), prefs.getInt("DOCKBKstrokeclr", 0x10FFFFFF))
        // Each side marked for a margin keeps 5dp of the dock free of its background.
        val margin = { side: String -> if (prefs.getBoolean("DOCKBKm$side", false)) dpToPx(5) else 0 }
        // The inset keeps each marked side's 5 dp of the dock free of the background.
        dock.background = InsetDrawable(shape, margin("left"), margin("top"), margin("right"), margin("bottom"))
    }

    /** Starts an item of a page or the dock. */
    private fun openItem(info: ItemInfo) {
        // An item without a class does nothing.
        val cls = info.className ?: return
        try {
            when {
                // The pinned-shortcut prefix and the folder action are tested before the item's
                // own intent; an item matching none of them does nothing.
                cls.startsWith(AppSettings.doublePlus) -> LauncherPinHelper(this).startShortcut(info.packageName!!, info.intentUri)
                cls == AppSettings.folderAction -> folders.open(info.packageName!!, true)
                info.intent != null -> startActivity(info.intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            // Any failure, a missing activity included, is logged and reported with a toast.
            ErrorLogger.instance.logError(e)
            Toast.makeText(this, R.string.cant_open_app, Toast.LENGTH_SHORT).show()
        }
    }

    // DrawerGrid.Callbacks
    override fun onAppClicked(item: AppItem, view: View) {
        // In drawer items, folderId holds the package for an app and the folder id for a folder,
        // as both branches use it.
        if (item.className == AppSettings.folderAction) return folders.open(item.folderId!!, false)
        try {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(item.folderId!!, item.className!!).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.cant_open_app, Toast.LENGTH_SHORT).show()
        }
    }

    /** A long-press on an app of the drawer takes it out to the home: the drawer closes under the drag. */
    override fun onAppLongClicked(item: AppItem, view: View): Boolean {
        // A folder of the drawer stays in the drawer.
        if (item.className == AppSettings.folderAction) return false
        // Built like a new home item: the package comes from folderId, and label is bracketBang.
        val info = ItemInfo()
        info.packageName = item.folderId
        info.className = item.className
        info.label = AppSettings.bracketBang
        info.title = item.title
        dragController.startDrag(view, info, false, item)
        drawerSlider.close()
        return true
    }

    // ItemCallbacks: the pages and the dock report a tap on an icon as onItemClicked.
    override fun onItemClicked(itemInfo: ItemInfo) = openItem(itemInfo)

    /** A tap on a widget that could not load (its id is not bound to its provider): it is bound again. */
    override fun onUnboundWidgetClicked(itemInfo: ItemInfo) = bindWidget(itemInfo)

    override fun onDragStarted(fromPage: Boolean, itemInfo: ItemInfo, isWidget: Boolean, pageId: Int) {
        isDragging = true
        // An app dragged out of the open drawer may go into a new drawer folder: the popup has the folder target.
        if (drawerSlider.isOpen) AppSettings.selectedName = itemInfo.packageName
        itemPopup.showDragOptions(if (drawerSlider.isOpen) "drawerfolder" else "dragLayout", dragController.dragRect, dragController.dragApp!!)
    }

    /**
     * Page ids live in each page's tag.
     */
    override fun isPageValid(pageId: Int) = pages.any { it.tag == pageId }

    /**
     * Gives -1 when no page has that id.
     */
    override fun findPageIndex(pageId: Int, isLibrary: Boolean) = pages.indexOfFirst { it.tag == pageId }

    override fun onItemDropped(itemInfo: ItemInfo, fromPlaceHolder: Boolean, animate: Boolean, withWait: Boolean) {
        itemPopup.removeOverlay()
        isDragging = false
        // A widget picked from the picker is bound once it lands; if it did not land, its id goes back.
        if (itemInfo === pendingWidget) {
            if (itemInfo.id != 0) bindWidget(itemInfo) else AUGApplication.appWidgetHost.deleteAppWidgetId(itemInfo.widgetId)
        }
    }

    /** An item dropped on another one: an app joins or makes a home folder there (HomeFolders.dropOn); other items change places. */
    override fun onItemSwapped(itemInfo: ItemInfo, target: ItemInfo, pageIndex: Int) {
        if (!folders.dropOn(itemInfo, target)) dragController.swapItems(itemInfo, target)
    }

    /**
     * A long-press on an item of a page or the dock picks it up. On a widget it shows the widget's
     * options instead; the finger moving on then picks the widget up. A locked home (HOMELOCKED) keeps its items.
     */
    override fun onItemLongClicked(view: View, isPlaceHolder: Boolean) {
        if (AppSettings.prefs.getBoolean("HOMELOCKED", false)) return
        val info = dragController.dragItemRef!!
        // Widgets are recognised by the bangMarker that pickWidget puts before their provider
        // class. Placeholders and all other items are picked up at once.
        if (isPlaceHolder || !info.className!!.startsWith(AppSettings.bangMarker)) return dragController.startDrag(view, info, isPlaceHolder)
        pressedWidget = view
        // The options rectangle is the widget's bounds relative to homeRoot. A widget at (300,
        // 900) on screen, with homeRoot at (0, 80), gives a top-left corner of (300, 820).
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val rootAt = IntArray(2).also { homeRoot.getLocationOnScreen(it) }
        itemPopup.showWidgetDialog(Rect(at[0] - rootAt[0], at[1] - rootAt[1], at[0] - rootAt[0] + view.width, at[1] - rootAt[1] + view.height), info)
        // A tap beside the options closes them.
        homeRoot.getChildAt(homeRoot.childCount - 1).setOnClickListener { itemPopup.removeOverlay() }
    }

    /** A drag keeps the touches that follow the long-press that started it. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Every down is recorded, so a later move can be measured from it.
            MotionEvent.ACTION_DOWN -> downAt = ev.rawX to ev.rawY
            MotionEvent.ACTION_MOVE -> pressedWidget?.let {
                // Once the finger has moved more than the touch slop from its down point, the
                // options close and the widget is picked up. With a slop of 24 px, a move of (20,
                // 20), about 28 px, starts the drag.
                if (Math.hypot((ev.rawX - downAt.first).toDouble(), (ev.rawY - downAt.second).toDouble()) > ViewConfiguration.get(this).scaledTouchSlop) {
                    pressedWidget = null
                    itemPopup.removeOverlay()
                    // A widget view's tag holds its ItemInfo.
                    dragController.startDrag(it, it.tag as ItemInfo, false)
                }
            }
            // Lifting or cancelling without moving forgets the press and leaves the options shown.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressedWidget = null
        }
        // The open folder gets the event first, then the drag controller, then normal dispatch;
        // whichever takes it stops the rest.
        return folders.onTouch(ev) || dragController.onTouch(ev) || super.dispatchTouchEvent(ev)
    }

    // What ItemPopup and the folder view read and set.
    private val itemPopup by lazy { ItemPopup(this, homeRoot, this, homeRoot.width, homeRoot.height) }
    /** An item is dragged. */
    var isDragging = false
    /** ItemPopup's options are shown. */
    var isPanelOpen = false
    /** ItemPopup's options are on their way out. */
    var isPendingCancel = false
    /** A widget's resize frame is open (widgets' work). */
    var isEditing = false
    /** The open folder holds as many apps as it shows (folders' work). */
    var isFolderFull = false

    // Folders (HomeFolders) and what the open folder (folder.FolderView) and FolderRenameListener ask of the home.
    private val folders by lazy { HomeFolders(this, homeRoot, drawerGrid, pages, dockHost, dragController) { itemPopup } }
    /** The open folder's name. */
    var folderName: String? = null
    /**
     * Read from prefs on each access; it defaults to off.
     */
    val isNavIndicatorShown get() = AppSettings.prefs.getBoolean("ISNAVINDISP", false)
    val currentPageIndex get() = pager.currentItem
    /**
     * Gives null when either part is missing; otherwise the loaded app, or one read from the
     * package manager.
     */
    fun findOrCreateApp(pkg: String?, cls: String?) = if (pkg == null || cls == null) null else getInstalledAppDetail(pkg, cls)
    fun makeDrawerFolder(app: AppItem) = folders.makeDrawerFolder(app)
    /** Opens IconEdit for an item: a home or dock item ([onHome]) by its id, else the drawer's app. */
    fun editItem(info: ItemInfo, onHome: Boolean) {
        // Widgets, whose class carries bangMarker, are never sent to IconEdit.
        if (info.className!!.startsWith(AppSettings.bangMarker)) return
        startActivity(Intent(this, IconEdit::class.java).putExtra("packageName", info.packageName).putExtra("className", info.className)
            .putExtra("from", if (onHome) AppSettings.homeKey else AppSettings.drawerKey).putExtra("id", info.id))
    }
    fun startFolderDrag(app: AppItem, view: View) = folders.startDrag(app, view)
    fun enableDrag() {
        folders.dragging = true
    }
    fun endFolderDrag() = folders.endDrag()
    fun onDragEnd(controller: dragcontrol.DragScrollController) = folders.endDrag()
    /** The open folder's first apps may have changed: its icon shows them again. */
    fun refreshFolderIcon(folderId: String) = folders.refreshIcon(folderId)
    fun launchFolderApp(app: AppItem) = folders.launch(app)
    fun renameFolder() = folders.rename()
    fun showFolderName(name: String) = folders.showName(name)

    /** ItemPopup's widget options: remove the widget, */
    fun removeWidget(info: ItemInfo) {
        // The grid is found through the parent of the widget's host view. A widget in neither a
        // page nor the dock is left alone, but the options close anyway.
        when (val grid = info.hostView?.parent) {
            is HomeWorkspace -> grid.uninstallWidget(info)
            is DockView -> grid.deleteItem(info)
        }
        itemPopup.removeOverlay()
    }

    /** switch its padding, */
    fun toggleWidgetPadding(info: ItemInfo) {
        when (val grid = info.hostView?.parent) {
            is HomeWorkspace -> grid.toggleWidgetPadding(info)
            is DockView -> grid.toggleWidgetPadding(info)
        }
    }

    /** and resize it: the resize frame opens over it; a tap beside the frame or back closes it. */
    fun resizeWidget(info: ItemInfo) {
        // The options close before the frame opens, so the two are never shown together.
        itemPopup.removeOverlay()
        val inDock = info.hostView?.parent is DockView
        val prefs = AppSettings.prefs
        // The sizes passed are that place's TXTWIDTH and its IMGHEIGHT plus TXTHEIGHT, 70 and 50 +
        // 20 = 70 by default. The dock is passed as one row of DOCKITEMSNO columns.
        val place = if (inDock) "DOCK" else "HOME"
        // isEditing stays set until closeResizeFrame clears it.
        isEditing = true
        ResizeHandler(this, homeRoot, info, dragController, prefs.getInt(place + "TXTWIDTH", 70),
            prefs.getInt(place + "IMGHEIGHT", 50) + prefs.getInt(place + "TXTHEIGHT", 20),
            if (inDock) 1 else prefs.getInt("HOMEROWNO", 5), if (inDock) prefs.getInt("DOCKITEMSNO", 5) else prefs.getInt("HOMECOLUMNNO", 4),
            (if (inDock) dockHost else pager).top)
        // The frame is taken to be the view just added last to homeRoot. Its tag keeps the item so
        // closeResizeFrame can show it again.
        resizeFrame = homeRoot.getChildAt(homeRoot.childCount - 1).apply {
            tag = info
            setOnClickListener { closeResizeFrame() }
        }
    }

    /** The widget is built again at its new size, so that its provider learns the size too. */
    private fun closeResizeFrame() {
        // Returns when no frame is open, so both back and the tap beside the frame may call it.
        val frame = resizeFrame ?: return
        homeRoot.removeView(frame)
        resizeFrame = null
        isEditing = false
        showWidget(frame.tag as ItemInfo)
    }

    // Widgets and shortcuts: the picker, the binding of a placed widget, and the updates of the widgets shown.
    private var widgetPreview: WidgetPreview? = null
    /** The widget picked from the picker, or tapped, while its id is bound. */
    private var pendingWidget: ItemInfo? = null
    /** A placed widget under a long-press whose options are shown; the finger moving picks it up. */
    private var pressedWidget: View? = null
    /**
     * Raw screen position of the last down, for the slop test in dispatchTouchEvent.
     */
    private var downAt = 0f to 0f
    /**
     * The open resize frame, or null when none is open; its tag is the widget's ItemInfo.
     */
    private var resizeFrame: View? = null

    override fun onStart() {
        super.onStart()
        // The host receives widget updates only between onStart and onStop.
        AUGApplication.appWidgetHost.startListening()
    }

    override fun onStop() {
        super.onStop()
        AUGApplication.appWidgetHost.stopListening()
    }

    /** Shows the widget picker over the home (the home menu opens it). */
    fun showWidgetPicker() {
        // widgetPreview stays set while the picker is shown; back and pickWidget clear it.
        widgetPreview = WidgetPreview(this, homeRoot, object : WidgetPreview.WidgetPickListener {
            override fun onWidgetPicked(widget: PickerEntry, infoHost: View) = pickWidget(widget, infoHost)
        }, AnimationUtils.loadAnimation(this, R.anim.fade_in), AnimationUtils.loadAnimation(this, R.anim.fade_out))
    }

    /**
     * A long-press on an entry of the picker: a widget gets a widget id and is dragged onto the
     * home, where it is bound once it lands; a shortcut activity is started for its shortcut.
     */
    private fun pickWidget(widget: PickerEntry, view: View) {
        val component = widget.component!!
        if (widget.isWidget) {
            val info = ItemInfo()
            info.packageName = component.packageName
            // bangMarker before the provider class marks the item as a widget; bindWidget strips
            // it again.
            info.className = AppSettings.bangMarker + component.className
            info.title = widget.label
            info.spanX = widget.columnSpan
            info.spanY = widget.rowSpan
            // The id is allocated now but bound only after the drop; onItemDropped hands it back
            // if the item was not placed.
            info.widgetId = AUGApplication.appWidgetHost.allocateAppWidgetId()
            pendingWidget = info
            dragController.startDrag(view, info, false)
        } else {
            // The result arrives in onActivityResult under REQUEST_SHORTCUT.
            startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(component), REQUEST_SHORTCUT)
        }
        // The picker closes whichever kind of entry was picked.
        widgetPreview?.removeViews()
        widgetPreview = null
    }

    /** Binds a placed widget's id to its provider: at once where that is allowed, else through the system's bind dialog. */
    private fun bindWidget(info: ItemInfo) {
        // Remembered so that the result of the bind dialog or configure screen can find the
        // widget.
        pendingWidget = info
        // The marker is cut off the class: package p with className bangMarker + p.W gives the
        // provider p/p.W.
        val provider = ComponentName(info.packageName!!, info.className!!.substring(AppSettings.bangMarker.length))
        try {
            if (AUGApplication.appWidgetManager.bindAppWidgetIdIfAllowed(info.widgetId, provider)) configureWidget(info)
            else startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, info.widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider), REQUEST_BIND)
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
            // A failed bind leaves no widget pending.
            pendingWidget = null
            Toast.makeText(this, R.string.widget_cant_load, Toast.LENGTH_SHORT).show()
        }
    }

    /** A bound widget opens its configure screen where it has one, and is then shown. */
    private fun configureWidget(info: ItemInfo) {
        // When the provider has no info or no configure activity, the widget is shown now;
        // otherwise showing waits for REQUEST_CONFIGURE.
        if (AUGApplication.appWidgetManager.getAppWidgetInfo(info.widgetId)?.configure == null) showWidget(info)
        else AUGApplication.appWidgetHost.startAppWidgetConfigureActivityForResult(this, info.widgetId, 0, REQUEST_CONFIGURE, null)
    }

    /** Builds the widget's view again where it lies. */
    private fun showWidget(info: ItemInfo) {
        // The pending state ends here, and the grid holding the widget rebuilds its view.
        pendingWidget = null
        when (val grid = info.hostView?.parent) {
            is HomeWorkspace -> grid.relocateItem(info)
            is DockView -> grid.relocateItem(info)
        }
    }

    /** The bind dialog or configure screen answered (refused, the widget goes), or a shortcut activity. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Read once, because removeWidget and the branches below may change pendingWidget.
        val widget = pendingWidget
        when {
            // Shortcut results are handled whether or not a widget is pending.
            requestCode == REQUEST_SHORTCUT -> if (resultCode == RESULT_OK && data != null) addPickedShortcut(data)
            // Other request codes, or no pending widget, are ignored.
            widget == null || (requestCode != REQUEST_BIND && requestCode != REQUEST_CONFIGURE) -> {}
            // Any result other than OK, such as the user declining the bind dialog, removes the
            // placed widget.
            resultCode != RESULT_OK -> {
                pendingWidget = null
                removeWidget(widget)
            }
            // A granted bind moves on to configuration, which may start another screen before the
            // widget is shown.
            requestCode == REQUEST_BIND -> configureWidget(widget)
            else -> showWidget(widget)
        }
    }

    /** A shortcut activity's shortcut: a pinned one is accepted and added; an older one is added as INSTALL_SHORTCUT adds it. */
    private fun addPickedShortcut(data: Intent) {
        // When fillShortcutInfo gives null, the intent is given the INSTALL_SHORTCUT action and
        // handed to the legacy receiver.
        val pinned = LauncherPinHelper(this).fillShortcutInfo(ItemInfo(), data)
            ?: return AddToHomeShortcutListener().onReceive(this, data.setAction(INSTALL_SHORTCUT))
        // The doublePlus prefix is what openItem uses to recognise a pinned shortcut.
        pinned.className = AppSettings.doublePlus + pinned.intentUri
        // Shown only when addItem returns the stored item.
        ItemDao.INSTANCE.addItem(pinned)?.let { showAddedItem(it) }
    }

    /** The launcher's own shortcut (g.app.gl.al.Shortcuts) comes back here: it opens the drawer. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Other intents reaching the running home do nothing here.
        if (intent.action == ALL_APPS) openDrawer()
    }

    // ActivityCallbacks: every touch on home starts here, before the item under the finger sees it.
    override fun isTouchAllowed(): Boolean {
        // A touch in the open drawer or on the home menu is theirs: home's own gestures leave it
        // alone. So is one in the page overview, an open folder, the widget picker, a widget's
        // options or its resize frame.
        val covered = drawerSlider.isOpen || menu != null || pageOverview != null || folders.isOpen || widgetPreview != null ||
            isPanelOpen || resizeFrame != null
        // A covered touch counts as owned by an item or a widget, which mutes the tap, double-tap,
        // long-press and swipe handlers below. The item and widget setters may raise these flags
        // later in the same touch.
        touchedItem = covered
        scrollingWidget = covered
        // Every gesture is refused until the first build.
        return loaded
    }

    override fun onSingleTap(key: String, e: android.view.MotionEvent) {
        // Only a tap on empty home closes the drawn-gesture results.
        if (!touchedItem) gestures.closeResults()
    }

    override fun onDoubleTap(key: String) {
        if (!touchedItem) runGesture(GestureHelper.INSTANCE.doubleTapKey)
    }

    override fun onSwipe(key: String, direction: String) {
        val prefs = AppSettings.prefs
        when {
            // The swipe on the user's picture is handled even over a widget or while a gesture is
            // being drawn.
            key == GestureHelper.INSTANCE.homeSwipeMenuKey -> changeUser()
            scrollingWidget || gestures.isDrawing -> {}
            // Tested before the SWIPE switch, so swiping up opens the drawer even with swipes
            // turned off.
            direction == GestureHelper.INSTANCE.swipeUpAppsKey -> openDrawer()
            !prefs.getBoolean("SWIPE", true) -> {}
            // A direction ending in 2 is a two-finger swipe with its own switch; both switches
            // default to on.
            direction.endsWith("2") -> if (prefs.getBoolean("SWIPE_TWO_FINGER", true)) runGesture(direction)
            prefs.getBoolean("SWIPE_ONE_FINGER", true) -> runGesture(direction)
        }
    }

    override fun onLongPress(key: String) {
        if (key == GestureHelper.INSTANCE.homeSwipeMenuKey) {
            // The wallpaper screen is told which user is current.
            startActivity(Intent().setClassName(this, "g.app.gl.al.activity.WallpaperSet").putExtra("which", if (isGuest()) "GUEST" else "OWNER"))
        } else if (!touchedItem) runGesture("longclick")
    }

    /** Runs what the SwipeDB row of a touch gesture holds: an app, a shortcut, or a launcher action. */
    private fun runGesture(type: String) {
        // Only the first row for the type is used; no row means nothing happens.
        val row = DatabaseManager.instance.swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", arrayOf(type)).use {
            if (it.moveToNext()) it.getString(0) to it.getString(1) else null
        } ?: return
        runAction(row.first, row.second)
    }

    /** Also runs the launcher actions of the drawn gestures (HomeGestures). */
    fun runAction(pkg: String, cls: String) {
        try {
            when {
                // The launcher's own actions are matched by fixed class names first. Pinned
                // shortcuts (doublePlus) and intent-URI shortcuts (plusMarker) follow, each
                // passing the rest of the class after its prefix.
                cls == "g.app.gl.al.HomeActivity.AllApps" -> openDrawer()
                // Page left moves to the next page and page right to the previous one; past either
                // end the pager stays at the edge.
                cls == "g.app.gl.al.SWIPEPAGETOLEFT" -> pager.setCurrentItem(pager.currentItem + 1, true)
                cls == "g.app.gl.al.SWIPEPAGETORIGHT" -> pager.setCurrentItem(pager.currentItem - 1, true)
                cls == "g.app.gl.al.CONTACT" -> gestures.startContactMode()
                cls.startsWith(AppSettings.doublePlus) -> LauncherPinHelper(this).startShortcut(pkg, cls.substring(AppSettings.doublePlus.length))
                cls.startsWith(AppSettings.plusMarker) ->
                    startActivity(Intent.parseUri(cls.substring(AppSettings.plusMarker.length), 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                cls == "g.app.gl.al.OPTIONS" -> showMenu()
                // Any other target in this app's own package is ignored.
                pkg == packageName -> {}
                else -> startActivity(Intent(Intent.ACTION_MAIN).setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            // Failures are logged and reported with one toast, whatever the action was.
            ErrorLogger.instance.logError(e)
            Toast.makeText(this, R.string.cant_open_app, Toast.LENGTH_SHORT).show()
        }
    }

    // LauncherController: what the settings screens and dialogs ask of the home screen.
    override fun onPageOverviewClosed(pagesChanged: Boolean) {
        if (pagesChanged) buildHome()
    }

    override fun showAddedItem(item: ItemInfo) {
        // pageId -1 is the dock. An item whose page is not among the loaded pages makes all pages
        // reload from storage.
        if (item.pageId == -1) dock.refresh() else pages.firstOrNull { it.tag == item.pageId }?.placeItem(item) ?: loadPages()
    }

    override fun rebuildHome() = buildHome()

    override fun onDockSizesChanged(changed: Boolean) = loadDock()

    override fun onHomeSizesChanged(gridChanged: Boolean) {
        // A changed grid resets every page's items; otherwise each page only refreshes.
        if (gridChanged) pages.forEach { it.resetItems() } else pages.forEach { it.refresh() }
    }

    override fun onDrawerSizesChanged() = loadDrawer()

    override fun refresh() {
        // Deferred: the rebuild happens at the next onResume, once loading is done.
        reloadPending = true
    }

    /** The gesture grid's look changed. */
    override fun onGestureViewChanged(sizesChanged: Boolean) = gestures.loadSettings()

    override fun onDockBackgroundChanged(setColor: Boolean) = loadDock()

    /** IconEdit or WallpaperSet changed home item [itemId]: its label [label], and its icon when [withIcon] is set. */
    override fun updateHomeItem(itemId: Int, icon: ByteArray?, label: String, withIcon: Boolean) {
        // Before the first build there are no item views to update.
        if (!loaded) return
        // The pages are searched first, then the dock, and the search stops at the first child
        // with that id.
        for (parent in pages + dock) for (i in 0 until parent.childCount) {
            val info = parent.getChildAt(i).tag as? ItemInfo ?: continue
            if (info.id != itemId) continue
            info.label = label
            // With withIcon set, a null icon clears the stored bytes.
            if (withIcon) info.currentIconBytes = icon
            if (parent is HomeWorkspace) parent.relocateItem(info) else dock.relocateItem(info)
            return
        }
    }

    /** A drawer item [packageName]/[className] got the title [label], and the icon [icon] when [withIcon] is set. */
    override fun updateDrawerApp(packageName: String, className: String, icon: Drawable?, label: String, withIcon: Boolean) {
        // Looked up by the package/class key; apps not in the map are ignored.
        val item = AppSettings.appMap?.get("$packageName/$className") ?: return
        item.title = label
        // A null icon falls back to the app's own drawable.
        if (withIcon) item.defaultIcon = icon ?: item.iconDrawable
        if (loaded) loadDrawer()
    }

    // The home menu (the OPTIONS action) and the page overview.
    private var menu: View? = null
    private var pageOverview: HomeScreenController? = null
    /**
     * Looked up again on each use.
     */
    private val overlayHost get() = findViewById<RelativeLayout>(R.id.overlay_host)

    /** The guest uses the home while LockDB's owner row holds 1. */
    private fun isGuest() = DatabaseManager.instance.lockDb.rawQuery("SELECT no FROM owner", null).use {
        // An empty owner table counts as the owner.
        it.moveToNext() && it.getInt(0) == 1
    }

    /** A swipe on the user's picture changes between the owner and the guest. */
    private fun changeUser() {
        // Flips the flag on every row of owner, then redraws the menu for the new user.
        DatabaseManager.instance.lockDb.execSQL("UPDATE owner SET no=?", arrayOf<Any>(if (isGuest()) 0 else 1))
        showMenu()
    }

    /** Shows the home menu afresh: the user's picture and name, then widgets, wallpaper, pages, settings. */
    override fun showMenu() {
        // Any open menu is removed first, so at most one is shown.
        closeMenu()
        val root = layoutInflater.inflate(R.layout.home_menu, overlayHost, false)
        overlayHost.addView(root)
        menu = root
        val prefs = AppSettings.prefs
        // Pref keys carry the user as a prefix: the guest's are GUESTIMG and GUESTNAME.
        val user = if (isGuest()) "GUEST" else "OWNER"
        val picture = root.findViewById<UserImageView>(R.id.home_menu_user)
        picture.setListener(this)
        // The picture is loaded only when the user's IMG flag is set; its name is the lowercased
        // user plus img, such as ownerimg.
        val image = if (prefs.getBoolean(user + "IMG", false)) RoundedImageLoader().loadRoundedIcon(this, user.lowercase() + "img") else null
        if (image != null) picture.setImageDrawable(image) else picture.setImageResource(R.drawable.default_user)
        root.findViewById<TextView>(R.id.home_menu_name).text = prefs.getString(user + "NAME", "")
        // A tap on the backdrop closes the menu. Each button also closes it before acting.
        root.setOnClickListener { closeMenu() }
        root.findViewById<View>(R.id.home_menu_widgets).setOnClickListener {
            closeMenu()
            showWidgetPicker()
        }
        root.findViewById<View>(R.id.home_menu_wallpaper).setOnClickListener {
            closeMenu()
            startActivity(Intent().setClassName(this, "g.app.gl.al.activity.WallpaperSet"))
        }
        root.findViewById<View>(R.id.home_menu_pages).setOnClickListener {
            closeMenu()
            showPageOverview()
        }
        root.findViewById<View>(R.id.home_menu_settings).setOnClickListener {
            closeMenu()
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun closeMenu() {
        menu?.let { overlayHost.removeView(it) }
        menu = null
    }

    /** The pages as tiles: tap one to make it the main page, add, delete, drag to reorder. */
    private fun showPageOverview() {
        val mainPage = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
        // Each tile carries its page id and current index, and the main page starts marked.
        val items = pages.mapIndexed { index, page ->
            HomeScreenItem().apply {
                setPageNumber(page.tag as Int)
                setPosition(index)
                setEditingSilently(index == mainPage)
                // A page that has not been laid out has no size and gets no snapshot.
                if (page.width > 0 && page.height > 0) {
                    // A full-size ARGB_8888 copy of each page: at 1080 by 2400 that is 1080 × 2400
                    // × 4 ≈ 10 MB per page.
                    setBitmap(android.graphics.Bitmap.createBitmap(page.width, page.height, android.graphics.Bitmap.Config.ARGB_8888)
                        .also { page.draw(android.graphics.Canvas(it)) })
                }
            }
        }.toMutableList()
        pageOverview = HomeScreenController(this, pager, overlayHost, items,
            AnimationUtils.loadAnimation(this, R.anim.fade_in), AnimationUtils.loadAnimation(this, R.anim.fade_out))
    }

    /** Leaving the overview reloads the home if a page was added, deleted or moved. */
    private fun closePageOverview() {
        pageOverview?.dismiss()
        pageOverview = null
    }

    /** The gesture list changed the gesture library. */
    override fun onGesturesChanged() = gestures.loadLibrary()

    /** GestureRegion changed the gesture region. */
    override fun onGestureRegionChanged() = gestures.loadSettings()

    // Package changes and unread badges, from the receivers in AppSettings.
    override fun reloadApps() = loadApps()

    override fun onUnreadCountChanged() {
        // Before the first build there are no badges to refresh.
        if (!loaded) return
        pages.forEach { BadgeStyles.refreshBadges(it, "HOME", "DRAGLAYER") }
        BadgeStyles.refreshBadges(dock, "DOCK")
        drawerGrid.refreshBadges()
    }

    companion object {
        /** The action of the shortcut that opens the drawer, as the gestures name it. */
        const val ALL_APPS = "g.app.gl.al.HomeActivity.AllApps"
        private const val INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT"
        /**
         * These codes tell the three kinds of result apart in onActivityResult.
         */
        private const val REQUEST_BIND = 11
        private const val REQUEST_CONFIGURE = 12
        private const val REQUEST_SHORTCUT = 13

        /** The page animations that HOMEANIM (home) and PAGEANIM (drawer) pick; 0 is the plain slide. */
        internal val pageTransformers = listOf<(() -> ViewPager.PageTransformer)?>(
            null, ::CubeInPageTransformer, ::CubeOutPageTransformer, ::FadePageTransformer, ::FadeSlidePageTransformer,
            ::RotateDownPageTransformer, ::RotatePageTransformer, ::RotateYPageTransformer, ::RotateYSlidePageTransformer,
            ::ScaleCenterPageTransformer, ::ZoomPageTransformer, ::ZoomOutPageTransformer, ::ZoomOutSlidePageTransformer
        )

        /** Hidden apps as "package/class", read from HideDB by [initialize]. */
        private val hiddenItems = HashSet<String>()
        /**
         * Derived afresh on each read, with one entry per hidden item and duplicates kept.
         */
        private val hiddenPackages get() = hiddenItems.map { it.substringBefore('/') }

        /**
         * Every companion helper resolves resources and services through this application-wide
         * context.
         */
        private val context: Context get() = AppSettings.augRepository

        /** Set when the touch under way began on an item or a widget, which then owns it. */
        private var touchedItem = false
        /** Set when the touch under way began on a widget that scrolls. */
        private var scrollingWidget = false

        /**
         * All three setters write the same flag, touchedItem.
         */
        fun setItemTouched(touched: Boolean) {
            touchedItem = touched
        }

        fun setTouchOnWidget(touched: Boolean) {
            touchedItem = touched
        }

        fun setWidgetPressed(pressed: Boolean) {
            touchedItem = pressed
        }

        /**
         * Raised during a touch; isTouchAllowed resets it at the start of the next one.
         */
        fun onScrollableWidgetTouched() {
            scrollingWidget = true
        }

        /** A home folder's id (drag_drop_table), as against a drawer folder's. */
        fun isHomeFolderId(id: String) = (id.toIntOrNull() ?: 0) <= -100

        // The rename of the open folder (FolderRenameListener): its dialog; a home folder's item, a drawer folder's lists, the drawer.
        fun getRenameDialog(home: HomeActivity) = home.folders.renameDialog
        /**
         * selectedName must hold the folder's id.
         */
        fun refreshSelectedFolderIcon(home: HomeActivity) = home.folders.refreshIcon(AppSettings.selectedName!!)
        fun reloadFolderLists(home: HomeActivity) {
            FolderListLoader(home)
        }
        fun reloadDrawer(home: HomeActivity) = home.drawerGrid.load()

        /**
         * At density 2.75, 5 dp is 13.75, rounded to 14 px.
         */
        fun dpToPx(dp: Int) = Math.round(dp * context.resources.displayMetrics.density)

        val navHeight get() = AppSettings.prefs.getInt("NAVHEIGHT", 0)
        /**
         * The status-bar default is 24 dp in pixels, used until a height is stored.
         */
        val cachedStatusBarHeight get() = AppSettings.prefs.getInt("STATUSHEIGHT", dpToPx(24))
        /** The inset above content drawn behind the status bar. */
        val bottomPadding get() = cachedStatusBarHeight

        fun navigationBarHeight(): Int {
            // Looks up the platform dimension by name; it gives 0 when the platform has none.
            val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }

        fun isLandscape() = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        fun getScreenSize(): Point {
            // getRealSize gives the whole display, system bars included.
            val size = Point()
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
            return size
        }

        /** Reads the hidden apps again before the app list loads. */
        fun initialize() {
            // Filled outside the lock and swapped in whole, so readers never see a half-built set.
            // A read that fails part way keeps the rows read up to the failure.
            val items = HashSet<String>()
            try {
                DatabaseManager.instance.hideDb.rawQuery("SELECT name,cla FROM hide", null).use {
                    while (it.moveToNext()) items.add(it.getString(0) + "/" + it.getString(1))
                }
            } catch (e: Exception) {
                ErrorLogger.instance.logError(e)
            }
            synchronized(hiddenItems) {
                hiddenItems.clear()
                hiddenItems.addAll(items)
            }
            // The locked packages are replaced by the hidden apps' packages.
            AppSettings.lockedPackages = hiddenPackages.toMutableList()
        }

        /** True when the app is hidden, so that it belongs in the hidden list. */
        fun isHiddenItem(pkg: String?, cls: String?) = synchronized(hiddenItems) { "$pkg/$cls" in hiddenItems }
        /**
         * Both this and isHiddenApp test the package against every hidden entry's package.
         */
        fun isInStoredList(pkg: String) = synchronized(hiddenItems) { pkg in hiddenPackages }
        fun isHiddenApp(pkg: String?) = synchronized(hiddenItems) { pkg in hiddenPackages }
        /**
         * Matches on the class part alone, whatever the package.
         */
        fun isHiddenFolder(cls: String?) = synchronized(hiddenItems) { hiddenItems.any { it.substringAfter('/') == cls } }

        /**
         * Null until the app map is loaded, or when the key is absent.
         */
        fun getCachedAppDetail(pkg: String?, cls: String?): AppItem? = AppSettings.appMap?.get("$pkg/$cls")

        /** The loaded app, else the installed activity read from the package manager. */
        fun getInstalledAppDetail(pkg: String, cls: String): AppItem? {
            getCachedAppDetail(pkg, cls)?.let { return it }
            return try {
                // Any lookup failure, such as an uninstalled package, gives null.
                val info = context.packageManager.getActivityInfo(android.content.ComponentName(pkg, cls), 0)
                AppItem().apply {
                    // folderId holds the package, as it does for drawer items.
                    folderId = pkg
                    setClassName(cls)
                    title = info.loadLabel(context.packageManager).toString()
                    subtitle = title!!
                    iconDrawable = info.loadIcon(context.packageManager)
                    defaultIcon = iconDrawable
                    badgeIcon = iconDrawable
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Turns a home item that showed a drawer folder into a home folder holding that folder's
         * apps; the item's own row becomes the folder's row.
         */
        fun addAppToFolder(item: ItemInfo) {
            // The home folder is created first so that its id can receive the copied apps.
            val folderId = ItemDao.INSTANCE.createFolder()
            // The item's packageName still holds the drawer folder's id at this point.
            DatabaseManager.instance.folderDb.rawQuery(
                "SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position", arrayOf(item.packageName)
            ).use {
                while (it.moveToNext()) {
                    val app = ItemInfo()
                    app.packageName = it.getString(0)
                    app.className = it.getString(1)
                    app.label = AppSettings.bracketBang
                    // Each app is saved as a home item and then moved into the folder, keeping the
                    // drawer folder's order.
                    ItemDao.INSTANCE.saveItem(app)
                    ItemDao.INSTANCE.moveItemToFolder(app, folderId)
                }
            }
            // The item now points at the home folder, and its row is updated in place.
            item.packageName = folderId
            ItemDao.INSTANCE.updateItem(item)
        }

        private fun gestureFile(context: Context) = context.filesDir.toString() + StoragePaths.instance.gestureLibraryPath

        /** Builds the default home gestures once. */
        fun migrateGesturesIfNeeded() {
            // The flag is set only after the library has been written, so an interrupted first run
            // tries again.
            if (AppSettings.prefs.getBoolean("ADDED_GESTURES", false)) return
            addDefaultGestures(context)
            AppSettings.prefs.edit().putBoolean("ADDED_GESTURES", true).apply()
        }

        /**
         * Adds the default home gestures, one stroke for each of the launcher's own actions: up opens
         * the drawer, left and right turn the page, down shows the home menu.
         */
        fun addDefaultGestures(context: Context) {
            val library = GestureLibraries.fromFile(gestureFile(context))
            library.load()
            val actions = listOf(
                Triple(R.string.app_drawer, "g.app.gl.al.HomeActivity.AllApps", floatArrayOf(0f, 1f, 0f, 0f)),
                Triple(R.string.page_left, "g.app.gl.al.SWIPEPAGETOLEFT", floatArrayOf(1f, 0f, 0f, 0f)),
                Triple(R.string.page_right, "g.app.gl.al.SWIPEPAGETORIGHT", floatArrayOf(0f, 0f, 1f, 0f)),
                Triple(R.string.show_option, "g.app.gl.al.OPTIONS", floatArrayOf(0f, 0f, 0f, 1f))
            )
            for ((label, action, line) in actions) {
                val key = "/OnAUG?!/" + context.getString(label) + "[!na]g.app.gl.al[!cln]" + action
                // Keys already present are skipped, so a second run adds nothing.
                if (library.gestureEntries.contains(key)) continue
                val points = ArrayList<GesturePoint>()
                // Eleven points along a straight line in a 200 by 200 box, 20 ms apart; line holds
                // start x, start y, end x and end y as fractions. The drawer stroke runs from (0,
                // 200) up to (0, 0), with its middle point at (0, 100) at 100 ms.
                for (i in 0..10) {
                    val t = i / 10f
                    points.add(GesturePoint(200 * (line[0] + (line[2] - line[0]) * t), 200 * (line[1] + (line[3] - line[1]) * t), i * 20L))
                }
                library.addGesture(key, Gesture().apply { addStroke(GestureStroke(points)) })
            }
            // Written once, after all four strokes have been checked.
            library.save()
        }

        /** Drops, off the UI thread, the home gestures that open the drawer folder [folderId]. */
        fun removeFolderGesturesAsync(context: Context, folderId: String?) {
            Thread {
                val library = GestureLibraries.fromFile(gestureFile(context))
                // A missing or unreadable library ends the thread without writing anything.
                if (!library.load()) return@Thread
                // Matches any key, whatever its marker, whose target is this folder id with the
                // folder action.
                val target = "[!na]" + folderId + "[!cln]" + AppSettings.folderAction
                // Copied into a list before removing, so entries are never removed while they are
                // being iterated.
                library.gestureEntries.filter { it.contains(target) }.forEach { library.removeEntry(it) }
                library.save()
            }.start()
        }

        /** A drawer folder was removed (hidden): the home gestures that opened it go too. */
        fun onFolderRemoved(context: Context, folderId: String) = removeFolderGesturesAsync(context, folderId)

        /** The top inset of the app locker's lock: clear of the status bar. */
        fun lockViewOffset() = cachedStatusBarHeight

        /** Sums the unread counts of a drawer folder's apps into the folder's count. */
        fun updateDrawerFolderCount(folderId: String) =
            updateCount(folderId, DatabaseManager.instance.folderDb, "SELECT pname FROM folderapps WHERE id=?")

        /** Sums the unread counts of a home folder's apps into the folder's count. */
        fun updateHomeFolderCount(folderId: String) =
            updateCount(folderId, DatabaseManager.instance.viewDb, "SELECT pname FROM drag_drop_table WHERE pageid=?")

        private fun updateCount(folderId: String, db: android.database.sqlite.SQLiteDatabase, query: String) {
            var count = 0
            db.rawQuery(query, arrayOf(folderId)).use {
                while (it.moveToNext()) {
                    // Rows without a package are skipped.
                    val pkg = it.getString(0) ?: continue
                    // An app whose UNREADCOUNT_ pref is off (the default is on) adds nothing:
                    // counts of 3 and 2, with the second app off, give 3.
                    if (AppSettings.prefs.getBoolean("UNREADCOUNT_$pkg", true)) count += UnreadCountStore.getUnreadCount(pkg)
                }
            }
            // The total is stored under the folder's id in the same way as an app's count,
            // replacing the previous total.
            UnreadCountStore.setUnreadCount(folderId, count)
        }
    }
}
