/*
 * Turns fixed-width daily Kp text into KpData records, taken either from an HTTP download or from
 * a raw resource bundled for each year. Both fetch and loadKpData pass their text to parseKpData,
 * which keeps data lines and cuts each into columns. The companion object fills the map from keys
 * such as kpdata_2003 to resource ids once, in its init block. It also holds the two UTC date
 * formats that the parser and fetch share.
 */
package aurora

import android.content.Context
import app.time.FileUtils
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import app.time.DateRangeChecker

class KpDataSource {

    companion object {
        /**
         * Filled only by the init block below, then exposed through resources with the read-only
         * Map type.
         */
        private val kpDataResources = HashMap<String, Int>()
        val resources: Map<String, Int>
            get() = kpDataResources

        /**
         * Returns 0 for any key not in the map, for example kpdata_1999 or kpdata_2026.
         */
        private fun lookupIndex(key: String): Int {
            return  kpDataResources[key] ?: 0
        }

        /**
         * Registers one entry per year from 2000 through 2025, so only those years resolve to a
         * real resource id.
         */
        init {
            kpDataResources["kpdata_2000"] = KpDataResources.kpdata_2000
            kpDataResources["kpdata_2001"] = KpDataResources.kpdata_2001
            kpDataResources["kpdata_2002"] = KpDataResources.kpdata_2002
            kpDataResources["kpdata_2003"] = KpDataResources.kpdata_2003
            kpDataResources["kpdata_2004"] = KpDataResources.kpdata_2004
            kpDataResources["kpdata_2005"] = KpDataResources.kpdata_2005
            kpDataResources["kpdata_2006"] = KpDataResources.kpdata_2006
            kpDataResources["kpdata_2007"] = KpDataResources.kpdata_2007
            kpDataResources["kpdata_2008"] = KpDataResources.kpdata_2008
            kpDataResources["kpdata_2009"] = KpDataResources.kpdata_2009
            kpDataResources["kpdata_2010"] = KpDataResources.kpdata_2010
            kpDataResources["kpdata_2011"] = KpDataResources.kpdata_2011
            kpDataResources["kpdata_2012"] = KpDataResources.kpdata_2012
            kpDataResources["kpdata_2013"] = KpDataResources.kpdata_2013
            kpDataResources["kpdata_2014"] = KpDataResources.kpdata_2014
            kpDataResources["kpdata_2015"] = KpDataResources.kpdata_2015
            kpDataResources["kpdata_2016"] = KpDataResources.kpdata_2016
            kpDataResources["kpdata_2017"] = KpDataResources.kpdata_2017
            kpDataResources["kpdata_2018"] = KpDataResources.kpdata_2018
            kpDataResources["kpdata_2019"] = KpDataResources.kpdata_2019
            kpDataResources["kpdata_2020"] = KpDataResources.kpdata_2020
            kpDataResources["kpdata_2021"] = KpDataResources.kpdata_2021
            kpDataResources["kpdata_2022"] = KpDataResources.kpdata_2022
            kpDataResources["kpdata_2023"] = KpDataResources.kpdata_2023
            kpDataResources["kpdata_2024"] = KpDataResources.kpdata_2024
            kpDataResources["kpdata_2025"] = KpDataResources.kpdata_2025
        }


        private val compactDateFormat = SimpleDateFormat("yyyy MM dd").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // Each data line is made of fixed-width columns
        fun parseKpData(body: String): List<KpData> {
            // Drops blank lines, lines starting with # and lines shorter than 158 characters, so
            // every substring below, up to index 157, is in range.
            val linesReadable = body.lines().filter {
                it.isNotBlank() && !it.startsWith("#") && it.length >= 158
            }

            val data = java.util.ArrayList<KpData>()
            for (line in linesReadable) {
                val kpData = try {
                    // The date sits in columns 0-9 with separators at indexes 4 and 7; the pieces
                    // are rejoined with spaces to match the UTC format, so a line beginning "2024
                    // 03 15" parses to midnight UTC that day.
                    val dateNumStr =  compactDateFormat.parse(
                        line.substring(0, 4) + " " +
                                line.substring(5, 7) + " " +
                                line.substring(8, 10)).time.toLong()

                    // year and dayOfYear are taken from the first and third items of the triple
                    // that splitDate returns for this instant in UTC.
                    val rangeDate = DateRangeChecker.splitDate(dateNumStr, "UTC")

                    val bartelsSolarRotation = line.substring(25, 29).trim().toIntOrNull()
                    val dayInBartelsSolarRotation = line.substring(30, 32).trim().toIntOrNull()

                    val kpValues = mutableListOf<Double?>()
                    // Eight Kp fields, each a 7-character slot whose first 6 characters are read:
                    // i = 0 covers columns 33-38, and i = 7 covers 82-87.
                    for (i in 0..7) {
                        val value = line.substring(33 + i * 7, 33 + i * 7 + 6).trim().toDoubleOrNull()
                        kpValues.add(value)
                    }
                    val apValues = mutableListOf<Int?>()
                    // Eight ap fields in 5-character slots using 4 characters each: i = 0 covers
                    // columns 89-92, and i = 7 covers 124-127.
                    for (i in 0..7) {
                        val value = line.substring(89 + i * 5, 89 + i * 5 + 4).trim().toIntOrNull()
                        apValues.add(value)
                    }

                    // Each field that is blank or not numeric becomes null instead of failing the
                    // line.
                    val ap = line.substring(131, 134).trim().toIntOrNull()
                    val sunspotNumber = line.substring(135, 138).trim().toIntOrNull()
                    val f107Observed = line.substring(139, 147).trim().toDoubleOrNull()
                    val f107Adjusted = line.substring(148, 156).trim().toDoubleOrNull()
                    val dataStatus = if (line.length > 157) line[157].toString().toIntOrNull() else null

                    KpData(
                        product = "GFZ",
                        issued = null,
                        year = rangeDate.first,
                        dayOfYear = rangeDate.third,
                        bartelsSolarRotation = bartelsSolarRotation,
                        dayInBartelsSolarRotation = dayInBartelsSolarRotation,
                        kpValues = kpValues,
                        apValues = apValues,
                        ap = ap,
                        sunspotNumber = sunspotNumber,
                        f107Observed = f107Observed,
                        f107Adjusted = f107Adjusted,
                        dataStatus = dataStatus
                    )
                } catch (e: Exception) {
                    // Any exception while building the record, such as an unparsable date,
                    // discards only this line.
                    null
                }
                // Kept records stay in the same order as their lines in the input.
                if (kpData != null) data.add(kpData)
            }
            return data
        }

        private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * The URL(String) constructor is deprecated in recent JDKs, and this annotation silences that
     * warning.
     */
    @Suppress("DEPRECATION")
    @Throws(MalformedURLException::class)
    suspend fun fetch(startMs: Long, endMs: Long, callback: ((String) -> Unit)? = null): List<KpData> {
        // Only the UTC calendar day of each bound is sent, so the time of day is dropped; for
        // example, startMs = 0 becomes 1970-01-01.
        val start = isoDateFormat.format(Date(startMs))
        val end = isoDateFormat.format(Date(endMs))
        val url = URL(AuroraConfig.serviceUrl("https://kp.gfz-potsdam.de/kpdata?startdate=$start&enddate=$end&format=kp1#kpdatadownload-143"))
        val response = url.readBytes()
        // Decodes the bytes with the platform default charset.
        val body = String(response)
        // The callback receives the raw body before parsing, even when no line in it parses.
        callback?.invoke(body)
        return parseKpData(body)
    }

    fun loadKpData(ctx: Context, year: Int): List<KpData> {
        // Locale.US keeps the digits ASCII, so year 2024 gives the key kpdata_2024.
        val key = String.format(Locale.US, "kpdata_%d", year)
        // If the raw resource yields null, the method returns an empty list. Otherwise the text
        // goes through the same fixed-width parser used for downloaded data.
        val json = FileUtils.readRawResource(ctx, lookupIndex(key)) ?: return emptyList()
        return parseKpData(json)
    }
}
