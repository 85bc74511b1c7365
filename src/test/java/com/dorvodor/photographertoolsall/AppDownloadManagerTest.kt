package com.dorvodor.photographertoolsall

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The update installer: a finished download of the app asks for the install permission first. */
@RunWith(RobolectricTestRunner::class)
class AppDownloadManagerTest {
    @Test
    fun withoutTheInstallPermissionItIsAskedForAndADenialIsShown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val receiver = object : AppDownloadManager() {}.DownloadReceiver()
        receiver.onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))

        val ask = shadowOf(app).nextStartedActivity
        assertEquals(AndroidOPermissionActivity::class.java.name, ask.component!!.className)
        val permission = Robolectric.buildActivity(AndroidOPermissionActivity::class.java, ask).setup().get()
        val settings = shadowOf(permission).nextStartedActivityForResult
        shadowOf(permission).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("授权失败，无法安装应用", ShadowToast.getTextOfLatestToast())
    }
}
