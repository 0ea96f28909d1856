package app.backup

import android.util.Base64
import app.gl.dialogs.AppSettings
import g.app.gl.al.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupSectionsTest {
    /** Restores [section] from a backup made on a screen of [width] x [height]. */
    private fun restore(section: String, width: Int, height: Int) {
        val manager = BackupManager(RuntimeEnvironment.getApplication())
        val text = "VERSION=50,height=$height,width=$width <-[END]->$section <-[END]->"
        val found = manager.restoreBackup(Base64.encodeToString(text.toByteArray(), Base64.NO_PADDING))
        assertEquals("SUCCESS", found.removeAt(0))
        manager.applySettings(found)
    }

    @Test
    fun gesturePanelKeepsTheCurrentTextSizeOfTheBackup() {
        val size = HomeActivity.getScreenSize()
        restore("[HOME-GES-UI]->textSize=9,textSizeCurrent=8,textSizeSpecial=30", size.x, size.y)
        assertEquals(8, AppSettings.prefs.getInt("GESTXTSIZECURRENT", 0))
        // A backup made after it holds the special size restored, not the current size.
        val manager = BackupManager(RuntimeEnvironment.getApplication())
        assertEquals("SUCCESS", manager.buildBackup(listOf("[HOME-GES-UI]->")))
        assertTrue(String(Base64.decode(manager.backupData, Base64.NO_PADDING)).contains(",textSizeSpecial=30,"))
    }

    @Test
    fun folderGridFromAnotherScreenIsFittedToThisOne() {
        AppSettings.prefs.edit().putInt("FOLDERBACKCLR", 7).commit()
        val size = HomeActivity.getScreenSize()
        restore("[FOLDER]->FOLDERCLNNO=4,FOLDERIMGHEIGHT=500,FOLDERTXTSIZE=99,FOLDERTXTCLR=-5", size.x * 3, size.y * 3)
        val prefs = AppSettings.prefs
        val imgHeight = prefs.getInt("FOLDERIMGHEIGHT", 0)
        assertTrue(imgHeight in 1 until 500)
        assertTrue(prefs.getInt("FOLDERTXTSIZE", 99) < 99)
        assertEquals(imgHeight / 4, prefs.getInt("UNREADBADGEFOLDERRADIUS", 0))
        assertEquals(-5, prefs.getInt("FOLDERTXTCLR", 0))
        // A pref the backup did not hold goes back to its default.
        assertTrue(!prefs.contains("FOLDERBACKCLR"))
    }
}
