package streetview

import com.dorvodor.photographertools.common.R
import java.util.Calendar

/** Colours of the time shown on plan markers. */
object StreetViewController {
    /** The day sky colour from 6:00 to 17:59, the night sky colour otherwise (a colour resource). */
    fun getTimeColor(time: Calendar): Int = if (time.get(Calendar.HOUR_OF_DAY) in 6..17) R.color.sky_day else R.color.sky_night
}
