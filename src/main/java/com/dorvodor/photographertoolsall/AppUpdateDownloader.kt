package com.dorvodor.photographertoolsall

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build

/**
 * The edition's update installer: this build is not from Google Play, so the app downloads its
 * own APK with the system DownloadManager, and the DownloadReceiver installs it once it completes.
 */
class AppUpdateDownloader : AppDownloadManager() {

    /** Listens for the end of the download (the broadcast comes from the download provider), then starts it. */
    fun download(context: Context, url: String): Long {
        val app = context.applicationContext
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(DownloadReceiver(), filter, Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(DownloadReceiver(), filter)
        }
        val request = DownloadManager.Request(Uri.parse(url)).setMimeType("application/vnd.android.package-archive")
        return (app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
