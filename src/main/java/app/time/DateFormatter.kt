/*
 * Formats and parses dates and times for display. Each formatter is built either from the platform
 * or locale pattern or from a fixed pattern chosen by dateStyle and timeStyle. Each kind of
 * formatter lives in a ThreadLocal slot: it is built on first use in a thread and reused after
 * that, and each format method resets its time zone from the Calendar or TimeZone argument before
 * formatting. Several builders rewrite the platform pattern before applying it: they pad fields to
 * two digits, add seconds, or strip the year or minutes. Times with an AM/PM marker go through
 * adjustAmPmSpacing, which adds non-breaking spaces and spans. setDateStyle and setTimeStyle clear
 * the calling thread's cached formatters, so the next call rebuilds them under the new style.
 */
package app.time

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import app.time.DateRangeChecker
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.getOrSet
import kotlin.math.roundToInt
import android.text.format.DateFormat as AndroidDateFormat

object DateFormatter {
    /**
     * Style 0 means use the platform or locale date format; 1 to 8 pick one of the fixed patterns
     * in getDatePattern, getShortDatePattern, getMonthDayPattern and getMonthYearPattern.
     */
    private var dateStyle = 0
    /**
     * Style 0 means use the platform time format; 1 is 24-hour, 2 is 12-hour with a marker, 3 is
     * the compact "HHmm" form, and 4 yields empty minute patterns but "HH" for the hour.
     */
    private var timeStyle = 0
    fun getUtcOffsetHours(calendar: Calendar?): Double {
        // The raw offset leaves daylight saving out, and a null calendar throws through the !!
        // operator. Example: +05:30 gives 19_800_000 / 3.6E6 = 5.5.
        return calendar!!.timeZone.rawOffset.toDouble() / 3.6E6
    }

    fun formatTimeZoneOffset(source: Calendar?): CharSequence {
        // A null source falls back to the current instant in the default zone.
        val normalizedSource = source ?: Calendar.getInstance()
        // "Z" yields an RFC 822 style offset such as "-0800". The thread's cached formatter gets
        // the source's zone on every call, so no zone carries over from earlier calls.
        return getTimeZoneOffsetFormat().apply {
            timeZone = normalizedSource.timeZone
        }.format(normalizedSource.time)
    }

    fun millisToDays(millis: Long): Int {
        // Whole days since the epoch, truncated toward zero. Example: 90_000_000 ms is 90_000 s,
        // which is 1 day of 86_400 s.
        return (millis / 1000 / 86400).toInt()
    }

    fun getHoursOfDay(timestamp: Long): Int {
        // Hour within the UTC day, not the local day. Example: 90_000_000 ms is 90_000 s, 90_000 %
        // 86_400 = 3_600, giving 1. A negative input gives a negative result, because Kotlin's %
        // keeps the dividend's sign.
        return (timestamp / 1000 % 86400 / 3600).toInt()
    }

    fun getMinutesOfHour(timestamp: Long): Int {
        // Example: 5_430_000 ms is 5_430 s, 5_430 % 3_600 = 1_830, and 1_830 / 60 = 30.
        return (timestamp / 1000 % 3600 / 60).toInt()
    }

    fun getSecondsOfMinute(timestamp: Long): Int {
        // Example: 5_430 s % 60 = 30.
        return (timestamp / 1000 % 60).toInt()
    }

    private const val GMT_ID = "GMT"

    val gmtId: String
        get() = GMT_ID

    /**
     * A null calendar throws through !!. Outside daylight time the result is 0 even in a zone that
     * uses DST.
     */
    fun getDstSavingsHours(source: Calendar?): Int {
        val zone = source!!.timeZone
        // The division truncates, so a 30-minute saving gives 0 and a 3_600_000 ms saving gives 1.
        return if (zone.inDaylightTime(source.time)) {
            ((zone.dstSavings.toLong()) / 3_600_000L).toInt()
        } else {
            0
        }
    }

    /**
     * "z" yields a general time zone name for the source's zone at that instant, and a null source
     * uses the current time in the default zone.
     */
    fun formatTimeZoneName(source: Calendar?): CharSequence {
        val normalizedSource = source ?: Calendar.getInstance()
        return getTimeZoneNameFormat().apply {
            timeZone = normalizedSource.timeZone
        }.format(normalizedSource.time)
    }

    /**
     * Always formats as "yyyy-MM-dd HH:mm:ss" in UTC with the US locale, whatever the default zone
     * is; a null date gives an empty string.
     */
    @JvmStatic
    fun formatUtcDateTime(date: Date?): CharSequence {
        return date?.let { getUtcFormat().format(it) }.orEmpty()
    }

    /**
     * Tries three UTC-based formats in turn: seconds with a literal Z, then milliseconds with a
     * literal Z, then a zone written after the seconds. Only the last attempt lets its
     * ParseException escape, which is why the method declares it.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseDate(date: String): Date? {
        return try {
            getUtcIsoFormat().parse(date)
        } catch (error: ParseException) {
            // The inner catch takes any Exception, not just ParseException, before moving on to
            // the zone-suffix format.
            try {
                getUtcIsoMillisFormat().parse(date)
            } catch (ignored: Exception) {
                getUtcOffsetFormat().parse(date)
            }
        }
    }

    /**
     * Full date pattern for each non-zero dateStyle; style 0 and unknown styles give an empty
     * pattern, and callers check dateStyle before using it.
     */
    private fun getDatePattern(): String {
        return when (dateStyle) {
            0 -> ""
            1 -> "yyyy/MM/dd"
            2 -> "yyyy-MM-dd"
            3 -> "d MMM yyyy"
            4 -> "dd/MM/yyyy"
            5 -> "dd-MM-yyyy"
            6 -> "dd.MM.yyyy"
            7 -> "MM/dd/yyyy"
            8 -> "MMM d, yyyy"
            else -> ""
        }
    }

    /**
     * Short numeric forms with unpadded fields and two-digit years; styles with month names fall
     * back to the numeric form with the same day and month order.
     */
    private fun getShortDatePattern(): String {
        return when (dateStyle) {
            0 -> ""
            1 -> "yy/M/d"
            2 -> "yy-M-d"
            // Styles 3 and 4 both put the day first, and styles 7 and 8 below both put the month
            // first.
            4, 3 -> "d/M/yy"
            5 -> "d-M-yy"
            6 -> "d.M.yy"
            8, 7 -> "M/d/yy"
            else -> ""
        }
    }

    private fun getHourMinutePattern(): String {
        return when (timeStyle) {
            0 -> ""
            1 -> "HH:mm"
            // The marker goes before the hour only when the locale's own pattern puts it there, as
            // amPmBeforeHour reports.
            2 -> if (amPmBeforeHour()) "ah:mm" else "h:mm a"
            3 -> "HHmm"
            4 -> ""
            else -> ""
        }
    }

    /**
     * Reads the platform's preferred hour-minute skeleton for the default locale. Returns true
     * only when an "a" exists and comes before the first H or h. Example: "a h:mm" gives firstA 0
     * and firstHour 2, so true; "h:mm a" gives false.
     */
    private fun amPmBeforeHour(): Boolean {
        val best = AndroidDateFormat.getBestDateTimePattern(Locale.getDefault(), "hm")
        val firstHour = best.indexOfAny(listOf("H", "h"))
        val firstA = best.indexOf("a")
        // When the pattern has no hour letter, firstHour is -1 and the comparison is always false.
        return firstA != -1 && firstA < firstHour
    }

    /**
     * Hour-only pattern used by formatHourOnly when timeStyle is non-zero; styles 3 and 4 both
     * fall back to "HH".
     */
    private fun getHourPattern(): String {
        return when (timeStyle) {
            0 -> ""
            1 -> "HH"
            2 -> if (amPmBeforeHour()) "ah" else "ha"
            3 -> "HH"
            4 -> "HH"
            else -> ""
        }
    }

    /**
     * Time with seconds for each timeStyle; style 3 keeps the compact hour-minute run and then
     * adds ":ss".
     */
    private fun getTimeWithSecondsPattern(): String {
        return when (timeStyle) {
            0 -> ""
            1 -> "HH:mm:ss"
            2 -> if (amPmBeforeHour()) "ah:mm:ss" else "h:mm:ss a"
            3 -> "HHmm:ss"
            4 -> ""
            else -> ""
        }
    }

    /**
     * Day and month without the year, in the same order and with the same separators as
     * getDatePattern for the same style.
     */
    private fun getMonthDayPattern(): String {
        return when (dateStyle) {
            0 -> ""
            1 -> "MM/dd"
            2 -> "MM-dd"
            3 -> "d MMM"
            4 -> "dd/MM"
            5 -> "dd-MM"
            6 -> "dd.MM"
            7 -> "MM/dd"
            8 -> "MMM d"
            else -> ""
        }
    }

    /**
     * Month and year without the day; styles 3 and 8 use a month name, and the rest are numeric.
     */
    private fun getMonthYearPattern(): String {
        return when (dateStyle) {
            0 -> ""
            1 -> "yyyy/MM"
            2 -> "yyyy-MM"
            3, 8 -> "MMM yyyy"
            4, 7 -> "MM/yyyy"
            5 -> "MM-yyyy"
            6 -> "MM.yyyy"
            else -> ""
        }
    }

    private val monthYearShortPattern = getMonthYearPattern().replace("yyyy", "yy")

    /**
     * One ThreadLocal per kind of formatter, since SimpleDateFormat keeps mutable state and must
     * not be shared across threads. Each slot is filled lazily by getOrSet with a formatter built
     * under the styles current at that moment.
     */
    private val dateFormatCache = ThreadLocal<DateFormat>()

    private val dateOnlyCache = ThreadLocal<DateFormat>()

    private val timeOnlyCache = ThreadLocal<DateFormat>()

    private val hourMinuteCache = ThreadLocal<DateFormat>()

    private val minuteSecondCache = ThreadLocal<DateFormat>()
    private val timeSecondsCache = ThreadLocal<DateFormat>()

    private val timeNoSecondsCache = ThreadLocal<DateFormat>()

    private val numericDateCache = ThreadLocal<DateFormat>()

    private val yearCache = ThreadLocal<DateFormat>()

    private val dayCache = ThreadLocal<DateFormat>()

    private val shortTimeCache = ThreadLocal<DateFormat>()

    private val shortTimeSpanCache = ThreadLocal<DateFormat>()

    private val millisTimeCache = ThreadLocal<DateFormat>()

    private val hourOnlyCache = ThreadLocal<DateFormat>()

    private val weekdayCache = ThreadLocal<DateFormat>()

    private val timeZoneNameCache = ThreadLocal<DateFormat>()
    private val timeZoneOffsetCache = ThreadLocal<DateFormat>()

    private val fullWeekdayCache = ThreadLocal<DateFormat>()

    private val shortWeekdayCache = ThreadLocal<DateFormat>()

    /**
     * These slots hold fixed-pattern formatters whose zone is set to UTC once, when they are
     * created. None of the callers shown reassigns that zone.
     */
    private val utcCache = ThreadLocal<DateFormat>()
    private val utcChineseCache = ThreadLocal<DateFormat>()
    private val extraCache = ThreadLocal<DateFormat>()
    private val isoCache = ThreadLocal<DateFormat>()
    private val isoMillisCache = ThreadLocal<DateFormat>()
    private val utcOffsetCache = ThreadLocal<DateFormat>()

    /**
     * The medium date format comes from the fixed pattern or from the platform, which follows the
     * context's locale. getMediumDatePattern fills the same slot with the same construction.
     */
    private fun getDateFormat(context: Context?): DateFormat {
        val dateFormat: DateFormat = dateFormatCache.getOrSet {
            if (dateStyle != 0) SimpleDateFormat(getDatePattern()) else AndroidDateFormat.getMediumDateFormat(
                context
            )
        }
        return dateFormat
    }

    /**
     * Caches the unmodified result of getTimeFormat2, so the marker and padding follow the
     * platform pattern or the timeStyle pattern exactly.
     */
    private fun getShortTimeFormat(context: Context?): DateFormat {
        val timeFormat: DateFormat = shortTimeCache.getOrSet {
            val format: DateFormat = getTimeFormat2(context)
            format
        }

        return timeFormat
    }

    /**
     * Joins the padded numeric date and the padded hour-minute time with a space; a null timestamp
     * gives an empty string.
     */
    fun formatDateAndTime(context: Context, timestamp: Long?, timeZone: TimeZone): CharSequence {
        if (timestamp != null) {
            val timeFormat = getHourMinuteFormat(context).apply {
                this.timeZone = timeZone
            }
            val dateFormat = getNumericDateFormat(context).apply {
                this.timeZone = timeZone
            }
            // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the boxed
            // Long is passed straight in.
            val dateFormatted = dateFormat.format(timestamp)
            val timeFormatted = timeFormat.format(timestamp)
            return TextUtils.concat(dateFormatted, " ", timeFormatted)
        } else {
            return ""
        }
    }

    /**
     * Same output as formatDateAndTime, but both the zone and the instant come from the Calendar.
     */
    fun formatDateTimeOf(context: Context, source: Calendar?): CharSequence {
        if (source != null) {
            val timeFormat = getHourMinuteFormat(context).apply {
                this.timeZone = source.timeZone
            }
            val dateFormat = getNumericDateFormat(context).apply {
                this.timeZone = source.timeZone
            }
            val dateFormatted = dateFormat.format(source.time)
            val timeFormatted = timeFormat.format(source.time)
            return TextUtils.concat(dateFormatted, " ", timeFormatted)
        } else {
            return ""
        }
    }

    /**
     * The thread's weekday formatter is fetched even for a null source, which then yields an empty
     * string. "EEE" gives the abbreviated weekday name in the default locale.
     */
    fun formatWeekday(source: Calendar?): CharSequence {
        return getShortWeekdayFormat().apply {
            if (source != null) {
                timeZone = source.timeZone
            }
        }.run {
            if (source != null) {
                format(source.time)
            } else {
                ""
            }
        }
    }

    /**
     * Same as formatWeekday with "EEEE", the full weekday name.
     */
    fun formatFullWeekday(source: Calendar?): CharSequence {
        return getFullWeekdayFormat().apply {
            if (source != null) {
                timeZone = source.timeZone
            }
        }.run {
            if (source != null) {
                format(source.time)
            } else {
                ""
            }
        }
    }

    /**
     * Builds "date time weekday". Only the time part goes through adjustAmPmSpacing, and
     * TextUtils.concat keeps any spans that step added.
     */
    fun formatDateTimeWithWeekday(context: Context?, source: Calendar?): CharSequence {
        if (source != null) {
            val timeFormat = getHourMinuteFormat(context).apply {
                timeZone = source.timeZone
            }
            val dateFormat = getNumericDateFormat(context).apply {
                this.timeZone = source.timeZone
            }
            val rawTime = timeFormat.format(source.time)
            val dateFormatted = dateFormat.format(source.time)
            val timeFormatted = adjustAmPmSpacing(rawTime, timeFormat)
            val weekdayFormatted = formatWeekday(source)
            return TextUtils.concat(dateFormatted, " ", timeFormatted, " ", weekdayFormatted)
        } else {
            return ""
        }
    }

    /**
     * Medium date only, in the given zone; a null timestamp gives an empty string.
     */
    fun formatDateOnly(context: Context?, timestamp: Long?, timeZone: TimeZone): CharSequence {
        return timestamp?.let { value ->
            getDateFormat(context).apply {
                this.timeZone = timeZone
            }.format(value)
        }.orEmpty()
    }

    /**
     * Medium date plus short time, joined through a string template. The result is a plain String,
     * so no spans are added and spaces stay ordinary.
     */
    @JvmStatic
    fun formatDateTimeMillis(
        context: Context?,
        timestamp: Long?,
        timeZone: TimeZone,
    ): CharSequence {
        return if (timestamp != null) {
            val dateStr = getDateFormat(context).apply {
                this.timeZone = timeZone
            }.format(Date(timestamp))

            val timeStr = getShortTimeFormat(context).apply {
                this.timeZone = timeZone
            }.format(Date(timestamp))
            "$dateStr $timeStr"
        } else {
            ""
        }
    }

    /**
     * Calendar version of formatDateTimeMillis, taking the zone and the instant from source.
     */
    @JvmStatic
    fun formatDateTimeCalendar(context: Context?, source: Calendar?): CharSequence {
        return if (source != null) {
            val dateStr = getDateFormat(context).apply {
                timeZone = source.timeZone
            }.format(source.time)
            val timeStr = getShortTimeFormat(context).apply {
                timeZone = source.timeZone
            }.format(source.time)
            "$dateStr $timeStr"
        } else {
            ""
        }
    }

    /**
     * When TimeLimit reports it is enabled and the source is outside its limit, fixed "xx:xx" text
     * replaces the time. Otherwise the short time is formatted and its marker styled.
     */
    fun formatShortTimeOf(context: Context?, source: Calendar?): CharSequence {
        if (source != null) {
            if (TimeLimit.isEnabled() && !TimeLimit.isWithinLimit(source)) {
                return "xx:xx"
            } else {
                // The format is set to the source's zone right before use, because the cached
                // instance is shared by every short-time call on this thread.
                val format = getShortTimeFormat(context)
                format.timeZone = source.timeZone
                val result = format.format(source.time)
                return adjustAmPmSpacing(result, format)
            }
        } else {
            return ""
        }
    }

    /**
     * Epoch-millisecond version of formatShortTimeOf; source is not nullable here, so there is no
     * empty-string branch.
     */
    fun formatShortTimeMillis(
        context: Context?,
        source: Long,
        timeZone: TimeZone,
    ): CharSequence {
        if (TimeLimit.isEnabled() && !TimeLimit.isWithinLimit(source)) {
            return "xx:xx"
        } else {
            val format = getShortTimeFormat(context)
            format.timeZone = timeZone
            val result = format.format(source)
            return adjustAmPmSpacing(result, format)
        }
    }

    /**
     * Single-slot cache keyed by the last pattern string. It is a plain shared field, not
     * thread-local, and a different pattern replaces the previous entry.
     */
    private var cachedPattern: String? = null
    private var cachedPatternFormats: Pair<String, Array<SimpleDateFormat>>? = null
    /**
     * Splits a date pattern into year, month and day pieces. The first element of the returned
     * pair is an order code: "012" for year-month-day, "120" for month-day-year, "210" for
     * day-month-year, "021" when the day and year both come before the month, and "000" otherwise.
     * The array holds the year piece, month piece and day piece, each with the separator that
     * follows it in the pattern, and then the bare year, month and day letter runs.
     */
    fun getDatePatternFormats(pattern: String): Pair<String, Array<SimpleDateFormat>> {
        if (pattern == cachedPattern && cachedPatternFormats != null) {
            return cachedPatternFormats!!
        } else {
            // The lookahead accepts a run only when an even number of quotes follow it, so letters
            // inside quoted literal text are not taken as fields.
            val yearRegex = Regex("y+(?=(?:[^']*'[^']*')*[^']*$)")
            val monthRegex = Regex("M+(?=(?:[^']*'[^']*')*[^']*$)")
            val dayRegex = Regex("d+(?=(?:[^']*'[^']*')*[^']*$)")

            val yearMatch = yearRegex.find(pattern, 0)
            val monthMatch = monthRegex.find(pattern, 0)
            val dayMatch = dayRegex.find(pattern, 0)

            // A missing field becomes an empty string, and indexOf of an empty string is 0, so in
            // the order tests below a missing field counts as being at the start of the pattern.
            val yearFormat = yearMatch?.value ?: ""
            val monthFormat = monthMatch?.value ?: ""
            val dayFormat = dayMatch?.value ?: ""
            val result =
                when {
                    // Example: "yyyy-MM-dd" has year 0, month 5 and day 8, which gives "012".
                    pattern.indexOf(yearFormat) < pattern.indexOf(monthFormat) &&
                        pattern.indexOf(monthFormat) < pattern.indexOf(dayFormat) -> "012"

                    pattern.indexOf(monthFormat) < pattern.indexOf(dayFormat) &&
                        pattern.indexOf(dayFormat) < pattern.indexOf(yearFormat) -> "120"

                    pattern.indexOf(dayFormat) < pattern.indexOf(monthFormat) &&
                        pattern.indexOf(monthFormat) < pattern.indexOf(yearFormat) -> "210"

                    // Requiring a non-empty day stops a pattern with no day field, whose empty day
                    // run sits at index 0, from landing in this branch.
                    dayFormat.isNotEmpty() &&
                        pattern.indexOf(yearFormat) < pattern.indexOf(monthFormat) &&
                        pattern.indexOf(dayFormat) < pattern.indexOf(monthFormat) -> "021"

                    else -> "000"
                }

            var firstPartFormat = ""
            var middlePartFormat = ""
            var endPartFormat = ""

            // In every branch firstPartFormat ends up with the year piece, middlePartFormat with
            // the month piece and endPartFormat with the day piece, whatever their order in the
            // pattern. Example: "210" with "dd.MM.yyyy" gives "yyyy", "MM." and "dd.".
            when (result) {
                "012" -> {
                    firstPartFormat = pattern.substring(0, pattern.indexOf(monthFormat))
                    middlePartFormat =
                        pattern.substring(pattern.indexOf(monthFormat), pattern.indexOf(dayFormat))
                    endPartFormat = pattern.substring(pattern.indexOf(dayFormat))
                }

                "210" -> {
                    endPartFormat = pattern.substring(0, pattern.indexOf(monthFormat))
                    middlePartFormat =
                        pattern.substring(pattern.indexOf(monthFormat), pattern.indexOf(yearFormat))
                    firstPartFormat = pattern.substring(pattern.indexOf(yearFormat))
                }

                "120" -> {
                    middlePartFormat = pattern.substring(0, pattern.indexOf(dayFormat))
                    endPartFormat =
                        pattern.substring(pattern.indexOf(dayFormat), pattern.indexOf(yearFormat))
                    firstPartFormat = pattern.substring(pattern.indexOf(yearFormat))
                }

                "021" -> {
                    // Uses the regex match position for the day instead of indexOf, taking the
                    // start of the matched day run.
                    val dayStart = dayMatch!!.range.first
                    firstPartFormat = pattern.substring(0, dayStart)
                    endPartFormat = pattern.substring(dayStart, pattern.indexOf(monthFormat))
                    middlePartFormat = pattern.substring(pattern.indexOf(monthFormat))
                }

                "000" -> {
                    // With no known order, the bare letter runs are used without separators.
                    firstPartFormat = yearFormat
                    middlePartFormat = monthFormat
                    endPartFormat = dayFormat
                }
            }

            // Update the cache
            cachedPattern = pattern
            // Six formatters are built from the pieces; an empty piece gives a formatter that
            // outputs an empty string.
            cachedPatternFormats =
                Pair(
                    result,
                    arrayOf(
                        SimpleDateFormat(firstPartFormat),
                        SimpleDateFormat(middlePartFormat),
                        SimpleDateFormat(endPartFormat),
                        SimpleDateFormat(yearFormat),
                        SimpleDateFormat(monthFormat),
                        SimpleDateFormat(dayFormat),
                    ),
                )

            return cachedPatternFormats!!
        }
    }


    /**
     * Single-slot cache for getTimeFormatsFor, working like the date pattern cache above.
     */
    private var cachedTimePattern: String? = null
    private var cachedTimeFormats: Pair<String, Array<SimpleDateFormat>>? = null

    /**
     * Splits a time pattern into hour, minute, seconds and marker pieces. The order code is "1"
     * with no marker, "01" with the marker before the hour, and "10" with the marker after the
     * time. Array slots 0 to 3 hold the hour piece, the minute piece with its leading separator,
     * the seconds piece and the marker piece. The rest are bare runs and millisecond variants, and
     * the last slot is the marker followed by the hour.
     */
    fun getTimeFormatsFor(pattern: String): Pair<String, Array<SimpleDateFormat>> {
        // Check if the pattern is the same as the last one
        if (pattern == cachedTimePattern && cachedTimeFormats != null) {
            return cachedTimeFormats!!
        } else {
            // Any of h, H, K or k counts as the hour field, and quoted text is skipped by the same
            // even-quote lookahead used for dates.
            val hmkRegex = Regex("[hHKk]+(?=(?:[^']*'[^']*')*[^']*$)")
            val msRegex = Regex("m+(?=(?:[^']*'[^']*')*[^']*$)")
            val sRegex = Regex("s+(?=(?:[^']*'[^']*')*[^']*$)")
            val aRegex = Regex("a+(?=(?:[^']*'[^']*')*[^']*$)")

            val hmkMatch = hmkRegex.find(pattern, 0)
            val msMatch = msRegex.find(pattern, 0)
            val sMatch = sRegex.find(pattern, 0)
            val aMatch = aRegex.find(pattern, 0)

            val hmk = hmkMatch?.value ?: ""
            val ms = msMatch?.value ?: ""
            val s = sMatch?.value ?: ""
            val a = aMatch?.value ?: ""
            val result =
                when {
                    a.isEmpty() -> "1" // no AM/PM presence
                    pattern.indexOf(a) < pattern.indexOf(hmk) -> "01" // am appears before hmk
                    else -> "10"
                }
            var middlePartFormat = ""
            var endPartFormat = ""
            var amPmPartFormat = ""
            var time1PartFormat = ""
            when (result) {
                "10" -> {
                    // The marker piece is everything after the seconds, or after the minutes when
                    // there are no seconds. Example: "h:mm a" with no seconds starts at 4 and
                    // gives " a".
                    amPmPartFormat =
                        pattern.substring(
                            if (s.isEmpty()) {
                                pattern.indexOf(ms) + ms.length
                            } else {
                                pattern.indexOf(s) + s.length
                            },
                        )
                    // The seconds piece lies between the minutes and the marker. For "h:mm a" it
                    // is empty, and for "h:mm:ss a" it is ":ss".
                    time1PartFormat =
                        pattern.substring(
                            pattern.indexOf(ms) + ms.length,
                            pattern.indexOf(amPmPartFormat),
                        )
                    // For "h:mm a" this takes index 1 up to the marker at 4, giving ":mm".
                    middlePartFormat =
                        pattern.substring(
                            pattern.indexOf(hmk) + hmk.length,
                            if (time1PartFormat.isEmpty()) {
                                pattern.indexOf(amPmPartFormat)
                            } else {
                                pattern.indexOf(time1PartFormat)
                            },
                        )
                    // The hour piece is everything before the minute piece, "h" in the example.
                    endPartFormat = pattern.substring(0, pattern.indexOf(middlePartFormat))
                }

                "01" -> {
                    // Example "ah:mm": the seconds piece is empty, the minute piece is ":mm", the
                    // marker piece is "a" and the hour piece is "h".
                    time1PartFormat = pattern.substring(pattern.indexOf(ms) + ms.length)
                    middlePartFormat =
                        pattern.substring(
                            pattern.indexOf(hmk) + hmk.length,
                            if (time1PartFormat.isEmpty()) {
                                pattern.length
                            } else {
                                pattern.indexOf(time1PartFormat)
                            },
                        )
                    amPmPartFormat = pattern.substring(0, pattern.indexOf(hmk))
                    endPartFormat =
                        pattern.substring(
                            pattern.indexOf(amPmPartFormat) + amPmPartFormat.length,
                            pattern.indexOf(middlePartFormat),
                        )
                }

                "1" -> {
                    // Example "HH:mm:ss": the seconds piece is ":ss", the minute piece is ":mm",
                    // the hour piece is "HH" and the marker piece is empty.
                    time1PartFormat = pattern.substring(pattern.indexOf(ms) + ms.length)
                    middlePartFormat =
                        pattern.substring(
                            pattern.indexOf(hmk) + hmk.length,
                            if (time1PartFormat.isEmpty()) {
                                pattern.length
                            } else {
                                pattern.indexOf(time1PartFormat)
                            },
                        )
                    endPartFormat = pattern.substring(0, pattern.indexOf(middlePartFormat))
                    amPmPartFormat = a
                }
            }

            // Update the cache
            cachedTimePattern = pattern
            // "$time1PartFormat.SSS" and "$s.SSS" add milliseconds after the seconds; with no
            // seconds they become ".SSS" alone.
            cachedTimeFormats =
                Pair(
                    result,
                    arrayOf(
                        SimpleDateFormat(endPartFormat),
                        SimpleDateFormat(middlePartFormat),
                        SimpleDateFormat(time1PartFormat),
                        SimpleDateFormat(amPmPartFormat),
                        SimpleDateFormat("$time1PartFormat.SSS"),
                        SimpleDateFormat(hmk),
                        SimpleDateFormat(ms),
                        SimpleDateFormat(s),
                        SimpleDateFormat(a),
                        SimpleDateFormat("$s.SSS"),
                        SimpleDateFormat(amPmPartFormat + endPartFormat),
                    ),
                )

            return cachedTimeFormats!!
        }
    }

    /**
     * Without a marker, the whole text is drawn at 0.6 size as superscript. With a marker, a space
     * is put in front and CustomSpan covers the trimmed length of the text, starting after that
     * space. Example: "PM" becomes " PM" with the span over 1 to 3.
     */
    fun applySmallSuffix(
        s: CharSequence,
        isAmPmPresent: Boolean,
    ): SpannableString {
        if (!isAmPmPresent) {
            val str = SpannableString(s)
            str.setSpan(RelativeSizeSpan(0.6f), 0, str.length, 0)
            str.setSpan(SuperscriptSpan(), 0, str.length, 0)
            return str
        }
        val str = SpannableString(" $s")
        val range = TextUtils.getTrimmedLength(s)
        str.setSpan(CustomSpan(), 1, range + 1, 0)

        return str
    }

    /**
     * A positive suffixLength shrinks the last suffixLength characters to 0.6 size and can also
     * raise them. A zero or negative value styles a leading marker with CustomSpan instead.
     */
    fun styleTrailingSuffix(
        s: CharSequence,
        suffixLength: Int,
        addSuperscript: Boolean,
    ): SpannableString {
        val string = SpannableString(s)
        if (suffixLength <= 0) {
            // A non-positive length marks a leading marker that ends at -suffixLength
            val prefix = s.subSequence(0, -suffixLength).toString().trim { it <= ' ' }
            // Strips runs of the letter h at both ends of the prefix and uses the length that
            // remains as the span end, counted from index 0. Example: a prefix "AM" gives a span
            // over 0 to 2.
            val length = Regex("(^h*)|(h*$)").replace(prefix, "").length
            string.setSpan(CustomSpan(), 0, length, 0)
            return string
        }
        string.setSpan(RelativeSizeSpan(0.6f), string.length - suffixLength, string.length, 0)
        if (addSuperscript) {
            string.setSpan(SuperscriptSpan(), string.length - suffixLength, string.length, 0)
        }
        return string
    }

    /**
     * Works only on SimpleDateFormat, because it needs the pattern to tell where the marker sits.
     * For a marker at the end, it measures from the last digit to the end of the text; for a
     * marker at the start, it passes minus the index of the first digit. Any other pattern just
     * gets its spaces swapped.
     */
    private fun adjustAmPmSpacing(text: CharSequence, format: DateFormat): CharSequence {
        var result: CharSequence = text

        if (format is SimpleDateFormat) {
            val timePattern = format.toPattern()

            // Replace regular spaces with non-breaking spaces
            val modifiedText = text.toString().replace(" ", "\u00A0")
            // From here on the result is a String, so a pattern without a leading or trailing "a"
            // returns unstyled text with non-breaking spaces.
            result = modifiedText

            // Style the AM/PM marker after the last digit or before the first digit
            if (timePattern.endsWith("a")) {
                val firstDigitIndex = modifiedText.findLastDigitEnd()
                val indexAfterSpace = modifiedText.length - firstDigitIndex
                result = styleTrailingSuffix(s = modifiedText, indexAfterSpace, addSuperscript = true)
            } else if (timePattern.startsWith("a")) {
                val firstDigitIndex = modifiedText.findFirstDigitIndex()
                // The negation tells styleTrailingSuffix that the marker is at the start. Example:
                // "AM9:05" has its first digit at 2, so it passes -2.
                val indexAfterSpace = -firstDigitIndex
                result = styleTrailingSuffix(s = modifiedText, indexAfterSpace, addSuperscript = true)
            }
        }

        return result
    }

    private fun CharSequence.findFirstDigitIndex(): Int {
        // The scan stops before the last character, and 0 is returned when no digit is found,
        // which gives an empty leading span.
        for (i in 0 until length - 1) {
            if (Character.isDigit(this[i])) {
                return i
            }
        }
        return 0
    }

    /**
     * Returns the index just after the last digit, or the full length when the text has no digit.
     */
    private fun CharSequence.findLastDigitEnd(): Int {
        for (i in length - 1 downTo 0) {
            if (Character.isDigit(this[i])) {
                return i + 1
            }
        }
        return length
    }

    /**
     * Parses an EXIF date-time into epoch milliseconds, using the given zone or the default zone
     * when zone is null, and returns -1 on failure.
     */
    fun parseExifDateTime(dateTimeString: String, zone: TimeZone?): Long {
        return try {
            // EXIF standard format is "yyyy:MM:dd HH:mm:ss"
            val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
            if (zone != null) {
                format.timeZone = zone
            }
            // Parse from the start of the string
            val pp = ParsePosition(0)
            // parse with a ParsePosition returns null instead of throwing, so failure falls
            // through to -1L. Text after the seconds is ignored.
            format.parse(dateTimeString, pp)?.let { parsedDate ->
                parsedDate.time
            } ?: -1L // Parsing failed, return -1
        } catch (e: IllegalArgumentException) {
            -1L // Invalid date format, return -1
        }
    }

    /**
     * Chooses the UTC formatter whose pattern and locale match the input: the US-locale plain
     * format, or the Chinese-locale format with a marker when the text holds the Chinese morning
     * or afternoon word. A ParseException yields null.
     */
    fun parseDateWithAmPm(date: String): Date? {
        return try {
            if (!date.contains("上午") && !date.contains("下午")) {
                getUtcFormat().parse(date)
            } else {
                getUtcChineseFormat().parse(date)
            }
        } catch (error: ParseException) {
            null
        }
    }

    /**
     * Moves the calendar to the start of its day and then adds dayOffset days, where a fractional
     * offset gives a time of day. The input calendar is left unchanged, because truncateToDay
     * works on a clone.
     */
    fun addDays(calendar: Calendar, dayOffset: Double): Calendar? {
        if (dayOffset == -1.0 || dayOffset == -2.0) {
            // These special offsets have no date
            return null
        }
        val truncated = truncateToDay(calendar)
        // After truncation this field normally reads 0; subtracting it below pulls the result back
        // to hour 0 whenever it does not.
        val hours = truncated[Calendar.HOUR_OF_DAY]

        // Adjust the time in milliseconds by adding the offset in days
        truncated.timeInMillis += (dayOffset * 86_400_000L).toLong() - hours * 3_600_000L
        // Example: dayOffset 1.5 with hours 0 adds 129_600_000 ms, giving 12:00 on the next day.
        // The offset is added as elapsed time, so a day with a DST change shifts the wall-clock
        // result by that change.
        return truncated
    }

    /**
     * Clones the calendar and zeroes the time fields in its own zone. startOfDay gives the same
     * result.
     */
    fun truncateToDay(calendar: Calendar): Calendar {
        return (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Elapsed milliseconds divided by 86_400_000 and truncated toward zero. Example: 36 hours
     * gives 1 and -36 hours gives -1, and a 23-hour day across a DST change gives 0.
     */
    fun daysBetween(
        start: Calendar,
        end: Calendar,
    ): Long {
        val startDateMs = start.timeInMillis
        val diffMs = (end.timeInMillis - startDateMs)

        return diffMs / (24 * 60 * 60 * 1000)
    }

    fun startOfDay(calendar: Calendar): Calendar {
        val clone = calendar.clone() as Calendar
        clone.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return clone
    }

    /**
     * Clones the calendar and sets its fields to the last millisecond of the day, 23:59:59.999, in
     * the calendar's zone.
     */
    fun endOfDay(calendar: Calendar): Calendar {
        val clone = calendar.clone() as Calendar
        clone.apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
        return clone
    }

    /**
     * Builds a fresh, uncached short date format each call: the fixed short pattern when a style
     * is set, or the locale SHORT format otherwise. The context argument is not read.
     */
    fun getLocalizedDateFormat(context: Context?): DateFormat {
        val format =
            if (dateStyle != 0) {
                SimpleDateFormat(getShortDatePattern())
            } else {
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
            }
        // An English NumberFormat makes fields print with ASCII digits in every locale, and
        // turning grouping off stops years from getting separators.
        val nf = NumberFormat.getNumberInstance(Locale.ENGLISH).apply { isGroupingUsed = false }
        format.numberFormat = nf
        return format
    }

    /**
     * Fresh time format each call, from the timeStyle pattern or from the platform format that
     * follows the device's 12- or 24-hour setting. It gets the same English digits as the date
     * format, and callers that rewrite its pattern cast it to SimpleDateFormat.
     */
    private fun getTimeFormat2(context: Context?): DateFormat {
        val timePattern =
            if (timeStyle != 0) {
                SimpleDateFormat(getHourMinutePattern())
            } else {
                AndroidDateFormat.getTimeFormat(context)
            }
        val nf = NumberFormat.getNumberInstance(Locale.ENGLISH).apply { isGroupingUsed = false }
        timePattern.numberFormat = nf
        return timePattern
    }

    fun getDateStyle(): Int = dateStyle

    fun getTimeStyle(): Int = timeStyle

    /**
     * Hour-minute format cached per thread; with style 0 the platform pattern is rewritten so that
     * minutes and hours always print as two digits.
     */
    private fun getHourMinuteFormat(context: Context?): DateFormat =
        hourMinuteCache.getOrSet {
            val format =
                if (timeStyle != 0) {
                    SimpleDateFormat(getHourMinutePattern())
                } else {
                    val format = getTimeFormat2(context) as SimpleDateFormat
                    // Temporarily replace doubled letters with a placeholder to prevent overwriting
                    val placeholder = "XX"
                    // Example: "h:mm a" goes to "h:XX a", back to "h:mm a", and then to "hh:mm a".
                    // Without the placeholder, the "m" to "mm" step would turn an existing "mm"
                    // into "mmmm".
                    val modifiedPattern =
                        format
                            .toPattern()
                            .replace("mm".toRegex(), placeholder)
                            .replace("m".toRegex(), "mm")
                            .replace(placeholder.toRegex(), "mm")
                            .replace("hh".toRegex(), placeholder)
                            .replace("h".toRegex(), "hh")
                            .replace(placeholder.toRegex(), "hh")
                            .replace("kk".toRegex(), placeholder)
                            .replace("k".toRegex(), "kk")
                            .replace(placeholder.toRegex(), "kk")
                            .replace("KK".toRegex(), placeholder)
                            .replace("K".toRegex(), "KK")
                            .replace(placeholder.toRegex(), "KK")

                    // applyPattern runs only when a letter was actually padded.
                    if (format.toPattern() != modifiedPattern) {
                        format.applyPattern(modifiedPattern)
                    }
                    format
                }
            format
        }

    /**
     * With style 0 this uses a fixed 24-hour "HH:mm" in the US locale, not the platform pattern.
     */
    private fun getTimeNoSecondsFormat(context: Context?): DateFormat =
        timeNoSecondsCache.getOrSet {
            SimpleDateFormat(if (timeStyle == 0) "HH:mm" else getHourMinutePattern(), Locale.US)
        }

    /**
     * Numeric date cached per thread. With style 0 it takes the locale short pattern and widens
     * the month and day to two digits and any year run to four digits.
     */
    private fun getNumericDateFormat(context: Context?): DateFormat =
        numericDateCache.getOrSet {
            val format =
                if (dateStyle != 0) {
                    SimpleDateFormat(getDatePattern())
                } else {
                    val format = getLocalizedDateFormat(context) as SimpleDateFormat
                    val placeholder = "XXXX"
                    val dayPlaceholder = "XX"
                    val monthPlaceholder = "XX"
                    // Example: "M/d/yy" becomes "MM/d/yy", then "MM/dd/yy", then "MM/dd/XXXX", and
                    // finally "MM/dd/yyyy". The month and day share the placeholder "XX" safely,
                    // because the month one is turned back before the day is handled.
                    val modifiedPattern =
                        format
                            .toPattern()
                            .replace("MM".toRegex(), monthPlaceholder)
                            .replace("M".toRegex(), "MM")
                            .replace(monthPlaceholder.toRegex(), "MM")
                            .replace("dd".toRegex(), dayPlaceholder)
                            .replace("d".toRegex(), "dd")
                            .replace(dayPlaceholder.toRegex(), "dd")
                            .replace("yyyy".toRegex(), placeholder)
                            .replace("yy".toRegex(), placeholder)
                            .replace("y".toRegex(), placeholder)
                            .replace(placeholder.toRegex(), "yyyy")

                    if (format.toPattern() != modifiedPattern) {
                        format.applyPattern(modifiedPattern)
                    }
                    format
                }
            format
        }

    /**
     * Despite the slot's name, both branches yield day and month without a year: the month-day
     * pattern when a style is set, or the locale short pattern with its year removed.
     */
    private fun getYearFormat(context: Context?): DateFormat =
        yearCache.getOrSet {
            val format =
                if (dateStyle != 0) {
                    SimpleDateFormat(getMonthDayPattern())
                } else {
                    val format =
                        getLocalizedDateFormat(context) as SimpleDateFormat
                    // Example: in "M/d/yy" the regex matches "/yy", which leaves "M/d".
                    val originalPattern = format.toPattern()

                    // Remove the year together with its surrounding separators and quoted text
                    val modifiedPattern =
                        originalPattern.replace(
                            "([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*".toRegex(),
                            "",
                        )
                    // Applied unconditionally, even when no year was found and the pattern is
                    // unchanged.
                    format.applyPattern(modifiedPattern)

                    format
                }

            format
        }

    /**
     * Time with seconds, cached per thread. With style 0 it adds ":ss" after the minutes and pads
     * a 12-hour "h" to "hh"; other hour letters are left as they are.
     */
    private fun getMinuteSecondFormat(context: Context?): DateFormat =
        minuteSecondCache.getOrSet {
            val format =
                if (timeStyle != 0) {
                    SimpleDateFormat(getTimeWithSecondsPattern())
                } else {
                    val format = getTimeFormat2(context) as SimpleDateFormat
                    // Add seconds after the minutes and pad the hour, applying only if the pattern changed
                    val placeholder = "XX"
                    // Example: "h:mm a" becomes "hh:mm:ss a", and "HH:mm" becomes "HH:mm:ss".
                    val modifiedPattern =
                        format
                            .toPattern()
                            .replace("mm".toRegex(), placeholder)
                            .replace("m".toRegex(), "mm:ss")
                            .replace(placeholder.toRegex(), "mm:ss")
                            .replace("hh".toRegex(), placeholder)
                            .replace("h".toRegex(), "hh")
                            .replace(placeholder.toRegex(), "hh")

                    if (format.toPattern() != modifiedPattern) {
                        format.applyPattern(modifiedPattern)
                    }
                    format
                }
            format
        }

    // Separate cache for time format with seconds
    private fun getTimeFormatWithSeconds(context: Context?): DateFormat =
        timeSecondsCache.getOrSet {
            // With style 0 this is a fixed 24-hour "HH:mm:ss" in the US locale.
            SimpleDateFormat(
                if (timeStyle == 0) {
                    "HH:mm:ss"
                } else {
                    getTimeWithSecondsPattern()
                },
                Locale.US,
            )
        }

    /**
     * Formats the source's day and month without its year, as built by getYearFormat; a null
     * source gives an empty string.
     */
    fun formatYearOf(context: Context?, source: Calendar?): String {
        if (source != null) {
            val yearFormat = getYearFormat(context)
            yearFormat.timeZone = source.timeZone
            val formattedMonthYear = yearFormat.format(source.time)
            return formattedMonthYear
        } else {
            return ""
        }
    }

    /**
     * Epoch-millisecond version of formatYearOf in the given zone.
     */
    fun formatYearMillis(context: Context?, timestamp: Long?, timeZone: TimeZone): String {
        if (timestamp != null) {
            val yearFormat = getYearFormat(context)
            yearFormat.timeZone = timeZone
            val formattedMonthYear = yearFormat.format(timestamp)
            return formattedMonthYear
        } else {
            return ""
        }
    }

    /**
     * Time with seconds built from the platform pattern. It returns "xx:xx:xx" when TimeLimit is
     * enabled and the source is outside its limit.
     */
    fun formatTimeShortCalendar(context: Context?, source: Calendar?): CharSequence {
        if (source != null) {
            if (TimeLimit.isEnabled() && !TimeLimit.isWithinLimit(source)) {
                return "xx:xx:xx"
            } else {
                // This builder is also the one in formatTimeShort, and both use the same slot, so
                // whichever runs first on a thread builds the formatter. The platform pattern is
                // used even when timeStyle is non-zero.
                val shortTimeFormat: DateFormat = shortTimeSpanCache.getOrSet {
                    val format =
                        getTimeFormat2(context) as SimpleDateFormat
                    val placeholder = "xx"
                    // A double "mm" becomes "mm:ss" and a single "m" becomes "m:s". Example: "h:mm
                    // a" gives "h:mm:ss a" and "H:m" gives "H:m:s". The single "m" is parked as
                    // "y" so that the later steps do not touch it twice.
                    val modifiedPattern =
                        format
                            .toPattern()
                            .replace("mm".toRegex(), placeholder)
                            .replace("m".toRegex(), "y")
                            .replace(placeholder.toRegex(), "mm:ss")
                            .replace("y".toRegex(), "m:s")

                    if (format.toPattern() != modifiedPattern) {
                        format.applyPattern(modifiedPattern)
                    }
                    format
                }
                // The shared format's zone is set on every call before formatting.
                shortTimeFormat.timeZone = source.timeZone
                val formattedTime = shortTimeFormat.format(source.time)

                return adjustAmPmSpacing(formattedTime, shortTimeFormat)
            }
        } else {
            return ""
        }
    }

    /**
     * Epoch-millisecond version of formatTimeShortCalendar, sharing its cached formatter, its
     * "xx:xx:xx" text and its marker styling.
     */
    fun formatTimeShort(context: Context?, tsMilli: Long?, timeZone: TimeZone): CharSequence {
        if (tsMilli != null) {
            if (TimeLimit.isEnabled() && !TimeLimit.isWithinLimit(tsMilli)) {
                return "xx:xx:xx"
            } else {
                val shortTimeFormat: DateFormat = shortTimeSpanCache.getOrSet {
                    val format =
                        getTimeFormat2(context) as SimpleDateFormat
                    val placeholder = "xx"
                    val modifiedPattern =
                        format
                            .toPattern()
                            .replace("mm".toRegex(), placeholder)
                            .replace("m".toRegex(), "y")
                            .replace(placeholder.toRegex(), "mm:ss")
                            .replace("y".toRegex(), "m:s")

                    if (format.toPattern() != modifiedPattern) {
                        format.applyPattern(modifiedPattern)
                    }
                    format
                }
                shortTimeFormat.timeZone = timeZone
                val formattedTime = shortTimeFormat.format(tsMilli)
                return adjustAmPmSpacing(formattedTime, shortTimeFormat)
            }
        } else {
            return ""
        }
    }

    /**
     * Builds "date time weekday", with seconds in the time part and the marker styled by
     * adjustAmPmSpacing.
     */
    fun formatMinuteSecondDateTime(
        context: Context,
        source: Calendar?,
    ): CharSequence {
        if (source != null) {
            val timeFormat = getMinuteSecondFormat(context).apply {
                this.timeZone = source.timeZone
            }

            val dateFormat = getNumericDateFormat(context).apply {
                this.timeZone = source.timeZone
            }

            val dateFormatted = dateFormat.format(source.time)
            val rawTime = timeFormat.format(source.time)
            val timeFormatted = adjustAmPmSpacing(rawTime, timeFormat)

            val weekdayFormatted = formatWeekday(source)
            return TextUtils.concat(dateFormatted, " ", timeFormatted, " ", weekdayFormatted)
        } else {
            return ""
        }
    }

    /**
     * The fixed seconds format has no marker, so the time part is not restyled.
     */
    fun formatDateTimeWithSeconds(context: Context, source: Calendar?): CharSequence {
        if (source != null) {
            val timeFormat = getTimeFormatWithSeconds(context).apply {
                this.timeZone = source.timeZone
            }

            val dateFormat = getNumericDateFormat(context).apply {
                this.timeZone = source.timeZone
            }

            val dateFormatted = dateFormat.format(source.time)
            val timeFormatted = timeFormat.format(source.time)
            return TextUtils.concat(dateFormatted, " ", timeFormatted)
        } else {
            return ""
        }
    }

    /**
     * Like formatDateTimeWithWeekday, but with a line break between the date and the time.
     */
    fun formatDateTimeMultiline(
        context: Context?,
        source: Calendar?,
    ): CharSequence {
        if (source != null) {
            val timeFormat = getHourMinuteFormat(context).apply {
                this.timeZone = source.timeZone
            }

            val dateFormat = getNumericDateFormat(context).apply {
                this.timeZone = source.timeZone
            }

            val rawTime = timeFormat.format(source.time)
            val dateFormatted = dateFormat.format(source.time)
            val timeFormatted = adjustAmPmSpacing(rawTime, timeFormat)

            val weekdayFormatted = formatWeekday(source)
            return TextUtils.concat(dateFormatted, "\n", timeFormatted, " ", weekdayFormatted)
        } else {
            return ""
        }
    }

    /**
     * Medium date only; a null source gives an empty string.
     */
    fun formatMediumDate(context: Context?, source: Calendar?): CharSequence {
        if (source != null) {
            val dateFormat =
                getDateFormat(context).apply {
                    this.timeZone = source.timeZone
                }
            val formattedMonthYear =
                dateFormat
                    .format(source.time)

            return formattedMonthYear
        } else {
            return ""
        }
    }

    fun formatDateTimeLocal(
        context: Context?,
        source: Calendar?,
    ): CharSequence {
        if (source != null) {
            // Style 0 uses the cached, padded numeric date; any other style builds an uncached
            // format from the short pattern on each call.
            val dateFormat =
                if (DateFormatter.dateStyle == 0) {
                    getNumericDateFormat(context)
                } else {
                    getLocalizedDateFormat(context)
                }.apply {
                    this.timeZone = source.timeZone
                }

            val dateFormatted = dateFormat.format(source.time)
            return dateFormatted
        } else {
            return ""
        }
    }

    /**
     * Uses the UTC formatter, so the calendar's own zone is ignored and the text is the instant in
     * UTC as "yyyy-MM-dd HH:mm:ss".
     */
    fun formatDateLocal(source: Calendar?): CharSequence {
        if (source != null) {
            return formatUtcDateTime(source.time)
        } else {
            return ""
        }
    }

    fun formatTime(context: Context?, source: Calendar?): CharSequence {
        return if (source != null) {
            // Style 0 uses the padded platform hour-minute format; other styles build an unpadded
            // format from the timeStyle pattern on each call.
            val format = if (timeStyle == 0) {
                getHourMinuteFormat(context)
            } else {
                getTimeFormat2(context)
            }.apply {
                timeZone = source.timeZone
            }

            val formattedTime = format.format(source.time)
            adjustAmPmSpacing(formattedTime, format)
        } else {
            ""
        }
    }

    /**
     * Returns the pattern string rather than formatted text. With style 0 it is the default
     * locale's MEDIUM time pattern from java.text, cached in timeOnlyCache.
     */
    fun getTimePattern(context: Context?): String = (timeOnlyCache.getOrSet {
        if (timeStyle != 0) {
            SimpleDateFormat(getTimeWithSecondsPattern())
        } else {
            DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()) as SimpleDateFormat
        }
    } as SimpleDateFormat).toPattern()

    /**
     * Fills the same slot as getDateFormat with the same construction, so the pattern returned
     * matches the formatter that getDateFormat hands out on this thread.
     */
    fun getMediumDatePattern(context: Context?): String = dateFormatCache.getOrSet {
        val format: DateFormat =
            if (dateStyle != 0) {
                SimpleDateFormat(getDatePattern())
            } else {
                AndroidDateFormat.getMediumDateFormat(
                    context,
                )
            }
        format
    }.let {
        (it as SimpleDateFormat).toPattern()
    }

    /**
     * Hour-only text. With style 0 every "m" and ":" is stripped from the platform pattern.
     * Example: "h:mm a" becomes "h a".
     */
    fun formatHourOnly(context: Context?, source: Calendar?): String {
        if (source != null) {
            val hourFormat: DateFormat = hourOnlyCache.getOrSet {
                val format: DateFormat =
                    if (timeStyle != 0) {
                        SimpleDateFormat(getHourPattern())
                    } else {
                        (getTimeFormat2(context) as SimpleDateFormat)
                            .apply {
                                val modifiedPattern =
                                    toPattern()
                                        .replace("m".toRegex(), "")
                                        .replace(":".toRegex(), "")

                                if (toPattern() != modifiedPattern) {
                                    applyPattern(
                                        modifiedPattern,
                                    )
                                }
                            }
                    }
                format
            }

            hourFormat.timeZone = source.timeZone
            val formattedMonthYear = hourFormat.format(source.time)
            return formattedMonthYear
        } else {
            return ""
        }
    }

    /**
     * Time zone name and offset formatters are cached per thread, and their zone is set by each
     * caller before use.
     */
    private fun getTimeZoneOffsetFormat(): DateFormat =
        (timeZoneOffsetCache.getOrSet {
            createTimeZoneOffsetFormat()
        })

    private fun getTimeZoneNameFormat(): DateFormat =
        (timeZoneNameCache.getOrSet {
            createTimeZoneNameFormat()
        })

    fun getFullWeekdayFormat(): DateFormat =
        (fullWeekdayCache.getOrSet {
            SimpleDateFormat("EEEE")
        })

    fun getShortWeekdayFormat(): DateFormat =
        (shortWeekdayCache.getOrSet {
            SimpleDateFormat("EEE")
        })

    /**
     * Filled by hand instead of with getOrSet so that the UTC zone is set once, when the formatter
     * is created.
     */
    private fun getUtcFormat(): DateFormat = (utcCache.get() ?: newUtcFormat().apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.also {
        utcCache.set(it)
    })

    private fun getUtcChineseFormat(): DateFormat = (utcChineseCache.get() ?: newUtcChineseFormat().apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.also {
        utcChineseCache.set(it)
    })

    /**
     * Fixed US locale, so digits and field order do not depend on the device locale.
     */
    fun newUtcFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * The Chinese locale makes "a" match the Chinese morning and afternoon words when parsing.
     */
    fun newUtcChineseFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd aHH:mm:ss", Locale.CHINESE)

    /**
     * The trailing Z is quoted literal text, so the zone comes only from the UTC setting applied
     * in getUtcIsoFormat.
     */
    fun newIsoFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    fun newIsoMillisFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /**
     * The z letters read a zone name or a GMT offset directly after the seconds, with no "Z"
     * literal.
     */
    fun newIsoZoneFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzzz")

    private fun getUtcIsoFormat(): DateFormat = (isoCache.get() ?: newIsoFormat()
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.also {
            isoCache.set(it)
        })

    private fun getUtcIsoMillisFormat(): DateFormat = (isoMillisCache.get() ?: newIsoMillisFormat()
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.also {
            isoMillisCache.set(it)
        })

    private fun getUtcOffsetFormat(): DateFormat = (utcOffsetCache.get() ?: newIsoZoneFormat()
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.also {
            utcOffsetCache.set(it)
        })

    private fun createTimeZoneNameFormat(): DateFormat = SimpleDateFormat("z")

    private fun createTimeZoneOffsetFormat(): DateFormat = SimpleDateFormat("Z")

    /**
     * Changing a style drops the calling thread's formatters, so the next call rebuilds them from
     * the new value.
     */
    fun setDateStyle(style: Int) {
        dateStyle = style
        // ThreadLocal.remove only affects the current thread, so formatters already built on other
        // threads keep the previous style.
        clearCaches()
    }

    fun setTimeStyle(style: Int) {
        timeStyle = style
        clearCaches()
    }

    /**
     * Short localized date cached per thread in its own slot; a null source gives an empty string.
     */
    fun formatLocalDate(context: Context?, source: Long?, timeZone: TimeZone): String {
        if (source != null) {
            val format = dateOnlyCache.getOrSet {
                val format: DateFormat =
                    getLocalizedDateFormat(context)
                format
            }
            format.timeZone = timeZone
            val formattedStartTime = format.format(source)
            return formattedStartTime
        } else {
            return ""
        }
    }

    /**
     * Like formatMinuteSecondDateTime, but with a line break before the time and no weekday.
     */
    fun formatMinuteSecondMultiline(
        context: Context,
        source: Calendar?,
    ): CharSequence =
        if (source != null) {
            val timeFormat = getMinuteSecondFormat(context).apply {
                timeZone = source.timeZone
            }

            val dateFormat = getNumericDateFormat(context).apply {
                timeZone = source.timeZone
            }
            val rawTime = timeFormat.format(source.time)
            val dateFormatted = dateFormat.format(source.time)
            val timeFormatted = adjustAmPmSpacing(rawTime, timeFormat)

            TextUtils.concat(dateFormatted, "\n", timeFormatted)
        } else {
            ""
        }

    /**
     * Fixed US-locale time, with or without seconds; with style 0 this is always 24-hour, whatever
     * the platform setting.
     */
    fun formatTimeOfDay(
        context: Context,
        source: Calendar?,
        seconds: Boolean = false,
    ): CharSequence {
        if (source != null) {
            val format = if (seconds) {
                getTimeFormatWithSeconds(context)
            } else {
                getTimeNoSecondsFormat(context)
            }
            format.timeZone = source.timeZone
            val formattedStartTime = format.format(source.time)
            return formattedStartTime
        } else {
            return ""
        }
    }

    /**
     * Time with milliseconds. It returns "xx:xx:xx.xxx" when TimeLimit is enabled and the source
     * is outside its limit.
     */
    fun formatMillisTime(context: Context?, source: Calendar?): CharSequence {
        if (source != null) {
            if (TimeLimit.isEnabled() && !TimeLimit.isWithinLimit(source)) {
                return "xx:xx:xx.xxx"
            } else {
                val format = millisTimeCache.getOrSet {
                    // applyPattern replaces whatever pattern getTimeFormat2 chose, so only its
                    // English digits remain and the output is always 24-hour "HH:mm:ss.SSS".
                    getTimeFormat2(context).apply {
                        (this as SimpleDateFormat).applyPattern("HH:mm:ss.SSS")
                    }
                }
                format.timeZone = source.timeZone
                val formattedStartTime = format.format(source.time)
                // The pattern neither starts nor ends with "a", so this only swaps spaces and adds
                // no spans.
                return adjustAmPmSpacing(formattedStartTime, format)
            }
        } else {
            return ""
        }
    }

    /**
     * Returns true when the time from DateRangeChecker.now() lies within five days (432_000_000
     * ms) on either side of the fixed instant built by DateRangeChecker.toMillis.
     */
    fun isNearBaseDate(): Boolean {
        val baseDate: Long = DateRangeChecker.toMillis(2025, 5, 7, 0, 0, 0.0)
        val currentMillis: Long = DateRangeChecker.now()
        return kotlin.math.abs(currentMillis - baseDate) <= 5 * 24 * 60 * 60 * 1000L
    }

    /**
     * Returns start minus end in whole hours, rounded half up. A 90 min difference gives 2, and a
     * start earlier than the end gives a negative value.
     */
    fun getHoursBetween(startDate: Calendar, endDate: Calendar): Int {
        val durationMillis = startDate.getTimeInMillis() - endDate.getTimeInMillis()
        val totalSeconds = durationMillis / (1000.0)
        val totalMinutes = totalSeconds / 60
        // roundToInt breaks ties toward positive infinity, so -90 minutes gives -1, not -2.
        val hours = (totalMinutes / 60).roundToInt()
        return hours
    }

    /**
     * Drops the calling thread's cached formatters so that the getters rebuild them on the next
     * call.
     */
    fun clearCaches() {
        dateFormatCache.remove()
        dateOnlyCache.remove()
        timeOnlyCache.remove()
        numericDateCache.remove()
        hourMinuteCache.remove()
        minuteSecondCache.remove()
        timeSecondsCache.remove()
        timeNoSecondsCache.remove()
        yearCache.remove()
        dayCache.remove()
        shortTimeCache.remove()
        shortTimeSpanCache.remove()
        millisTimeCache.remove()
        hourOnlyCache.remove()
        weekdayCache.remove()
        timeZoneNameCache.remove()
        timeZoneOffsetCache.remove()
        fullWeekdayCache.remove()
        shortWeekdayCache.remove()
        utcCache.remove()
        extraCache.remove()
        isoCache.remove()
        utcOffsetCache.remove()
    }
}
