/*
 * Reads a folder's members in their stored order, takes the moved app out of that list, reinserts
 * it at its new index and rewrites every member's place. The folder kind, chosen by isHomeFolderId
 * on the app's row, decides which database, table and key are used. Nothing is written if the app
 * is not found among the members.
 */
package folder

import app.bitmap.DatabaseManager
import app.gl.dialogs.AppItem
import g.app.gl.al.activity.HomeActivity

/** Stores the order of a folder's apps after one of them is dropped at a new place. */
object FolderOrder {
    /**
     * Stores [app] at its place (its column) in its folder (its row): the folder's other apps keep
     * their order around it, and every place is written again as 0, 1, 2, ... A home folder keeps
     * the places in drag_drop_table's x, a drawer folder in folderapps' position.
     */
    @JvmStatic
    fun storePlace(app: AppItem) {
        val folderId = app.row.toString()
        val home = HomeActivity.isHomeFolderId(folderId)
        val db = if (home) DatabaseManager.instance.viewDb else DatabaseManager.instance.folderDb
        // The home query pads with an empty second column so that both kinds yield pairs of the
        // same shape.
        val query = if (home) "SELECT id,'' FROM drag_drop_table WHERE pageid=? ORDER BY x ASC" else "SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position ASC"
        val rows = db.rawQuery(query, arrayOf(folderId)).use {
            val rows = ArrayList<Pair<String, String>>()
            while (it.moveToNext()) rows.add(it.getString(0) to it.getString(1))
            rows
        }
        // A home member is matched by its item id paired with the empty string, as the query
        // returns it; a drawer member is matched by package and class.
        val own = if (home) app.index.toString() to "" else app.folderId.orEmpty() to app.className.orEmpty()
        // remove drops only the first equal pair, and a miss returns before anything is rewritten.
        if (!rows.remove(own)) return
        // The column is clamped, so one past the end appends: with three other apps left, column 7
        // becomes index 3.
        rows.add(app.column.coerceIn(0, rows.size), own)
        // Every member is rewritten, which closes any gaps in the old numbering.
        rows.forEachIndexed { place, (a, b) ->
            if (home) db.execSQL("UPDATE drag_drop_table SET x=? WHERE id=?", arrayOf<Any>(place, a))
            else db.execSQL("UPDATE folderapps SET position=? WHERE id=? AND pname=? AND cname=?", arrayOf<Any>(place, folderId, a, b))
        }
    }
}
