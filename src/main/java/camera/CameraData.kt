package camera

import geomath.AngleUtils
import kotlin.math.abs
import kotlin.math.ln

/**
 * The exposure scales the camera wheels are filled from: the ISO scale with the window of it the
 * camera reaches (its minimum to maximum ISO, from the camera settings), and the aperture scale.
 */
object CameraData {
    /** Every ISO of the ISO scale, in third stops. */
    fun getValues(): DoubleArray = AngleUtils.getIsoScale()

    private fun indexOf(iso: Int): Int {
        val values = getValues()
        return values.indices.minByOrNull { abs(ln(values[it] / iso)) } ?: 0
    }

    /** The index in [getValues] of the camera's lowest ISO. */
    fun getMinIndex(): Int = indexOf(ElevationSamples.getMinISO())

    /** The index in [getValues] of the camera's highest ISO. */
    fun getMaxIndex(): Int = indexOf(ElevationSamples.getMaxISO()).coerceAtLeast(getMinIndex())

    /** Every f-number of the aperture scale, in third stops. */
    fun getApertures(): DoubleArray = AngleUtils.getApertureScale()
}
