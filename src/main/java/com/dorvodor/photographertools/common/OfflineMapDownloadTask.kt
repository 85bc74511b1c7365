/*
 * Downloads offline map tiles in the background for a queue of tile ranges, storing each range in
 * its own .mbtiles file while a modal progress dialog shows counts, sizes and time estimates. The
 * constructor builds the dialog, onPreExecute shows it, and doInBackground then works through the
 * ranges in order: createTileRequest makes a TileRequest for each range, downloadTiles fetches
 * every zoom from the range's level to its subLevel, and the writer is closed before the next
 * range. Progress reaches updateProgressDisplay through publishProgress as either two values
 * (range number and range count) or six (zoom, bytes, downloaded, skipped, total, milliseconds).
 * The paused flag is flipped on the UI thread and polled by the worker. Whether the task finishes
 * or is cancelled, the dialog is dismissed, a toast is shown and refreshOfflineMaps updates the
 * queue from downloadedRanges.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask
import android.view.Gravity
import android.widget.ProgressBar
import android.widget.TextView
import app.location.MbTilesSource
import app.location.TileId
import tiles.TileRequest
import app.time.FileUtils
import app.time.ToastHelper
import com.planitphoto.photo.StringUtils
import ephemeris.geo.TileCoords
import duration.DurationFormatter
import text.StringFormatter.format
import java.io.File

class OfflineMapDownloadTask(mActivity : Activity, mTileSource : MapLayerItem, mOfflineMapQueue : List<TileId>, mode : Int) : AsyncTask<Int, Long, Long>() {
    /**
     * Created in the constructor and shown in onPreExecute; every later use asserts that it is
     * non-null.
     */
    private var progressDialog : AlertDialog? = null
    /**
     * Written by the pause button on the UI thread and read by the worker loop, so it is volatile
     * to make each flip visible across threads.
     */
    @Volatile
    private var paused = false
    private var activity : Activity = mActivity
    private val tileSource : MapLayerItem = mTileSource
    private val tileRanges : List<TileId> = mOfflineMapQueue
    /**
     * Holds only the ranges that ran to the end without cancellation; refreshOfflineMaps removes
     * these from the downloader queue.
     */
    private val downloadedRanges = ArrayList<TileId>()
    /**
     * Path of the last .mbtiles file created; refreshOfflineMaps uses it as the map title.
     */
    private var outputPath : String? = null
    // mode 1 downloads every tile again, ignoring what is already stored
    private val cacheOnly : Boolean = mode == 1

    init {
        showProgressDialog(activity)
    }

    private fun showProgressDialog(activity : Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(MainActivity.shared.activity.getString(R.string.title_download_offline_map))
        builder.setView(R.layout.progress_dialog)
        builder.setCancelable(false)

        // cancel(true) also interrupts the worker, which ends the pause sleep loop in
        // downloadTiles through InterruptedException.
        builder.setNegativeButton(R.string.action_cancel) { _, _ -> cancel(true)}
        builder.setNeutralButton(MainActivity.shared.activity.getString(R.string.text_pause), null)
        progressDialog = builder.create()

        // The neutral button gets its real listener only once the dialog is shown; a click handler
        // set on the button itself replaces the dialog's default handler, so toggling pause does
        // not dismiss the dialog.
        progressDialog!!.setOnShowListener {
            val button = progressDialog!!.getButton(AlertDialog.BUTTON_NEUTRAL)
            button.setOnClickListener {
                paused = !paused
                button.text = MainActivity.shared.activity.getString(if (paused) R.string.text_paused else R.string.text_pause)
            }
        }
    }

    private fun downloadTiles(writer : TileRequest, tile : TileId) {
        var tileCount : Long = 0

        // Per-zoom tile counts for this range, indexed by zoom minus one; their sum over
        // level..subLevel is the total that the progress bar counts up to.
        val tilesPerKey = TileCoords.tileCountsPerZoom(tile.column, tile.row, tile.level)
        for (i in tile.level .. tile.subLevel) {
            tileCount += tilesPerKey[i - 1]
        }

        var downloadedCount : Long = 0
        var notDownloadedCount : Long = 0
        var tileSize : Long = 0
        var totalTime : Long = 0

        // tracking tiles count
        for (zoomLevel in tile.level..tile.subLevel) {
            // Each zoom step doubles the side of the block. For a range at level 10, column 3, row
            // 5, zoom 12 gives sizeToZoom 4, columns 12..15 and rows 20..23, which is 16 tiles.
            val sizeToZoom = Math.pow(2.0, zoomLevel - tile.level.toDouble()).toInt()

            // startTile holds the first column and the last row, and endTile holds the last column
            // and the first row, so the y loop below runs from endTile[1] up to startTile[1].
            val startTile = intArrayOf(tile.column * sizeToZoom, tile.row * sizeToZoom + sizeToZoom - 1)
            val endTile = intArrayOf(tile.column * sizeToZoom + sizeToZoom - 1, tile.row * sizeToZoom)

            // When the store already holds at least as many tiles at this level as the range
            // needs, the whole level is counted as skipped without any download; cacheOnly turns
            // this shortcut off.
            val tilesPerZoom = if (!cacheOnly) writer.countAtLevel(zoomLevel) else 0
            if (!cacheOnly && tilesPerZoom >= tilesPerKey[zoomLevel - 1]) {
                notDownloadedCount += tilesPerZoom
                continue
            }

            for (xTile in startTile[0]..endTile[0]) {
                val tilesPerColumn = if (!cacheOnly) writer.countInColumn(xTile, zoomLevel) else 0
                // A column counts as complete once its stored count reaches the block height
                // sizeToZoom, and all its tiles are then counted as skipped.
                if (!cacheOnly && tilesPerColumn >= startTile[1] - endTile[1] + 1) {
                    notDownloadedCount += tilesPerColumn
                    continue
                }

                for (yTile in endTile[1]..startTile[1]) {
                    // Cancellation is checked before each tile, so a cancel takes effect within
                    // one download.
                    if (isCancelled) {
                        writer.close()
                        return
                    }

                    // While paused, the worker sleeps in one-second steps; an interrupt from
                    // cancel(true) returns early from this range.
                    while (paused) {
                        try {
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                            return
                        }
                    }

                    // The store is queried with the row passed through flipRow, while the download
                    // below uses the unflipped yTile.
                    if (!cacheOnly && writer.tileExists(xTile, MbTilesSource.TileMath.flipRow(yTile, zoomLevel), zoomLevel) == 1) {
                        notDownloadedCount++
                        continue
                    }

                    val startTime = System.currentTimeMillis()
                    // A size of zero or less counts the tile as not downloaded; only successful
                    // tiles add to the time and byte totals used for the estimates.
                    val size = writer.downloadTile(xTile, yTile, zoomLevel)
                    val endTime = System.currentTimeMillis()

                    if (size > 0) {
                        downloadedCount++
                        totalTime += (endTime - startTime)
                        tileSize += size
                    } else {
                        notDownloadedCount++
                    }

                    // Passing six values selects the detailed branch of updateProgressDisplay.
                    publishProgress(zoomLevel.toLong(), tileSize, downloadedCount, notDownloadedCount, tileCount, totalTime)
                }
            }
        }

        var requiredStorage : Long = 0
        for (i in tile.level .. tile.subLevel) {
            requiredStorage += tilesPerKey[i - 1]
        }

        // If availableSpace is below requiredStorage, the task is cancelled without saving
        // metadata, so doInBackground stops and this range never reaches downloadedRanges;
        // otherwise the range's bounds and zoom span are saved.
        if (writer.availableSpace() < requiredStorage) {
            cancel(false)
        } else {
            // fill meta data
            val bounds = TileCoords.boundsOf(tile.column, tile.row, tile.level)
            val identifier = tile.toKey()
            writer.saveRange(identifier, bounds, tile.level, tile.subLevel)
        }
    }

    private fun createTileRequest(source : MapLayerItem, tile: TileId) : TileRequest? {
        var urlTemplate = source.url
        if (source.serverPart != null && source.serverPart!!.isNotEmpty()) {
            // One character of serverPart is picked at random to fill {server}; a null or empty
            // serverPart leaves the template unchanged.
            val index = (Math.random() * source.serverPart!!.length).toInt()
            val server = source.serverPart!![index]
            urlTemplate = urlTemplate.replace("{server}", server.toString())
        }
        // A missing locale is filled from the app language and stored back on the source, so later
        // ranges reuse it.
        if (source.locale == null) {
            source.locale = MainActivity.shared.activity.languageCode
        }
        urlTemplate = urlTemplate.replace("{locale}", "" + source.locale)

        val storageDir = FileUtils.getStorageFolder(MainActivity.shared.activity, MainActivity.storageOption)
        if (storageDir != null) {
            // Each range gets its own file, named by its key, inside a folder named from the layer
            // title plus the offline text, under PFT/mbtiles in the chosen storage folder.
            outputPath =
                "${storageDir.absolutePath}${File.separator}PFT/mbtiles${File.separator}${
                    source.title + MainActivity.shared.activity.getString(R.string.text_offline) + ".mbtiles"
                }${File.separator}${tile.toKey()}.mbtiles"

            val file = File(outputPath!!)

            file.parentFile?.let {
                if (!it.exists())
                    it.mkdirs()
            }

            return TileRequest(urlTemplate, outputPath!!)
        }

        // With no storage folder the method returns null, and doInBackground skips this range.
        onCancelled()

        return null
    }

    private fun refreshOfflineMaps() {
        val offlineMapTitle = outputPath
        if (offlineMapTitle != null) {
            MainActivity.shared.map!!.setTitle(offlineMapTitle)
        }
        val offlineMapQueue = MainActivity.shared.activity.getMapDownloader().queue
        // Only finished ranges leave the downloader queue; the ranges still queued are then
        // removed from the map.
        offlineMapQueue.removeAll(downloadedRanges)
        MainActivity.shared.map!!.removeAll(offlineMapQueue)
        MainActivity.shared.activity.getMapDownloader().updateDownloadButton()
    }

    override fun doInBackground(vararg params: Int?): Long? {

        for (i in tileRanges.indices) {
            val tile = tileRanges[i]
            // Ranges that get no TileRequest are skipped and never reach downloadedRanges.
            val writer = createTileRequest(tileSource, tile) ?: continue
            // This two-value progress update carries the 1-based range number and the range count,
            // which are used for the dialog title.
            publishProgress((i + 1).toLong(), tileRanges.size.toLong())
            downloadTiles(writer, tile)
            // The writer is closed after each range, before the cancel check.
            writer.close()

            if (isCancelled) {
                return null
            }

            downloadedRanges.add(tile)
        }

        return null
    }

    protected fun updateProgressDisplay(vararg values : Long?)
    {
        super.onProgressUpdate(*values)

        // Two values come from the per-range update in doInBackground; the title changes only when
        // more than one range is queued, for example "2 of 3".
        if (values.size == 2) {
            if (values[1]!! > 1) {
                progressDialog!!.setTitle(format(PlanItApp.getContext().getString(R.string.message_progress_number), "${values[0]}", "${values[1]}"))
            }
            return
        }

        val level = values[0]!!.toInt()
        val tileSize = values[1]!!
        val downloadedCount = values[2]!!
        val notDownloadedCount = values[3]!!
        val totalCount = values[4]!!
        val totalTime = values[5]!!

        val currentCount = downloadedCount + notDownloadedCount

        val bottomEndMessage = "$currentCount/$totalCount"
        val bottomStartMessage : String
        if (downloadedCount != 0L) {
            val curTileSize = StringUtils.formatSize(tileSize)
            // The size estimate scales the mean tile size to the whole range: 10 tiles totalling
            // 200 KB, with 100 tiles in total, give an estimate of 2000 KB.
            val estTileSize = StringUtils.formatSize((totalCount * (tileSize.toDouble() / downloadedCount)).toLong())
            bottomStartMessage = "$curTileSize/$estTileSize"
        } else {
            bottomStartMessage = MainActivity.shared.activity.getString(R.string.text_scanning)
        }

        var topMessage = ""
        if (downloadedCount != 0L) {
            // Remaining time is the mean download time multiplied by the tiles not yet reached: a
            // total of 100, with 10 downloaded, 30 skipped and 5000 ms spent, gives 60 × 500 =
            // 30000 ms. An empty formatted duration shows the finished message instead.
            val estimatedTotalTime = (totalCount - downloadedCount - notDownloadedCount) * (totalTime.toDouble() / downloadedCount)
            val remainingString = DurationFormatter.format(PlanItApp.getContext(), estimatedTotalTime.toLong())
            topMessage = if (remainingString.isNotEmpty()) {
                format(MainActivity.shared.activity.getString(R.string.text_remaining), remainingString)
            } else {
                MainActivity.shared.activity.getString(R.string.message_download_finished)
            }
        }

        val bottomMessage = format(MainActivity.shared.activity.getString(R.string.text_zoom_level), "$level")

        val progressBar = progressDialog!!.findViewById<ProgressBar>(R.id.progress)
        // Skipped tiles advance the bar in the same way as downloaded ones.
        progressBar.max = totalCount.toInt()
        progressBar.progress = currentCount.toInt()
        progressDialog!!.findViewById<TextView>(R.id.top_message).text = topMessage
        progressDialog!!.findViewById<TextView>(R.id.bottom_start_message).text = bottomStartMessage
        progressDialog!!.findViewById<TextView>(R.id.bottom_end_message).text = bottomEndMessage
        progressDialog!!.findViewById<TextView>(R.id.bottom_message).text = bottomMessage
    }

    override fun onProgressUpdate(vararg values: Long?) {
        updateProgressDisplay(*values)
    }

    override fun onPreExecute() {
        super.onPreExecute()

        progressDialog!!.show()
    }

    /**
     * AsyncTask calls this on the UI thread only when the task was not cancelled, and onCancelled
     * below covers the other case; both end with refreshOfflineMaps, so finished ranges leave the
     * queue either way.
     */
    override fun onPostExecute(result: Long?) {
        super.onPostExecute(result)

        if (!activity.isFinishing && progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }

        ToastHelper.showToast(MainActivity.shared.activity, MainActivity.shared.activity.getString(R.string.message_download_finished), Gravity.CENTER, 0)

        refreshOfflineMaps()
    }

    override fun onCancelled(result: Long?) {
        super.onCancelled(result)

        if (!activity.isFinishing && progressDialog != null) {
            progressDialog!!.dismiss()
        }

        ToastHelper.showToast(MainActivity.shared.activity, MainActivity.shared.activity.getString(R.string.message_download_cancelled), Gravity.CENTER, 0)

        refreshOfflineMaps()
    }
}
