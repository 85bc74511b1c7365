package app.ephemeris

import android.view.View
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.TextViewHelper
import app.time.ToastHelper
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

/**
 * The satellite rows of the satellite transit page: the satellite followed with the date its
 * element set holds for (sets age: the older, the less exact the orbit), the reading of a newer
 * set, and the choice of the days ahead a search covers.
 */
object TransitPanel {
    /** The days ahead (range_values_next_days); onChosen runs after a choice. */
    fun showNextDaysPicker(activity: MainActivity, onChosen: () -> Unit) {
        DialogHelper.showSingleChoice(
            activity, ArrayRes.range_values_next_days, StringRes.title_choose_one,
            SatelliteStore.nextDaysIndex(SatelliteStore.nextDays()),
            { SatelliteStore.setNextDaysIndex(it); onChosen() }, StringRes.action_cancel
        )
    }

    /** A tap on the satellite's name or on the element set's button reads the newest set from source. */
    fun setupSatellite(activity: MainActivity, textSatellite: View, imageTle: View, source: TleSource) {
        val read = View.OnClickListener {
            Thread {
                val error = try {
                    SatelliteStore.loadTle(source)
                    null
                } catch (e: IOException) {
                    e.message ?: source.url
                }
                activity.runOnUiThread {
                    if (error != null) ToastHelper.showError(activity, error)
                    refreshTle(textSatellite.rootView)
                }
            }.start()
        }
        textSatellite.setOnClickListener(read)
        imageTle.setOnClickListener(read)
    }

    /** The satellite's name and its element set's date; unknown until a set was read. */
    fun refreshTle(root: View) {
        val name = SatelliteStore.satelliteName()
        val epoch = SatelliteStore.tleEpoch()
        if (name == null || epoch == null) {
            TextViewHelper.setText(root, IdRes.text_satellite, root.context.getString(StringRes.text_unknown_value))
            return
        }
        val date = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        date.timeInMillis = epoch
        TextViewHelper.setText(root, IdRes.text_satellite, name + root.context.getString(StringRes.separator_comma) + DateFormatter.formatMediumDate(root.context, date))
    }
}
