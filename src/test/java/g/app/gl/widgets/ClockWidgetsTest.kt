/*
 * Checks the clock layouts the two clock widget providers put out. Robolectric creates each
 * widget, and clocks collects every TextClock in the view so the 12-hour formats can be compared.
 */
package g.app.gl.widgets

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import app.gl.dialogs.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClockWidgetsTest {
    /**
     * Depth-first in child order, so the side clock's time comes before its date.
     */
    private fun clocks(view: View): List<TextClock> = when (view) {
        is TextClock -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { clocks(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theSideClockShowsTheTimeAndDateAndTheRoundClockTheTime() {
        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val side = widgets.getViewFor(widgets.createWidget(SideClockWidget::class.java, R.layout.widget_error))
        // format12Hour is a CharSequence, so it is turned into a String before comparing.
        assertEquals(listOf("h:mm", "EEEE, d MMMM"), clocks(side).map { it.format12Hour.toString() })
        val round = widgets.getViewFor(widgets.createWidget(CenterClockWidget::class.java, R.layout.widget_error))
        assertEquals(listOf("h:mm"), clocks(round).map { it.format12Hour.toString() })
    }
}
