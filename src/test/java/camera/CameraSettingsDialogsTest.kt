/*
 * Drives the camera settings dialogs from the main screen with Robolectric. Each test opens the
 * camera menu item, clicks rows by position in the latest alert dialog, runs the main looper, and
 * then reads AppSettings and the default preferences. Rows are chosen by their index, so
 * reordering a list changes what these tests click.
 */
package camera

import android.os.Looper
import android.preference.PreferenceManager
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import settings.AppSettings

/** J26: the camera settings dialogs over the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CameraSettingsDialogsTest {
    @Test
    fun dofOptionSetsFocusModeAndKeepsIt() {
        val activity = EditionStart.start()
        // The mode is set before the menu opens, so the focus-mode list starts from DepthOfField.
        AppSettings.focusMode = AppSettings.FocusMode.DepthOfField
        shadowOf(activity).clickMenuItem(R.id.action_camera)
        // The camera list's depth-of-field row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6)
        // The depth-of-field row opened a new dialog, so the latest dialog is now the focus-mode
        // list.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // One row per focus mode, each with its value for the current settings.
        assertEquals(AppSettings.FocusMode.entries.size, dialog.listView.adapter.count)
        // The map fragment has already computed a positive hyperfocal distance while the list is
        // showing.
        assertTrue(activity.mapFragment2!!.hyperfocal > 0)
        // Clicking by ordinal relies on the list rows following the order of FocusMode.entries.
        shadowOf(dialog).clickOnItem(AppSettings.FocusMode.FocusStacking.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppSettings.FocusMode.FocusStacking, AppSettings.focusMode)
        // The chosen mode is also stored as the string preference dofDisplay.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("dofDisplay", null))
    }

    @Test
    fun aDroneChoiceSetsItsFocalLength() {
        val activity = EditionStart.start()
        shadowOf(activity).clickMenuItem(R.id.action_camera)
        // The camera list's drone row, then "DJI Air 3 (medium tele)|70|16".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8)
        // Row 2 of the drone list that the previous click opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        shadowOf(Looper.getMainLooper()).idle()
        // The drone choice is applied once the main looper has run the queued work.
        assertEquals(70.0, AppSettings.focalLength, 0.0)
    }
}
