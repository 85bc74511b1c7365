package camera

import android.preference.PreferenceManager
import geomath.AngleUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraExposureTest {
    /** The ISO a wheel position gives back, as the ISO wheels' listeners read it. */
    private fun isoAt(position: Int) =
        AngleUtils.valueInRange(CameraData.getValues(), CameraData.getMinIndex(), CameraData.getMaxIndex(), position)

    @Test
    fun theIsoWheelKeepsToTheCamerasLimits() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("minISO", "200").putString("maxISO", "6400").commit()
        val isos = AngleUtils.getAvailableIsos()
        assertEquals("200", isos.first())
        assertEquals("6400", isos.last())
        val min = ElevationSamples.getMinISO()
        val max = ElevationSamples.getMaxISO()
        // ISO 50 and 25600 are out of the camera's reach: the wheel starts on its nearest ends.
        assertEquals(200.0, isoAt(AngleUtils.getISOPosition(1, min, max, 50)), 0.0)
        assertEquals(6400.0, isoAt(AngleUtils.getISOPosition(1, min, max, 25600)), 0.0)
        assertEquals(800.0, isoAt(AngleUtils.getISOPosition(1, min, max, 800)), 0.0)
        // A position past the end of the wheel reads as the camera's highest ISO.
        assertEquals(6400.0, isoAt(isos.size + 3), 0.0)
    }

    @Test
    fun equivalentExposuresHaveOneExposureValue() {
        fun ev(aperture: Double, seconds: Double, iso: Int) = AngleUtils.getDefaultEv100(aperture, seconds) - AngleUtils.getDefaultISO(iso)
        val apertures = CameraData.getApertures()
        val f8 = AngleUtils.valueAt(apertures, AngleUtils.getAperturePosition(1, 8.0))
        val f56 = AngleUtils.valueAt(apertures, AngleUtils.getAperturePosition(1, 5.6))
        val shutter = AngleUtils.getPresetValues()
        val s125 = shutter[AngleUtils.getShutterSpeedPosition(1000.0 / 125)]
        val s250 = shutter[AngleUtils.getShutterSpeedPosition(1000.0 / 250)]
        // f/8 at 1/125 s and ISO 100: EV 13, and so is one stop wider at half the time.
        assertEquals(13.0, ev(f8, s125, 100), 0.1)
        assertEquals(ev(f8, s125, 100), ev(f56, s250, 100), 0.1)
        // Two stops more sensitivity in the same light take two stops less exposure.
        assertEquals(ev(f8, s125, 100), ev(f8, s125 / 4, 400), 0.1)
    }
}
