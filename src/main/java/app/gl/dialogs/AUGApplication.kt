/*
 * Sets up process-wide state when the app starts. It registers itself in AppSettings before
 * initialising the prefs, then creates the widget manager and a host that wraps each widget in
 * MyAppWidgetHostView, and registers the receivers. The companion's lateinit fields, read through
 * AppWidgetServices, throw if used before onCreate.
 */
package app.gl.dialogs

import android.app.Application
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import g.app.gl.al.MyAppWidgetHostView

/** The launcher's process: its preferences, its widget host, and the receivers it keeps. */
class AUGApplication : Application() {
    val context: Context get() = this
    val appContext: Context get() = applicationContext

    override fun onCreate() {
        super.onCreate()
        AppSettings.augRepository = this
        AppSettings.initPrefs(this)
        appWidgetManager = AppWidgetManager.getInstance(this)
        appWidgetHost = object : AppWidgetHost(this, HOST_ID) {
            override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
                MyAppWidgetHostView(context)
        }
        ReceiverRegistry.instance.register(this)
    }

    object AppWidgetServices {
        /**
         * Getters rather than stored values, so each access reads the companion fields as they are
         * at that moment.
         */
        val host get() = appWidgetHost
        val manager get() = appWidgetManager
    }

    companion object {
        private const val HOST_ID = 1024
        lateinit var appWidgetManager: AppWidgetManager
        lateinit var appWidgetHost: AppWidgetHost

        @JvmField
        val widgetServices = AppWidgetServices
    }
}
