/*
 * Tests the AuroraRepository singleton against an HttpServer that starts once for the class and is
 * reached through AuroraConfig.standInBase. Before calling a load method, each test puts the
 * response texts it needs into the shared texts map under their URL paths. Paths not in the map
 * get 404, except .jpg paths, which get three bytes. The repository instance is shared by all
 * tests, so each test sets its own texts first.
 */
package aurora

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.time.DateRangeChecker
import app.time.FileUtils
import com.sun.net.httpserver.HttpServer
import ephemeris.geo.GeoPoint
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The repository's rules, fed by a local server in the place of the SWPC and GFZ services. */
@RunWith(RobolectricTestRunner::class)
class AuroraRepositoryTest {
    /**
     * A single instance serves every test, so data loaded by one test can still be there in the
     * next.
     */
    private val repository = AuroraRepository.getInstance()

    /**
     * Builds epoch milliseconds through DateRangeChecker.toMillis, which the test names utc.
     */
    private fun utc(y: Int, mo: Int, d: Int, h: Int, mi: Int = 0) = DateRangeChecker.toMillis(y, mo, d, h, mi)

    /**
     * With a null issue time, a "#" line takes the place of ":Issued:", so the file gives the
     * repository no issue time to compare.
     */
    private fun header(product: String, issued: String?) =
        ":Product: $product\n" + (if (issued != null) ":Issued: $issued\n" else "#\n")

    /** Daily Geomagnetic Data: rows of "YYYY MM DD" and the eight planetary K. */
    private fun dgd(issued: String?, vararg days: String) = header("Daily Geomagnetic Data          DGD.txt", issued) +
        days.joinToString("") { it.substring(0, 10) + "    -1 -1 -1 -1 -1 -1 -1 -1 -1".repeat(2) + "    12 " + it.substring(11) + "\n" }

    /** The 3-Day Forecast's Kp breakdown: three dates, then eight rows of 3-hour Kp. */
    private fun threeDay(issued: String?, span: String, columns: String, vararg rows: String) = header("3-Day Forecast", issued) +
        "NOAA Kp index breakdown $span\n\n             $columns\n" +
        rows.mapIndexed { i, r -> "%02d-%02dUT       %s\n".format(i * 3, (i * 3 + 3) % 24, r) }.joinToString("")

    @Test
    fun readsAKpFileSavedForAnEarlyYear() {
        // The file goes into the "aurora" storage under the name kpdata_1932.txt; its row holds
        // eight 3-hour Kp values for 1932-01-01, starting 3.333, 2.667.
        FileUtils.writeFile(context(), "aurora", "kpdata_1932", ".txt", "#YYY MM DD\n" +
            "1932 01 01     0     0.5 1352 10  3.333  2.667  2.333  2.667  3.000  2.667  2.000  2.333   18   12    9   12   15   12    7    9    12  -1     -1.0     -1.0 2\n")
        // 04:00 falls in the second 3-hour slot (03–06), whose value is 2.667.
        val kp = repository.getKpAt(context(), utc(1932, 1, 1, 4))!!
        assertEquals("GFZ", kp.first)
        assertEquals(2.667, kp.third!!, 0.0)
    }

    @Test
    fun findsTheClosestTimeOnThePreviousDaysAcrossMidnight() {
        texts["/text/daily-geomagnetic-indices.txt"] = dgd("2025 Jan 01 0030 UTC",
            "2024 12 30 1.00 1.00 1.00 1.00 1.00 1.00 1.00 4.33",
            "2024 12 31 2.00 2.00 2.00 2.00 2.00 2.00 2.00 3.00")
        // With false, loadYesterday fetches the daily-geomagnetic-indices text from the local
        // server.
        runBlocking { repository.loadYesterday(false) }
        // An hour before 00:30 on the 1st is 23:30 on the 31st: slot 7, read back day by day.
        val found = repository.findClosestTime(Triple("DGD", null, 4.33 + 10.0), utc(2025, 1, 1, 0, 30))
        // The answer is 23:30 on the 30th, the day whose slot 7 holds 4.33, one day before the
        // 31st.
        assertEquals(utc(2024, 12, 30, 23, 30), found)
    }

    @Test
    fun picksTheLatestIssuedForecastAndTodaysWhenNeitherHasATime() {
        val row = "2025 01 10 1.00 1.00 1.00 1.00 1.00 1.00 1.00 1.00"
        // Each of the eight forecast rows reads 5.00 in its first column, which is Jan 10.
        val today = Array(8) { "5.00         6.00         7.00" }
        texts["/text/daily-geomagnetic-indices.txt"] = dgd(null, row)
        texts["/text/3-day-forecast.txt"] = threeDay(null, "Jan 10-Jan 12 2025", "Jan 10       Jan 11       Jan 12", *today)
        runBlocking { repository.loadYesterday(false); repository.loadToday(false) }
        // Neither file has an issue time, so the forecast's 5.0 is the Kp read at 04:00 on Jan 10.
        assertEquals(5.0, AuroraRepository.findKpAt(utc(2025, 1, 10, 4))!!.third!!, 0.0)

        // The DGD now carries an issue time of Jan 11 01:00, later than the forecast's Jan 10
        // 12:30.
        texts["/text/daily-geomagnetic-indices.txt"] = dgd("2025 Jan 11 0100 UTC", row)
        texts["/text/3-day-forecast.txt"] = threeDay("2025 Jan 10 1230 UTC", "Jan 10-Jan 12 2025", "Jan 10       Jan 11       Jan 12", *today)
        runBlocking { repository.loadYesterday(false); repository.loadToday(false) }
        // Being issued later, the DGD's 1.00 now wins over the forecast's 5.00 for the same slot.
        assertEquals(1.0, AuroraRepository.findKpAt(utc(2025, 1, 10, 4))!!.third!!, 0.0)
    }

    @Test
    fun aLaterForecastReplacesTheDaysValuesAndAMissingOneCountsAsZero() {
        // The DGD for Jan 20 lacks slot 7 (-1), and it is issued at 01:00, before the forecast's
        // 12:30.
        texts["/text/daily-geomagnetic-indices.txt"] = dgd("2025 Jan 20 0100 UTC", "2025 01 20 1.00 1.00 1.00 1.00 1.00 1.00 -1 1.00")
        // The Jan 20 column holds 2.00 in the first seven rows, and the eighth row has no Jan 20
        // value at all.
        texts["/text/3-day-forecast.txt"] = threeDay("2025 Jan 20 1230 UTC", "Jan 18-Jan 20 2025", "Jan 18       Jan 19       Jan 20",
            *Array(7) { "1.00         1.00         2.00" }, "1.00         1.00")
        runBlocking { repository.loadYesterday(false); repository.loadToday(false) }
        val day = repository.getDayEntries(utc(2025, 1, 20, 0))[0]!!
        // The seven slots the forecast gives read alike, the eighth, missing from it, reads
        // differently, and the day is labelled with the forecast's product.
        assertEquals(listOf(12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 10.0), day.kpValues)
        assertEquals("3-Day Forecast", day.product)
    }

    @Test
    fun loadsTheOvationMapForTheTilesAndTheElevation() {
        // Each coordinate is [longitude, latitude, value].
        texts["/json/ovation_aurora_latest.json"] = "{\"Observation Time\": \"2024-05-11T03:08:00Z\", " +
            "\"Forecast Time\": \"2024-05-11T03:45:00Z\", \"coordinates\": [[350, 65, 30], [10, 65, 3], [0, 5, 50]]}"
        // loadOvation runs on Dispatchers.IO while this thread keeps running the main looper, so
        // the wait does not block work the load queues there.
        val load = GlobalScope.async(Dispatchers.IO) { repository.loadOvation() }
        while (!load.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // forecastTime comes from "Forecast Time", not from "Observation Time".
        assertEquals(utc(2024, 5, 11, 3, 45), repository.forecastTime)
        // Only [350, 65, 30] becomes a map key, stored as (latitude, longitude).
        assertEquals(setOf(Pair(65, 350)), repository.forecastMap!!.keys)
        // Longitude -10 reaches the same cell as 350, and its value 30 comes back scaled by
        // AuroraConfig.scale().
        assertEquals(scaleValue(AuroraConfig.scale(), 30), AuroraRepository.lookupKpIndex(65, -10))
        // [10, 65, 3] is not a key, so lookupKpIndex reports 0 at longitude 10.
        assertEquals(0, AuroraRepository.lookupKpIndex(65, 10))
        assertEquals(90.0, repository.forecastMap!!.elevationAt(GeoPoint(65.0, -10.0))!!, 1e-9)
        assertNotEquals(null, repository.northImage)
    }

    private fun context() = RuntimeEnvironment.getApplication()

    companion object {
        // Keyed by request path; each test overwrites the entries it needs, and old ones stay in
        // the map.
        private val texts = HashMap<String, String>()
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
            server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val body = texts[path]?.toByteArray() ?: if (path.endsWith(".jpg")) byteArrayOf(1, 2, 3) else null
                // In HttpServer, a length of -1 sends no body, which is what the 404 case needs.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            server.start()
            // Every URL the repository builds from this base reaches the local server.
            AuroraConfig.standInBase = "http://localhost:${server.address.port}"
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // stop(0) closes the server without waiting for exchanges in progress.
            server.stop(0)
        }
    }
}
