/*
 * Drives the offline map panel from the app's start. Before each test a script starts a tile
 * server on a free port, and after the test the server is destroyed; TileRequest is pointed at it
 * through a system property that is cleared again afterwards. One test queues, downloads, cancels,
 * lists, selects and deletes a region and checks the stored rows. The other checks that the panel
 * offers the tile around the place the map was moved to. Both tests seed the map position in
 * default preferences before EditionStart.start, so the panel's region is predictable.
 */
package tiles

import android.app.AlertDialog
import android.app.ProgressDialog
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.time.FileUtils
import app.time.ToastHelper
import ephemeris.geo.TileCoords
import text.StringFormatter
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import mapstub.StubMapView
import com.dorvodor.photographertools.common.MainActivity as Base

/** J35 from the app's start: the offline map panel downloads a region from the stand-in tile server, lists it and deletes it. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapDownloadTest {
    private var server: ProcessHandle? = null
    /**
     * Binding port 0 picks a free port, which is released at once so the script can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun startTileServer() {
        val process = ProcessBuilder("sh", "stubs/tileserver/start.sh", "$port").start()
        // The script's first output line must be a process id; if that process is gone, the handle
        // is null and destroy is skipped.
        server = ProcessHandle.of(process.inputStream.bufferedReader().readLine().trim().toLong()).orElse(null)
        // Waits until the port accepts a connection, for up to 300 × 50 ms = 15 s.
        for (i in 0 until 300) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
            Thread.sleep(50)
        }
        System.setProperty(TileRequest.SERVER_PROPERTY, "http://127.0.0.1:$port")
        // ToastHelper keeps its hint bubble across tests, from an earlier test's window.
        ToastHelper::class.java.getDeclaredField("hint").apply { isAccessible = true }.set(ToastHelper, null)
    }

    @After
    fun stopTileServer() {
        System.clearProperty(TileRequest.SERVER_PROPERTY)
        server?.destroy()
    }

    /**
     * Checks before pumping, so a condition that is already met costs no sleep. Gives up silently
     * after 2400 rounds of 50 ms, two minutes.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 2400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    @Test
    fun aRegionIsDownloadedListedAndDeleted() {
        // commit writes synchronously, so the values are in place before the activity reads the
        // map's starting point.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("mapLatitude", "45.5").putString("mapLongitude", "4.5").commit()
        val activity = EditionStart.start()
        val mapView = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0) as StubMapView

        activity.getMapDownloader().show()
        val panel = activity.findViewById<View>(R.id.offline_map_download)
        assertEquals(View.VISIBLE, panel.visibility)
        panel.findViewById<View>(R.id.offline_hires_map).performClick()
        // The panel names the region by a tile code; parseCode yields its column, row and zoom.
        val key = panel.findViewById<TextView>(R.id.fileName).text.toString()
        val top = TileCoords.parseCode(key)!!
        assertEquals(15, top[2])
        val clear = panel.findViewById<Button>(R.id.clear)
        // Nothing is stored for this region yet, so clear starts disabled.
        assertFalse(clear.isEnabled)

        // A long press queues the map, outlined on the map; the download then takes the queue.
        val download = panel.findViewById<Button>(R.id.download)
        download.performLongClick()
        assertEquals(activity.getString(R.string.action_download) + "(1)", download.text.toString())
        assertEquals(1, mapView.items.count { it is StubMapView.Shape })
        download.performClick()
        // Without the INTERNET capability the click stops at the no-network toast.
        assertEquals(activity.getString(R.string.toast_no_network), ShadowToast.getTextOfLatestToast())
        val network = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        download.performClick()
        // Accepting the dialog that the click opened starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Zooms 15 and 16 come down first; once zoom 17 is under way the download is paused and cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        val level17 = StringFormatter.format(activity.getString(R.string.text_zoom_level), "17")
        // The bottom line of the progress dialog changes to the zoom 17 text once that level is
        // under way.
        idleUntil { progress.findViewById<TextView>(R.id.bottom_message).text.toString() == level17 }
        progress.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.message_download_cancelled) }

        val file = File(FileUtils.getStorageFolder(activity, 0),
            "PFT/mbtiles/${MapUtils.createHybridMapType().title}${activity.getString(R.string.text_offline)}.mbtiles/$key.mbtiles")
        val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
        // Only zooms below 17 are compared, because zoom 17 was cut off partway and holds an
        // unfixed number of rows.
        val tiles = db.rawQuery("SELECT zoom_level, tile_column, tile_row FROM tiles WHERE zoom_level < 17 ORDER BY 1, 2, 3", null).use {
            generateSequence { if (it.moveToNext()) "${it.getInt(0)}/${it.getInt(1)}/${it.getInt(2)}" else null }.toList()
        }
        db.close()
        // Each level holds the top tile's descendants, stored by row counted from the south.
        val x = top[0]
        // At zoom 15, south = 32767 − y; for example, y = 10000 gives 22767. At zoom 16 the
        // children's rows 2y and 2y + 1 flip to 65535 − 2y and 65534 − 2y, which are 2·south + 1
        // and 2·south.
        val south = (1 shl 15) - 1 - top[1]
        assertEquals(listOf("15/$x/$south", "16/${2 * x}/${2 * south}", "16/${2 * x}/${2 * south + 1}",
            "16/${2 * x + 1}/${2 * south}", "16/${2 * x + 1}/${2 * south + 1}"), tiles)
        assertEquals(1, activity.getMapDownloadCount())

        // The drawer's offline map row lists the maps in storage; the chosen one becomes the offline map.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        activity.showMapDownloads()
        // Waits for a dialog that is newer than the last one and is not a progress dialog: the
        // list of stored maps.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it !is ProgressDialog } }
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The entries are names of map folders, here the folder that holds the downloaded file.
        assertEquals(listOf(file.parentFile!!.name), list.items.map { it.toString() })
        list.clickOnItem(0)
        assertEquals(file.parent, Base.getOfflineMapFile())

        activity.getMapDownloader().show()
        assertTrue(clear.isEnabled)
        clear.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Pumps the looper so the confirmed deletion has run before the file is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertFalse(clear.isEnabled)
        assertEquals(0, activity.getMapDownloadCount())

        // Closing the panel drops the queue and its outline.
        panel.findViewById<View>(R.id.close).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(0, mapView.items.count { it is StubMapView.Shape })
    }

    @Test
    fun thePanelOffersTheAreaTheMapWasMovedTo() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("mapLatitude", "45.76").putString("mapLongitude", "4.84").commit()
        val activity = EditionStart.start()
        // Moves the map far from the seeded position; idling lets the move settle before the panel
        // reads the area.
        activity.moveTo(64.1466, -21.9426, false)
        shadowOf(Looper.getMainLooper()).idle()

        activity.getMapDownloader().show()
        val panel = activity.findViewById<View>(R.id.offline_map_download)
        val top = TileCoords.parseCode(panel.findViewById<TextView>(R.id.fileName).text.toString())!!
        // The column and row of the offered code must be the tile that contains the new position
        // at the code's own zoom.
        assertEquals(TileCoords.getTile(64.1466, -21.9426, top[2]).toList(), listOf(top[0], top[1]))
    }
}
