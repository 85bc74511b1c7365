/*
 * Fills a twilight panel with morning and evening time ranges taken from the shared SunTimes in
 * AppPreferences. initView must run first. It stores the activity, inflates the layout, and hands
 * TimeTextBinder six time suppliers and three toggle ids. updateTimes then reads the same SunTimes
 * and formats each twilight boundary against the reference time. It joins neighbouring boundaries
 * into ranges and passes each range to EphemerisFragment.setTimeRange with a flag saying whether
 * the current time falls between them.
 */
package app.ephemeris

import android.view.View
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import astronomy.SunTimes
import time.TimeUtils
import app.time.DateRangeChecker

class TwilightView {

    /**
     * Stays null until initView runs, and updateTimes returns early while it is null.
     */
    var view: View? = null
        private set

    /**
     * Kept so updateTimes can look up the separator string; its !! there means initView must have
     * been given a non-null activity first.
     */
    private var activity: MainActivity? = null

    /**
     * Each supplier reads AppPreferences on every call, so a bound lambda sees whatever SunTimes
     * is current rather than a value captured at bind time.
     */
    private fun getCivilSunriseTime(): Long? {
        return AppPreferences.getSunTimes().getCivilDawn()
    }

    private fun getNauticalSunriseTime(): Long? {
        return AppPreferences.getSunTimes().getNauticalDawn()
    }

    private fun getAstronomicalSunriseTime(): Long? {
        return AppPreferences.getSunTimes().getAstronomicalDawn()
    }

    /**
     * The three evening getters return the boundary one step before their name: sunset, civil dusk
     * and nautical dusk.
     */
    private fun getCivilSunsetTime(): Long? {
        return AppPreferences.getSunTimes().getSunset()
    }

    private fun getNauticalSunsetTime(): Long? {
        return AppPreferences.getSunTimes().getCivilDusk()
    }

    private fun getAstronomicalSunsetTime(): Long? {
        return AppPreferences.getSunTimes().getNauticalDusk()
    }

    fun initView(mainActivity: MainActivity?) {
        activity = mainActivity
        // Passing a null activity throws here through !!, even though the parameter is nullable.
        view = mainActivity!!.getLayoutInflater().inflate(LayoutRes.ephemeris_twilight, null)
        
        view?.let { v ->
            TimeUtils.refresh()
            TimeTextBinder.bindTime(v, StringRes.text_civil_morning, IdRes.civil_sunrise_time) { getCivilSunriseTime() }
            TimeTextBinder.bindTime(v, StringRes.text_nautical_morning, IdRes.nautical_sunrise_time) { getNauticalSunriseTime() }
            TimeTextBinder.bindTime(v, StringRes.text_astronomical_morning, IdRes.astronomical_sunrise_time) { getAstronomicalSunriseTime() }
            TimeTextBinder.bindTime(v, StringRes.text_civil_evening, IdRes.civil_sunset_time) { getCivilSunsetTime() }
            TimeTextBinder.bindTime(v, StringRes.text_nautical_evening, IdRes.nautical_sunset_time) { getNauticalSunsetTime() }
            TimeTextBinder.bindTime(v, StringRes.text_astronomical_evening, IdRes.astronomical_sunset_time) { getAstronomicalSunsetTime() }
            
            // The three toggles are bound by id only, with no supplier.
            TimeTextBinder.bindToggle(v, IdRes.enable_civil)
            TimeTextBinder.bindToggle(v, IdRes.enable_nautical)
            TimeTextBinder.bindToggle(v, IdRes.enable_astronomical)
        }
    }

    fun updateTimes() {
        val v = view ?: return 
        // With no reference time set, nothing is rewritten and the rows keep their earlier text.
        if (AppPreferences.getSunTimes().getReferenceTime() != null) {
            val sunTimes: SunTimes = AppPreferences.getSunTimes() 
            // This separator is placed between the two ends of every joined range.
            val start = activity!!.getString(StringRes.separator_range) 
            val position = sunTimes.getReferenceTime() 
            // Read once, so all six flags compare against the same instant.
            val now = TimeUtils.getCalendar().timeInMillis 

            // The morning chain runs astronomical dawn, nautical dawn, civil dawn, sunrise.
            // Despite their names, astronomicalMorningText holds sunrise and
            // astronomicalMorningStartText holds astronomical dawn.
            val astronomicalMorningText = TimeTextBinder.formatTime(position, sunTimes.getSunrise())
            val civilMorningText = TimeTextBinder.formatTime(position, sunTimes.getCivilDawn())
            val nauticalMorningText = TimeTextBinder.formatTime(position, sunTimes.getNauticalDawn())
            val astronomicalMorningStartText = TimeTextBinder.formatTime(position, sunTimes.getAstronomicalDawn())            
            // Each flag tests now against the same two boundaries that its row displays, for
            // example civil dawn to sunrise for the civil row.
            val civilBlueMorningEnabled = DateRangeChecker.isWithin(sunTimes.getCivilDawn(), sunTimes.getSunrise(), now) 
            val nauticalBlueMorningEnabled = DateRangeChecker.isWithin(sunTimes.getNauticalDawn(), sunTimes.getCivilDawn(), now) 
            val astronomicalBlueMorningEnabled = DateRangeChecker.isWithin(sunTimes.getAstronomicalDawn(), sunTimes.getNauticalDawn(), now) 
            val viewbinder = EphemerisFragment
            viewbinder.setTimeRange(v, IdRes.civil_sunrise_time, StringUtils.joinRange(civilMorningText, astronomicalMorningText, start), civilBlueMorningEnabled)
            viewbinder.setTimeRange(v, IdRes.nautical_sunrise_time, StringUtils.joinRange(nauticalMorningText, civilMorningText, start), nauticalBlueMorningEnabled)
            viewbinder.setTimeRange(v, IdRes.astronomical_sunrise_time, StringUtils.joinRange(astronomicalMorningStartText, nauticalMorningText, start), astronomicalBlueMorningEnabled)
            // The evening chain runs sunset, civil dusk, nautical dusk, astronomical dusk. Here
            // astronomicalEveningText holds civil dusk.
            val civilSunsetText = TimeTextBinder.formatTime(position, sunTimes.getSunset())            
            val astronomicalEveningText = TimeTextBinder.formatTime(position, sunTimes.getCivilDusk())
            val nauticalEveningText = TimeTextBinder.formatTime(position, sunTimes.getNauticalDusk())
            val astronomicalEveningEndText = TimeTextBinder.formatTime(position, sunTimes.getAstronomicalDusk())
            val civilGoldenEveningEnabled = DateRangeChecker.isWithin(sunTimes.getSunset(), sunTimes.getCivilDusk(), now) 
            val nauticalGoldenEveningEnabled = DateRangeChecker.isWithin(sunTimes.getCivilDusk(), sunTimes.getNauticalDusk(), now) 
            val astronomicalGoldenEveningEnabled = DateRangeChecker.isWithin(sunTimes.getNauticalDusk(), sunTimes.getAstronomicalDusk(), now) 
            val viewbinder2 = EphemerisFragment
            // The rows read sunset to civil dusk, then civil dusk to nautical dusk, then nautical
            // dusk to astronomical dusk. Each row is paired with the flag tested on the same
            // bounds.
            viewbinder2.setTimeRange(v, IdRes.civil_sunset_time, StringUtils.joinRange(civilSunsetText, astronomicalEveningText, start), civilGoldenEveningEnabled)
            viewbinder2.setTimeRange(v, IdRes.nautical_sunset_time, StringUtils.joinRange(astronomicalEveningText, nauticalEveningText, start), nauticalGoldenEveningEnabled)            
            viewbinder2.setTimeRange(v, IdRes.astronomical_sunset_time, StringUtils.joinRange(nauticalEveningText, astronomicalEveningEndText, start), astronomicalGoldenEveningEnabled)
        }
    }
}
