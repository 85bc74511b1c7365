/*
 * Downloads one zipped elevation tile from a local server into ElevationDatabase's folder through
 * DownloadFastAdapterActivity, then reads heights from it. The server script runs once for the
 * whole class, and waitFor holds the tests until the script exits.
 */
package storage

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineElevationTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            ProcessBuilder("stubs/elevation/start.sh").inheritIO().start().waitFor()
        }
    }

    @Test
    fun aDownloadedTileAnswersLookupsBetweenItsGridPoints() {
        val database = ElevationDatabase()
        database.attachActivity(Robolectric.buildActivity(Activity::class.java).setup().get()) {}
        val intent = Intent().putStringArrayListExtra("EXTRA_URLS", arrayListOf("http://localhost:8090/hgt/N45E004.hgt.zip"))
            .putExtra("EXTRA_FOLDER", database.getFile()!!.path).putExtra("EXTRA_SUFFIX", ".hgt")
        val download = Robolectric.buildActivity(DownloadFastAdapterActivity::class.java, intent).setup().get()
        // Up to 100 rounds of 50 ms, pumping the looper until the download activity finishes.
        for (i in 0 until 100) {
            if (download.isFinishing) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertArrayEquals(arrayOf("N45E004.hgt"), shadowOf(download).resultIntent.getStringArrayExtra("EXTRA_FILES"))
        // the stand-in's tile: 100 + 1200 (lat - 45) + 600 (lng - 4) metres, read in km
        assertEquals(1.0, database.downloadElevation(45.5, 4.5)!!, 1e-9)
        // 100 + 1200 × 0.11 + 600 × 0.21 = 100 + 132 + 126 = 358 m.
        assertEquals(0.358, database.downloadElevation(45.11, 4.21, false)!!, 1e-9)
        // With only the N45E004 tile downloaded, latitude 46.5 finds no height.
        assertNull(database.findElevation(46.5, 4.5, true))
    }
}
