/*
 * Shows sun and moon rise and set times and azimuths, plus sun and moon position toggles. attach
 * must run first: it inflates the layout and binds position, time and azimuth handlers whose
 * lambdas read AppPreferences.sunMoonData or AppSettings2.getRiseSetData() on each call, so they
 * always see current data. updateRiseSet then sets the toggles' selected state from the enabled
 * flags and fills the four rows through bindRiseSetRow, comparing each time against one shared
 * reference time. It also sets the moon toggle's phase icon. Before attach, or without a reference
 * time, updateRiseSet changes nothing.
 */
package app.ephemeris

import android.view.View
import android.widget.TextView
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.StringRes
import app.time.TextViewHelper
import app.time.DateRangeChecker
import time.TimeUtils

class SunMoonPanel {

    private var activity: MainActivity? = null
    private var view: View? = null

    /**
     * Both labels are getters that need the activity from attach and are fetched again on each
     * access.
     */
    private val sunLabel: Any
        get() = LabelProvider.getLabel(activity!!, StringRes.text_sun)
    private val moonLabel: Any
        get() = LabelProvider.getLabel(activity!!, StringRes.text_moon)

    /**
     * A null time (no rise or set that day) shows no time, hint or azimuth. The hint is formatted
     * against the current time, while the other-day flag compares against inRangeCheck.
     */
    private fun bindRiseSetRow(time: Long?, azimuth: Double, row: View, timeId: Int,
            azimuthID: Int, hintID: Int, inRangeCheck: Long) {
        if (time != null) {
            val azimuthText = StringUtils.formatAzimuth(azimuth)
            val hint = row.findViewById<TextView>(hintID)
            val message = TimeTextBinder.formatTime(TimeUtils.currentTime(), time, hint)
            val inRange = DateRangeChecker.isOtherDay(time, inRangeCheck)
            BinderHolder.setTimeText(row, timeId, message, inRange)
            TextViewHelper.setText(row, azimuthID, azimuthText)
        } else {
            BinderHolder.setTimeText(row, timeId, TimeTextBinder.formatTime(TimeUtils.currentTime(), null, row.findViewById(hintID)), false)
            TextViewHelper.setText(row, azimuthID, "")
        }
    }

    fun updateRiseSet() {
        val view = this.view ?: return

        val appSettings = AppSettings2
        // Returns before any view is touched when there is no reference time; the !! below relies
        // on this check.
        if (appSettings.getRiseSetData().getReferenceTime() == null)
            return

        val riseSetData = appSettings.getRiseSetData()
        // sunMoonData is read once here and later used only for the moon icon.
        val sunMoonData = AppPreferences.sunMoonData

        val inSettingRange = riseSetData.getReferenceTime()!!
        // The sun toggle and both sun time views follow sunPositionEnabled; the moon views below
        // follow moonPositionEnabled in the same way.
        view.findViewById<View>(IdRes.enable_sun).isSelected = AppPreferences.sunPositionEnabled
        val sunriseView = view.findViewById<View>(IdRes.sunrise_time)
        sunriseView.isSelected = AppPreferences.sunPositionEnabled
        val sunsetView = view.findViewById<View>(IdRes.sunset_time)
        sunsetView.isSelected = AppPreferences.sunPositionEnabled

        // All four rows use the same reference time for the other-day flag, so rows from one
        // update agree.
        bindRiseSetRow(riseSetData.getSunriseTime(), riseSetData.getSunriseAzimuth(), view, IdRes.sunrise_time,
                IdRes.sunrise_azimuth, IdRes.hint_sunrise_day, inSettingRange)
        bindRiseSetRow(riseSetData.getSunsetTime(), riseSetData.getSunsetAzimuth(), view, IdRes.sunset_time,
                IdRes.sunset_azimuth, IdRes.hint_sunset_day, inSettingRange)

        view.findViewById<View>(IdRes.enable_moon).isSelected = AppPreferences.moonPositionEnabled
        val moonriseView = view.findViewById<View>(IdRes.moonrise_time)
        moonriseView.isSelected = AppPreferences.moonPositionEnabled
        val moonsetView = view.findViewById<View>(IdRes.moonset_time)
        moonsetView.isSelected = AppPreferences.moonPositionEnabled

        bindRiseSetRow(riseSetData.getMoonriseTime(), riseSetData.getMoonriseAzimuth(), view,
                IdRes.moonrise_time, IdRes.moonrise_azimuth, IdRes.hint_moonrise_day,
                inSettingRange)
        bindRiseSetRow(riseSetData.getMoonsetTime(), riseSetData.getMoonsetAzimuth(), view,
                IdRes.moonset_time, IdRes.moonset_azimuth, IdRes.hint_moonset_day, inSettingRange)

        // With the moon enabled the moon toggle gets the selected phase icon, otherwise the plain
        // one with both flags false; both use sunMoonData's illumination and limb angle.
        val lunarDateText =
            if (AppPreferences.moonPositionEnabled)
                AngleFormatter.selectedIcon(sunMoonData.moonIllumination,
                    sunMoonData.moonLimbAngle)
            else
                AngleFormatter.icon(sunMoonData.moonIllumination,
                    sunMoonData.moonLimbAngle, false, false)

        TextViewHelper.setIcon(view, IdRes.enable_moon,
            lunarDateText)
    }

    fun getView(): View? {
        return view
    }

    fun attach(activity: MainActivity?) {
        this.activity = activity
        // The !! throws if activity is null, and the layout is inflated without a parent.
        val container = activity!!.layoutInflater.inflate(LayoutRes.ephemeris_rise_set, null)
        this.view = container

        if (container != null) {
            // The position lambdas read sunMoonData when they are invoked, not at attach time.
            TimeTextBinder.bindPosition(container, IdRes.enable_sun,
                { AppPreferences.sunMoonData.sunAzimuth },
                { AppPreferences.sunMoonData.sunElevation },
                { this.sunLabel }
            )
            TimeTextBinder.bindPosition(container, IdRes.enable_moon,
                { AppPreferences.sunMoonData.moonAzimuth },
                { AppPreferences.sunMoonData.moonElevation },
                { this.moonLabel }
            )

            TimeUtils.initialize()
            // Each rise or set title is passed to both its time binding and its azimuth binding,
            // and each body has one toast title shared by its rise and set.
            val sunriseTitle = StringRes.text_sunrise
            // Each lambda calls getRiseSetData() when invoked, so it sees data updated after
            // attach.
            TimeTextBinder.bindTime(container, sunriseTitle, IdRes.sunrise_time, { AppSettings2.getRiseSetData().getSunriseTime() })
            val sunsetTitle = StringRes.text_sunset
            TimeTextBinder.bindTime(container, sunsetTitle, IdRes.sunset_time, { AppSettings2.getRiseSetData().getSunsetTime() })
            val moonriseTitle = StringRes.text_moonrise
            TimeTextBinder.bindTime(container, moonriseTitle, IdRes.moonrise_time, { AppSettings2.getRiseSetData().getMoonriseTime() })
            val moonsetTitle = StringRes.text_moonset
            TimeTextBinder.bindTime(container, moonsetTitle, IdRes.moonset_time, { AppSettings2.getRiseSetData().getMoonsetTime() })

            val toastAzimuthRiseSetSunTitle = StringRes.toast_azimuth_rise_set_sun
            TimeTextBinder.bindRiseSetAzimuth(container, toastAzimuthRiseSetSunTitle, sunriseTitle, IdRes.sunrise_azimuth, { AppSettings2.getRiseSetData().getSunriseAzimuth() })
            TimeTextBinder.bindRiseSetAzimuth(container, toastAzimuthRiseSetSunTitle, sunsetTitle, IdRes.sunset_azimuth, { AppSettings2.getRiseSetData().getSunsetAzimuth() })
            val toastAzimuthRiseSetMoonTitle = StringRes.toast_azimuth_rise_set_moon
            TimeTextBinder.bindRiseSetAzimuth(container, toastAzimuthRiseSetMoonTitle, moonriseTitle, IdRes.moonrise_azimuth, { AppSettings2.getRiseSetData().getMoonriseAzimuth() })
            TimeTextBinder.bindRiseSetAzimuth(container, toastAzimuthRiseSetMoonTitle, moonsetTitle, IdRes.moonset_azimuth, { AppSettings2.getRiseSetData().getMoonsetAzimuth() })
        }
    }
}
