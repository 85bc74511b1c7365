/*
 * Keeps one shared store of Kp index data and aurora forecast maps, filled from network fetchers,
 * bundled yearly text files, a Parse archive and background downloads. Kp values sit in a cache
 * keyed by (year, dayOfYear), each entry holding either one daily value or one value per
 * three-hour slot. The today and yesterday lists are merged into that cache slot by slot, and the
 * day-before and tomorrow lists as single daily values, with 10 added to each value in both cases.
 * Lookups such as getKpAt may start loads on IO coroutines that finish later. Every load ends by
 * calling the registered listeners, which are expected to read the new state again.
 */
package aurora

import app.time.FileUtils
import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.google.gson.Gson
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.planitphoto.aurora.OvationData
import java.net.URL
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.time.DateRangeChecker

/**
 * The constructor is private, so the single instance in the companion object is shared by all
 * callers.
 */
class AuroraRepository private constructor() {

    /**
     * Kp entries keyed by (year, dayOfYear) in UTC. storeEntries replaces whole entries, while the
     * merge methods edit values in place.
     */
    private val cache = hashMapOf<Pair<Int, Int>, KpData>()
    /**
     * Callbacks run by notifyListeners, newest first.
     */
    private val listeners = ArrayList<() -> Unit>()
    /**
     * Start time of the last history download, used to allow at most one per hour. reset clears
     * it.
     */
    private var lastHistoryFetch: Long? = null
    /**
     * Start time of the last per-year download, used to skip new requests within two seconds.
     */
    private var lastYearFetch: Long? = null

    /**
     * Forecast values keyed by (latitude, longitude), holding only points that passed the filter
     * in parseOvationJson.
     */
    var forecastMap: Map<Pair<Int, Int>, Int>? = null
    var northImage: ByteArray? = null
    var southImage: ByteArray? = null
    var forecastTime: Long? = null
    private var observationTime: Long? = null
    var isFromCache: Boolean = false

    var yesterdayList: List<KpIndex>? = null
        private set

    var todayList: List<KpIndex>? = null
        private set

    var tomorrowList: List<KpForecastData>? = null
        private set

    var dayBeforeList: List<KpForecastData>? = null
        private set

    var currentList: List<CurrentKp>? = null
        private set

    private var pendingList: List<*>? = null
    /**
     * Triples here and in the lookups below are (product, issued time, Kp value).
     */
    var latestKp: Triple<String, Long?, Double?>? = null
    var nextKp: Triple<String, Long?, Double?>? = null
    var refreshing: Boolean = false
    var historyTime: Long? = null
    var forecastCutoff: Long? = null
    var kpCutoff: Long? = null
    var isReady: Boolean = false

    companion object {
        private val instance = AuroraRepository()
        /**
         * Lower bound for the backward day-by-day search in findClosestTime.
         */
        private val baseTime: Long = DateRangeChecker.toMillis(
            2024, 8, 17, 19, 5, 4.0
        )

        val repository: AuroraRepository get() = instance

        fun getInstance(): AuroraRepository {
            return instance
        }

        fun getBaseTime(): Long = baseTime

        /**
         * Returns null when no forecast map is loaded and 0 when the point is missing from the
         * map. Otherwise it returns the stored value passed through scaleValue with the configured
         * scale.
         */
        fun lookupKpIndex(lat: Int, lon: Int): Int? {
            val map = instance.forecastMap ?: return null
            val value = map[Pair(lat, normalizeLongitude(lon).toInt())]
            return if (value == null) 0 else scaleValue(AuroraConfig.scale(), value)
        }

        /**
         * Yesterday's and today's lists are checked first, and the newer match by issued time
         * wins. Only when both give nothing does it fall back to the day-before list and then the
         * tomorrow list, which hold one value per day.
         */
        fun findKpAt(time: Long): Triple<String, Long?, Double?>? {
            val fromYesterday = if (instance.yesterdayList != null) {
                findKpInList(time, instance.yesterdayList!!)
            } else {
                null
            }
            val fromToday = if (instance.todayList != null) {
                findKpInList(time, instance.todayList!!)
            } else {
                null
            }
            if (fromYesterday == null && fromToday == null) {
                val fromDayBefore = if (instance.dayBeforeList != null) {
                    findEntryAt(time, instance.dayBeforeList!!)
                } else {
                    null
                }
                if (fromDayBefore != null) return fromDayBefore
                return if (instance.tomorrowList != null) {
                    findEntryAt(time, instance.tomorrowList!!)
                } else {
                    null
                }
            }
            return pickLatest(fromYesterday, fromToday)
        }

        /**
         * Returns the first forecast whose date falls on the same UTC day as time, or null if
         * there is none.
         */
        fun findEntryAt(time: Long, data: List<KpForecastData>): Triple<String, Long?, Double?>? {
            val entry = data.firstOrNull {
                DateRangeChecker.isSameDay(time, it.date, "UTC")
            } ?: return null
            return Triple(entry.product, entry.issued, entry.kp)
        }

        /**
         * Picks the entry for the same UTC day and reads the slot for its hour. With fallback
         * false the slot is returned even when it is null or negative. With fallback true such a
         * slot makes it retry one hour earlier, which can step back into the previous slot.
         */
        fun findKpInList(
            time: Long,
            data: List<KpIndex>,
            fallback: Boolean = false
        ): Triple<String, Long?, Double?>? {
            val dateTime = DateRangeChecker.getYearDayHour(time, "UTC")
            val entry = data.firstOrNull {
                DateRangeChecker.isSameDay(time, it.time, "UTC")
            } ?: return null
            // One value per three hours of the day
            val index = Math.floor(dateTime.third / 3.0).toInt()
            val value = entry.values[index]
            return if ((value != null && value >= 0.0) || !fallback) {
                Triple(entry.product, entry.issued, value)
            } else {
                findKpInList(time - DateUtils.HOUR_IN_MILLIS, data, true)
            }
        }

        /**
         * A triple that has an issued time beats one that does not. When both have one, a wins
         * only if its time is strictly greater, so a tie (5 and 5) returns b. If neither has one,
         * b is returned.
         */
        private fun pickLatest(
            a: Triple<String, Long?, Double?>?,
            b: Triple<String, Long?, Double?>?
        ): Triple<String, Long?, Double?>? {
            if (a == null && b == null) return null
            if (a == null) return b
            if (b == null) return a
            return if (a.second != null || b.second == null) {
                if (a.second != null && b.second == null) a
                else if (a.second != null && a.second!! > b.second!!) a else b
            } else b
        }

        /**
         * Loads only the lists that are still null, in two waves. The current, yesterday and today
         * lists come first and listeners are notified, then the day-before and tomorrow lists
         * followed by a second notification. Each load is called with notify false so that there
         * are exactly these two notifications.
         */
        suspend fun refreshAll() {
            if (instance.currentList == null) {
                instance.fetchSuspendEntries(false)
            }
            if (instance.yesterdayList == null) {
                instance.loadYesterday(false)
            }
            if (instance.todayList == null) {
                instance.loadToday(false)
            }
            withContext(Dispatchers.Main) {
                instance.notifyListeners()
            }
            if (instance.dayBeforeList == null) {
                instance.loadDayBefore(false)
            }
            if (instance.tomorrowList == null) {
                instance.loadTomorrow(false)
            }
            withContext(Dispatchers.Main) {
                instance.notifyListeners()
            }
        }

        /**
         * Returns an empty list when start > end or step <= 0. Times with no cached entry are
         * skipped rather than added as null. With step 1 h from 00:00 to 03:00, it samples 00:00,
         * 01:00 and 02:00 but not 03:00, because t >= end stops the loop.
         */
        fun collectKpRange(context: Context, start: Long, end: Long, step: Long): List<Double?> {
            if (start > end || step <= 0L) return emptyList()
            val list = ArrayList<Double?>()
            val first = instance.getKpAt(context, start)
            if (first != null) list.add(first.third)
            // A step of a day or more yields only the value at start.
            if (step >= DateUtils.DAY_IN_MILLIS) return list
            var t = start
            while (true) {
                t += step
                if (t >= end) break
                val value = instance.getKpAt(context, t)
                if (value != null) list.add(value.third)
            }
            return list
        }
    }

    /**
     * associateBy keeps the last item for a duplicate (year, dayOfYear), and putAll overwrites any
     * entry already cached for that day, including merged values.
     */
    private fun storeEntries(list: List<KpData>, notify: Boolean = true) {
        val map = list.associateBy { Pair(it.year, it.dayOfYear) }
        cache.putAll(map.toMap(HashMap()))
        if (notify) {
            notifyListeners()
        }
    }

    /**
     * A day not yet cached gets a new entry with every slot stored as value + 10, where a null
     * slot becomes 10. For a cached day, each slot is rewritten when it is null or negative, or
     * when it is at least 10 and the incoming list was issued later than the entry. The product
     * and issued fields change only if some slot changed.
     */
    private fun mergeEntries(list: List<KpIndex>) {
        list.forEach {
            val parts = DateRangeChecker.getYearDayHour(it.time, "UTC")
            val key = Pair(parts.first, parts.second)
            // The values from the incoming list are read at the indices of the existing entry, so
            // both lists are expected to have the same slot layout.
            if (!cache.containsKey(key)) {
                cache[key] = buildKpList(
                    it.product,
                    it.issued,
                    it.time,
                    parts.first,
                    parts.second,
                    it.values.map { v -> (v ?: 0.0) + 10 }
                )
            } else {
                val existing = cache[key]!!
                var changed = false
                existing.kpValues.withIndex().forEach { (index, v) ->
                    var handled = false
                    if (v == null || v < 0.0) {
                        (existing.kpValues as MutableList<Double?>)[index] =
                            (it.values[index] ?: 0.0) + 10.0
                        handled = true
                    } else if (v >= 10.0 && existing.issued != null && it.issued != null &&
                        existing.issued!! < it.issued!!
                    ) {
                        if (existing.kpValues.size > index) {
                            (existing.kpValues as MutableList<Double?>)[index] =
                                (it.values[index] ?: 0.0) + 10.0
                        } else {
                            (existing.kpValues as MutableList<Double?>).add(
                                (it.values[index] ?: 0.0) + 10.0
                            )
                        }
                        handled = true
                    }
                    if (handled) changed = true
                }
                if (changed) {
                    existing.product = it.product
                    existing.issued = it.issued
                }
            }
        }
    }

    /**
     * Replaces currentList with a freshly fetched and parsed list. It does not touch the Kp cache.
     */
    suspend fun fetchSuspendEntries(notify: Boolean) {
        val fetcher = CurrentKpFetcher()
        val text = fetcher.fetch()
        currentList = fetcher.parse(text)
        if (!notify) return
        withContext(Dispatchers.Main) {
            instance.notifyListeners()
        }
    }

    /**
     * Stores the parsed list and adds its daily values to the cache. The !! makes a null parse
     * result throw before the cache is touched.
     */
    suspend fun loadDayBefore(notify: Boolean) {
        val fetcher = DayBeforeKpFetcher()
        val text = fetcher.fetch()
        val list = fetcher.parse(text)
        dayBeforeList = list
        instance.cacheOvationEntries(list!!)
        if (!notify) return
        withContext(Dispatchers.Main) {
            instance.notifyListeners()
        }
    }

    /**
     * Stores the parsed list and merges its three-hour values into the cache. As with the other
     * loads, a null parse result throws at the !!.
     */
    suspend fun loadYesterday(notify: Boolean) {
        val fetcher = YesterdayKpFetcher()
        val text = fetcher.fetch()
        val list = fetcher.parse(text)
        yesterdayList = list
        instance.mergeEntries(list!!)
        if (!notify) return
        withContext(Dispatchers.Main) {
            instance.notifyListeners()
        }
    }

    suspend fun loadTomorrow(notify: Boolean) {
        val fetcher = TomorrowKpFetcher()
        val text = fetcher.fetch()
        val list = fetcher.parse(text)
        tomorrowList = list
        instance.cacheOvationEntries(list!!)
        if (!notify) return
        withContext(Dispatchers.Main) {
            instance.notifyListeners()
        }
    }

    suspend fun loadToday(notify: Boolean) {
        val fetcher = TodayKpFetcher()
        val text = fetcher.fetch()
        val list = fetcher.parse(text)
        todayList = list
        instance.mergeEntries(list!!)
        if (!notify) return
        withContext(Dispatchers.Main) {
            instance.notifyListeners()
        }
    }

    /**
     * Downloads the forecast JSON and both hemisphere images one after another on the IO
     * dispatcher, then clears refreshing and notifies listeners on Main.
     */
    suspend fun loadOvation() {
        withContext(Dispatchers.IO) {
            val bytes = URL(AuroraConfig.serviceUrl("https://services.swpc.noaa.gov/json/ovation_aurora_latest.json")).readBytes()
            val text = String(bytes, Charsets.UTF_8)
            forecastMap = parseOvationJson(text)
            northImage = URL(AuroraConfig.serviceUrl("https://services.swpc.noaa.gov/images/animations/ovation/north/latest.jpg")).readBytes()
            southImage = URL(AuroraConfig.serviceUrl("https://services.swpc.noaa.gov/images/animations/ovation/south/latest.jpg")).readBytes()
            refreshing = false
            withContext(Dispatchers.Main) {
                instance.notifyListeners()
            }
        }
    }

    /**
     * Uses the first Parse "Aurora" object created within 10 hours after time, since 36,000,000 ms
     * is 10 h. The map and images are cleared when nothing matches.
     */
    suspend fun loadArchive(time: Long) {
        withContext(Dispatchers.IO) {
            val query = ParseQuery.getQuery<ParseObject>("Aurora")
            query.whereGreaterThanOrEqualTo("createdAt", Date(time))
            query.whereLessThanOrEqualTo("createdAt", Date(time + 36000000L))
            val list = query.find()!!
            if (list.isNotEmpty()) {
                val obj = list[0]
                val json = obj.getParseFile("json")
                if (json != null) {
                    parseFileData(json)
                } else {
                    // A stored object with no json file clears the map and time, but its images
                    // are still read below.
                    forecastMap = null
                    forecastTime = null
                }
                northImage = obj.getParseFile("north")?.data
                southImage = obj.getParseFile("south")?.data
            } else {
                forecastMap = null
                forecastTime = null
                northImage = null
                southImage = null
            }
            refreshing = false
            withContext(Dispatchers.Main) {
                instance.notifyListeners()
            }
        }
    }

    /**
     * Clears kpCutoff before running the callbacks. Walking the list from the end means a listener
     * that removes itself while it runs does not shift the listeners that are still to be called.
     */
    fun notifyListeners() {
        instance.kpCutoff = null
        val size = listeners.size - 1
        for (i in size downTo 0) {
            listeners[i]()
        }
    }

    /**
     * The slot index is fixed from the hour one hour before time, so the same three-hour slot is
     * compared on every earlier day. For example, a time of 13:30 gives 12:30 and index 4.
     */
    fun findClosestTime(kp: Triple<String, Long?, Double?>, time: Long): Long? {
        Log.i("Aurora", "getHistoryTime $kp")
        var t = time - DateUtils.HOUR_IN_MILLIS
        val index = DateRangeChecker.getYearDayHour(t, "UTC").third / 3
        var closest: Long? = null
        var diff: Double? = null
        // Steps back one day at a time from an hour before time, until baseTime. An exact match on
        // kp.third returns at once, otherwise the time with the smallest difference is kept. Days
        // missing from the cache, and missing values, are passed over.
        while (t > baseTime) {
            val parts = DateRangeChecker.getYearDayHour(t, "UTC")
            val entry = cache[Pair(parts.first, parts.second)]
            val value = entry?.kpValues?.getOrNull(index)
            if (value != null && value == kp.third) {
                Log.i("Aurora", "found $t")
                return t
            }
            if (value != null && kp.third != null && (diff == null ||
                abs(value - kp.third!!) < diff)
            ) {
                diff = abs(value - kp.third!!)
                closest = t
            }
            t -= 86400000L
        }
        if (closest != null) {
            Log.i("Aurora", "found closest $closest")
        }
        return closest
    }

    /**
     * Years before 1932 load nothing. Years 1932 to 1999 read a saved yearly file or else start a
     * background download of that year. Years 2000 to 2024 load ±30 days around time from local
     * data. Every call also asks for the recent history. Data loaded in the background only
     * reaches the cache later, so the first call for a day can return null.
     */
    fun getKpAt(context: Context, time: Long): Triple<String, Long?, Double?>? {
        val parts = DateRangeChecker.getYearDayHour(time, "UTC")
        val year = parts.first
        // A year counts as loaded once its day-182 entry is cached. Until then, every call repeats
        // the load for that year.
        if (!hasYearData(year) && year <= 2024) {
            if (year < 2000) {
                if (year >= 1932) {
                    val text =
                        FileUtils.readFile(
                            context,
                            "aurora",
                            "kpdata_$year",
                            ".txt"
                        )
                    if (text != null) {
                        storeEntries(KpDataSource.parseKpData(text))
                    } else {
                        fetchYearKp(context, year)
                    }
                }
            } else {
                loadRecentKp(context, time)
            }
        }
        fetchHistory()
        return lookupKp(parts)
    }

    private fun lookupKp(parts: Triple<Int, Int, Int>): Triple<String, Long?, Double?>? {
        return kpAtHour(cache[Pair(parts.first, parts.second)], parts.third)
    }

    /**
     * An entry with a single value is a daily value and is returned for any hour. Otherwise the
     * value comes from slot hour / 3, so hour 23 gives slot 7.
     */
    private fun kpAtHour(entry: KpData?, hour: Int): Triple<String, Long?, Double?>? {
        if (entry == null) return null
        if (entry.kpValues.isEmpty()) return null
        if (entry.kpValues.size == 1) {
            return Triple(entry.product, entry.issued, entry.kpValues[0])
        }
        return Triple(entry.product, entry.issued, entry.kpValues[hour / 3])
    }

    private fun hasYearData(year: Int): Boolean {
        return cache.containsKey(Pair(year, 182))
    }

    /**
     * The window ends no later than the present moment, so future days are not requested.
     */
    private fun loadRecentKp(context: Context, time: Long) {
        val start = time - 30 * DateUtils.DAY_IN_MILLIS
        val end = (time + 30 * DateUtils.DAY_IN_MILLIS).coerceAtMost(DateRangeChecker.now())
        storeEntries(loadKpRange(context, start, end))
    }

    /**
     * Only years 2000 to 2024 that fall within start and end are read. A range that crosses a year
     * boundary reads both years in full.
     */
    private fun loadKpRange(context: Context, start: Long, end: Long): List<KpData> {
        val source = KpDataSource()
        val startYear = DateRangeChecker.getYear(start, "UTC")
        val endYear = DateRangeChecker.getYear(end, "UTC")
        val list = ArrayList<KpData>()
        for (year in startYear..endYear) {
            if (year in 2000 until 2025) {
                list.addAll(source.loadKpData(context, year))
            }
        }
        return list
    }

    /**
     * Runs the download in a fire-and-forget coroutine whose failures are swallowed. The fetch
     * callback saves the text as kpdata_year, which getKpAt reads on later calls. The result is
     * stored, and listeners are notified, on Main.
     */
    private fun fetchYearKp(context: Context, year: Int) {
        // Skip if a download was started within the last two seconds
        val now = System.currentTimeMillis()
        if (lastYearFetch != null && now - lastYearFetch!! <= 2000L) {
            return
        }
        lastYearFetch = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val source = KpDataSource()
                val start = DateRangeChecker.toMillis(year, 1, 1, 0, 0)
                val end = DateRangeChecker.toMillis(year, 12, 31, 0, 0)
                val list = source.fetch(start, end) {
                    FileUtils.writeFile(context, "aurora", "kpdata_$year", ".txt", it)
                }
                withContext(Dispatchers.Main) {
                    storeEntries(list)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Downloads from a fixed start up to now, and the result is applied on Main. A failed download
     * still counts against the one-hour limit, because lastHistoryFetch is set before the launch.
     */
    private fun fetchHistory() {
        // At most one history download per hour
        val now = System.currentTimeMillis()
        if (lastHistoryFetch != null &&
            now - lastHistoryFetch!! <= DateUtils.HOUR_IN_MILLIS
        ) {
            return
        }
        lastHistoryFetch = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val source = KpDataSource()
                val list =
                    source.fetch(
                        DateRangeChecker.toMillis(2024, 12, 31, 0, 0, 0.0, 0.0, 0),
                        DateRangeChecker.now()
                    )
                withContext(Dispatchers.Main) {
                    applyFetched(list)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Stores without notifying, because the stored entries replace whole days. Yesterday's and
     * today's lists are merged again so their slots survive, and only then are listeners notified
     * once.
     */
    private fun applyFetched(list: List<KpData>) {
        storeEntries(list, false)
        if (yesterdayList != null) {
            instance.mergeEntries(yesterdayList!!)
        }
        if (todayList != null) {
            instance.mergeEntries(todayList!!)
        }
        instance.notifyListeners()
    }

    /**
     * The Kp cache, listeners, lastYearFetch, isReady and isFromCache are left as they are.
     */
    fun reset() {
        currentList = null
        pendingList = null
        yesterdayList = null
        todayList = null
        dayBeforeList = null
        tomorrowList = null
        latestKp = null
        nextKp = null
        refreshing = false
        historyTime = null
        forecastCutoff = null
        forecastTime = null
        observationTime = null
        forecastMap = null
        northImage = null
        southImage = null
        kpCutoff = null
        lastHistoryFetch = null
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Returns the entries for the UTC day of time and for the day containing time + 23 h. At 00:30
     * both are the same day and one entry is returned. At 06:00 the second point falls on the next
     * day, so up to two entries are returned, with missing days left out.
     */
    fun getDayEntries(time: Long): List<KpData?> {
        val start = DateRangeChecker.getYearDayHour(time, "UTC")
        val startEntry = cache[Pair(start.first, start.second)]
        val nextParts = DateRangeChecker.getYearDayHour(time + 23 * 60 * 60 * 1000L, "UTC")
        val nextEntry = cache[Pair(nextParts.first, nextParts.second)]
        return when {
            startEntry == null && nextEntry == null -> emptyList()
            startEntry == nextEntry -> listOf(startEntry)
            else -> listOfNotNull(startEntry, nextEntry)
        }
    }

    /**
     * Each coordinate is read as [longitude, latitude, value]. Only points with a value above 4
     * and an absolute latitude above 10 are kept, and each is keyed as (lat, lon). forecastTime
     * and observationTime are set as a side effect. Any exception returns null, and the times may
     * already have been changed by then.
     */
    private fun parseOvationJson(json: String): Map<Pair<Int, Int>, Int>? {
        val gson = Gson()
        return try {
            val response = gson.fromJson(json, OvationData::class.java)
            forecastTime = response.forecastTime.time
            observationTime = response.observationTime.time
            val filtered = response.coordinates.filter {
                it[2].toInt() > 4 && Math.abs(it[1].toInt()) > 10
            }
            filtered.associate {
                val lon = it[0].toInt()
                val lat = it[1].toInt()
                Pair(lat, lon) to it[2]
            }
        } catch (ex: Exception) {
            null
        }
    }

    private fun parseFileData(file: ParseFile) {
        val data = file.data
        forecastMap = parseOvationJson(String(data, Charsets.UTF_8))
    }

    /**
     * A day with no cache entry gets a single daily value of kp + 10. An existing entry is
     * replaced only when it holds exactly one value of at least 10, its product starts with "45"
     * and the incoming product starts with "27". In every other case the existing entry is kept.
     */
    private fun cacheOvationEntries(list: List<KpForecastData>) {
        list.forEach {
            val parts = DateRangeChecker.getYearDayHour(it.date, "UTC")
            val key = Pair(parts.first, parts.second)
            if (!cache.containsKey(key)) {
                cache[key] = buildKp(
                    it.product, it.issued, it.date,
                    parts.first, parts.second, it.kp + 10.0
                )
                return@forEach
            }
            val existing = cache[key]!!
            if (existing.kpValues.size != 1 ||
                existing.kpValues[0]!! < 10.0) {
                return@forEach
            }
            if (!existing.product.startsWith("45") ||
                !it.product.startsWith("27")) {
                return@forEach
            }
            cache[key] = buildKp(
                it.product, it.issued, it.date,
                parts.first, parts.second, it.kp + 10.0
            )
            existing.product = it.product
            existing.issued = it.issued
        }
    }

    /**
     * Builds a single-value entry, which kpAtHour returns for any hour of the day. The list is
     * mutable so the merge methods can overwrite its slot.
     */
    private fun buildKp(
        product: String,
        issued: Long?,
        time: Long,
        year: Int,
        dayOfYear: Int,
        value: Double
    ): KpData {
        // The pair from bartelsRotation fills the two fields that follow dayOfYear in KpData.
        val pair = ShiftedTimeUtil.bartelsRotation(time)
        return KpData(
            product, issued, year, dayOfYear, pair.first, pair.second,
            mutableListOf<Double?>(value), emptyList(), null, null, null, null, null
        )
    }

    /**
     * Same as buildKp, but it keeps the given list of three-hour values as it is.
     */
    private fun buildKpList(
        product: String,
        issued: Long?,
        time: Long,
        year: Int,
        dayOfYear: Int,
        list: List<Double?>
    ): KpData {
        val pair = ShiftedTimeUtil.bartelsRotation(time)
        return KpData(
            product, issued, year, dayOfYear, pair.first, pair.second,
            list, emptyList(), null, null, null, null, null
        )
    }
}
