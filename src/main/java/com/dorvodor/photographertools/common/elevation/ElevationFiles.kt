package com.dorvodor.photographertools.common.elevation

import android.app.Activity
import model.DownloadItem

/**
 * The offline elevation tiles the download screen saved.
 */
object ElevationFiles {
    /**
     * Takes the new tiles in: heights and profiles worked out before they were there are
     * dropped, and so is any earlier copy of a tile, so the next lookups read the files.
     */
    fun addDownloaded(activity: Activity, items: List<DownloadItem>) {
        val manager = ElevationManager.getInstance()
        items.forEach { manager.getDatabase().removeTile(it.key) }
        manager.clearCaches()
    }
}
