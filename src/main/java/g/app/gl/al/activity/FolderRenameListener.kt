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
            val dialog = HomeActivity.getRenameDialog(activity)!!
            dialog.setInputError(activity.getString(R.string.folder_name_rule))
            return false
        }
        val name = if (text == "") activity.getString(R.string.folder_no_name) else text
        // Doubling quotes keeps the name inside the SQL literal: Bob's becomes Bob''s.
        val escapedName = name.replace("'", "''")

        activity.showFolderName(name)

        // Home folders are renamed in drag_drop_table by pname, drawer folders in folder by id.
        if (HomeActivity.isHomeFolderId(AppSettings.selectedName!!)) {
            val query = "UPDATE drag_drop_table SET label='$escapedName' WHERE pname='" + AppSettings.selectedName + "'"
            DatabaseManager.viewDb.execSQL(query)
            HomeActivity.refreshSelectedFolderIcon(activity)
        } else {
            val query = "UPDATE folder SET name='$escapedName' WHERE id=" + AppSettings.selectedName
            DatabaseManager.folderDb.execSQL(query)
            HomeActivity.reloadFolderLists(activity)
            AppSettings.homeScreen!!.updateDrawerApp(AppSettings.selectedName!!, AppSettings.folderAction, null, name, false)
        }
        HomeActivity.reloadDrawer(activity)

        return true
    }
}
