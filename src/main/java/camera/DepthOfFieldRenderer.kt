package camera

import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import com.planitphoto.photo.StringUtils
import geomath.AngleUtils
import settings.AppSettings

/**
 * The depth of field over the map (MainActivity.mapFragment2): the near and far limits of
 * sharpness from the focal length, aperture, circle of confusion and focus distance, the options
 * of the depth-of-field dialog (one per AppSettings.FocusMode, in its order) and their hints.
 */
class DepthOfFieldRenderer(private val activity: MainActivity) {
    /** The hyperfocal distance, near and far limits in metres, as last rendered. */
    var hyperfocal = 0.0
        private set
    var near = 0.0
        private set
    var far = 0.0
        private set
    private var focusRangeShown = false

    val closeupOverlay = CloseupOverlay()

    /** The options' titles, one per FocusMode. */
    val dofTitles: List<CharSequence>
        get() = activity.resources.getStringArray(R.array.dof_options).toList()

    /** The options' values for the current settings: the near and far limits, the hyperfocal distance. */
    val dofValues: Array<CharSequence?>
        get() {
            compute()
            val farText = if (far.isInfinite()) "∞" else StringUtils.formatHeight(far)
            return arrayOf(StringUtils.formatHeight(near) + " - " + farText, StringUtils.formatHeight(hyperfocal))
        }

    /** The focus distance in metres: the scene's distance, the hyperfocal distance or infinity for the sentinels. */
    private fun focusDistance(): Double = when (val distance = AppSettings.getFocusDistance()) {
        -1.0 -> AppSettings.getSceneDistance() / 1000
        -2.0 -> hyperfocal
        -3.0 -> Double.POSITIVE_INFINITY
        else -> distance / 1000
    }

    private fun compute() {
        val focalLength = AppSettings.focalLength
        hyperfocal = AngleUtils.c2f(focalLength, AppSettings.aperture, ElevationSamples.getFrameRate())
        val distance = focusDistance()
        if (distance.isInfinite()) {
            near = hyperfocal
            far = Double.POSITIVE_INFINITY
        } else {
            near = AngleUtils.getISO(hyperfocal, distance, focalLength)
            far = AngleUtils.getShutterSpeed(hyperfocal, distance, focalLength)
        }
    }

    /** Whether the focus range shows on the map. */
    fun showFocusRange(show: Boolean) {
        focusRangeShown = show
    }

    /** Works the limits out again for the current settings and redraws the map ([force]: after the mode changed). */
    fun render(force: Boolean) {
        compute()
        activity.refreshMap()
    }

    /** The hints of the close-up overlay, by index (3: focus stacking). */
    inner class CloseupOverlay {
        fun getHint(index: Int): String = activity.resources.getStringArray(R.array.dof_hints)[index]
    }
}
