/*
 * Drives the update flow under Robolectric. It starts the edition, opens About, builds the Help
 * activity from the intent About started, and clicks its check-version view. It then checks that
 * exactly one DownloadManager request was queued for the app's download URL. Next it sends
 * download-complete broadcasts to see which ids start the permission activity. Finally it builds
 * that activity and cancels its settings request to check the denial toast.
 */
package com.dorvodor.photographertoolsall

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dorvodor.photographertools.common.Help
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shared.SharedIdRes

/** The update installer: About's "check for updates" downloads the app, whose install asks for the permission first. */
@RunWith(RobolectricTestRunner::class)
class AppDownloadManagerTest {
    @Test
    fun theUpdateIsDownloadedThenTheInstallPermissionAskedOnceAndADenialShown() {
        val app = RuntimeEnvironment.getApplication()
        // Installs from this app are refused up front, so the finished download has to lead to
        // AndroidOPermissionActivity, which the test expects below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val main = EditionStart.start()
        main.showAbout()
        // nextStartedActivity consumes the intent that showAbout started, so Help is built with
        // the same extras it would really get.
        val help = Robolectric.buildActivity(Help::class.java, shadowOf(main).nextStartedActivity).setup().get()
        help.findViewById<View>(SharedIdRes.check_version).performClick()

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(app.getString(R.string.url_app_download), shadowOf(downloads.getRequest(0)).uri.toString())
        // Each broadcast is followed by idling the main looper, so the receiver has run before the
        // next assertion reads started activities.
        fun complete(id: Long) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Another app's download is not the update's; the update's (the first download, id 0) is answered once.
        complete(7L)
        assertNull(shadowOf(app).nextStartedActivity)
        complete(0L)
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(AndroidOPermissionActivity::class.java.name, ask.component!!.className)
        // A second completion for the same id starts nothing, so the receiver answers the update's
        // download only once.
        complete(0L)
        assertNull(shadowOf(app).nextStartedActivity)
        val permission = Robolectric.buildActivity(AndroidOPermissionActivity::class.java, ask).setup().get()
        // The permission activity asks a settings screen for a result; replying RESULT_CANCELED is
        // the denial that produces the toast.
        val settings = shadowOf(permission).nextStartedActivityForResult
        shadowOf(permission).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("授权失败，无法安装应用", ShadowToast.getTextOfLatestToast())
    }
}
