package app.ephemeris

import android.content.Context
import com.dorvodor.photographertools.common.RawResources
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tide heights from harmonic constants. The stations come from the raw tables: harmonics_index
 * (one row per station, naming the table of its constituents in its source column: harmonics_us
 * or harmonics_other) and harmonics_extra (shallow-water constituents of some of them). The height
 * at a time is the mean sea level plus, for each constituent, f·A·cos(V + u − G): its equilibrium
 * argument V at that time, nodal factor f and angle u from the moon's node (Schureman), amplitude A
 * and Greenwich phase lag G.
 */
class TidePredictor {
    private var stations: List<TideStation>? = null
    private var context: Context? = null

    fun isReady(): Boolean = stations != null

    /**
     * Reads the station tables through [context], or through the context of an earlier call when
     * it is null; without any context the predictor stays not ready. [stationId] is not needed to
     * read them and may be null.
     */
    fun initialize(context: Context?, stationId: String?) {
        if (context != null) this.context = context.applicationContext ?: context
        val resources = (this.context ?: return).resources
        fun read(id: Int) = resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8) }
        stations = readStations(
            read(RawResources.harmonics_index),
            mapOf("us" to read(RawResources.harmonics_us), "other" to read(RawResources.harmonics_other)),
            read(RawResources.harmonics_extra)
        )
    }

    fun stations(): List<TideStation> = stations ?: emptyList()

    fun station(id: String?): TideStation? = stations?.firstOrNull { it.mId == id }

    companion object {
        /** Minutes between the samples the turns and crossings are searched among. */
        private const val STEP = 6 * 60_000L

        private fun rows(table: String): List<List<String>> = table.lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .drop(1)
            .map { line -> line.split(",").map { it.trim() } }

        /**
         * The stations of an index table, their constituents from the tables its source column
         * names ([sources], by source) and from [extra].
         */
        fun readStations(index: String, sources: Map<String, String>, extra: String): List<TideStation> {
            val constituents = (sources.values + extra).flatMap { rows(it) }.groupBy({ it[0] }) {
                TideConstituent(it[1], it[2].toDouble(), it[3].toDouble())
            }
            return rows(index).filter { sources.containsKey(it[6]) }.map {
                TideStation(it[0], it[1], it[2].toDouble(), it[3].toDouble(), it[4], it[5].toDouble(), constituents[it[0]] ?: emptyList())
            }
        }

        /** The height (metres above chart datum) at [station] at [time] (epoch ms). */
        fun height(station: TideStation, time: Long): Double {
            val julianCenturies = (time / 86_400_000.0 + 2_440_587.5 - 2_451_545.0) / 36_525.0
            val s = 218.3164477 + 481_267.88123421 * julianCenturies
            val h = 280.46646 + 36_000.76983 * julianCenturies
            val p = 83.3532465 + 4_069.0137287 * julianCenturies
            val n = Math.toRadians(125.04452 - 1_934.136261 * julianCenturies)
            // The hour angle of the mean sun: 180° at 0 h UT.
            val t = 180.0 + 15.0 * (Math.floorMod(time, 86_400_000L) / 3_600_000.0)
            val fM2 = 1.0004 - 0.0373 * cos(n) + 0.0002 * cos(2 * n)
            val uM2 = -2.14 * sin(n)
            var total = station.meanSeaLevel
            for (c in station.constituents) {
                val (v, f, u) = when (c.name) {
                    "M2" -> Triple(2 * t - 2 * s + 2 * h, fM2, uM2)
                    "S2" -> Triple(2 * t, 1.0, 0.0)
                    "N2" -> Triple(2 * t - 3 * s + 2 * h + p, fM2, uM2)
                    "K1" -> Triple(t + h - 90.0,
                        1.0060 + 0.1150 * cos(n) - 0.0088 * cos(2 * n) + 0.0006 * cos(3 * n),
                        -8.86 * sin(n) + 0.68 * sin(2 * n) - 0.07 * sin(3 * n))
                    "O1" -> Triple(t - 2 * s + h + 90.0,
                        1.0089 + 0.1871 * cos(n) - 0.0147 * cos(2 * n) + 0.0014 * cos(3 * n),
                        10.80 * sin(n) - 1.34 * sin(2 * n) + 0.19 * sin(3 * n))
                    "P1" -> Triple(t - h + 90.0, 1.0, 0.0)
                    "M4" -> Triple(4 * t - 4 * s + 4 * h, fM2 * fM2, 2 * uM2)
                    "MS4" -> Triple(4 * t - 2 * s + 2 * h, fM2, uM2)
                    else -> continue
                }
                total += f * c.amplitude * cos(Math.toRadians(v + u - c.phase))
            }
            return total
        }

        /** The highs and lows at [station] between [start] and [end], in time order. */
        fun events(station: TideStation, start: Long, end: Long): List<TideEvent> {
            val events = ArrayList<TideEvent>()
            var t0 = start
            var h0 = height(station, t0)
            var h1 = height(station, t0 + STEP)
            while (t0 + 2 * STEP <= end) {
                val h2 = height(station, t0 + 2 * STEP)
                if ((h1 > h0 && h1 >= h2) || (h1 < h0 && h1 <= h2)) {
                    // The vertex of the parabola through the three samples.
                    val denominator = h0 - 2 * h1 + h2
                    val offset = if (denominator == 0.0) 0.0 else 0.5 * (h0 - h2) / denominator
                    val time = t0 + STEP + (offset * STEP).toLong()
                    events.add(TideEvent(time, height(station, time), h1 > h0))
                }
                t0 += STEP
                h0 = h1
                h1 = h2
            }
            return events
        }

        /** The times between [start] and [end] at which the tide at [station] passes [level] metres. */
        fun crossings(station: TideStation, start: Long, end: Long, level: Double): List<Long> {
            val times = ArrayList<Long>()
            var a = start
            var ha = height(station, a) - level
            while (a < end) {
                val b = minOf(a + STEP, end)
                val hb = height(station, b) - level
                if (ha == 0.0 || (ha < 0.0) != (hb < 0.0)) {
                    // Bisection to the second.
                    var lo = a
                    var hi = b
                    var hlo = ha
                    while (hi - lo > 1000L) {
                        val mid = lo + (hi - lo) / 2
                        val hm = height(station, mid) - level
                        if ((hlo < 0.0) == (hm < 0.0) && hlo != 0.0) {
                            lo = mid
                            hlo = hm
                        } else {
                            hi = mid
                        }
                    }
                    times.add(lo)
                }
                a = b
                ha = hb
            }
            return times
        }
    }
}
