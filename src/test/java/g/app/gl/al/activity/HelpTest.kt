/*
 * Robolectric tests that drive the launcher's help and settings screens end to end: the tutorial
 * redirect on first launch, help topics that open either a video page or an animated list, the
 * feedback dialog that checks its text and builds a mail intent, and the pro check that answers
 * with a result. Each screen is built from the intent that the screen before it queued, which is
 * read from its shadow's started-activity queue. nextStartedActivity removes the intent it
 * returns, so every click's intent is read fresh. The tests share no state.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import app.gl.dialogs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    /**
     * The row view comes from the adapter rather than from the list's visible children, so rows
     * that are not laid out can be clicked too. performItemClick then fires the list's
     * OnItemClickListener, passing the position as both position and id.
     */
    private fun clickRow(list: ListView, position: Int) =
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())

    @Test
    fun firstStartOpensTheTutorialOnceAndNotAgain() {
        // The first home start must queue exactly StartHelper.
        val started = shadowOf(startHome()).nextStartedActivity
        assertEquals(StartHelper::class.java.name, started.component!!.className)
        // The helper is built from the queued intent itself, so it receives whatever extras home
        // put on it.
        val helper = Robolectric.buildActivity(StartHelper::class.java, started).setup().get()
        assertNotNull(helper.findViewById(R.id.goTutorial))

        // A second home start in the same test queues nothing, so the first start must have
        // recorded that the tutorial was offered; nextStartedActivity is null when the queue is
        // empty.
        assertNull(shadowOf(startHome()).nextStartedActivity)
    }

    @Test
    fun aHelpTopicOpensItsPage() {
        val helpHelper = Robolectric.buildActivity(HelpHelper::class.java).setup().get()
        val topics = helpHelper.findViewById<ListView>(R.id.list_view)
        // The topic positions clicked below depend on this count of twelve and on the order of the
        // rows.
        assertEquals(12, topics.adapter.count)

        // Topic 1: the gestures video (raw 0x7f110003) over its captions.
        clickRow(topics, 1)
        val video = Robolectric.buildActivity(Help::class.java, shadowOf(helpHelper).nextStartedActivity).setup().get()
        // The video must point at an android.resource URI under the app's package, so the expected
        // string changes whenever the raw resource's id changes.
        assertEquals("android.resource://g.app.gl.al/2131820547", shadowOf(video.findViewById<VideoView>(R.id.video)).videoURIString)
        val captions = video.findViewById<ListView>(R.id.help_list_view)
        val gestureCaptions = video.resources.getStringArray(R.array.how_to_use_gestue_help)
        // The captions list holds one row per entry of the string array, and the first row's
        // textView shows the first entry.
        assertEquals(gestureCaptions.size, captions.adapter.count)
        assertEquals(gestureCaptions[0], captions.getChildAt(0).findViewById<TextView>(R.id.textView).text)

        // Topic 9 (past the second home-menu topic): the basics list, its row 8 flashing.
        clickRow(topics, 9)
        val basics = Robolectric.buildActivity(Help::class.java, shadowOf(helpHelper).nextStartedActivity).setup().get()
        // The basics page has no video view at all.
        assertNull(basics.findViewById(R.id.video))
        val list = basics.findViewById<ListView>(R.id.help_list_view)
        // Advancing the main looper 250 ms runs the work posted up to then, which is what attaches
        // the flash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // getChildAt indexes visible children only, so the adapter position is shifted by
        // firstVisiblePosition; if the list shows position 3 first, row 8 is child 5.
        val row = { position: Int -> list.getChildAt(position - list.firstVisiblePosition) }
        // Exactly one animation is on row 8, and its neighbour has none.
        assertEquals(1, shadowOf(row(8)).animations.size)
        assertTrue(shadowOf(row(9)).animations.isEmpty())
    }

    @Test
    fun feedbackFormRefusesAnEmptyMessageAndMailsTheText() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The settings ListView is the first child of the content frame, which is the root of the
        // activity's own layout.
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The feedback row is found by matching adapter items against its string, not by a fixed
        // index, so reordering the settings rows does not break the test.
        clickRow(list, (0 until list.adapter.count).first { list.adapter.getItem(it) == settings.getString(R.string.feedback) })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val body = dialog.findViewById<EditText>(R.id.mail_body)

        dialog.findViewById<View>(R.id.email).performClick()
        // With an empty body, the click sets an error on the field, keeps the dialog open and
        // starts nothing.
        assertEquals(settings.getString(R.string.email_cant_empty), body.error.toString())
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(settings).nextStartedActivity)

        body.setText("The drawer is slow")
        dialog.findViewById<View>(R.id.email).performClick()
        assertFalse(dialog.isShowing)
        // The started intent wraps the mail intent in EXTRA_INTENT. The typed getParcelableExtra
        // overload needs API 33 or later.
        val mail = shadowOf(settings).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(settings.getString(R.string.feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body is the typed text, then a blank line, then an appended information block.
        // Passing the text as the assertion message prints it when the check fails.
        assertTrue(text, text.startsWith("The drawer is slow\n\n( Please don't remove this information"))
        // The information block must carry the API level line, which the assertion expects to read
        // 35.
        assertTrue(text, text.contains("Device Api : 35"))
    }

    @Test
    fun proCheckAnswersNotSuccessWithoutTheProApp() {
        // The explicit intent targets ClearDataComplete inside the app's own package and carries
        // the two string extras the check reads.
        val intent = Intent().setClassName("g.app.gl.al", ClearDataComplete::class.java.name).setPackage("g.app.gl.al")
            .putExtra("ISITTHECORRECTPROOWNER", "YES i'm contributed.makeAUGLpro@janedoe r")
            .putExtra("YESproPack", "YES i'm contributed.itsPro,&makeAUGLpro@janedoe r")
        val check = Robolectric.buildActivity(ClearDataComplete::class.java, intent).setup().get()
        // The activity finishes during setup with RESULT_OK, and its SUCCESS extra reads "not
        // success" even with these extras supplied.
        assertTrue(check.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(check).resultCode)
        assertEquals("not success", shadowOf(check).resultIntent.getStringExtra("SUCCESS"))
    }
}
