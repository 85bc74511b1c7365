/*
 * Writes small JPEG files with chosen EXIF exposure tags and checks the exposure value that
 * LightMeterState.readLightValue derives from them, scaled to ISO 100. It also checks that the
 * NO_VALUE result comes back when the exposure data are incomplete or the file does not exist.
 */
package ephemeris

import androidx.exifinterface.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class LightMeterStateTest {
    /**
     * Writes an 8 by 8 black JPEG to a temp file with ImageIO, then sets each given tag through
     * ExifInterface and saves. Called with no tags, it returns a file with no exposure data at
     * all.
     */
    private fun photo(vararg exif: Pair<String, String>): String {
        val file = File.createTempFile("light", ".jpg")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file)
        if (exif.isNotEmpty()) {
            val tags = ExifInterface(file.path)
            exif.forEach { tags.setAttribute(it.first, it.second) }
            tags.saveAttributes()
        }
        return file.path
    }

    private fun read(path: String) = LightMeterState.readLightValue(RuntimeEnvironment.getApplication(), null, path)

    @Test
    fun aPhotosExifExposureGivesItsEvAtIso100() {
        // f/8 at 1/125 s and ISO 100: log2(64 / 0.008) = 12.97, the EV 13 of a cloudy bright day.
        val f8 = photo(ExifInterface.TAG_F_NUMBER to "8", ExifInterface.TAG_EXPOSURE_TIME to "0.008", ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "100")
        assertEquals(12.97, read(f8), 0.01)
        // The same settings at ISO 400 met two stops less light; one stop of bias over the meter adds one back.
        val iso400 = photo(ExifInterface.TAG_F_NUMBER to "8", ExifInterface.TAG_EXPOSURE_TIME to "0.008", ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "400", ExifInterface.TAG_EXPOSURE_BIAS_VALUE to "1/1")
        // log2(64 / 0.008) - log2(400 / 100) + 1 = 12.97 - 2 + 1 = 11.97.
        assertEquals(11.97, read(iso400), 0.01)
    }

    @Test
    fun aPhotoWithoutExposureDataGivesNoValue() {
        assertEquals(LightMeterState.NO_VALUE, read(photo()), 0.0)
        // An aperture without an exposure time still gives no value.
        assertEquals(LightMeterState.NO_VALUE, read(photo(ExifInterface.TAG_F_NUMBER to "8")), 0.0)
        // A path with no file behind it returns NO_VALUE and does not throw.
        assertEquals(LightMeterState.NO_VALUE, read("/no/such/picture.jpg"), 0.0)
    }
}
