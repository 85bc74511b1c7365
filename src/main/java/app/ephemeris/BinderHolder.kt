package app.ephemeris

import android.view.View
import android.widget.TextView
import astro.MoonPhase
import astro.TiltCalculator
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.PlanItApp
import com.planitphoto.photo.StringUtils
import kotlin.math.tan

/**
 * What the sun and moon pages show beside the values: a body's button dimmed below the horizon,
 * the phase's name, and the height and tilt hints under the elevation.
 */
object BinderHolder {
    /** The distance of the height hint: how high the line of sight is 1 km away. */
    private const val HINT_DISTANCE = 1000.0

    /** The pages' shared view binder. */
    val viewBinder = TimeControl

    /**
     * The alpha of a body's button: full while the body is up (its upper limb above the horizon,
     * -0.833°, for the sun; its centre, for the moon), half below it.
     */
    fun alphaFor(elevation: Double, sun: Boolean): Float {
        val horizon = if (sun) -0.833 else 0.0
        return if (elevation >= horizon) 1f else 0.5f
    }

    /** The phase's name from the moon_phases array. */
    fun phaseName(phase: MoonPhase): CharSequence =
        PlanItApp.getAppContext().resources.getStringArray(ArrayRes.moon_phases)[phase.ordinal]

    /** How high the line of sight to the body is 1 km away; hidden while the body is down. */
    fun showHeightHint(root: View, id: Int, elevation: Double) {
        val view = root.findViewById<TextView>(id) ?: return
        if (elevation.isNaN() || elevation < 0) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = StringUtils.formatHeight(HINT_DISTANCE * tan(Math.toRadians(elevation)))
        }
    }

    /**
     * The angle between the horizon and the body's path where it stands, from the calculator that
     * last calculated the body; hidden while the body is down.
     */
    fun showTiltHint(root: View, id: Int, calculator: TiltCalculator, elevation: Double, azimuth: Double) {
        val view = root.findViewById<TextView>(id) ?: return
        val tilt = calculator.tilt(elevation, azimuth)
        if (elevation.isNaN() || elevation < -1 || tilt.isNaN()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = StringUtils.formatTilt(tilt)
        }
    }

    /** A time field's text, in the secondary colour when it falls on another day. */
    fun setTimeText(root: View, id: Int, text: CharSequence, otherDay: Boolean) =
        TimeControl.bindTime(root, id, text, !otherDay, false)
}
