package g.app.gl.al.activity

import app.bitmap.DatabaseManager
import app.gl.dialogs.AppSettings
import app.gl.dialogs.NameInputDialog
import app.gl.dialogs.R

// Rename folder listener
class FolderRenameListener internal constructor(private val originalName: String, private val activity: HomeActivity) : NameInputDialog.NameInputListener {

    /**
     * Same name: nothing is written and true is returned.
     */
    override fun onNameConfirmed(text: String): Boolean {
        if (originalName == text) {
            // case when name is same
            return true
        }
        // Names with '[', ']' or '!' get an input error and false.
        if (text.contains("[") || text.contains("]") || text.contains("!")) {
            // case when folder name has invalid character
            val dialog = HomeActivity.getPageAdapter(activity)!!
            dialog.setInputError(activity.getString(R.string.folder_name_rule))
            return false
        }
        val name = if (text == "") activity.getString(R.string.folder_no_name) else text
        // Doubling quotes keeps the name inside the SQL literal: Bob's becomes Bob''s.
        val pendingAction = name.replace("'", "''")

        activity.setPendingAction(name)

        // Special ids are renamed in drag_drop_table by pname, others in folder by id.
        if (HomeActivity.isSpecialId(AppSettings.selectedName!!)) {
            val query = "UPDATE drag_drop_table SET label='$pendingAction' WHERE pname='" + AppSettings.selectedName + "'"
            DatabaseManager.viewDb.execSQL(query)
            HomeActivity.hideAppsList(activity)
        } else {
            val query = "UPDATE folder SET name='$pendingAction' WHERE id=" + AppSettings.selectedName
            DatabaseManager.folderDb.execSQL(query)
            HomeActivity.triggerRefresh(activity)
            AppSettings.homeScreen!!.updateDrawerApp(AppSettings.selectedName!!, AppSettings.folderAction, null, name, false)
        }
        HomeActivity.refreshAppsList(activity)

        return true
    }
}
