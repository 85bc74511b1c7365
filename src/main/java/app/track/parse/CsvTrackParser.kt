/*
 * Turns CSV text into a single line-shaped Marker, either from flight-log exports (parseFlightCsv)
 * or from plain lat/lon/alt/time tables (parseLatLonCsv). Both entry points run parseCsv, which
 * calls splitCsvLine on each non-blank line. They then find columns by matching header names in
 * the first row, and throw IOException when a required column is missing. Each following row is
 * turned by formatFlightRow or formatLatLonRow into a "longitude,latitude,altitude,time" token,
 * and the tokens are joined with spaces into the marker's shape string. The first data row also
 * sets the marker position, and the name comes from the given name or, for flights, from a
 * callsign cell.
 */
package app.track.parse

import app.time.DateFormatter
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import java.io.IOException
import kotlin.jvm.internal.Ref

object CsvTrackParser {

    /**
     * Header matching ignores case and takes the first matching column, and it accepts both the
     * English names and the Chinese equivalents listed. A "position" column wins over separate lat
     * and lng columns. Alt and time are required, and callsign is optional. Every data row must
     * have at least as many fields as the largest column index found, otherwise indexing throws.
     */
    fun parseFlightCsv(name: String, content: String): Marker {
        val csv = parseCsv(content)
        // Empty or all-blank input yields no rows at all, so there is not even a header to search.
        if (csv.isEmpty()) {
            throw IOException("Didn't find the header row")
        }

        val marker = Marker()
        // One loop counter is shared by all the header searches below, and each search resets it
        // to zero before scanning.
        var index: Int

        val namePosition = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("position", ignoreCase = true)
                    || name.equals("坐标", ignoreCase = true)
                ) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        val nameLat = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("lat", ignoreCase = true)
                    || name.equals("纬度", ignoreCase = true)
                ) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        val nameLng = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("lng", ignoreCase = true)
                    || name.equals("lon", ignoreCase = true)
                    || name.equals("经度", ignoreCase = true)
                ) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        // This check runs only after all three searches, because either a combined position column
        // or both separate columns is enough.
        if (namePosition == -1 && (nameLat == -1 || nameLng == -1)) {
            throw IOException("Didn't find the position column")
        }

        val nameAlt = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("alt", ignoreCase = true)
                    || name.equals("height", ignoreCase = true)
                    || name.equals("高度", ignoreCase = true)
                ) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        if (nameAlt == -1) {
            throw IOException("Didn't find the altitude column")
        }

        val nameTime = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("time", ignoreCase = true)
                    || name.equals("时间", ignoreCase = true)
                ) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        if (nameTime == -1) {
            throw IOException("Didn't find the time column")
        }

        val nameCallsign =
            run {
                var position = -1
                index = 0
                while (index < csv[0].size) {
                    val name = csv[0][index]
                    if (name.equals("callsign", ignoreCase = true)
                        || name.equals("fnum", ignoreCase = true)
                        || name.equals("航班", ignoreCase = true)
                    ) {
                        position = index
                        break
                    }
                    index++
                }

                position
            }

        // Mutable holders let the map lambda record the first row's coordinates while it builds
        // the segments. They stay null when there are no data rows.
        val startLat = Ref.ObjectRef<Double?>()
        val startLng = Ref.ObjectRef<Double?>()

        // Segments
        val segments = csv
            .drop(1)
            .map { row ->
                formatFlightRow(
                    namePosition,
                    nameLat,
                    nameLng,
                    startLat,
                    startLng,
                    nameAlt,
                    nameTime,
                    name,
                    content,
                    row,
                )
            }

        // With no data rows the joined text is empty, so the shape is the prefix alone.
        marker.setShape("kml_linestring 4 " + segments.joinToString(" ").trim())
        if (startLat.element != null && startLng.element != null) {
            marker.setPosition(startLat.element!!, startLng.element!!)
        }

        // The callsign is read from the first data row only. A missing column, no data rows, or a
        // blank cell all fall back to the name argument.
        marker.setName(if (nameCallsign != -1 && csv.size > 1 && !csv[1][nameCallsign].isBlank()) csv[1][nameCallsign] else name)
            .setType(221)
        return marker
    }

    /**
     * Builds one token from a row with longitude first, the reverse of the latitude-then-longitude
     * order used in the input columns.
     */
    private fun formatFlightRow(
        namePosition: Int,
        nameLat: Int,
        nameLng: Int,
        startLat: Ref.ObjectRef<Double?>,
        startLng: Ref.ObjectRef<Double?>,
        nameAlt: Int,
        nameTime: Int,
        name: String,
        content: String,
        row: Array<String>,
    ): String {
        val latitude: String
        val longitude: String

        when {
            // A position column holds "latitude,longitude"
            namePosition != -1 -> {
                // A combined value can only contain its comma if the cell was quoted in the CSV.
                // Only the first two parts are used, and a value with no comma makes the
                // destructuring throw.
                val (_latitude, _longitude) = row[namePosition].split(',')
                latitude = _latitude
                longitude = _longitude
            }

            else -> {
                latitude = row[nameLat]
                longitude = row[nameLng]
            }
        }

        // The first row positions the marker
        if (startLat.element == null && startLng.element == null) {
            startLat.element = StringUtils.parseDouble(latitude)
            startLng.element = StringUtils.parseDouble(longitude)
        }

        // Altitude is treated as feet and converted to metres unless either the name or the
        // content contains the text checked here, in which case it is kept unchanged. For example,
        // 1000 in feet mode becomes 304.8 before formatting.
        val isFeet = !name.contains("Variflight") && !content.contains("航班号")
        val altitudeRaw = StringUtils.parseDouble(row[nameAlt]) * (if (isFeet) {
            0.3048
        } else {
            1.0
        })

        // Formatted dates become epoch milliseconds, plain seconds get "000" appended
        val milliseconds = if (Regex("[ \\-:]").containsMatchIn(row[nameTime])) {
            DateFormatter.parseDateWithAmPm(row[nameTime])?.time
                ?.toString() ?: row[nameTime]
        } else {
            "${row[nameTime]}000"
        }

        return "$longitude,$latitude,${StringUtils.formatDecimal(altitudeRaw)},$milliseconds"
    }

    /**
     * Unlike the flight variant, this copies the time cell unchanged and multiplies the altitude
     * by 1000, so 0.25 becomes 250 before formatting.
     */
    private fun formatLatLonRow(
        nameLat: Int,
        nameLon: Int,
        nameAlt: Int,
        nameTime: Int,
        row: Array<String>
    ): String {
        val latitude = row[nameLat]
        val longitude = row[nameLon]
        val altitudeRaw = StringUtils.parseDouble(row[nameAlt]) * 1000
        return "$longitude,$latitude,${StringUtils.formatDecimal(altitudeRaw)},${row[nameTime]}"
    }

    @Throws(IOException::class)
    fun parseLatLonCsv(name: String?, content: String): Marker {
        val csv = parseCsv(content)

        if (csv.isEmpty()) {
            throw IOException("Didn't find the header row")
        }

        val marker = Marker()

        var index: Int

        val nameLat = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("lat", ignoreCase = true)) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        if (nameLat == -1) {
            throw IOException("Didn't find the latitude column")
        }

        val nameLon = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("lon", ignoreCase = true)
                    || name.equals("lng", ignoreCase = true)
                ) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        if (nameLon == -1) {
            throw IOException("Didn't find the longitude column")
        }

        val nameAlt = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("alt", ignoreCase = true)) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        if (nameAlt == -1) {
            throw IOException("Didn't find the altitude column")
        }

        val nameTime = run {
            var position = -1
            index = 0
            while (index < csv[0].size) {
                val name = csv[0][index]
                if (name.equals("time", ignoreCase = true)) {
                    position = index
                    break
                }
                index++
            }

            position
        }

        if (nameTime == -1) {
            throw IOException("Didn't find the time column")
        }

        "columns: $nameLat $nameLon $nameAlt $nameTime"

        val segments = csv.drop(1)
            .map { row ->
                formatLatLonRow(
                    nameLat,
                    nameLon,
                    nameAlt,
                    nameTime,
                    row,
                )
            }

        marker.setShape("kml_linestring 4 " + segments.joinToString(" ").trim())
        // With no data row, setPosition is never called.
        if (csv.size > 1) {
            marker.setPosition(StringUtils.parseDouble(csv[1][nameLat]), StringUtils.parseDouble(csv[1][nameLon]))
        }
        marker.setName(name).setType(221)
        return marker
    }

    /**
     * Returns one array of fields per non-blank line, header included, in input order. An empty
     * string yields an empty list.
     */
    fun parseCsv(csvString: String): List<Array<String>> {
        val array = ArrayList<Array<String>>()

        // Split on any line ending and skip blank lines
        val lines = csvString.split("\r\n|\n|\r".toRegex())

        lines.forEach { line ->
            if (!line.isBlank()) {
                array.add(splitCsvLine(line))
            }
        }

        return array
    }

    /**
     * Splits one CSV line into trimmed fields. Quotes are removed, and "" stands for a literal quote.
     */
    fun splitCsvLine(line: String): Array<String> {
        // Quotes may appear anywhere in a field and are dropped, and surrounding spaces are
        // trimmed after unquoting. For example, a, "b,c" ,"""" splits into a, then b,c, then a
        // single quote character. A trailing comma adds a final empty field.
        var inQuotes = false
        var cell = StringBuilder()
        val chars = line.toCharArray()
        val array = ArrayList<String>()

        var i = 0
        while (i < chars.size) {
            if (chars[i] == '"') {
                if (inQuotes && i + 1 < chars.size && chars[i + 1] == '"') {
                    // an escaped ", keep one and move index forward by one
                    cell.append('"')
                    i += 1
                } else {
                    // ", toggle inQuotes
                    inQuotes = !inQuotes
                }
            } else if (chars[i] == ',') {
                if (inQuotes) {
                    // a comma between quotation marks belongs to the field
                    cell.append(chars[i])
                } else {
                    // add this column and start a new one
                    array.add(cell.toString().trim())
                    cell = StringBuilder()
                }
            } else {
                cell.append(chars[i])
            }
            i++
        }

        // need to add one more item for the last column
        array.add(cell.toString().trim())

        return array.toTypedArray()
    }

}
