package geomath

import camera.CameraData
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Angles in degrees (directions on a circle), and the camera's angles, distances and exposure
 * scales.
 *
 * Focal lengths are 35 mm equivalents, so angles of view are those of a 36 x 24 mm frame.
 * Exposure scales are lists in third stops; a stop increment is the number of those thirds per
 * wheel step (1 thirds, 3 whole stops).
 */
object AngleUtils {
    /** [degrees] in [0, 360). */
    fun normalize(degrees: Double): Double {
        val d = degrees % 360.0
        return if (d < 0) d + 360.0 else d
    }

    fun normalizeAngle(degrees: Double): Double = normalize(degrees)

    fun normalizeDegrees(degrees: Double): Double = normalize(degrees)

    /** The clockwise span from [from] to [to]: 350 to 10 is 20. */
    fun angleBetween(from: Double, to: Double): Double = normalize(to - from)

    fun span(from: Double, to: Double): Double = angleBetween(from, to)

    /** True when [angle] lies on the clockwise arc from [from] to [to], which may cross north. */
    fun isBetween(angle: Double, from: Double, to: Double): Boolean =
        angleBetween(from, angle) <= angleBetween(from, to)

    fun isBearingInRange(bearing: Double, from: Double, to: Double): Boolean = isBetween(bearing, from, to)

    /** As isBetween, with the arc widened by [margin] at both ends. */
    fun isWithin(angle: Double, from: Double, to: Double, margin: Double): Boolean =
        isBetween(normalize(angle), normalize(from - margin), normalize(to + margin))

    /** Elevations do not wrap: [elevation] between the lower and the higher of the two. */
    fun isElevationInRange(elevation: Double, from: Double, to: Double): Boolean =
        elevation >= minOf(from, to) && elevation <= maxOf(from, to)

    // Angles of view

    private const val FRAME_WIDTH = 36.0
    private const val FRAME_HEIGHT = 24.0
    private val frameDiagonal = sqrt(FRAME_WIDTH * FRAME_WIDTH + FRAME_HEIGHT * FRAME_HEIGHT)

    private fun aov(focalLength: Double, side: Double): Double = Math.toDegrees(2 * atan(side / (2 * focalLength)))

    private fun focalLength(aov: Double, side: Double): Double = side / (2 * tan(Math.toRadians(aov) / 2))

    /** The horizontal (long side) or vertical angle of view of [focalLength] mm. */
    fun aovFromFocalLength(focalLength: Double, horizontal: Boolean): Double =
        aov(focalLength, if (horizontal) FRAME_WIDTH else FRAME_HEIGHT)

    fun diagonalAovFromFocalLength(focalLength: Double): Double = aov(focalLength, frameDiagonal)

    fun focalLengthFromAov(aov: Double, horizontal: Boolean): Double =
        focalLength(aov, if (horizontal) FRAME_WIDTH else FRAME_HEIGHT)

    fun focalLengthFromDiagonalAov(aov: Double): Double = focalLength(aov, frameDiagonal)

    /** The angle of view across the long side ([longSide]) or the short side of the frame. */
    fun horizon2h(focalLength: Double, longSide: Boolean): Double = aovFromFocalLength(focalLength, longSide)

    /**
     * How many pixels an object [angle] degrees wide takes on [screen] when the camera's frame at
     * [focalLength] mm fills the screen's long side.
     */
    fun toPixels(screen: optics.ScreenInfo, focalLength: Double, angle: Double): Int =
        Math.round(angle / aovFromFocalLength(focalLength, true) * maxOf(screen.widthPixels, screen.heightPixels)).toInt()

    // Depth of field, in metres

    /** The hyperfocal distance in metres of [focalLength] mm at f/[aperture], circle of confusion [coc] mm. */
    fun c2f(focalLength: Double, aperture: Double, coc: Double): Double =
        (focalLength * focalLength / (aperture * coc) + focalLength) / 1000

    /** The near limit of sharpness in metres, focused at [distance] m, hyperfocal [hyperfocal] m. */
    fun getISO(hyperfocal: Double, distance: Double, focalLength: Double): Double {
        val f = focalLength / 1000
        return hyperfocal * distance / (hyperfocal + (distance - f))
    }

    /** The far limit of sharpness in metres; infinite when focused at or past the hyperfocal distance. */
    fun getShutterSpeed(hyperfocal: Double, distance: Double, focalLength: Double): Double {
        val f = focalLength / 1000
        return if (distance >= hyperfocal) Double.POSITIVE_INFINITY else hyperfocal * distance / (hyperfocal - (distance - f))
    }

    // Exposure

    private val apertures = listOf(
        "1.0", "1.1", "1.2", "1.4", "1.6", "1.8", "2.0", "2.2", "2.5", "2.8", "3.2", "3.5", "4.0", "4.5", "5.0", "5.6",
        "6.3", "7.1", "8.0", "9.0", "10", "11", "13", "14", "16", "18", "20", "22", "25", "29", "32",
    )
    private val isos = listOf(
        "25", "32", "40", "50", "64", "80", "100", "125", "160", "200", "250", "320", "400", "500", "640", "800",
        "1000", "1250", "1600", "2000", "2500", "3200", "4000", "5000", "6400", "8000", "10000", "12800", "16000",
        "20000", "25600", "32000", "40000", "51200", "64000", "80000", "102400",
    )
    private val shutterSpeeds = arrayOf(
        "1/8000", "1/6400", "1/5000", "1/4000", "1/3200", "1/2500", "1/2000", "1/1600", "1/1250", "1/1000", "1/800",
        "1/640", "1/500", "1/400", "1/320", "1/250", "1/200", "1/160", "1/125", "1/100", "1/80", "1/60", "1/50", "1/40",
        "1/30", "1/25", "1/20", "1/15", "1/13", "1/10", "1/8", "1/6", "1/5", "1/4", "0.3\"", "0.4\"", "0.5\"", "0.6\"",
        "0.8\"", "1\"", "1.3\"", "1.6\"", "2\"", "2.5\"", "3.2\"", "4\"", "5\"", "6\"", "8\"", "10\"", "13\"", "15\"",
        "20\"", "25\"", "30\"",
    )
    private val shutterSeconds = DoubleArray(shutterSpeeds.size) {
        val label = shutterSpeeds[it].removeSuffix("\"")
        if (label.startsWith("1/")) 1 / label.substring(2).toDouble() else label.toDouble()
    }

    /** The index of the value nearest [value] on a log scale, among every [step]-th of [values]. */
    private fun nearest(values: List<Double>, step: Int, value: Double): Int {
        val s = step.coerceAtLeast(1)
        return values.indices.filter { it % s == 0 }.minByOrNull { abs(ln(values[it] / value)) } ?: 0
    }

    /** The f-numbers of the aperture wheel, in third stops. */
    fun getAvailableApertures(): List<String> = apertures

    fun getAperturePosition(stopIncrement: Int, aperture: Double): Int =
        nearest(apertures.map { it.toDouble() }, stopIncrement, aperture)

    /** The f-number at wheel [position], kept on the [stopIncrement] steps. */
    fun getApertureAt(stopIncrement: Int, position: Int): Double {
        val s = stopIncrement.coerceAtLeast(1)
        return apertures[(position / s * s).coerceIn(0, apertures.size - 1)].toDouble()
    }

    /** The f-numbers of the aperture scale, in the order of getAvailableApertures. */
    fun getApertureScale(): DoubleArray = apertures.map { it.toDouble() }.toDoubleArray()

    /** Every ISO of the ISO scale, in third stops. */
    fun getIsoScale(): DoubleArray = isos.map { it.toDouble() }.toDoubleArray()

    /** The ISO wheel's labels: the camera's ISOs, CameraData's window of the ISO scale. */
    fun getAvailableIsos(): List<String> = isos.subList(CameraData.getMinIndex(), CameraData.getMaxIndex() + 1)

    /**
     * The wheel position of [iso], kept between [minIso] and [maxIso], counted from [minIso]
     * (the first ISO of the camera's wheel).
     */
    fun getISOPosition(stopIncrement: Int, minIso: Int, maxIso: Int, iso: Int): Int {
        val values = isos.map { it.toDouble() }
        val first = nearest(values, 1, minIso.toDouble())
        return (nearest(values, stopIncrement, iso.coerceIn(minIso, maxIso).toDouble()) - first).coerceAtLeast(0)
    }

    /** The shutter speed wheel's labels, fastest first. */
    fun getAvailableShutterSpeeds(): Array<String> = shutterSpeeds

    /** The shutter speeds of that wheel in seconds, in the same order. */
    fun getPresetValues(): DoubleArray = shutterSeconds

    /** The wheel position of the shutter speed [millis] milliseconds long. */
    fun getShutterSpeedPosition(millis: Double): Int = nearest(shutterSeconds.toList(), 1, millis / 1000)

    fun valueAt(values: DoubleArray, position: Int): Double = values[position]

    /** The value at [position] counted from [minIndex], kept at or below [maxIndex]. */
    fun valueInRange(values: DoubleArray, minIndex: Int, maxIndex: Int, position: Int): Double =
        values[(minIndex + position).coerceIn(minIndex, maxIndex)]

    /** The exposure value at ISO 100 of f/[aperture] for [seconds]: log2(N²/t). */
    fun getDefaultEv100(aperture: Double, seconds: Double): Double = log2(aperture.pow(2) / seconds)

    /** The stops [iso] gains over ISO 100: log2(iso/100). */
    fun getDefaultISO(iso: Int): Double = log2(iso / 100.0)

    private fun log2(x: Double): Double = ln(x) / ln(2.0)
}
