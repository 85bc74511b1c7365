package duration

import android.content.Context
import android.text.format.DateUtils

/**
 * Durations as the clock shows them.
 */
object DurationFormatter {
    /** [millis] as "MM:SS" or "H:MM:SS"; "" when less than a second is left. */
    fun format(context: Context, millis: Long): String {
        val seconds = millis / 1000
        return if (seconds <= 0) "" else DateUtils.formatElapsedTime(seconds)
    }
}
