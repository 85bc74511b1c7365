package com.planitphoto.aurora

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The NOAA SWPC OVATION aurora forecast (ovation_aurora_latest.json): its observation and
 * forecast times, and the grid of [longitude 0-359, latitude -90-90, probability percent] cells.
 */
class OvationData(
    @SerializedName("Observation Time") @JsonAdapter(UtcDateAdapter::class) val observationTime: Date,
    @SerializedName("Forecast Time") @JsonAdapter(UtcDateAdapter::class) val forecastTime: Date,
    @SerializedName("coordinates") val coordinates: List<List<Int>>
) {
    /** The product's times, such as "2024-05-11T03:08:00Z", in UTC. */
    class UtcDateAdapter : TypeAdapter<Date>() {
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        override fun write(out: JsonWriter, value: Date?) {
            if (value == null) out.nullValue() else out.value(format().format(value))
        }

        override fun read(reader: JsonReader): Date = format().parse(reader.nextString())!!
    }
}
