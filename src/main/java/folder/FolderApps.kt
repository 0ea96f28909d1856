/*
 * Inserts one folderapps row directly, with bound arguments; other apps' positions are not
 * shifted, and no existing row is checked for.
 */
package folder

import app.bitmap.DatabaseManager

/** Adds apps to drawer folders. */
object FolderApps {
    /** Puts the app [pname]/[cname] into drawer folder [folderId] at [position]. */
    @JvmStatic
    fun addApp(folderId: Int, pname: String, cname: String, position: Int) {
        DatabaseManager.instance.folderDb.execSQL(
            "INSERT INTO folderapps(id,pname,cname,position) VALUES(?,?,?,?)", arrayOf<Any>(folderId, pname, cname, position)
        )
    }
}
