/*
 * Checks the edition's first start and the privacy notice's answers. Each start builds
 * MainActivity directly and idles the main looper, so the layout, the licence refusal dialog and
 * the started privacy activity are all in place when the assertions run. The privacy answer is fed
 * back through receiveResult, and a second start shows whether the notice is asked again. No path
 * writes the "verified" preference, not even an explicit onLicensed call. The last test reads the
 * edition's default settings after a start.
 */
package com.dorvodor.photographertoolsall

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.dorvodor.photographertools.common.LicenseCheckHandler
import com.dorvodor.photographertools.common.PrivacyChina
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import purchase.PreferenceStore
import com.dorvodor.photographertools.common.MainActivity as Base

/**
 * J1: the edition starts, shows the main layout, asks the privacy notice and is refused by the
 * licence check; the licensed path is reached only by the test's own call.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun startShowsTheMainScreenUnderTheLicenceRefusal() {
        val activity = start()
        assertNotNull(activity.findViewById<View>(R.id.toolbar))
        assertNotNull(activity.findViewById<View>(R.id.map))
        assertNotNull(Base.getMap())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The dialog titled error_dont_allow is the licence refusal, shown on top of the main
        // screen.
        assertEquals(activity.getString(R.string.error_dont_allow), shadowOf(dialog).title)
        // The privacy notice is started as a separate activity, while the refusal dialog stays
        // open.
        assertEquals(PrivacyChina::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(PreferenceStore.getString(activity, "verified"))
    }

    @Test
    fun licensedPathIsTheTestsOwnCall() {
        val activity = start()
        // The handler is built with arbitrary arguments only to call onLicensed, which hides the
        // loading bar and still stores no "verified" value.
        LicenseCheckHandler(activity, 0, "", false).onLicensed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_progress_bar).visibility)
        assertNull(PreferenceStore.getString(activity, "verified"))
    }

    @Test
    fun privacyAgreedIsNotAskedAgain() {
        val activity = start()
        val notice = shadowOf(activity).nextStartedActivity
        // RESULT_OK stores PRIVACY_REVISION under showPrivacy, and the second start then starts no
        // activity at all.
        shadowOf(activity).receiveResult(notice, Activity.RESULT_OK, Intent())
        assertEquals(Base.PRIVACY_REVISION, activity.defaultPreferences.getInt("showPrivacy", 0))
        assertNull(shadowOf(start()).nextStartedActivity)
    }

    @Test
    fun privacyRefusedIsAskedAgain() {
        val activity = start()
        val notice = shadowOf(activity).nextStartedActivity
        // A cancelled notice stores 0, which makes the next start show PrivacyChina again.
        shadowOf(activity).receiveResult(notice, Activity.RESULT_CANCELED, null)
        assertEquals(0, activity.defaultPreferences.getInt("showPrivacy", -1))
        assertEquals(PrivacyChina::class.java.name, shadowOf(start()).nextStartedActivity.component!!.className)
    }

    @Test
    fun editionDefaults() {
        start()
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertTrue(Base.isChinaEdition())
        // Each fallback is the opposite of the expected value, so the checks pass only if the
        // start actually wrote these settings.
        assertEquals("TencentMap", preferences.getString("mapProvider3", null))
        assertFalse(preferences.getBoolean("googleTiles", true))
        assertTrue(preferences.getBoolean("geovisearthTiles", false))
    }
}
