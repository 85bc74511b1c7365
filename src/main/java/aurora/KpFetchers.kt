package aurora

import com.google.gson.JsonParser
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One observed 3-hour planetary Kp of the SWPC list: its start time and value. */
class CurrentKp(val time: Long, val value: Double?)

/** The text of a NOAA SWPC product, from the stand-in server when one is set. */
private suspend fun download(url: String): String = withContext(Dispatchers.IO) {
    URL(AuroraConfig.serviceUrl(url)).readText(Charsets.UTF_8)
}

private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/** Midnight UTC of a date, month from 1. */
private fun utcDay(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(year, month - 1, day)
    }.timeInMillis

private val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** The data lines of a text product: neither header (":") nor comment ("#") nor blank. */
private fun dataLines(lines: List<String>) =
    lines.filter { it.isNotBlank() && !it.startsWith(":") && !it.startsWith("#") }

/** Kp in thirds (0, 0+, 1-, ... 9o) and the ap each stands for. */
private val kpSteps = (0..27).map { it / 3.0 }
private val apSteps = listOf(0, 2, 3, 4, 5, 6, 7, 9, 12, 15, 18, 22, 27, 32, 39, 48, 56, 67, 80, 94, 111, 132, 154, 179, 207, 236, 300, 400)

/** The Kp whose ap is the largest not above [ap]: the Kp a daily Ap stands for. */
private fun kpOfAp(ap: Int): Double = kpSteps[apSteps.indexOfLast { it <= ap }.coerceAtLeast(0)]

/** The planetary Kp of the last seven days, 3-hour values (noaa-planetary-k-index.json). */
class CurrentKpFetcher {
    suspend fun fetch(): String = download("https://services.swpc.noaa.gov/products/noaa-planetary-k-index.json")

    /** Rows of [time_tag, Kp, a_running, station_count] after a header row. */
    fun parse(text: String): List<CurrentKp>? {
        val rows = JsonParser.parseString(text).asJsonArray
        val format = utc("yyyy-MM-dd HH:mm:ss.SSS")
        return rows.drop(1).map {
            val row = it.asJsonArray
            CurrentKp(format.parse(row[0].asString)!!.time, row[1].asString.toDoubleOrNull())
        }
    }
}

/**
 * Observed days: the estimated planetary K-indices of the Daily Geomagnetic Data
 * (daily-geomagnetic-indices.txt), eight per day; -1 marks a missing value.
 */
class YesterdayKpFetcher {
    suspend fun fetch(): String = download("https://services.swpc.noaa.gov/text/daily-geomagnetic-indices.txt")

    /** Each row: date, then A and eight K for Fredericksburg, College and the planet, last. */
    fun parse(text: String): List<KpIndex>? {
        val lines = text.lines()
        val header = parseHeader(lines)
        return dataLines(lines).mapNotNull { line ->
            val tokens = line.trim().split(Regex("\\s+"))
            if (tokens.size < 12) return@mapNotNull null
            val values = tokens.takeLast(8).map { v -> v.toDoubleOrNull()?.takeIf { it >= 0.0 } }
            KpIndex(header.first, header.second, utcDay(tokens[0].toInt(), tokens[1].toInt(), tokens[2].toInt()), values)
        }
    }
}

/**
 * Today and the next two days: the "NOAA Kp index breakdown" table of the 3-Day Forecast
 * (3-day-forecast.txt), a column of eight 3-hour Kp per day.
 */
class TodayKpFetcher {
    suspend fun fetch(): String = download("https://services.swpc.noaa.gov/text/3-day-forecast.txt")

    fun parse(text: String): List<KpIndex>? {
        val lines = text.lines()
        val header = parseHeader(lines)
        val start = lines.indexOfFirst { it.startsWith("NOAA Kp index breakdown") }
        if (start < 0) return null
        // The year is the issue's, or the last word of the breakdown line; it turns with January.
        var year = header.second?.let { Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = it }.get(Calendar.YEAR) }
            ?: lines[start].trim().split(Regex("\\s+")).last().toInt()
        val dateLine = lines.drop(start + 1).first { it.isNotBlank() }.trim().split(Regex("\\s+"))
        var lastMonth = 0
        val days = dateLine.chunked(2).map { (month, day) ->
            val m = months.indexOf(month) + 1
            if (m < lastMonth) year++
            lastMonth = m
            utcDay(year, m, day.toInt())
        }
        val rows = lines.filter { Regex("^\\d\\d-\\d\\dUT").containsMatchIn(it) }.take(8).map { row ->
            row.trim().split(Regex("\\s+")).drop(1).mapNotNull { it.toDoubleOrNull() }
        }
        return days.mapIndexed { i, day -> KpIndex(header.first, header.second, day, rows.map { it.getOrNull(i) }) }
    }
}

/**
 * Forty-five days ahead: the daily Ap and F10.7 flux of the 45 Day AP Forecast
 * (45-day-ap-forecast.txt), with the Kp each Ap stands for.
 */
class DayBeforeKpFetcher {
    suspend fun fetch(): String = download("https://services.swpc.noaa.gov/text/45-day-ap-forecast.txt")

    fun parse(text: String): List<KpForecastData>? {
        val lines = text.lines()
        val header = parseHeader(lines)
        val format = utc("ddMMMyy")
        // Pairs of (date, value) run from each section title to the next title or the signature.
        fun section(title: String): Map<Long, Int> {
            val from = lines.indexOfFirst { it.startsWith(title) }
            if (from < 0) return emptyMap()
            return lines.drop(from + 1).takeWhile { Regex("^\\d\\d[A-Za-z]{3}\\d\\d").containsMatchIn(it.trim()) }
                .flatMap { it.trim().split(Regex("\\s+")).chunked(2) }
                .associate { (date, value) -> format.parse(date)!!.time to value.toInt() }
        }
        val ap = section("45-DAY AP FORECAST")
        val flux = section("45-DAY F10.7 CM FLUX FORECAST")
        return ap.map { (date, value) -> KpForecastData(header.first, header.second, date, flux[date] ?: -1, value, kpOfAp(value)) }
    }
}

/**
 * Twenty-seven days ahead: the 27-day Space Weather Outlook Table (27-day-outlook.txt), a row per
 * day of date, 10.7 cm radio flux, planetary A index and largest Kp.
 */
class TomorrowKpFetcher {
    suspend fun fetch(): String = download("https://services.swpc.noaa.gov/text/27-day-outlook.txt")

    fun parse(text: String): List<KpForecastData>? {
        val lines = text.lines()
        val header = parseHeader(lines)
        return dataLines(lines).mapNotNull { line ->
            val tokens = line.trim().split(Regex("\\s+"))
            if (tokens.size < 6) return@mapNotNull null
            val day = utcDay(tokens[0].toInt(), months.indexOf(tokens[1]) + 1, tokens[2].toInt())
            KpForecastData(header.first, header.second, day, tokens[3].toInt(), tokens[4].toInt(), tokens[5].toDouble())
        }
    }
}
