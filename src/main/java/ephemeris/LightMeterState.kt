package ephemeris

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import kotlin.math.ln

/**
 * The light meter: the exposure value read from a photo's EXIF exposure (aperture, exposure time,
 * ISO and exposure bias), as EV at ISO 100, or [NO_VALUE] when the photo has none.
 */
object LightMeterState {
    /** No light value: the photo had no exposure data, or none was taken. */
    const val NO_VALUE = -20.0

    private var lightValue = NO_VALUE

    fun setLightValue(value: Double) {
        lightValue = value
    }

    fun getLightValue(): Double = lightValue

    /** The EV of a picked photo ([uri]) or of the picture taken to [path]; NO_VALUE without one. */
    fun readLightValue(context: Context, uri: Uri?, path: String?): Double {
        return try {
            when {
                uri != null -> context.contentResolver.openInputStream(uri)?.use { readLightValue(it) } ?: NO_VALUE
                path != null && File(path).exists() -> File(path).inputStream().use { readLightValue(it) }
                else -> NO_VALUE
            }
        } catch (e: Exception) {
            NO_VALUE
        }
    }

    fun readLightValue(input: InputStream): Double = readLightValue(ExifInterface(input))

    /**
     * EV100 = log2(N² / t) - log2(ISO / 100), plus the exposure bias: a photo taken 1 EV over the
     * meter saw a scene 1 EV brighter than its settings tell.
     */
    fun readLightValue(exif: ExifInterface): Double {
        val aperture = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0)
        val seconds = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0)
        val iso = exif.getAttributeDouble(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0.0)
        if (aperture <= 0 || seconds <= 0 || iso <= 0) {
            return NO_VALUE
        }
        val bias = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, 0.0)
        return log2(aperture * aperture / seconds) - log2(iso / 100) + bias
    }

    private fun log2(x: Double): Double = ln(x) / ln(2.0)
}
