/*
 * Builds the pick list once, at construction, from a copy of AppSettings.apps or from fixed
 * launcher actions, and shows it in a MultiListDialog with itself as listener. The selected index
 * goes back into that same list, so positions in the dialog and in items always match.
 */
package app.gl.dialogs

import android.content.Context

/**
 * A list to pick what a gesture opens: with [apps] the drawer's folders and apps (hidden apps
 * only while they are revealed), else the launcher's own actions. The pick goes to the listener
 * with the given which.
 */
class AppPickerDialog(private val context: Context, private val listener: OnPickListener, private val which: String, apps: Boolean) :
    MultiListDialog.Listener {
    /**
     * A null app list gives an empty picker; toList copies it, so later changes to the app list do
     * not shift the indices.
     */
    private val items: List<AppItem> = if (apps) AppSettings.apps.orEmpty().toList() else launcherActions()

    /**
     * The gesture keys put the label first (GestureHomeList shows the text before "[!na]" as the
     * entry's title, and HomeActivity.addDefaultGestures writes label, package, action), so the pick comes
     * as label, package and class in that order.
     */
    interface OnPickListener {
        fun onAppPicked(dialog: AppPickerDialog, packageName: String?, appName: String?, className: String?, whichone: String)
    }

    private fun launcherActions() = listOf(
        R.string.app_drawer to "g.app.gl.al.HomeActivity.AllApps",
        R.string.page_left to "g.app.gl.al.SWIPEPAGETOLEFT",
        R.string.page_right to "g.app.gl.al.SWIPEPAGETORIGHT",
        R.string.show_option to "g.app.gl.al.OPTIONS",
        R.string.contact_mode_small to "g.app.gl.al.CONTACT"
    ).map { (label, action) ->
        AppItem().apply {
            title = context.getString(label)
            // Launcher actions carry the base package where apps carry their own, and the action
            // string as class name.
            folderId = AppSettings.basePackage
            setClassName(action)
            iconDrawable = context.getDrawable(R.mipmap.ic_launcher)
        }
    }

    fun show() = MultiListDialog(context, this, items, -1, which).show()

    override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
        val item = items[index]
        listener.onAppPicked(this, item.title, item.folderId, item.className, whichone)
    }

    override fun onDismissRequested(dialog: MultiListDialog) {}
}
