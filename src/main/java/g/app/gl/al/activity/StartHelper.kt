/*
 * Runs a first-launch walkthrough: a welcome screen with an animated icon, then four stages that
 * each play a bundled video above a list of help strings, then a final list that pairs tips with
 * images. Control moves through the stage counter: gotoTutorial sets it to 1, each showNext call
 * advances it, and showCurrentStage picks a video stage for 1 to 4 or the basics layout after
 * that. setupWelcomeScreen measures the status bar, navigation bar, video height and list padding
 * into fields, and the later layouts reuse them, so it must run first. Back does nothing, and
 * stopping the activity finishes it.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import app.gl.dialogs.R
import app.gl.dialogs.AppSettings

import app.bitmap.IconLoader

import androidx.appcompat.app.AppCompatActivity

class StartHelper : AppCompatActivity() {

    //WELCOME SCREEN
    private var navigationBarHeight: Int = 0
    private var statusBarHeight: Int = 0
    /**
     * Navigation bar height plus 50dp. It is the bottom padding of every help list and the height
     * given to the navigation_bar view.
     */
    private var listBottomPadding: Int = 0
    /**
     * Six tenths of the screen height above the navigation bar, computed in setupWelcomeScreen.
     */
    private var videoHeight: Int = 0
    private var tutorialButton: TextView? = null
    private var buttonHost: LinearLayout? = null

    /**
     * Fills the size fields and animates the welcome icon. The buttons stay hidden until the icon
     * animation ends, and then they appear with the blink animation.
     */
    private fun setupWelcomeScreen() {
        navigationBarHeight = getNavigationBarHeight()
        statusBarHeight = getStatusBarHeight()
        // For example, with a 126px bar and density 3 (50dp becomes 150px), the padding is 276px.
        listBottomPadding = navigationBarHeight + dpToPx(50)

        val contentHost = findViewById<View>(R.id.content_host)
        // The window is laid out behind the system bars (see onCreate), so padding by their
        // heights keeps content clear of them.
        contentHost.setPadding(0, statusBarHeight, 0, navigationBarHeight)

        buttonHost = findViewById<View>(R.id.buttonHost) as LinearLayout
        tutorialButton = findViewById<View>(R.id.goTutorial) as TextView

        buttonHost!!.visibility = View.INVISIBLE
        tutorialButton!!.visibility = View.INVISIBLE

        val welcomeIcon = findViewById<View>(R.id.welcomeIcon) as ImageView
        val fadeInWelcome = AnimationUtils.loadAnimation(this, R.anim.welcome_anim)
        fadeInWelcome.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                buttonHost!!.visibility = View.VISIBLE
                buttonHost!!.startAnimation(AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink))
                tutorialButton!!.visibility = View.VISIBLE
                tutorialButton!!.startAnimation(AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink))
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        welcomeIcon.startAnimation(fadeInWelcome)

        val size = realScreenSize
        val h = size.y

        // Integer division happens before the multiply. With h = 2400 and a 126px bar, 2274 / 10 =
        // 227, and 227 * 6 = 1362.
        videoHeight = (h - navigationBarHeight) / 10 * 6
    }

    /**
     * Switches to the video layout before stage 1, because playVideo needs videoView to be set.
     */
    fun gotoTutorial(v: View) {
        setupVideoLayout()
        stage = 1
        showCurrentStage()
    }

    fun startHome(v: View) {
        finish()
    }

    fun skipTutorial(v: View) {
        finish()
    }
    //WELCOME SCREEN END

    //VIDEO
    private var videoView: VideoView? = null
    private var helpListView: ListView? = null
    private var helpTexts: Array<String>? = null
    private var helpItems: MutableList<HelpItem>? = null
    /**
     * 0 means the welcome screen, 1 to 4 are the video stages, and 5 is the basics list.
     */
    private var stage = 0
    private fun setupVideoLayout() {
        setContentView(R.layout.basic_help_summary)

        videoView = findViewById<View>(R.id.video) as VideoView
        helpListView = findViewById<View>(R.id.help_list_view) as ListView
        // The top padding moves the first row below the status bar and the video area, and the
        // bottom padding keeps the last rows above the navigation bar.
        helpListView!!.setPadding(0, videoHeight + statusBarHeight, 0, listBottomPadding)

        var params = findViewById<View>(R.id.navigation_bar).layoutParams
        params.height = listBottomPadding
        findViewById<View>(R.id.navigation_bar).layoutParams = params

        findViewById<View>(R.id.video_host).setPadding(0, statusBarHeight, 0, 0)

        params = videoView!!.layoutParams
        params.height = videoHeight
        videoView!!.layoutParams = params
    }

    private fun showCurrentStage() {
        when {
            stage == 0 -> return
            // Each stage from 1 to 4 plays its video, and playStageVideo then loads that stage's
            // help list.
            stage <= 4 -> playStageVideo()
            else -> showBasicsLayout()
        }
    }

    private fun advanceStage() {
        // The counter stops at 5. Going from 4 to 5 shows the basics layout once, and later
        // showNext calls do nothing.
        if (stage > 4) return
        stage++
        showCurrentStage()
    }

    private fun loadStageHelp() {
        // Any other stage returns early and leaves helpTexts and the list as they were.
        when (stage) {
            1 -> helpTexts = resources.getStringArray(R.array.open_app_drawer_help)
            2 -> helpTexts = resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> helpTexts = resources.getStringArray(R.array.contact_search_help)
            4 -> helpTexts = resources.getStringArray(R.array.home_menu_help)
            else -> return
        }
        buildTextItems()
        setupTextAdapter()
    }

    private inner class HelpItem {
        internal var text: String? = null
        internal var icon: Drawable? = null
    }

    private fun setupTextAdapter() {
        // A new adapter over helpItems is made for each stage, replacing the previous stage's
        // list.
        val adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_list_item, helpItems!!) {
            private var cachedText: TextView? = null

            override fun getCount(): Int {
                return super.getCount()
            }

            // Reuses convertView when one is given and inflates a help_list_item row only when
            // none is available. It then sets the row's text from helpItems at the same position.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var v = convertView
                if (v == null) {
                    val vi: LayoutInflater = LayoutInflater.from(this@StartHelper)
                    v = vi.inflate(R.layout.help_list_item, null, false)
                }

                try {
                    cachedText = v!!.findViewById<View>(R.id.textView) as TextView
                    cachedText!!.text = helpItems!![position].text
                } catch (e: Exception) {
                    // If filling the row throws, the error string is shown in place of the help
                    // text.
                    cachedText!!.setText(R.string.error)
                }

                return v!!
            }
        }
        helpListView!!.adapter = adapter
    }

    /**
     * Builds one text-only item per entry of helpTexts, in the same order.
     */
    private fun buildTextItems() {
        helpItems = ArrayList()
        for (text in helpTexts!!) {
            val item = HelpItem()
            item.text = text
            helpItems!!.add(item)
        }
    }

    /**
     * Pairs each help text with the image at the same index. images holds 12 entries, so helpTexts
     * may have at most 12 entries, or the loop goes out of bounds.
     */
    private fun buildImageItems() {
        helpItems = ArrayList()

        val images = intArrayOf(R.mipmap.basic_ges_new, R.mipmap.basic_ges_new, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add, R.mipmap.p_main_img, R.mipmap.hided_help_img
                , R.mipmap.owner_help_img, R.mipmap.owtogu_img, R.mipmap.long_icons, R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr)
        val imageCount = helpTexts!!.size
        val loader = IconLoader(this)
        for (i in 0 until imageCount) {
            val item = HelpItem()
            item.text = helpTexts!![i]
            item.icon = loader.getDrawable(images[i])
            helpItems!!.add(item)
        }
    }

    //BASIH LIST----------------------

    private fun setupBasicsList() {
        helpListView = findViewById<View>(R.id.help_list_view) as ListView
        helpListView!!.setPadding(0, statusBarHeight, 0, listBottomPadding)

        val adapter = object : ArrayAdapter<HelpItem>(this, R.layout.basics_list_item, helpItems!!) {
            private var cachedImage: ImageView? = null
            private var cachedTextBasics: TextView? = null

            // Each position gets its own view type, so a recycled row is only reused for that same
            // position. This keeps the extra views that row 1 makes visible from showing up in
            // other rows.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                var v = convertView
                if (v == null) {
                    val vi: LayoutInflater = LayoutInflater.from(this@StartHelper)
                    v = vi.inflate(R.layout.basics_list_item, null, false)
                }

                // Rows 0, 2, 3, 4 and 10 take no icon from helpItems, so the images at those
                // indexes are loaded but never shown.
                if (position != 0 && position != 2 && position != 3 && position != 4 && position != 10) {
                    try {
                        cachedImage = v!!.findViewById<View>(R.id.imageView) as ImageView
                        cachedImage!!.setImageDrawable(helpItems!![position].icon)
                    } catch (e: Exception) {
                        cachedImage!!.setImageResource(R.drawable.aug_launcher)
                    }

                }
                try {
                    cachedTextBasics = v!!.findViewById<View>(R.id.textView) as TextView
                    cachedTextBasics!!.text = helpItems!![position].text
                } catch (e: Exception) {
                    cachedTextBasics!!.setText(R.string.cant_load_text)
                }

                // Row 1 also shows a second image and the save-gesture text in views that are
                // otherwise left as inflated.
                if (position == 1) {
                    try {
                        cachedImage = v!!.findViewById<View>(R.id.imageView1) as ImageView
                        cachedImage!!.visibility = View.VISIBLE
                        cachedImage!!.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        cachedImage!!.setImageResource(R.drawable.aug_launcher)
                    }

                    try {
                        cachedTextBasics = v!!.findViewById<View>(R.id.textView1) as TextView
                        cachedTextBasics!!.visibility = View.VISIBLE
                        cachedTextBasics!!.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        cachedTextBasics!!.setText(R.string.cant_load_text)
                    }

                }
                return v!!
            }
        }
        helpListView!!.adapter = adapter
    }

    //BASIC HELP
    private fun setupBasicsItems() {
        val textsHelp = resources.getStringArray(R.array.basics_help)
        val length = textsHelp.size
        // One slot larger than basics_help so the trial notice can sit at index 0. For example, 11
        // basics strings give 12 entries, which matches the images array.
        helpTexts = Array(length + 1) { "" }
        helpTexts!![0] = getString(R.string.notify_trial)
        System.arraycopy(textsHelp, 0, helpTexts!!, 1, length)
        buildImageItems()
        setupBasicsList()
    }

    private fun showBasicsLayout() {
        // The basics layout gets the same navigation_bar height as the video layout, and
        // setupBasicsList then gives its list the same bottom padding.
        setContentView(R.layout.basics_help)

        val params = findViewById<View>(R.id.navigation_bar).layoutParams
        params.height = listBottomPadding
        findViewById<View>(R.id.navigation_bar).layoutParams = params
        setupBasicsItems()
    }

    private fun playStageVideo() {
        // Appending the integer raw resource id to this prefix forms an android.resource URI for
        // the bundled video.
        val vpath = "android.resource://" + this.packageName + "/"
        when (stage) {
            1 -> playVideo(vpath + R.raw.how_open_drawer)
            2 -> playVideo(vpath + R.raw.how_to_use_gesture)
            3 -> playVideo(vpath + R.raw.how_to_call_contact)
            4 -> playVideo(vpath + R.raw.show_home_menu)
            else -> return
        }
        loadStageHelp()
    }

    private fun playVideo(path: String) {
        videoView!!.setVideoURI(Uri.parse(path))
        videoView!!.requestFocus()
        videoView!!.start()
        // Starting the same player again when playback completes makes each stage video loop until
        // the stage changes.
        videoView!!.setOnCompletionListener { mp -> startPlayback(mp) }
        videoView!!.setOnErrorListener { mp, what, extra -> onVideoError(mp, what, extra) }
    }

    private fun startPlayback(mp: MediaPlayer?) {

        mp!!.start()
    }

    private fun onVideoError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Toast.makeText(this@StartHelper, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
        try {
            mp!!.stop()
        } catch (e: Exception) {
        }

        // Returning true marks the error as handled, so the completion listener does not run and
        // does not try to restart the player.
        return true
    }

    /**
     * Empty, so the system back action never closes the walkthrough.
     */
    override fun onBackPressed() {}

    fun showNext(v: View) {
        advanceStage()
    }

    //WELCOME SCREEN
    private fun getNavigationBarHeight(): Int {
        // A stored ISNAVINDISP value overrides the size comparison, and the comparison is used
        // only when no value is stored.
        val hasNav = AppSettings.prefs.getBoolean("ISNAVINDISP", hasNavigationBarOnScreen())
        if (!hasNav) return 0
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the dimension is not found, which gives a height of 0.
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0 // or do whatever you want when devices doesn't have a navbar
        }
    }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        // These flags let the window draw behind the status and navigation bars, which is why
        // layouts are padded by the measured bar heights.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
    }

    override fun onStart() {
        super.onStart()
        try {
            // The completion flag is written before anything is shown, so it is already set even
            // if the walkthrough is left early. Any exception while setting up finishes the
            // activity.
            AppSettings.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()

            setContentView(R.layout.welcome_screen)
            setupWelcomeScreen()
        } catch (e: Exception) {
            finish()
        }
    }

    protected override fun onStop() {
        super.onStop()
        // Finishing on stop means a walkthrough that is left is not resumed, and onStart always
        // rebuilds the welcome screen.
        finish()
    }

    //UTILITIES
    private val realScreenSize: Point
        get() {
            // Measures the full display, including the areas taken by system decorations.
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val disp = wm.defaultDisplay

            val realSize = Point()
            disp.getRealSize(realSize)
            return realSize
        }

    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // Converts density-independent pixels to pixels and truncates. For example, 50dp at
        // density 2.625 is 131.25, which becomes 131.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()
    }

    private val displaySize: Point
        get() {
            // Measures only the area left for the app, so it is smaller than realScreenSize
            // wherever the system bars take space.
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val disp = wm.defaultDisplay
            val screenSize = Point()
            disp.getSize(screenSize)
            return screenSize
        }

    private fun hasNavigationBarOnScreen(): Boolean {
        val usableSize = displaySize
        val realSize = realScreenSize
        // A shorter usable height means a bar at the bottom, and a narrower usable width means a
        // bar at the side, as in landscape.
        return if (usableSize.y < realSize.y) {
            true
        } else usableSize.x < realSize.x
    }

    private fun getStatusBarHeight(): Int {
        val result: Int

        val resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        } else {
            //fallback, only used when status bar height not retrived
            val defaultSize = (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 25 else 24) * getResources().getDisplayMetrics().density
            result = Math.ceil(defaultSize.toDouble()).toInt()
        }

        return result
    }
}
