/*
 * Lets the user pick a gallery image, pan, pinch-zoom and rotate it inside an ImageView, then
 * saves what is visible as the wallpaper, an owner or guest picture, or a custom icon for a home
 * or drawer item. onCreate checks the storage permission, then initViews picks the layout and mode
 * from intent extras and, after the first layout pass, records the view size and launches the
 * picker. onActivityResult decodes a downsampled image into the companion bitmap, which
 * updateMatrix scales to fill the view. onTouch and rotateImage rebuild the shared matrix from
 * scale, offsets and rotationAngle. onCropImageButton captures the view on a worker thread, and
 * ResultCallback brings the outcome back to the UI thread.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import app.bitmap.DatabaseManager
import app.cache.AppFileStore
import app.home.drag.ItemInfo

import androidx.appcompat.app.AppCompatActivity

import app.gl.dialogs.AppSettings
import app.gl.dialogs.ConfirmDialog
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.FolderIconLoader
import app.gl.dialogs.HomeFolderIconLoader
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.R

import gesture.TwoFingerDetector

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.math.max

class WallpaperSet : AppCompatActivity(), View.OnTouchListener {

    private var imageView: ImageView? = null

    private var progressDialog: ProgressDialog? = null
    /**
     * Pan offsets in pixels, accumulated by DragListener; onTouch keeps each between a
     * non-positive limit and 0 so the image edges never move inside the view, and updateMatrix
     * resets both to 0.
     */
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    /**
     * Image extent compared against viewWidth and viewHeight; updateMatrix fills these crossed
     * with the bitmap sides (scaledWidth takes bitmapHeight when not rotated), matching the
     * crossed order in which setViewSize is called, so each comparison pairs the same screen axis.
     */
    private var scaledWidth: Int = 0
    private var scaledHeight: Int = 0

    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: TwoFingerDetector? = null
    private var preferences: SharedPreferences? = null

    /**
     * True only for 90 or 270 degrees, where the rotated image's bounding box is shifted and needs
     * the rotationOffset correction.
     */
    private var rotated: Boolean = false
    private var rotationOffsetY: Float = 0f
    private var rotationOffsetX: Float = 0f
    private var bitmapHeight: Int = 0
    private var bitmapWidth: Int = 0
    /**
     * Cycles through 0, 90, 180 and 270 in rotateImage.
     */
    private var rotationAngle: Float = 0f
    /**
     * Scale at which the image just fills the view, computed in updateMatrix; onTouch never lets
     * scale drop below it.
     */
    private var minScale: Float = 0f
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    private var translationX: Float = 0f
    private var translationY: Float = 0f
    private var infoDialog: ConfirmDialog? = null
    private var resultCallback: ResultCallback? = null
    /**
     * One of "wallpaper", "owner", "guest" or "DIY" once initViews has run; saveImage and the
     * success callback branch on it.
     */
    private var mode = ""
    private var matrix: Matrix? = Matrix()
    private var scale: Float = 1f
    private val pickImageRequestCode = 1
    private var source: String? = ""
    private val diyIconInfo = ItemInfo()
    /**
     * Default label, replaced by the "label" extra in DIY mode and saved with the icon when the
     * item is not from drag and drop.
     */
    private var label: String? = AppSettings.bracketBang
    private val permissionRequestCode = 500

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * Multiplies the running scale by each gesture step; the result is only clamped later in
         * onTouch.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale *= detector.scaleFactor
            return true
        }
    }

    private inner class DragListener : TwoFingerDetector.TwoFingerListener() {

        /**
         * Adds the detector's focusDelta to the pan offsets; onTouch clamps them afterwards.
         */
        override fun onMove(detector: TwoFingerDetector): Boolean {
            val delta: PointF = detector.focusDelta
            offsetX += delta.x
            offsetY += delta.y
            return true
        }
    }

    /**
     * Reports the background crop's outcome; both implementations in onCropImageButton switch back
     * to the UI thread before touching views.
     */
    interface ResultCallback {
        fun onSuccess()

        fun onFailure()
    }

    @Throws(IOException::class)
    private fun loadImage(uri: Uri) {
        // Requests a bitmap near the ImageView's size, so the view must already be laid out; this
        // runs only after the global layout listener has launched the picker.
        bitmap = decodeSampledBitmap(uri, imageView!!.width, imageView!!.height)
        if (bitmap == null) {
            // A failed decode leaves the activity open so the user can choose another image.
            showInfoDialog(R.string.cant_decode_img_select_less_size)
            return
        }
        imageView!!.setImageBitmap(bitmap)
        // Fits the new bitmap to the view and resets pan and zoom.
        updateMatrix()
    }

    /**
     * Returns the largest power of two that keeps both halved sides at or above the requested
     * size. Example: a 4000x3000 image with 1000x700 requested has halves 2000x1500; 1 and 2 pass
     * the test, 4 gives 500x375 and fails, so the loop ends at 4 and decodes 1000x750.
     */
    private fun calculateSampleSize(opts: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1

        val (height: Int, width: Int) = opts.outHeight to opts.outWidth

        // An image already no larger than the request on both sides is decoded at full size
        // (sample 1).
        if (height > reqHeight || width > reqWidth) {
            val halfWidth = width / 2
            val halfHeight = height / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    @Throws(IOException::class)
    private fun decodeSampledBitmap(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        // First pass reads only the dimensions into options without allocating pixels.
        options.inJustDecodeBounds = true
        var inputStream: InputStream? = contentResolver.openInputStream(uri)
        BitmapFactory.decodeStream(inputStream, null /*Rect*/, options)
        inputStream?.close()
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false

        // The first stream was consumed by the bounds pass, so the content is opened again for the
        // real decode.
        inputStream = contentResolver.openInputStream(uri)
        // Null when the data cannot be decoded as an image.
        val result = BitmapFactory.decodeStream(inputStream, null, options)
        inputStream?.close()
        return result
    }

    /**
     * Only the width and height of the on-screen visible area are used by the caller.
     */
    private fun getVisibleRect(view: View): Rect {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Encodes the shared bitmap as PNG at quality 100 (PNG ignores the quality value); returns
     * null when no bitmap is loaded.
     */
    private fun getBitmapBytes(): ByteArray? {
        if (bitmap == null) return null
        val stream = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Looks up the system status_bar_height dimension by name and falls back to 0 when the
     * resource is absent.
     */
    private val statusBarHeight: Int
        get() {
            val resources: Resources = resources
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            var result = 0
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * True when the edited item's className equals AppSettings.folderAction; the success callback
     * then clears that item's cached folder icon.
     */
    private fun isIconInDatabase(): Boolean {
        return diyIconInfo.className == AppSettings.folderAction
    }

    /**
     * True when the "from" extra matched AppSettings.homeKey; such items are stored by id in
     * drag_drop_table instead of by package and class.
     */
    private fun isFromDragDrop(): Boolean {
        return (source == AppSettings.homeKey)
    }

    /**
     * Runs on a worker thread. The drawing cache holds the view as drawn through the current
     * matrix, so the saved image is exactly the visible crop. Any exception, including from
     * saving, is logged and reported through onFailure.
     */
    private fun cropInBackground() {
        try {
            bitmap = imageView!!.getDrawingCache(true)
            saveImage()

            // Releases the cache after saving; the shared bitmap is cleared so it does not outlive
            // the save.
            imageView!!.isDrawingCacheEnabled = false
            bitmap = null

            resultCallback!!.onSuccess()
        } catch (exception: Exception) {
            ErrorLogger.instance.logError(exception)
            resultCallback!!.onFailure()
        }
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
    }

    /**
     * Picks the scale that just covers the view. Each ratio reduces to view size divided by image
     * size minus 1, and 1 is added back. Example: view 1080x1920 and a 1000x1000 bitmap give 0.08
     * and 0.92, so scale is 1.92 and the shorter axis overflows. Rotation is about the centre of
     * the scaled bitmap.
     */
    private fun updateMatrix() {
        bitmapHeight = bitmap!!.height
        bitmapWidth = bitmap!!.width
        rotated = rotationAngle == 90f || rotationAngle == 270f
        scaledWidth = if (rotated) bitmapWidth else bitmapHeight
        scaledHeight = if (rotated) bitmapHeight else bitmapWidth
        val heightRatio = (viewHeight.toDouble() - scaledHeight.toDouble()) /
            (scaledHeight.toDouble() / 100.0)
        val scaleY = heightRatio / 100.0
        val widthRatio = (viewWidth.toDouble() - scaledWidth.toDouble()) /
            (scaledWidth.toDouble() / 100.0)
        val scaleX = widthRatio / 100.0
        scale = (max(scaleY, scaleX) + 1).toFloat()
        minScale = scale
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        matrix!!.postRotate(
            rotationAngle,
            bitmapWidth * scale / 2f,
            bitmapHeight * scale / 2f
        )
        offsetX = 0f
        offsetY = 0f
        if (rotated) {
            // A 90 or 270 degree turn about the centre moves the box's top-left corner to
            // ((Ws-Hs)/2, (Hs-Ws)/2). Translating by the negated offsets returns it to the origin.
            // Example: W=400, H=200, s=1 gives rotationOffsetY=-100 and a translation of (-100,
            // 100).
            rotationOffsetY = (bitmapHeight * scale - bitmapWidth * scale) / 2f
            rotationOffsetX = -rotationOffsetY
            matrix!!.postTranslate(-rotationOffsetX, -rotationOffsetY)
        } else {
            matrix!!.postTranslate(0f, 0f)
        }
        imageView!!.imageMatrix = matrix
    }

    private fun setViewSize(w: Int, h: Int) {
        viewWidth = w
        viewHeight = h
    }

    /**
     * Wallpaper and DIY modes return early. Owner and guest always rewrite their PNG file, then
     * set the matching flag preference to true only if it is not already true. Any other mode
     * saves nothing.
     */
    @Throws(IOException::class)
    private fun saveImage() {
        val preference: String
        when (mode) {
            "wallpaper" -> {
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                // Passes viewHeight then viewWidth, in the same crossed order in which setViewSize
                // filled them.
                wallpaperManager.suggestDesiredDimensions(viewHeight, viewWidth)
                wallpaperManager.setBitmap(bitmap)
                return
            }
            "DIY" -> {
                saveDiyIcon()
                return
            }
            "guest" -> {
                saveToInternalFile("guestimg")
                preference = "GUESTIMG"
                if (preferences!!.getBoolean(preference, false)) {
                    return
                }
            }
            "owner" -> {
                saveToInternalFile("ownerimg")
                preference = "OWNERIMG"
                if (preferences!!.getBoolean(preference, false)) {
                    return
                }
            }
            else -> {
                return
            }
        }
        // Reached only from the owner and guest branches, which are the only ones that assign
        // preference.
        preferences!!.edit().putBoolean(preference, true).apply()
    }

    private fun saveDiyIcon() {
        // Bytes are taken before the null check, so currentIconBytes becomes null when nothing is
        // loaded.
        diyIconInfo.currentIconBytes = getBitmapBytes()
        if (bitmap == null) return
        if (isFromDragDrop()) {
            val values = ContentValues()
            val id = diyIconInfo.id
            values.put("current_icon", diyIconInfo.currentIconBytes)
            // Replaces only the current_icon column of the row whose id came in through the "id"
            // extra.
            DatabaseManager.viewDb.update(
                "drag_drop_table",
                values,
                "id=?",
                arrayOf(id.toString())
            )
        } else {
            // Launcher items are keyed by package and class name, which must both have come in as
            // extras.
            AppFileStore.INSTANCE.saveLabel(
                diyIconInfo.packageName!!,
                diyIconInfo.className!!,
                label
            )
            AppFileStore.INSTANCE.saveIcon(
                diyIconInfo.packageName!!,
                diyIconInfo.className!!,
                bitmap
            )
        }
    }

    /**
     * extr travels through the dialog back into onResult. "wallpaper_permission" re-asks for
     * storage access; any other value opens this app's system settings page. Declining leaves
     * through onBackPressed, and the dialog cannot be cancelled, so the user must choose.
     */
    private fun showPermissionDialog(text: String, title: String, extr: String) {
        infoDialog?.dismiss()
        infoDialog = ConfirmDialog(this, object : ConfirmDialog.ResultListener {
            override fun onResult(dialog: ConfirmDialog, isConfirmed: Boolean, extra: String) {
                if (isConfirmed) {
                    if (extra == "wallpaper_permission") {
                        requestStoragePermission()
                    } else {
                        val packageUri = Uri.parse("package:$packageName")
                        // Open app details
                        val settingsIntent =
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
                        startActivity(settingsIntent)
                    }
                } else {
                    onBackPressed()
                }
            }
        }, text, title, extr)
        infoDialog!!.setCancelable(false)
        infoDialog!!.show()
    }

    @Throws(IOException::class)
    private fun saveToInternalFile(filename: String) {
        val outputStream: FileOutputStream = openFileOutput(filename, Context.MODE_PRIVATE)
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        outputStream.flush()
        outputStream.close()
    }

    private fun showInfoDialog(errorMessageId: Int) {
        val errorMessage: String = getString(errorMessageId)
        // The decode error gets "wallpaper_not_exit", so confirming it keeps the activity open for
        // another pick; every other message finishes the activity when confirmed.
        val extra = if (errorMessageId ==
            R.string.cant_decode_img_select_less_size
        ) "wallpaper_not_exit" else "wallpaper_exit"

        if (infoDialog != null) infoDialog!!.dismiss()
        infoDialog = ConfirmDialog(this, object : ConfirmDialog.ResultListener {
            override fun onResult(dialog: ConfirmDialog, isConfirmed: Boolean, extra: String) {
                if (isConfirmed && extra == "wallpaper_exit") {
                    finish()
                }
            }
        }, errorMessage, getString(R.string.info), extra)
        infoDialog!!.show()
    }

    private fun initViews() {
        // Without mounted external storage no layout is set and the picker never opens.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            showInfoDialog(R.string.mount_media_if_not_mounted)
            return
        }
        val extras: Bundle? = intent.extras
        if (extras != null) {
            // The "which" extra picks the layout and mode; a missing or unknown value falls back
            // to wallpaper mode.
            if (extras.getString("which") == "OWNER") {
                setContentView(R.layout.activity_crop_face)
                mode = "owner"
            } else if (extras.getString("which") == "GUEST") {
                setContentView(R.layout.activity_crop_face)
                mode = "guest"
            } else if (extras.getString("which") == "DIYicon") {
                setContentView(R.layout.activity_crop_face)
                // The face hint text is hidden for icon editing.
                findViewById<View>(R.id.crop_face_text).visibility = View.GONE
                mode = "DIY"
                diyIconInfo.packageName = extras.getString("packageName")
                diyIconInfo.className = extras.getString("className")
                diyIconInfo.label = extras.getString("currentLabel")
                source = extras.getString("from")
                label = extras.getString("label")
                diyIconInfo.id = extras.getInt("id", 0)
            } else {
                setContentView(R.layout.activity_crop)
                mode = "wallpaper"
            }
        } else {
            setContentView(R.layout.activity_crop)
            mode = "wallpaper"
        }

        val controlsHost = findViewById<View>(R.id.controls_host) as RelativeLayout
        val relParams: RelativeLayout.LayoutParams =
            controlsHost.layoutParams as RelativeLayout.LayoutParams
        // Pushes the controls below the translucent status bar with a small gap.
        relParams.setMargins(0, statusBarHeight + 5, 0, 0)
        controlsHost.layoutParams = relParams

        imageView = findViewById<View>(R.id.cp_img) as ImageView
        // Sizes are only known after layout, so the visible size is read here once and the
        // listener removes itself. The picker is launched only after this, which keeps
        // updateMatrix from seeing zero view sizes.
        imageView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                var size = getVisibleRect(imageView!!)

                // Height is passed first, so viewWidth receives the visible height and viewHeight
                // the width, matching the crossed scaledWidth and scaledHeight used in
                // updateMatrix and onTouch.
                setViewSize(size.height(), size.width())

                val freeSpace = AppSettings.checkFreeSpace(this@WallpaperSet, 5242880)
                // checkFreeSpace returns a string: "true" opens the picker, "false" asks the user
                // to free memory, and anything else asks them to mount storage.
                if (freeSpace == "true") {
                    onChangeImageButton(null)
                } else showInfoDialog(if (freeSpace == "false") {
                    R.string.free_memory_and_try_again
                } else {
                    R.string.mount_internal_if_not_mounted
                })
                imageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        imageView!!.setOnTouchListener(this)
        scaleDetector = ScaleGestureDetector(applicationContext, ScaleListener())
        gestureDetector = TwoFingerDetector(applicationContext, DragListener())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, such as a cancelled picker, closes the activity.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                pickImageRequestCode -> try {
                    // Any failure, including a missing result URI, is logged and shown as a
                    // generic error instead of crashing.
                    loadImage(data!!.data!!)
                } catch (exception: Throwable) {
                    ErrorLogger.instance.logError(exception)
                    showInfoDialog(R.string.cant_operate_inform_us)
                }
            }
        } else {
            finish()
        }
    }

    fun onChangeImageButton(v: View?) {
        try {
            val pickImageIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Throws when no app can handle the pick request; the user is then told by a toast and
            // the activity stays on the empty view.
            startActivityForResult(pickImageIntent, pickImageRequestCode)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.no_activity_to_select_wallpaper, Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        // Placeholder layout until storage permission is settled; initViews sets the real one.
        setContentView(R.layout.plain)
        preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                val detail = String.format(
                    getString(R.string.request_permission_with_detail),
                    getString(R.string.reason_permission_storage)
                )
                showPermissionDialog(detail, getString(R.string.permission_needed), "wallpaper_permission")
            } else {
                requestStoragePermission()
            }
        } else initViews()
    }

    fun onCropImageButton(v: View) {
        // The callback is set before the worker starts, since cropInBackground dereferences it.
        resultCallback = object : ResultCallback {
            override fun onSuccess() {
                runOnUiThread {
                    progressDialog!!.dismiss()
                    if (mode == "DIY") {
                        // For DIY icons, a matching cached folder icon is dropped first so the
                        // home screen redraws with the new image. The home item or drawer app is
                        // then updated in place. AppSettings.homeScreen must be non-null here.
                        if (isIconInDatabase()) {
                            if (isFromDragDrop()) {
                                val loader = HomeFolderIconLoader()
                                loader.removeCached(diyIconInfo.packageName!!)
                            } else {
                                val loader = FolderIconLoader()
                                loader.removeFolderIcon(diyIconInfo.packageName!!)
                            }
                        }
                        if (isFromDragDrop()) {
                            AppSettings.homeScreen!!.updateHomeItem(
                                diyIconInfo.id,
                                diyIconInfo.currentIconBytes, diyIconInfo.label!!, true
                            )
                        } else {
                            AppSettings.homeScreen!!.updateDrawerApp(
                                diyIconInfo.packageName!!,
                                diyIconInfo.className!!,
                                ThemeHelper.bytesToDefaultDrawable(diyIconInfo.currentIconBytes), diyIconInfo.label!!, true
                            )
                        }
                    } else if (mode == "owner" || mode == "guest") {
                        AppSettings.homeScreen!!.showMenu()
                    }
                    finish()
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    progressDialog!!.dismiss()
                    showInfoDialog(R.string.try_again_please)
                }
            }
        }

        progressDialog = ProgressDialog(v.context)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getString(R.string.just_a_moment))
        progressDialog!!.show()
        // The cache is built on the UI thread before the worker reads it; the progress dialog
        // cannot be cancelled, so no touch changes the matrix meanwhile.
        imageView!!.buildDrawingCache(true)
        imageView!!.isDrawingCacheEnabled = true
        Thread(Runnable { cropInBackground() }).start()
    }

    override fun onDestroy() {
        // The bitmap lives in the companion object and would otherwise outlast this activity.
        bitmap = null
        scaleDetector = null
        gestureDetector = null
        matrix = null
        super.onDestroy()
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        // Later reads of intent see the newest one, but the mode is chosen only when initViews
        // runs.
        setIntent(newIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initViews()
            } else {
                val message =
                    getString(R.string.storage_deny_toast)
                showPermissionDialog(
                    message,
                    getString(R.string.no_permission),
                    "wallpaper_permission_allow"
                )
            }
        }
    }

    /**
     * Both detectors see every event. Scale is then held between minScale and 10, and each offset
     * is held between its limit and 0. A limit is the view extent minus the scaled image extent,
     * capped at 0. Example: a 1080-pixel axis and a 1500-pixel scaled image allow offsets from
     * -420 to 0.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) return false
        scaleDetector!!.onTouchEvent(event)
        gestureDetector!!.onTouchEvent(event)
        if (scale > 10.0f) scale = 10.0f
        scale = max(minScale, scale)
        var limitX = viewWidth - (scaledWidth * scale).toInt()
        var limitY = viewHeight - (scaledHeight * scale).toInt()
        if (limitY > 0) limitY = 0
        if (limitX > 0) limitX = 0
        // offsetX is bounded by limitY, and offsetY by limitX, because the view and image extents
        // were stored with crossed axis names.
        if (offsetX < limitY) offsetX = limitY.toFloat()
        else if (offsetX > 0) offsetX = 0f
        if (offsetY < limitX) offsetY = limitX.toFloat()
        else if (offsetY > 0) offsetY = 0f
        if (rotated) {
            // Same rotation correction as in updateMatrix, recomputed because scale may have
            // changed.
            rotationOffsetY = (("$bitmapHeight".toDouble() * "$scale".toDouble() -
                "$bitmapWidth".toDouble() * "$scale".toDouble()) / "2".toDouble()).toFloat()
            rotationOffsetX = -rotationOffsetY
            translationX = offsetX - rotationOffsetX
            translationY = offsetY - rotationOffsetY
        } else {
            translationX = offsetX
            translationY = offsetY
        }
        // The matrix is rebuilt from scratch on every event, so scale, rotation and translation
        // never accumulate drift.
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        matrix!!.postRotate(
            rotationAngle,
            bitmapWidth * scale / 2,
            bitmapHeight * scale / 2
        )
        matrix!!.postTranslate(translationX, translationY)
        imageView!!.imageMatrix = matrix
        return true
    }

    /**
     * Each tap adds 90 degrees and wraps to 0 at 360. updateMatrix then refits the image and
     * clears any pan and zoom.
     */
    fun rotateImage(view: View) {
        if (bitmap == null) return
        rotationAngle += 90f
        rotationAngle = if (rotationAngle >= 360f) 0f else rotationAngle
        updateMatrix()
    }

    companion object {

        /**
         * Shared by every instance of the activity and the worker thread; written by loading and
         * cropping and cleared on destroy.
         */
        private var bitmap: Bitmap? = null
    }
}
