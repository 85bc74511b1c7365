/*
 * Builds and updates the rainbow page of the ephemeris screen from the current sun and moon data.
 * inflateView inflates the layout, binds the rainbow elevation and azimuth fields through
 * TimeTextBinder, and wires taps, long presses and the settings and help buttons. refreshValues
 * reads AppPreferences and RainbowData and writes formatted angles, or an unknown marker when the
 * light elevation is NaN. A tap shows a toast about whether the sun or the moon can cast a
 * rainbow. A long press, unless the clock is locked, moves the overlay to the light source and
 * switches the ephemeris to finder mode.
 */
package app.ephemeris

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.time.DialogHelper
import app.time.TextViewHelper
import app.time.ToastHelper
import celestial.CelestialEvent
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PrefActivity
import com.dorvodor.photographertools.common.StringRes
import text.StringFormatter
import astro.MoonPhase

class RainbowPanel {
    /**
     * Kept so that the click handlers and the label lambdas can reach strings and the time control
     * after inflateView returns.
     */
    private var activity: MainActivity? = null
    /**
     * Stays null until inflateView runs, so refreshValues does nothing before then.
     */
    private var rootView: View? = null

    fun getRootView(): View? = rootView

    /**
     * The activity must be non-null, because the !! throws otherwise. The layout is inflated with
     * no parent, so the caller must fetch it through getRootView and attach it.
     */
    fun inflateView(activity: MainActivity?) {
        this.activity = activity
        rootView = activity!!.layoutInflater.inflate(LayoutRes.ephemeris_rainbow, null)
        rootView?.let { root ->
            val elevationViewV = root.findViewById<View>(IdRes.text_elevation)
            val azimuthViewV = root.findViewById<View>(IdRes.text_azimuth)
            val enableViewV = root.findViewById<View>(IdRes.enable_light)
            // All three views share one tap handler, and each passes the elevation view, so the
            // toast quotes the elevation text whichever view was tapped.
            enableViewV.setOnClickListener { view -> showRainbowToast(elevationViewV, view) }
            elevationViewV.setOnClickListener { view -> showRainbowToast(elevationViewV, view) }
            azimuthViewV.setOnClickListener { view -> showRainbowToast(elevationViewV, view) }

            // The label and the value are passed as lambdas, so they are evaluated inside
            // TimeTextBinder rather than at bind time.
            TimeTextBinder.bindElevation(
                root,
                { this.activity!!.getString(StringRes.text_rainbow_middle) },
                IdRes.rainbow_elevation,
                { RainbowData.rainbowElevation() }
            )

            root.findViewById<View>(IdRes.enable_rainbow).setOnClickListener { view -> openRainbowSettings(view) }

            // One callback is shared by all three views, and ListenerFactory wraps it separately
            // for each of them.
            val longClickCallback: (View) -> Boolean = { view -> onRainbowLongClick(view) }
            enableViewV.setOnLongClickListener(ListenerFactory.longClickListener(longClickCallback))
            elevationViewV.setOnLongClickListener(ListenerFactory.longClickListener(longClickCallback))
            azimuthViewV.setOnLongClickListener(ListenerFactory.longClickListener(longClickCallback))

            TimeTextBinder.bindElevation(
                root,
                { this.activity!!.getString(StringRes.text_rainbow_middle) },
                IdRes.rainbow_elevation,
                { RainbowData.rainbowElevation() },
                null
            )

            // The left, centre and right azimuths each pair their own label string with their own
            // RainbowData getter and view id.
            TimeTextBinder.bindAzimuth(
                root,
                { this.activity!!.getString(StringRes.text_rainbow_left) },
                IdRes.rainbow_azimuth_left,
                { RainbowData.leftAzimuth() },
                null
            )

            TimeTextBinder.bindAzimuth(
                root,
                { this.activity!!.getString(StringRes.text_rainbow_middle) },
                IdRes.rainbow_azimuth_center,
                { RainbowData.centerAzimuth() },
                null
            )

            TimeTextBinder.bindAzimuth(
                root,
                { this.activity!!.getString(StringRes.text_rainbow_right) },
                IdRes.rainbow_azimuth_right,
                { RainbowData.rightAzimuth() },
                null
            )

            root.findViewById<View>(IdRes.help).setOnClickListener { view -> showRainbowHelp(view) }
        }
    }

    /**
     * Safe to call repeatedly. Each call overwrites the texts and the hint visibilities from the
     * latest sun and moon data.
     */
    fun refreshValues() {
        rootView?.let { root ->
            val sunValues = AppPreferences.sunMoonData
            // The light source label comes from the sun and moon elevations, the moon illumination
            // and the moon azimuth, using the Auto display mode.
            TextViewHelper.setText(root, IdRes.enable_light, AngleFormatter.getLightSourceLabel(activity!!, sunValues.sunElevation(), sunValues.moonElevation(), sunValues.moonIllumination(), sunValues.moonAzimuth(), LightRepository.DisplayMode.Auto))

            val elevationView = root.findViewById<View>(IdRes.text_elevation) as TextView
            val elevationHintView = root.findViewById<View>(IdRes.text_elevation_hint)
            // A NaN light elevation means there is no usable light source value. The hint is
            // hidden so that nothing shows beside the unknown marker.
            if (RainbowData.lightElevation().isNaN()) {
                elevationView.text = activity!!.getString(StringRes.text_unknown_value)
                elevationHintView.visibility = View.GONE
            } else {
                elevationView.text = StringUtils.formatElevation(RainbowData.lightElevation())
                elevationHintView.visibility = View.VISIBLE
            }

            val azimuthView = root.findViewById<View>(IdRes.text_azimuth) as TextView
            val azimuthHintView = root.findViewById<View>(IdRes.text_azimuth_hint)
            // The azimuth row is also decided by the NaN test on the light elevation, not by a
            // test on the azimuth.
            if (RainbowData.lightElevation().isNaN()) {
                azimuthView.text = activity!!.getString(StringRes.text_unknown_value)
                azimuthHintView.visibility = View.GONE
            } else {
                azimuthView.text = StringUtils.formatAzimuth(RainbowData.lightAzimuth())
                azimuthHintView.visibility = View.VISIBLE
            }

            val rainbowElevationView = root.findViewById<View>(IdRes.rainbow_elevation) as TextView
            val rainbowElevationHintView = root.findViewById<View>(IdRes.rainbow_elevation_hint)
            // The rainbow elevation shows the unknown marker whenever the light elevation is NaN.
            if (RainbowData.lightElevation().isNaN()) {
                rainbowElevationView.text = activity!!.getString(StringRes.text_unknown_value)
            } else {
                rainbowElevationView.text = StringUtils.formatElevation(RainbowData.rainbowElevation())
            }

            val rainbowAzimuthLeftView = root.findViewById<View>(IdRes.rainbow_azimuth_left) as TextView
            val rainbowAzimuthCenterView = root.findViewById<View>(IdRes.rainbow_azimuth_center) as TextView
            val rainbowAzimuthRightView = root.findViewById<View>(IdRes.rainbow_azimuth_right) as TextView
            if (RainbowData.lightElevation().isNaN()) {
                rainbowAzimuthLeftView.text = activity!!.getString(StringRes.text_unknown_value)
                rainbowAzimuthCenterView.text = activity!!.getString(StringRes.text_unknown_value)
                rainbowAzimuthRightView.text = activity!!.getString(StringRes.text_unknown_value)
                root.findViewById<View>(IdRes.rainbow_azimuth_left_hint).visibility = View.GONE
                root.findViewById<View>(IdRes.rainbow_azimuth_center_hint).visibility = View.GONE
                root.findViewById<View>(IdRes.rainbow_azimuth_right_hint).visibility = View.GONE
            } else {
                // With a known light elevation, a single rainbow azimuth can still be NaN. Each
                // hint is therefore hidden on its own azimuth's value, below.
                rainbowAzimuthLeftView.text = StringUtils.formatAzimuth(RainbowData.leftAzimuth())
                rainbowAzimuthCenterView.text = StringUtils.formatAzimuth(RainbowData.centerAzimuth())
                rainbowAzimuthRightView.text = StringUtils.formatAzimuth(RainbowData.rightAzimuth())
                root.findViewById<View>(IdRes.rainbow_azimuth_left_hint).visibility = if (RainbowData.leftAzimuth().isNaN()) View.GONE else View.VISIBLE
                root.findViewById<View>(IdRes.rainbow_azimuth_center_hint).visibility = if (RainbowData.centerAzimuth().isNaN()) View.GONE else View.VISIBLE
                root.findViewById<View>(IdRes.rainbow_azimuth_right_hint).visibility = if (RainbowData.rightAzimuth().isNaN()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * v supplies the text quoted in the message, and view is the view the toast is shown for.
     */
    private fun showRainbowToast(v: View, view: View) {
        val values = AppPreferences.sunMoonData
        // A rainbow needs the sun up, or the moon up while the sun is well below the horizon
        if ((values.sunElevation() >= -0.83) || (values.moonElevation() >= -0.83 && values.sunElevation() < -9.0)) {
            // Above 42 degrees the light source is too high for a rainbow to appear
            if (RainbowData.lightElevation() > 42.0) {
                // The sun label wins whenever the sun condition holds. The moon label is reached
                // only when the sun is below -9.0. For example, with the sun at -12 and the moon
                // at 20, the toast names the moon.
                val rainbowStringId = if (values.sunElevation() >= -0.83) StringRes.text_sun else StringRes.text_moon
                ToastHelper.showToast(activity!!, view, StringFormatter.format(activity!!.getString(StringRes.toast_rainbow_too_high), LabelProvider.getLabel(activity!!, rainbowStringId), (v as TextView).text))
            } else {
                val rainbowStringId = if (values.sunElevation() >= -0.83) StringRes.text_sun else StringRes.text_moon
                ToastHelper.showToast(activity!!, view, StringFormatter.format(activity!!.getString(StringRes.toast_rainbow), LabelProvider.getLabel(activity!!, rainbowStringId), (v as TextView).text))
            }
        } else {
            // Neither the sun nor the moon meets its elevation condition, so a fixed message is
            // shown.
            ToastHelper.showToast(activity!!, view, activity!!.getString(StringRes.toast_no_rainbow))
        }
    }

    /**
     * Unlike the other handlers, this one does nothing when activity is null instead of throwing.
     */
    private fun openRainbowSettings(view: View) {
        activity?.let { act ->
            val intent = Intent(act, PrefActivity::class.java)
            // The category extra and the request code are passed as they stand to PrefActivity and
            // startActivityForResult.
            intent.putExtra("Category", 6)
            act.startActivityForResult(intent, 1003)
        }
    }

    /**
     * Returns false on every path, including when the clock is locked or no light source
     * qualifies.
     */
    private fun onRainbowLongClick(view: View): Boolean {
        // While the clock is locked, a long press changes nothing.
        if (!activity!!.checkClockLocked()) {
            val values = AppPreferences.sunMoonData
            if ((values.sunElevation() >= -0.83) || (values.moonElevation() >= -0.83 && values.sunElevation() < -9.0)) {
                // Pick the event matching the current light source
                when {
                    // The sun branch is checked first, so it takes priority over the moon branch.
                    // A sun azimuth above 180 selects Sunset and any other selects Sunrise, so 250
                    // gives Sunset and 100 gives Sunrise.
                    values.sunElevation() >= -0.83 -> if (values.sunAzimuth() > 180) {
                        OverlayController.setEvent(CelestialEvent.Sunset)
                    } else {
                        OverlayController.setEvent(CelestialEvent.Sunrise)
                    }
                    // Each listed moon phase maps to its own event. Any phase not listed falls
                    // back to FullMoon.
                    values.moonElevation() >= -0.83 && values.sunElevation() < -9.0 -> when (values.moonPhase()) {
                        MoonPhase.Full -> OverlayController.setEvent(CelestialEvent.FullMoon)
                        MoonPhase.WaxingGibbous -> OverlayController.setEvent(CelestialEvent.WaxingGibbousMoon)
                        MoonPhase.WaningGibbous -> OverlayController.setEvent(CelestialEvent.WaningGibbousMoon)
                        MoonPhase.FirstQuarter -> OverlayController.setEvent(CelestialEvent.FirstQuarterMoon)
                        MoonPhase.LastQuarter -> OverlayController.setEvent(CelestialEvent.LastQuarterMoon)
                        MoonPhase.WaxingCrescent -> OverlayController.setEvent(CelestialEvent.WaxingCrescentMoon)
                        MoonPhase.WaningCrescent -> OverlayController.setEvent(CelestialEvent.WaningCrescentMoon)
                        else -> OverlayController.setEvent(CelestialEvent.FullMoon)
                    }
                }
                // The overlay is placed at the light source's azimuth and elevation with a scale
                // of 2.0, after the event has been chosen.
                OverlayController.setAzimuth(RainbowData.lightAzimuth())
                OverlayController.setScale(2.0)
                OverlayController.setElevation(RainbowData.lightElevation())
                // Switches the ephemeris to the Finder mode by its ordinal, then refreshes the
                // time control. That control is asserted non-null.
                EphemerisFragment.setMode(CloudFilter.Finder.ordinal)
                MainActivity.getInstance().getTimeControl()!!.refresh()
            }
        }
        return false
    }

    /**
     * Shows the rainbow help text in a dialog with the rainbow page title and a close action.
     */
    private fun showRainbowHelp(view: View) {
        DialogHelper.showMessage(activity!!, StringRes.ephemeris_pages_rainbow, activity!!.getString(StringRes.help_rainbow), StringRes.action_close)
    }
}
