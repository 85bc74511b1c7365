/*
 * Tests that the start-up licence dialog appears and that its quit button closes the app. start()
 * launches the activity, then drains the main looper so the dialog the launch queues is shown.
 * Each test then reads it as Robolectric's latest alert dialog.
 */
package com.dorvodor.photographertools.common

import android.content.DialogInterface
import android.os.Looper
import com.dorvodor.photographertoolsall.EditionStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import purchase.PreferenceStore

/** J34: the start-up licence check refuses, and nothing the device stores passes it. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private fun start(): MainActivity {
        val activity = EditionStart.start()
        // Without draining the looper, getLatestAlertDialog could still return null or an older
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun theStoredVerifiedFlagDoesNotPassTheCheck() {
        // Written before start() so the check at launch finds the stored value; the refusal dialog
        // must still appear.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "verified", "ik(dDu8jda&Dcaj")
        val activity = start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.error_dont_allow), shadowOf(dialog).title)
        // startsWith, because the message may carry more text after the not-licensed reason.
        assertTrue(shadowOf(dialog).message.startsWith(activity.getString(R.string.unlicensed_dialog_reason_not_licensed)))
    }

    @Test
    fun quitClosesTheApp() {
        val activity = start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(activity.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The quit handler's work may be posted, so the looper runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
