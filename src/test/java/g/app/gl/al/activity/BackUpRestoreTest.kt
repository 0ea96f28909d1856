/*
 * Tests the BackUpRestore screen from end to end: a full backup written to a file and read back
 * into a wiped launcher, plus four files the restore refuses. WallpaperStandIn replaces the
 * wallpaper service by keeping the picture's bytes in a static field, and LargeDocuments answers
 * for an oversized document. The helpers tap the screen's buttons and answer the document picker
 * through Robolectric's record of started activities. For the full round trip they poll the main
 * looper until a toast or dialog appears, because the work finishes on worker threads. Results are
 * read straight from the launcher's databases, preferences, files and WallpaperStandIn.image.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.gesture.GestureLibraries
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.database.MatrixCursor
import android.graphics.Rect
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.cache.AppFileStore
import app.gl.dialogs.AUGApplication
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * Stands in for the system's wallpaper service: Robolectric 4.18.1's own shadow of WallpaperManager
 * names a class that SDK 35 lacks, so WallpaperManager can't load under it.
 */
@Implements(WallpaperManager::class)
class WallpaperStandIn {
    /**
     * Keeps the whole stream in image; the crop hint, the backup flag and which are not used.
     */
    @Implementation
    protected fun setStream(data: InputStream, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        image = data.readBytes()
        return 1
    }

    @Implementation
    protected fun getWallpaperFile(which: Int): ParcelFileDescriptor? {
        // Copies the stored bytes into a new temp file and opens it read-only; when no image is
        // stored, the call returns null.
        val file = File.createTempFile("wallpaper", ".png").apply { writeBytes(image ?: return null) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every shadow instance and lets a test set the
         * picture before a backup and read it again after the restore.
         */
        var image: ByteArray? = null
    }
}

/** A document provider that gives one small file and reports it as 11 MB. */
class LargeDocuments : ContentProvider() {
    override fun onCreate() = true
    /**
     * One row: the name big.aug and a size of 11 shl 20 = 11 × 1,048,576 = 11,534,336 bytes, above
     * the 10 MB limit the last test expects.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("big.aug", 11L shl 20)) }

    /**
     * Whatever the Uri, opens a new empty temp file; only the size from query makes the document
     * look large.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("big", ".aug"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperStandIn::class])
class BackUpRestoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val notes = ComponentName("com.example.notes", "com.example.notes.Main")
    /**
     * The widget provider's class; the clock app's launcher activity is com.example.clock.Main, a
     * different class, which the hide list uses.
     */
    private val clock = ComponentName("com.example.clock", "com.example.clock.ClockWidget")

    @Before
    fun storageIsThere() {
        // Every test starts with write access to external storage granted and storage mounted.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** Idles the UI thread until [done], while the screen's worker threads run. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 20 seconds of wall time. Each round sleeps 20 ms so the worker threads
        // can progress, then runs whatever they posted to the main looper.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The newest alert dialog's message text, or null when no alert dialog exists, the newest one
     * is no longer showing, or it has no such view.
     */
    private fun dialogText(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.message_box_msg)?.text?.toString()

    /** Presses OK on the category list, with every category left checked. */
    private fun confirmCategories() {
        // Expects the category list to be the newest alert dialog when this is called.
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.multiple_list_dialog_cancel).performClick()
    }

    /** Taps button [index] of the screen and answers the document picker it opens with [uri]. */
    private fun pick(screen: BackUpRestore, index: Int, uri: Uri, chooseCategories: Boolean) {
        (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        // A backup shows the category list before it opens the picker, so the list is confirmed
        // first. A restore shows it only after reading the file, so restore tests confirm it
        // themselves later.
        if (chooseCategories) confirmCategories()
        // Takes the activity that the tap started for a result and sends RESULT_OK back with [uri]
        // as data, as a document picker would.
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun restore(uri: Uri): BackUpRestore {
        // A new, fully set-up screen; button 1 is the restore, which asks for no categories before
        // the picker.
        val screen = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        pick(screen, 1, uri, false)
        // One idle lets the screen act on the picked file; the refusal tests read the dialog
        // straight after it.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /**
     * Each row becomes its columns joined with '|', with null as an empty string; the sequence
     * ends at the first row moveToNext cannot reach.
     */
    private fun rows(db: android.database.sqlite.SQLiteDatabase, query: String): List<String> =
        db.rawQuery(query, null).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList()
        }

    /**
     * A 4×4 PNG of one colour, so a single pixel tells which picture came back.
     */
    private fun png(colour: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * A one-cell item in row 2 at column [x] of [page]; page -1 is the dock, as the restored rows
     * are read.
     */
    private fun item(page: Int, x: Int, cls: String, pkg: String) = ItemInfo().apply {
        pageId = page; cellX = x; cellY = 2; spanX = 1; spanY = 1
        packageName = pkg; className = cls; label = AppSettings.bracketBang; intentUri = ""
    }

    /**
     * Everything a user sets is backed up, the launcher is wiped as on a fresh install, and
     * restoring the file brings each part back.
     */
    @Test
    fun backupOfEveryCategoryComesBackInAFreshInstall() {
        installApp("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail", "Gmail")
        installApp(notes.packageName, notes.className, "Notes")
        installApp(clock.packageName, "com.example.clock.Main", "Clock")
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // An installed provider for the clock's widget class, with binding allowed, lets the
        // restore bind that widget again.
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = clock })
        widgets.setAllowedToBindAppWidgets(true)
        startHome()
        // A launcher in use: an app, a widget and a widget that its app no longer offers on the
        // home page, an app in the dock, a drawer folder, a drawn gesture, a swipe action, a
        // locked app, a hidden app and its password, a wallpaper and prefs.
        val db = DatabaseManager.instance
        ItemDao.INSTANCE.saveItem(item(0, 1, notes.className, notes.packageName))
        // Widget class names carry the AppSettings.bangMarker prefix, as the restored row shows.
        // This widget's class is not the installed provider's, and only the installed one's row is
        // checked after the restore.
        ItemDao.INSTANCE.saveItem(item(0, 3, AppSettings.bangMarker + "com.example.clock.OldWidget", clock.packageName).apply { widgetId = 4 })
        // A widget two cells wide at column 0, whose provider is installed.
        ItemDao.INSTANCE.saveItem(item(0, 0, AppSettings.bangMarker + clock.className, clock.packageName).apply { spanX = 2; widgetId = 3 })
        // Labels and an intent that hold the backup's own separators.
        val ownLabel = "Notes, mine & yours"
        ItemDao.INSTANCE.saveItem(item(-1, 3, notes.className, notes.packageName).apply { label = ownLabel; intentUri = "#Intent;S.q=a,b&c;end" })
        // The label is also stored for the drawer, and getAppDrawerLabel checks it after the
        // restore.
        AppFileStore.INSTANCE.saveLabel(notes.packageName, notes.className, ownLabel)
        // Folder 4 named Tools, holding Notes at position 0; Tools is later expected first among
        // the pinned apps.
        db.folderDb.execSQL("INSERT INTO folder VALUES(4,'Tools')")
        db.folderDb.execSQL("INSERT INTO folderapps(id,pname,cname,position) VALUES(4,?,?,0)", arrayOf(notes.packageName, notes.className))
        // Opens the gesture library the launcher has already written to filesDir/geshome; first()
        // throws if it holds no entry. The new gesture reuses the strokes of the first one.
        val gestures = GestureLibraries.fromFile(context.filesDir.toString() + "/geshome").apply { load() }
        val notesGesture = "/OnAUG?!/Notes[!na]com.example.notes[!cln]com.example.notes.Main"
        gestures.addGesture(notesGesture, gestures.getGestures(gestures.gestureEntries.first())[0])
        gestures.save()
        // Deletes the existing doubletap row first, so the check after the restore finds exactly
        // one.
        db.swipeDb.execSQL("DELETE FROM swipe WHERE type='doubletap'")
        db.swipeDb.execSQL("INSERT INTO swipe VALUES('doubletap',?,?)", arrayOf(notes.packageName, notes.className))
        db.lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(notes.packageName))
        db.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'2468')")
        // Hides the clock app's activity; the pinned list at the end leaves it out.
        db.hideDb.execSQL("INSERT INTO hide VALUES(?,?)", arrayOf(clock.packageName, "com.example.clock.Main"))
        WallpaperStandIn.image = png(-0xff0100)
        // IMGHEIGHT 120 is the value the drawer badge radius is checked against after the restore.
        AppSettings.prefs.edit().putInt("THEME", 1).putInt("FOLDERCLNNO", 5).putInt("DOCKBKbkclr", 0x55FF0000)
            .putInt("IMGHEIGHT", 120).putInt("HOMEGESBACK", 0x22000000).putString("doubletap", "Notes, my own")
            .putBoolean("VALID_PASSWORD", true).putBoolean("SWIPE_TWO_FINGER", false).commit()

        // newFile creates the file empty inside the temporary folder, which the rule deletes after
        // the test.
        val file = folder.newFile("settings.aug")
        // Button 0 is the backup; its category list is confirmed with every category checked
        // before the picker result is sent back.
        pick(Robolectric.buildActivity(BackUpRestore::class.java).setup().get(), 0, Uri.fromFile(file), true)
        // A file Uri gives no name to show, so the screen tells of the saved backup in a toast.
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.bkup_success) }

        // A fresh install of the launcher on the same device.
        AppSettings.prefs.edit().clear().commit()
        // Clearing prefs, resetting every database and emptying filesDir together make the fresh
        // install. A different picture then becomes the wallpaper, so the pixel check shows that
        // the restore brought the old one back.
        db.resetAll(context, true)
        context.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        WallpaperStandIn.image = png(0)
        startHome()
        // Proves the wipe took effect before the restore.
        assertEquals(listOf<String>(), rows(db.lockDb, "SELECT name FROM lockedapps"))

        // The widget host's next allocated id will be 9, so the rebound widget's row must carry 9.
        shadowOf(AUGApplication.appWidgetHost).setAppWidgetIdToAllocate(9)
        restore(Uri.fromFile(file))
        // The category list comes after the file is read, so it is confirmed once restore() has
        // returned.
        confirmCategories()
        // What comes just before the app restarts: the success message.
        waitFor { dialogText() == context.getString(R.string.rstr_success) }

        // Rows of the dock (-1) and pages as pageid|x|spanx|pname|cname|wiid; app items carry
        // widget id -1.
        val home = rows(db.viewDb, "SELECT pageid,x,spanx,pname,cname,wiid FROM drag_drop_table WHERE pageid>=-1 ORDER BY pageid,x")
        assertTrue(home.toString(), home.contains("-1|3|1|com.example.notes|com.example.notes.Main|-1"))
        assertTrue(home.toString(), home.contains("0|1|1|com.example.notes|com.example.notes.Main|-1"))
        // The widget is bound again under a new id.
        assertTrue(home.toString(), home.contains("0|0|2|com.example.clock|!com.example.clock.ClockWidget|9"))
        assertEquals(listOf("$ownLabel|#Intent;S.q=a,b&c;end"), rows(db.viewDb, "SELECT label,intent FROM drag_drop_table WHERE pageid=-1 AND x=3"))
        assertEquals(ownLabel, AppFileStore.INSTANCE.getAppDrawerLabel(notes.packageName, notes.className))
        assertEquals(listOf("4|Tools"), rows(db.folderDb, "SELECT id,name FROM folder"))
        assertEquals(listOf("4|com.example.notes|com.example.notes.Main"), rows(db.folderDb, "SELECT id,pname,cname FROM folderapps"))
        assertTrue(GestureLibraries.fromFile(context.filesDir.toString() + "/geshome").apply { load() }.gestureEntries.contains(notesGesture))
        assertEquals(listOf("com.example.notes|com.example.notes.Main"), rows(db.swipeDb, "SELECT pname,cname FROM swipe WHERE type='doubletap'"))
        assertEquals(listOf("com.example.notes"), rows(db.lockDb, "SELECT name FROM lockedapps"))
        assertEquals(listOf("0|2468"), rows(db.passwordDb, "SELECT type,no FROM passwordhide"))
        assertEquals(listOf("com.example.clock|com.example.clock.Main"), rows(db.hideDb, "SELECT name,cla FROM hide"))
        val prefs = AppSettings.prefs
        assertEquals(listOf(1, 5, 0x55FF0000, 0x22000000), listOf("THEME", "FOLDERCLNNO", "DOCKBKbkclr", "HOMEGESBACK").map { prefs.getInt(it, 0) })
        assertEquals("Notes, my own", prefs.getString("doubletap", null))
        assertEquals(false, prefs.getBoolean("SWIPE_TWO_FINGER", true))
        assertEquals(true, prefs.getBoolean("VALID_PASSWORD", false))
        // The drawer's badge fits the restored icon height.
        assertEquals(120 / 4, prefs.getInt("UNREADBADGEAPPDRAWERRADIUS", 0))
        // Pixel (1,1) must have the colour of the picture taken before the wipe, not the one set
        // after it.
        assertEquals(-0xff0100, BitmapFactory.decodeByteArray(WallpaperStandIn.image, 0, WallpaperStandIn.image!!.size).getPixel(1, 1))
        // The home started again leaves the hidden app out of the drawer.
        startHome()
        // Notes sits in Tools and the clock app is hidden, so only the folder and the one other
        // app are pinned.
        assertEquals(listOf("Tools", "Gmail"), AppSettings.pinnedApps!!.map { it.title })
    }

    /**
     * Writes [text] Base64-encoded without padding into old.aug, the encoding the restore decodes.
     */
    private fun backupFile(text: String): Uri =
        Uri.fromFile(folder.newFile("old.aug").apply { writeText(Base64.encodeToString(text.toByteArray(), Base64.NO_PADDING)) })

    /**
     * Apart from VERSION=20, the text has the sections of a backup, so the version is the reason
     * it is refused.
     */
    @Test
    fun fileOfVersionTwentyIsRefusedAsNotValidVersion() {
        restore(backupFile("VERSION=20,height=1920,width=1080 <-[END]->[LOCKER]->items=com.example.notes[] <-[END]->"))
        assertEquals(context.getString(R.string.rstr_error_valid_version), dialogText())
    }

    /**
     * Decodes to text with no VERSION header, which the restore reports as a corrupted file.
     */
    @Test
    fun fileThatIsNotBase64OfABackupIsRefusedAsNotValidFile() {
        restore(backupFile("[HOME]->rowNo=5 <-[END]->"))
        assertEquals(context.getString(R.string.rstr_error_file_corrupted), dialogText())
    }

    @Test
    fun documentThatCanNotBeReadIsRefusedAsRestoreFailed() {
        // The file is never created, so opening it fails and the general restore error is shown.
        restore(Uri.fromFile(File(folder.root, "removed.aug")))
        assertEquals(context.getString(R.string.rstr_error_unknown), dialogText())
    }

    /**
     * The file itself is empty, so the refusal rests on the 11 MB size the provider reports; one
     * shown dialog means no second dialog follows the refusal.
     */
    @Test
    fun fileOverTenMegabytesIsRefusedWithOneDialog() {
        // Registers LargeDocuments under the authority that the content Uri names.
        Robolectric.setupContentProvider(LargeDocuments::class.java, "backup.documents")
        restore(Uri.parse("content://backup.documents/big.aug"))
        assertEquals(context.getString(R.string.rstr_error_file_size_max, "10"), dialogText())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
