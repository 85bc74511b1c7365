/*
 * Shows the selected meteor shower's name, icon, direction, ZHR, population index and active
 * period, and lets the user move the app's shared date to the shower's start, peak or end.
 * inflate2 builds the view and wires its listeners once, and refresh fills the widgets from
 * MeteorShowerSelection. The long-press handlers and refresh both place each date in a year
 * derived from resolveYear, so a shown date matches the date its long press sets. Long presses
 * change the date through TimeUtils and then make the main activity's time control reload its
 * data.
 */
package app.ephemeris

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.time.DateFormatter
import app.time.TextViewHelper
import app.time.ToastHelper
import time.TimeUtils
import astro.MeteorShower
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.list.StarsListActivity
import java.util.Calendar

class MeteorShowerPanel {
    /**
     * Null until inflate2 runs; refresh checks it and does nothing while it is null.
     */
    var view : View? = null
        private set
    /**
     * Set at the start of inflate2, before view, so refresh never reads it while it is
     * uninitialized.
     */
    private lateinit var activity: MainActivity

    fun inflate2(mainActivity: MainActivity) {
        activity = mainActivity
        val inflater = activity.layoutInflater
        view = inflater.inflate(LayoutRes.ephemeris_meteor_shower, null)

        view?.also {
            // Opens the meteor shower list with the current selection's index; the choice comes
            // back through the activity's result handling under request code 1015.
            val l = View.OnClickListener {
                val intent = Intent(activity, StarsListActivity::class.java)
                intent.putExtra("EXTRA_TITLE", activity.getString(StringRes.title_meteor_showers))
                intent.putExtra("EXTRA_RESULT_TYPE", ResultType.MeteorShower.ordinal)
                intent.putExtra("EXTRA_RESULT_INDEX", MeteorShowerSelection.index())
                activity.startActivityForResult(intent, 1015)
            }
            val starView = it.findViewById<View>(IdRes.meteor_shower)
            starView.setOnClickListener { v -> l.onClick(v) }

            // Values are passed as lambdas, so the binder reads the selection's current azimuth
            // and elevation, and the name currently shown in the TextView, each time it calls
            // them.
            TimeTextBinder.bindPositionFields(it,
                IdRes.text_azimuth, { MeteorShowerSelection.azimuth() }, IdRes.text_elevation, { MeteorShowerSelection.elevation() },
                { LabelProvider.buildStringVariants(activity, (starView as TextView).text.toString()) }, null, null
            )

            TimeTextBinder.bindDirection(it, IdRes.meteor_shower, { MeteorShowerSelection.azimuth() },
                { MeteorShowerSelection.elevation() })

            // Tapping R or ZHR shows a toast for that value, and all three date fields share the
            // active-period toast.
            val showRToast = { v: View ->
                ToastHelper.showToast(activity, v, activity.getString(StringRes.toast_r))
            }
            val showZhrToast = { v: View ->
                ToastHelper.showToast(activity, v, activity.getString(StringRes.toast_zhr))
            }
            val showActivePeriodToast = { view: View ->
                ToastHelper.showToast(activity, view, activity.getString(StringRes.toast_active_period))
            }

            it.findViewById<View>(IdRes.meteor_shower_r).setOnClickListener { showRToast(it) }
            it.findViewById<View>(IdRes.meteor_shower_zhr).setOnClickListener { showZhrToast(it) }

            it.findViewById<View>(IdRes.meteor_shower_date_peak).also {
                it.setOnClickListener { showActivePeriodToast(it) }
                // A long press moves the shared date to the peak inside an overlay session;
                // returning true marks the press as handled.
                it.setOnLongClickListener (ListenerFactory.longClickListener { v ->
                    activity.runInOverlaySession {
                        refreshPeakDate()
                    }
                    true
                })

            }
            it.findViewById<View>(IdRes.meteor_shower_date_start).also {
                it.setOnClickListener { showActivePeriodToast(it) }
                it.setOnLongClickListener (ListenerFactory.longClickListener { v ->
                    activity.runInOverlaySession {
                        refreshStartDate()
                    }
                    true
                })
            }
            it.findViewById<View>(IdRes.meteor_shower_date_end).also {
                it.setOnClickListener { showActivePeriodToast(it) }
                it.setOnLongClickListener (ListenerFactory.longClickListener { v ->
                    activity.runInOverlaySession {
                        updateEndDate()
                    }
                    true
                })
            }
        }
        activity = mainActivity
    }

    /**
     * The month is zero-based, as with Calendar.MONTH, and the !! throws if the main activity has
     * no time control.
     */
    private fun setDateAndRefresh(year: Int, month: Int, day: Int) {
        TimeUtils.setDate(year, month, day)
        MainActivity.shared.instance().timeControl!!.refreshData()
    }

    /**
     * Returns the year of the period's next end: the current year, unless the end month and day at
     * the current time of day are already past, in which case it returns the next year. With end
     * month 8, day 24 and now in September of year Y, now is after the end, so the result is Y +
     * 1; on the end day itself it stays Y.
     */
    private fun resolveYear(shower: MeteorShower): Int {
        val now = TimeUtils.currentCalendar()
        val peak = TimeUtils.currentCalendar()
        peak.set(Calendar.MONTH, shower.endMonth() - 1)
        peak.set(Calendar.DAY_OF_MONTH, shower.endDay())
        return if (now.after(peak)) {
            now.get(Calendar.YEAR) + 1
        } else {
            now.get(Calendar.YEAR)
        }
    }

    private fun refreshStartDate() {
        val shower = MeteorShowerSelection.event() as MeteorShower
        // Shower months are 1-based, and subtracting 1 gives the zero-based month that setDate
        // takes here.
        val startMonth = shower.startMonth() - 1
        val startDay = shower.startDay()
        // A period running over New Year starts in the year before the one it ends in.
        val startYear = resolveYear(shower) - if (shower.startMonth() * 100 + startDay > shower.endMonth() * 100 + shower.endDay()) 1 else 0
        setDateAndRefresh(startYear, startMonth, startDay)
    }

    private fun refreshPeakDate() {
        val shower = MeteorShowerSelection.event() as MeteorShower
        val peakMonth = shower.peakMonth() - 1
        val peakDay = shower.peakDay()
        // Month * 100 + day gives a sortable MMDD number. With peak 12/31 and end 1/4, 1231 > 104,
        // so the peak is placed in the year before the end's year.
        val peakYear = resolveYear(shower) - if (shower.peakMonth() * 100 + peakDay > shower.endMonth() * 100 + shower.endDay()) 1 else 0
        setDateAndRefresh(peakYear, peakMonth, peakDay)
    }

    private fun updateEndDate() {
        val shower = MeteorShowerSelection.event() as MeteorShower
        val endMonth = shower.endMonth() - 1
        val endDay = shower.endDay()
        // The end always takes resolveYear unadjusted, because that year is defined by the end.
        setDateAndRefresh(resolveYear(shower), endMonth, endDay)
    }

    /**
     * Does nothing before inflate2 or while no event is selected, and the selected event is cast
     * to MeteorShower.
     */
    fun refresh() {
        view?.also {
            MeteorShowerSelection.event()?.also {featureEvent ->
                val context = PlanItApp.appContext
                val shower = featureEvent as MeteorShower
                // The icon is picked from the shower's ZHR by ImageFactory.
                TextViewHelper.setDrawable(it, IdRes.meteor_shower,
                        ContextCompat.getDrawable(context, ImageFactory.meteorShowerIcon(shower.zhr())))

                val text = activity.getString(featureEvent.nameRes())
                TextViewHelper.setText(it, IdRes.meteor_shower, text)
                TextViewHelper.setText(it, IdRes.text_azimuth, StringUtils.formatAzimuth(MeteorShowerSelection.azimuth()))
                TextViewHelper.setText(it, IdRes.text_elevation, StringUtils.formatElevation(MeteorShowerSelection.elevation()))
                TextViewHelper.setText(it, IdRes.meteor_shower_zhr, StringUtils.formatZhr(shower.zhr()))
                TextViewHelper.setText(it, IdRes.meteor_shower_r, StringUtils.formatPopulationIndex(shower.populationIndex()))

                // Clone so the month and day changes stay on this copy only. Each date is shown in
                // the year its long press goes to: the period that has not ended yet, with a start
                // or peak after the end in the year before.
                val cal = TimeUtils.currentCalendar().clone() as Calendar
                val endYear = resolveYear(shower)
                cal.set(Calendar.YEAR, endYear - if (shower.startMonth() * 100 + shower.startDay() > shower.endMonth() * 100 + shower.endDay()) 1 else 0)
                cal.set(Calendar.MONTH, shower.startMonth() - 1)
                cal.set(Calendar.DAY_OF_MONTH, shower.startDay())

                // Activity is tested for the current month (Calendar month plus 1) and day. One
                // color is used for all three dates: active_value inside the period and
                // readonly_value outside it.
                val inActivePeriod = shower.isActive(
                        TimeUtils.currentCalendar().get(Calendar.MONTH) + 1, TimeUtils.currentCalendar().get(Calendar.DAY_OF_MONTH))
                val color = activity.resources.getColor(
                        if (inActivePeriod) ColorRes.active_value else ColorRes.readonly_value)
                TextViewHelper.setColoredText(it, IdRes.meteor_shower_date_start, DateFormatter.formatMediumDate(context, cal), color)
                // The same calendar is reused for the peak and then the end, and each one
                // overwrites its year, month and day.
                cal.set(Calendar.YEAR, endYear - if (shower.peakMonth() * 100 + shower.peakDay() > shower.endMonth() * 100 + shower.endDay()) 1 else 0)
                cal.set(Calendar.MONTH, shower.peakMonth() - 1)
                cal.set(Calendar.DAY_OF_MONTH, shower.peakDay())
                TextViewHelper.setColoredText(it, IdRes.meteor_shower_date_peak, DateFormatter.formatMediumDate(context, cal), color)
                // The end uses endYear unadjusted, which matches updateEndDate.
                cal.set(Calendar.YEAR, endYear)
                cal.set(Calendar.MONTH, shower.endMonth() - 1)
                cal.set(Calendar.DAY_OF_MONTH, shower.endDay())
                TextViewHelper.setColoredText(it, IdRes.meteor_shower_date_end, DateFormatter.formatMediumDate(context, cal), color)
            }
        }
    }


}
