package com.dorvodor.photographertoolsall

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build

/**
 * The edition's update installer: this build is not from Google Play, so the app downloads its
 * own APK with the system DownloadManager, and the DownloadReceiver installs it once it completes.
 */
class AppUpdateDownloader : AppDownloadManager() {

    /**
     * Listens for the end of this download (the broadcast comes from the download provider and names the
     * download), then starts it once and stops listening.
     */
    fun download(context: Context, url: String): Long {
        val app = context.applicationContext
        val request = DownloadManager.Request(Uri.parse(url)).setMimeType("application/vnd.android.package-archive")
        val id = (app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                app.unregisterReceiver(this)
                DownloadReceiver().onReceive(context, intent)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        return id
    }
}
