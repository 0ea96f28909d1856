/*
 * Both providers push one fixed layout to every widget id on each update and set nothing in it, so
 * all they show comes from that layout.
 */
package g.app.gl.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import app.gl.dialogs.R

/** The launcher's side clock widget (4×2 in the widget picker): the time and the date. */
class SideClockWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        manager.updateAppWidget(ids, RemoteViews(context.packageName, R.layout.side_clock_widget))
}

/** The launcher's round clock widget (2×2 in the widget picker): the time in a circle. */
class CenterClockWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        manager.updateAppWidget(ids, RemoteViews(context.packageName, R.layout.center_clock_widget))
}
