/*
 * Shows help pages chosen by the "which" intent extra: pages 1 to 4 play a looping raw video above
 * a text list, and page 5 swaps in a basics list of icons and texts. onCreate maps the extra to a
 * page and a row to highlight, then calls advancePage, which raises page by one and lets showPage
 * pick the video or the basics layout. The page, texts, items and selection fields are shared
 * state: texts must be filled before the build methods turn it into HelpItem rows, and the
 * adapters read items while drawing. The showNext and startHome methods take a View, as layout
 * click handlers do.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import app.bitmap.IconLoader
import app.bitmap.InstallerHelper
import base.BaseActivity
import app.gl.dialogs.R

class Help : BaseActivity() {

    /**
     * Strings for the current page; each one becomes the text of one HelpItem row.
     */
    private var texts: Array<String>? = null
    private var items: MutableList<HelpItem>? = null
    private var videoView: VideoView? = null
    private var listView: ListView? = null

    /**
     * 0 before the first advance, 1 to 4 for video pages, 5 for the basics list.
     */
    private var page = 0
    /**
     * Row of the basics list to scroll to and flash once; -1 when there is none.
     */
    private var selection = -1
    private var highlightDone = false
    private var videoHeight = 0

    /**
     * Only pages 1 to 4 have text arrays; any other page returns without touching the list.
     */
    private fun selectPageTexts() {
        when (page) {
            1 -> texts = resources.getStringArray(R.array.open_app_drawer_help)
            2 -> texts = resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> texts = resources.getStringArray(R.array.contact_search_help)
            4 -> texts = resources.getStringArray(R.array.home_menu_help)
            else -> return
        }
        buildTextItems()
        showTextList()
    }

    /**
     * Uses the listView found by setupSummaryLayout, so it must run after that layout is set.
     */
    private fun showTextList() {
        val adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_list_item, items!!) {

            private var textView: TextView? = null

            // One view type per row means a recycled row only comes back to the same position, so
            // no row shows another row's leftover views.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var row = convertView
                if (row == null) {
                    row = LayoutInflater.from(this@Help).inflate(R.layout.help_list_item, null, false)
                }
                try {
                    textView = row!!.findViewById<View>(R.id.textView) as TextView
                    textView!!.text = items!![position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.error)
                }
                return row!!
            }
        }

        listView!!.adapter = adapter
    }

    private fun buildTextItems() {
        items = ArrayList()
        for (text in texts!!) {
            val item = HelpItem()
            item.text = text
            items!!.add(item)
        }
    }

    private fun buildIconItems() {
        items = ArrayList()
        // Indexed by row, so the basics_help array may hold at most these 11 entries or icons[i]
        // throws.
        val icons = intArrayOf(
                R.mipmap.basic_ges_new, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add, R.mipmap.p_main_img, R.mipmap.hided_help_img,
                R.mipmap.owner_help_img, R.mipmap.owtogu_img, R.mipmap.long_icons,
                R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr
        )
        val count = texts!!.size
        val iconLoader = IconLoader(this)
        for (i in 0 until count) {
            val item = HelpItem()
            item.text = texts!![i]
            item.icon = iconLoader.getDrawable(icons[i])
            items!!.add(item)
        }
    }

    private fun showIconList() {
        listView = findViewById<View>(R.id.help_list_view) as ListView
        val adapter = object : ArrayAdapter<HelpItem>(this@Help, R.layout.basics_list_item, items!!) {

            private var iconView: ImageView? = null
            private var textView: TextView? = null

            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var row = convertView
                if (row == null) {
                    row = LayoutInflater.from(this@Help).inflate(R.layout.basics_list_item, null, false)
                }
                // Rows 1, 2, 3 and 9 keep the image from the layout rather than their entry in
                // icons.
                if (position != 1 && position != 2 && position != 3 && position != 9) {
                    try {
                        iconView = row!!.findViewById<View>(R.id.imageView) as ImageView
                        iconView!!.setImageDrawable(items!![position].icon)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.aug_launcher)
                    }
                }
                try {
                    textView = row!!.findViewById<View>(R.id.textView) as TextView
                    textView!!.text = items!![position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.cant_load_text)
                }
                // Only the first row reveals the second image and text of its layout; since rows
                // are never shared across positions, these stay off elsewhere.
                if (position == 0) {
                    try {
                        iconView = row!!.findViewById<View>(R.id.imageView1) as ImageView
                        iconView!!.visibility = View.VISIBLE
                        iconView!!.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.aug_launcher)
                    }
                    try {
                        textView = row!!.findViewById<View>(R.id.textView1) as TextView
                        textView!!.visibility = View.VISIBLE
                        textView!!.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        textView!!.setText(R.string.cant_load_text)
                    }
                }
                // highlightDone makes the flash happen once even though getView runs again on
                // every scroll; the animation itself runs 200 ms later on the main thread.
                if (position == selection) {
                    try {
                        if (!highlightDone) {
                            val host = row!!.findViewById<View>(R.id.basic_list_item_host)
                            InstallerHelper.createMainHandler().postDelayed({ highlightItem(host) }, 200L)
                            highlightDone = true
                        }
                    } catch (e: Exception) {
                        highlightDone = true
                    }
                }
                return row!!
            }

            private fun highlightItem(root: View) {
                root.startAnimation(AnimationUtils.loadAnimation(this@Help, R.anim.highlight_help))
                highlightDone = true
            }
        }

        listView!!.adapter = adapter
        listView!!.setSelection(selection)
    }

    /**
     * Page 0 shows nothing; advancePage always increments first, so it never passes 0 here.
     */
    private fun showPage() {
        if (page == 0) {
            return
        }
        if (page <= 4) {
            playPageVideo()
        } else {
            showBasicsLayout()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Each call moves one page: from pages 1 to 4 it goes on, and on page 5 it does nothing.
     */
    private fun advancePage() {
        if (page <= 4) {
            page++
            showPage()
        }
    }

    private fun playPageVideo() {
        var filePath: String
        when (page) {
            1 -> filePath = "/" + R.raw.how_open_drawer
            2 -> filePath = "/" + R.raw.how_to_use_gesture
            3 -> filePath = "/" + R.raw.how_to_call_contact
            4 -> filePath = "/" + R.raw.show_home_menu
            else -> return
        }
        filePath = "android.resource://" + packageName + filePath
        playVideo(filePath)
        selectPageTexts()
    }

    private fun playVideo(filePath: String) {
        videoView!!.setVideoURI(Uri.parse(filePath))
        videoView!!.requestFocus()
        videoView!!.start()
        // Restarting on completion keeps the video looping until the activity ends.
        videoView!!.setOnCompletionListener { mediaPlayer -> restartVideo(mediaPlayer) }
        videoView!!.setOnErrorListener { mediaPlayer, what, extra -> onVideoError(this@Help, mediaPlayer, what, extra) }
    }

    // Loops the video
    private fun restartVideo(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not go on to call the completion
     * listener, which would restart the failed video.
     */
    private fun onVideoError(activity: Help, mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        Toast.makeText(activity, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
        try {
            mediaPlayer.stop()
        } catch (e: Exception) {
            //Ignore
        }
        return true
    }

    private fun getScreenSize(): Point {
        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    private fun setupSummaryLayout() {
        setContentView(R.layout.basic_help_summary)
        videoView = findViewById<View>(R.id.video) as VideoView
        listView = findViewById<View>(R.id.help_list_view) as ListView
        // The list is padded down by the video height so its first row starts below the video,
        // which is given that same height.
        listView!!.setPadding(0, videoHeight, 0, 0)
        val lp = videoView!!.layoutParams
        lp.height = videoHeight
        videoView!!.layoutParams = lp
        findViewById<View>(R.id.navigation_bar).visibility = View.GONE
    }

    private fun showBasicsLayout() {
        setContentView(R.layout.basics_help)
        findViewById<View>(R.id.navigation_bar).visibility = View.GONE
        loadBasicsList()
    }

    private fun loadBasicsList() {
        texts = resources.getStringArray(R.array.basics_help)
        buildIconItems()
        showIconList()
    }

    fun startHome(v: View) {
        finish()
    }

    fun showNext(v: View) {
        advancePage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        page = intent.getIntExtra("which", 0)
        // Extras of 4 and above shift down by one, so 3 and 4 both open the home menu video, and 5
        // upward map to the basics rows below.
        if (page >= 4) {
            page--
        }
        // Basics list item to highlight for the requested page
        selection = when (page) {
            // For example, an extra of 9 becomes page 8 and row 8; pages below 4 highlight
            // nothing.
            4 -> 0
            5 -> 4
            6 -> 5
            7 -> 6
            8 -> 8
            9 -> 9
            10 -> 10
            else -> -1
        }
        highlightDone = false
        // Every page past 4 becomes 4 so the single advance below lands on the basics list at page
        // 5.
        if (page > 4) {
            page = 4
        }
        // The video takes six tenths of the screen height: 1920 px gives 192 * 6 = 1152.
        videoHeight = (getScreenSize().y / 10) * 6
        // Only video pages need the summary layout; the basics layout is set later by showPage.
        if (page < 4) {
            setupSummaryLayout()
        }
        advancePage()
    }

    /**
     * One list row: an optional icon and its text.
     */
    private inner class HelpItem {

        var icon: Drawable? = null
        var text: String? = null

    }

}
