/*
 * Drives the background MbtilesScanTask and CityInfoTask and waits for their results by polling.
 * Each wait runs the main looper and sleeps 20 ms per round until a new dialog, a toast or the
 * callback's value appears. JUnit creates a new instance per test, so each test gets its own
 * activity from the field.
 */
package com.dorvodor.photographertools.common

import android.app.ProgressDialog
import android.os.Looper
import app.location.BaseMapLayer
import app.location.MapType
import app.time.FileUtils
import com.dorvodor.photographertoolsall.EditionStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J35 (the storage scan for .mbtiles maps) and J36 (a city named by its country) from the main screen. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapsSearchTest {
    private val activity = EditionStart.start()

    /**
     * Polls for up to 200 rounds of 20 ms. It ignores the dialog present before and any
     * ProgressDialog (a subclass of AlertDialog), and returns silently on timeout, leaving the
     * next assertion to fail.
     */
    private fun waitForDialog(before: Any?) {
        for (i in 0 until 200) {
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            if (latest !== before && latest !is ProgressDialog) return
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test
    fun scanOffersTheMbtilesInOrderAndTheChoiceBecomesTheOfflineMap() {
        val dir = FileUtils.appFilesDir(activity)
        // b is written before a, yet a is listed first, so the list is sorted by name. c.mbtiles
        // is a directory but still listed, and notes.txt is left out.
        File(dir, "b.mbtiles").writeText("")
        File(dir, "a.mbtiles").writeText("")
        File(dir, "c.mbtiles").mkdirs()
        File(dir, "notes.txt").writeText("")
        val before = ShadowAlertDialog.getLatestAlertDialog()
        MbtilesScanTask(activity, object : BaseMapLayer("offline", MapType.None) {}).execute()
        waitForDialog(before)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("a.mbtiles", "b.mbtiles", "c.mbtiles"), dialog.items.map { it.toString() })
        // Index 1 is b.mbtiles after sorting; the choice is stored as its absolute path.
        dialog.clickOnItem(1)
        assertEquals(File(dir, "b.mbtiles").absolutePath, MainActivity.getOfflineMapFile())
    }

    @Test
    fun cityIsFoundInItsCountryOrChosenFromItsList() {
        var zone: String? = null
        // A unique city answers through the callback directly, with no dialog to choose from.
        CityInfoTask { zone = it }.execute("Paris", "France")
        for (i in 0 until 100) { if (zone != null) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("Europe/Paris", zone)

        zone = null
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // This pair yields a list of zones instead; the test picks the item labelled "Perth" by
        // its text.
        CityInfoTask { zone = it }.execute("Alice Springs", "Australia")
        waitForDialog(before)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.map { it.toString() }.indexOf("Perth"))
        assertEquals("Australia/Perth", zone)
    }

    @Test
    fun unknownCountryIsReported() {
        CityInfoTask { }.execute("Paris", "Atlantis")
        for (i in 0 until 100) { if (ShadowToast.getTextOfLatestToast() != null) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The toast names the unknown country.
        assertEquals("Country name Atlantis not found", ShadowToast.getTextOfLatestToast())
    }
}
