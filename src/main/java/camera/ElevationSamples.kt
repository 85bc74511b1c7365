package camera

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.dorvodor.photographertools.common.PlanItApp
import com.planitphoto.photo.StringUtils
import kotlin.math.sqrt

/**
 * The camera's specification, as the camera settings page keeps it in the default preferences:
 * sensor width and height (mm), resolution (sensorSize, in megapixels), circle of confusion (mm),
 * the smallest aperture the lens closes to, the ISO range and the stop increment of the exposure
 * wheels. A camera chosen from the list ("camera") brings its sensor size and circle of confusion.
 */
object ElevationSamples {
    /** Light of 550 nm, in mm: the wavelength the diffraction limit is worked out for. */
    private const val WAVELENGTH = 0.00055

    /** Sensor formats of the camera list: width, height and circle of confusion in mm. */
    private val cameras = mapOf(
        "FullFrame" to doubleArrayOf(36.0, 24.0, 0.030),
        "APS-H" to doubleArrayOf(28.7, 19.0, 0.023),
        "APS-C" to doubleArrayOf(23.5, 15.6, 0.020),
        "APS-C Canon" to doubleArrayOf(22.3, 14.9, 0.019),
        "MFT" to doubleArrayOf(17.3, 13.0, 0.015),
        "1inch" to doubleArrayOf(13.2, 8.8, 0.011),
        "MediumFormat" to doubleArrayOf(43.8, 32.9, 0.037),
    )

    private fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanItApp.getContext())

    /** A number kept as text (the settings page's edit and list preferences), or [default]. */
    private fun number(key: String, default: Double): Double {
        val value = StringUtils.parseDouble(preferences().all[key]?.toString() ?: "")
        return if (value.isNaN() || value <= 0) default else value
    }

    private fun store(key: String, value: Double) {
        preferences().edit().putString(key, value.toString()).apply()
    }

    fun getSensorWidth(): Double = number("sensorWidth", 36.0)

    fun setSensorWidth(width: Double) = store("sensorWidth", width)

    fun getSensorHeight(): Double = number("sensorHeight", 24.0)

    fun setSensorHeight(height: Double) = store("sensorHeight", height)

    /** The resolution in megapixels. */
    fun getSensorSize(): Double = number("sensorSize", 24.0)

    fun setSensorSize(megapixels: Double) = store("sensorSize", megapixels)

    /** The width of one pixel in mm, for a sensor of [megapixels]. */
    private fun pixelPitch(megapixels: Double): Double = sqrt(getSensorWidth() * getSensorHeight() / (megapixels * 1e6))

    /**
     * The f-number past which diffraction blurs more than the sensor resolves: the Airy disk
     * (2.44 λ N) grows wider than two pixels.
     */
    fun getDiffraction(): Double = 2 * pixelPitch(getSensorSize()) / (2.44 * WAVELENGTH)

    /** The circle of confusion for viewing a sensor of [megapixels] at full size: two pixels. */
    fun getAdjustedCircleOfConfusion(megapixels: Double): Double = 2 * pixelPitch(megapixels)

    /** The circle of confusion (mm) depths of field are worked out with. */
    fun getFrameRate(): Double = number("circleOfConfusion", cameras[preferences().getString("camera", null)]?.get(2) ?: 0.030)

    /** The largest f-number the lens closes to (the smallest aperture, "minAperture"). */
    fun getMaxAperture(): Double = number("minAperture", 22.0)

    /** Third stops per step of the exposure wheels: 1 (third stops), 3 (whole stops). */
    fun getStopIncrement(): Int = number("stop", 1.0).toInt()

    fun getMinISO(): Int = number("minISO", 100.0).toInt()

    fun getMaxISO(): Int = number("maxISO", 25600.0).toInt().coerceAtLeast(getMinISO())

    private fun format(camera: String, field: Int): String? = cameras[camera]?.let { StringUtils.formatDecimal(it[field], 3) }

    /** The sensor width (mm, as text) of a listed camera; null for one the list doesn't know. */
    fun findSensorWidth(camera: String): String? = format(camera, 0)

    fun findSensorHeight(camera: String): String? = format(camera, 1)

    fun findCircleOfConfusion(camera: String): String? = format(camera, 2)
}
