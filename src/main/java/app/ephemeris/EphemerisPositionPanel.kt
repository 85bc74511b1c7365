/*
 * Shows the current sun and moon azimuth, elevation, moon phase and illumination in an inflated
 * panel, and adds a Yallop crescent-visibility grade when the time falls in an evening (sunset to
 * moonset) or morning (moonrise to sunrise) window. inflate must run first: it sets activity and
 * rootView and attaches handlers whose value lambdas read AppPreferences.sunMoonData each time
 * they are called. refresh then re-reads that shared data, updates the views, and calls
 * updateMoonPhase, which switches the moon views between a clickable grade display and a plain
 * one. The track toggle keeps the in-memory AppPreferences flags and the default SharedPreferences
 * in step.
 */
package app.ephemeris

import app.time.DateFormatter
import app.time.TextViewHelper
import app.time.ToastHelper
import android.app.AlertDialog
import android.view.View
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import ephemeris.EphemerisCalculator
import astronomy.MoonPhaseRecord
import astro.TiltCalculator
import time.TimeUtils
import crescent.YallopCriteria
import app.time.DateRangeChecker
import text.StringFormatter

class EphemerisPositionPanel {
    /**
     * Set only by inflate; reading it earlier throws UninitializedPropertyAccessException, which
     * covers the dialog, the track toggle and every label lambda.
     */
    private lateinit var activity: MainActivity
    /**
     * Stays null until inflate runs, so refresh is a no-op before then or if inflation returned
     * null.
     */
    var rootView: View? = null
        private set

    fun refresh() {
        val view = rootView ?: return
        val sunMoonData = AppPreferences.sunMoonData

        val enableSunPosition = view.findViewById<View>(IdRes.enable_sun_position)
        enableSunPosition.isSelected = AppPreferences.sunPositionEnabled
        enableSunPosition.alpha = BinderHolder.alphaFor(sunMoonData.sunElevation, true)

        val enableMoonPosition = view.findViewById<View>(IdRes.enable_moon_position)
        enableMoonPosition.isSelected = AppPreferences.moonPositionEnabled
        enableMoonPosition.alpha = BinderHolder.alphaFor(sunMoonData.moonElevation, false)

        val enableTrack = view.findViewById<View>(IdRes.enable_track)
        // Reads the same mode-specific flag that onTrackToggled writes, so the button's look
        // matches whichever of the camera or map settings is active.
        enableTrack.isSelected = if (MainActivity.isCameraMode()) {
            AppPreferences.showSunMoonTrack
        } else {
            AppPreferences.showSunMoonTrackOnMap
        }

        TextViewHelper.setText(view, IdRes.sun_azimuth, StringUtils.formatAzimuth(sunMoonData.sunAzimuth))
        TextViewHelper.setText(view, IdRes.sun_elevation, StringUtils.formatElevation(sunMoonData.sunElevation))
        TextViewHelper.setText(view, IdRes.moon_azimuth, StringUtils.formatAzimuth(sunMoonData.moonAzimuth))
        TextViewHelper.setText(view, IdRes.moon_elevation, StringUtils.formatElevation(sunMoonData.moonElevation))
        TextViewHelper.setText(view, IdRes.moon_phase_percent, StringUtils.formatPercent(sunMoonData.moonIllumination))
        TextViewHelper.setText(view, IdRes.moon_phase, BinderHolder.phaseName(sunMoonData.moonPhase))

        // Runs after the phase and percent texts are set, because it may then recolour those views
        // and reassign their click listeners. The stored record must be non-null, since
        // updateMoonPhase dereferences it with !!.
        updateMoonPhase(AppPreferences.moonPhaseRecord)

        // Both icon variants are built from illumination and limb angle; only the selected state
        // chooses which one.
        TextViewHelper.setIcon(
            view,
            IdRes.enable_moon_position,
            if (AppPreferences.moonPositionEnabled) {
                AngleFormatter.selectedIcon(sunMoonData.moonIllumination, sunMoonData.moonLimbAngle)
            } else {
                AngleFormatter.icon(
                    sunMoonData.moonIllumination,
                    sunMoonData.moonLimbAngle,
                    false,
                    false
                )
            }
        )

        val sunMoonBinder = BinderHolder
        sunMoonBinder.showHeightHint(view, IdRes.hint_sun_height, sunMoonData.sunElevation)
        sunMoonBinder.showHeightHint(view, IdRes.hint_moon_height, sunMoonData.moonElevation)
        sunMoonBinder.showTiltHint(
            view,
            IdRes.hint_sun_tilt,
            TiltCalculator.forSun(),
            sunMoonData.sunElevation,
            sunMoonData.sunAzimuth
        )
        sunMoonBinder.showTiltHint(
            view,
            IdRes.hint_moon_tilt,
            TiltCalculator.forMoon(),
            sunMoonData.moonElevation,
            sunMoonData.moonAzimuth
        )
    }

    /**
     * Checks the evening window first, so it wins if both windows match. For a match it recomputes
     * the ephemeris at the window's best time for record.location, which must then be non-null. A
     * grade is shown only when YallopCriteria.toArcMinutes of that illumination is below 10; every
     * other case falls through to showNoYallop.
     */
    private fun updateMoonPhase(record: MoonPhaseRecord?) {
        val view = rootView!!
        val todayPhaseView = view.findViewById<TextView>(IdRes.moon_phase)
        val todayPeriodView = view.findViewById<TextView>(IdRes.moon_phase_percent)
        val yallopView = view.findViewById<TextView>(IdRes.hint_moon_yallop)

        val now = TimeUtils.currentCalendar().timeInMillis
        when {
            record!!.moonset != null && record.sunset != null &&
                DateRangeChecker.isWithin(record.sunset!!, record.moonset!!, now) -> {
                /**
                 * Example: sunset 18:00 and moonset 18:45 give a 45-minute lag, and 4/9 of it is
                 * 20 minutes, so the best time is 18:20.
                 */
                val midpoint = blendTimestamp(record.sunset!!, record.moonset!!)
                val geo = record.location!!
                val sunMoon = EphemerisCalculator.calculate(geo, midpoint)
                val arcMinutes = YallopCriteria.toArcMinutes(sunMoon.moonIllumination)
                /**
                 * At 10 or more the grade is skipped, even though the time is inside the window.
                 */
                if (arcMinutes < 10.0) {
                    val zoneElongation = sunMoon.yallopValue
                    showYallopValues(
                        todayPhaseView,
                        todayPeriodView,
                        yallopView,
                        midpoint,
                        zoneElongation
                    )
                } else {
                    showNoYallop(todayPhaseView, todayPeriodView, yallopView)
                }
            }

            // Morning counterpart, measured back from sunrise. Example: moonrise 05:00 and sunrise
            // 05:54 give a 54-minute lag, and 4/9 of it is 24 minutes, so the best time is 05:30.
            record.moonrise != null && record.sunrise != null &&
                DateRangeChecker.isWithin(record.moonrise!!, record.sunrise!!, now) -> {
                // Yallop's morning best time lies 4/9 of the lag before sunrise.
                val midpoint = record.sunrise!! - ((record.sunrise!! - record.moonrise!!) * 4.0 / 9.0).toLong()
                val geo = record.location!!
                val sunMoon = EphemerisCalculator.calculate(geo, midpoint)
                val arcMinutes = YallopCriteria.toArcMinutes(sunMoon.moonIllumination)
                if (arcMinutes < 10.0) {
                    val zoneElongation = sunMoon.yallopValue
                    showYallopValues(
                        todayPhaseView,
                        todayPeriodView,
                        yallopView,
                        midpoint,
                        zoneElongation
                    )
                } else {
                    showNoYallop(todayPhaseView, todayPeriodView, yallopView)
                }
            }

            else -> showNoYallop(todayPhaseView, todayPeriodView, yallopView)
        }
    }

    /**
     * Writes "visibility (letter) date-time" into hint_moon_yallop, with the date and time taken
     * at the best time, not now. It also gives all three moon views the readonly_value colour and
     * a tap handler for the dialog; showNoYallop undoes each of these changes.
     */
    private fun showYallopValues(
        todayPhaseView: TextView,
        todayPeriodView: TextView,
        yallopView: TextView,
        millis: Long,
        zoneElongation: Double
    ) {
        val root = rootView!!
        // Category and letter are looked up separately, so category 1 yields the barely-visible
        // text with "(B)".
        val readable = "${yallopVisibilityText(zoneElongation)} (${yallopGradeLetter(zoneElongation)}) " +
            DateFormatter.formatDateAndTime(activity, millis, TimeUtils.timeZone)
        TextViewHelper.setText(root, IdRes.hint_moon_yallop, readable)

        // The lambda captures this refresh's zoneElongation, so the dialog shows that value until
        // the next updateMoonPhase replaces the listeners.
        val openDialog = { _: View ->
            showYallopDialog(zoneElongation)
        }

        todayPhaseView.setOnClickListener(openDialog)
        todayPhaseView.setTextColor(
            ResourcesCompat.getColor(rootView!!.context.resources, ColorRes.readonly_value, rootView!!.context.theme)
        )

        todayPeriodView.setOnClickListener(openDialog)
        todayPeriodView.setTextColor(
            ResourcesCompat.getColor(rootView!!.context.resources, ColorRes.readonly_value, rootView!!.context.theme)
        )

        yallopView.setOnClickListener(openDialog)
        yallopView.setTextColor(
            ResourcesCompat.getColor(rootView!!.context.resources, ColorRes.readonly_value, rootView!!.context.theme)
        )
    }

    /**
     * Views keep their listeners and colours between refreshes, so each part set by
     * showYallopValues is reset here. The text is cleared, taps are removed and the
     * secondary_value colour is applied; moon_phase is then reset through TimeTextBinder last.
     */
    private fun showNoYallop(
        todayPhaseView: TextView,
        todayPeriodView: TextView,
        yallopView: TextView
    ) {
        val root = rootView!!
        TextViewHelper.setText(root, IdRes.hint_moon_yallop, "")

        todayPhaseView.setOnClickListener(null)
        todayPhaseView.setTextColor(
            ResourcesCompat.getColor(rootView!!.context.resources, ColorRes.secondary_value, rootView!!.context.theme)
        )

        todayPeriodView.setOnClickListener(null)
        todayPeriodView.setTextColor(
            ResourcesCompat.getColor(rootView!!.context.resources, ColorRes.secondary_value, rootView!!.context.theme)
        )

        yallopView.setOnClickListener(null)
        yallopView.setTextColor(
            ResourcesCompat.getColor(rootView!!.context.resources, ColorRes.secondary_value, rootView!!.context.theme)
        )

        TimeTextBinder.resetValueView(rootView!!, IdRes.moon_phase)
    }

    /**
     * Builds a two-line list from two parallel string arrays. The loop runs over labels and
     * indexes codes with the same i, so yallop_values needs at least as many entries as
     * yallop_descriptions.
     */
    private fun showYallopDialog(zoneElongation: Double) {
        val labels = activity.resources.getStringArray(ArrayRes.yallop_descriptions)
        val codes = activity.resources.getStringArray(ArrayRes.yallop_values)

        val items = ArrayList<Map<String, String>>().apply {
            for (i in labels.indices) {
                add(
                    HashMap<String, String>().apply {
                        put("value", codes[i])
                        put("description", labels[i])
                    }
                )
            }
        }

        val adapter = SimpleAdapter(
            activity,
            items,
            LayoutRes.row_two_lines_left,
            arrayOf("value", "description"),
            intArrayOf(IdRes.text_value, IdRes.text_description)
        )

        val dialogBuilder = AlertDialog.Builder(activity).apply {
            // The title puts the formatted value into the text_yallop_value template and appends
            // the same grade letter that the hint shows.
            setTitle(
                StringFormatter.format(
                    activity.getString(StringRes.text_yallop_value),
                    StringUtils.formatDecimal(zoneElongation)
                ) + " (${yallopGradeLetter(zoneElongation)})"
            )
            setAdapter(adapter) { _, _ -> }
            setPositiveButton(StringRes.action_close) { _, _ -> }
            // The null listener only creates the button. The real handler is attached after show,
            // because getButton has nothing to return before then, and a handler set directly on
            // the Button does not dismiss the dialog when tapped.
            setNeutralButton(StringRes.button_details, null)
        }

        val dialog = dialogBuilder.create()
        dialog.setOnShowListener {
            val detailsButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            detailsButton.setOnClickListener {
                ToastHelper.show(
                    activity,
                    detailsButton,
                    activity.getString(StringRes.message_yallop_criteria),
                    false,
                    false
                )
            }
        }
        dialog.show()
    }

    /**
     * Categories 2 and 3 share the aided text; 4 and any other value share the not-visible text.
     */
    private fun yallopVisibilityText(zoneElongation: Double): CharSequence {
        return when (YallopCriteria.category(zoneElongation)) {
            0 -> activity.getString(StringRes.text_yallop_visibility_yes)
            1 -> activity.getString(StringRes.text_yallop_visibility_barely)
            2, 3 -> activity.getString(StringRes.text_yallop_visibility_aided)
            4 -> activity.getString(StringRes.text_yallop_visibility_no)
            else -> activity.getString(StringRes.text_yallop_visibility_no)
        }
    }

    /**
     * Unlike the visibility text, each category 0–4 gets its own letter, and any other value maps
     * to F.
     */
    private fun yallopGradeLetter(zoneElongation: Double): String {
        return when (YallopCriteria.category(zoneElongation)) {
            0 -> "A"
            1 -> "B"
            2 -> "C"
            3 -> "D"
            4 -> "E"
            else -> "F"
        }
    }

    // Time 4/9 of the way from the earlier to the later of the two timestamps
    private fun blendTimestamp(start: Long, end: Long): Long {
        // The argument order does not matter: blendTimestamp(1000, 1900) and blendTimestamp(1900,
        // 1000) both give 1000 + 400 = 1400. toLong truncates the fraction, and equal inputs
        // return that same value.
        return if (start < end) {
            start + ((end - start) * 4.0 / 9.0).toLong()
        } else {
            end + ((start - end) * 4.0 / 9.0).toLong()
        }
    }

    /**
     * Assigns activity before binding, because the label lambdas read it. The layout is inflated
     * with no parent, so the caller attaches rootView. All lambdas run later, so they always
     * report the current sunMoonData and not the values at inflate time.
     */
    fun inflate(activity: MainActivity) {
        this.activity = activity
        rootView = activity.layoutInflater.inflate(LayoutRes.ephemeris_position, null)
        if (rootView != null) {
            // The sun toggle gets the plain sun lambdas, while the moon toggle gets the Alt moon
            // lambdas. Each pair reads the same fields, so the choice of set does not change the
            // values.
            TimeTextBinder.bindPosition(
                rootView!!,
                IdRes.enable_sun_position,
                { readSunAzimuth() },
                { readSunElevation() },
                { sunLabel() }
            )

            TimeTextBinder.bindPosition(
                rootView!!,
                IdRes.enable_moon_position,
                { readMoonAzimuthAlt() },
                { readMoonElevationAlt() },
                { moonLabelAlt() }
            )

            rootView!!.findViewById<View>(IdRes.enable_track).setOnClickListener {
                onTrackToggled(it)
            }

            // The value fields use both toast strings, once for azimuth and once for elevation.
            TimeTextBinder.bindPositionFields(
                rootView!!,
                IdRes.sun_azimuth,
                { readSunAzimuthAlt() },
                IdRes.sun_elevation,
                { readSunElevationAlt() },
                { sunLabelAlt() },
                StringRes.toast_inclination,
                StringRes.toast_height
            )

            TimeTextBinder.bindPositionFields(
                rootView!!,
                IdRes.moon_azimuth,
                { readMoonAzimuth() },
                IdRes.moon_elevation,
                { readMoonElevation() },
                { moonLabel() },
                StringRes.toast_inclination,
                StringRes.toast_height
            )
        }
    }

    /**
     * The view's selection is flipped first, and the new state becomes the flag for the current
     * mode. Only that mode's flag changes, in memory and under a preference key of the same name.
     * apply() writes asynchronously, and the toast text follows the new state.
     */
    private fun onTrackToggled(view: View) {
        view.isSelected = !view.isSelected
        val settings = activity.defaultPreferences
        val editor = settings.edit()
        if (MainActivity.isCameraMode()) {
            AppPreferences.showSunMoonTrack = view.isSelected
            editor.putBoolean("showSunMoonTrack", AppPreferences.showSunMoonTrack)
            editor.apply()
            ToastHelper.show(
                activity,
                view,
                activity.getString(
                    if (AppPreferences.showSunMoonTrack) {
                        StringRes.toast_show_sun_moon_tracks
                    } else {
                        StringRes.toast_hide_sun_moon_tracks
                    }
                )
            )
        } else {
            AppPreferences.showSunMoonTrackOnMap = view.isSelected
            editor.putBoolean("showSunMoonTrackOnMap", AppPreferences.showSunMoonTrackOnMap)
            editor.apply()
            ToastHelper.show(
                activity,
                view,
                activity.getString(
                    if (AppPreferences.showSunMoonTrackOnMap) {
                        StringRes.toast_show_sun_moon_tracks
                    } else {
                        StringRes.toast_hide_sun_moon_tracks
                    }
                )
            )
        }
        // Asks the time control to update after the change; timeControl must be non-null here or
        // the !! throws.
        MainActivity.instance.timeControl!!.update(false, false)
    }

    /**
     * These lambdas read the shared sunMoonData whenever the bound views ask, so they need no
     * refresh of their own.
     */
    private fun readSunAzimuth(): Double? = AppPreferences.sunMoonData.sunAzimuth

    private fun readSunElevation(): Double? = AppPreferences.sunMoonData.sunElevation

    private fun sunLabel(): Any = LabelProvider.getLabel(activity, StringRes.text_sun)

    private fun readSunAzimuthAlt(): Double? = AppPreferences.sunMoonData.sunAzimuth

    private fun readSunElevationAlt(): Double? = AppPreferences.sunMoonData.sunElevation

    private fun sunLabelAlt(): Any = LabelProvider.getLabel(activity, StringRes.text_sun)

    private fun readMoonAzimuth(): Double? = AppPreferences.sunMoonData.moonAzimuth

    private fun readMoonElevation(): Double? = AppPreferences.sunMoonData.moonElevation

    private fun moonLabel(): Any = LabelProvider.getLabel(activity, StringRes.text_moon)

    private fun readMoonAzimuthAlt(): Double? = AppPreferences.sunMoonData.moonAzimuth

    private fun readMoonElevationAlt(): Double? = AppPreferences.sunMoonData.moonElevation

    private fun moonLabelAlt(): Any = LabelProvider.getLabel(activity, StringRes.text_moon)
}
