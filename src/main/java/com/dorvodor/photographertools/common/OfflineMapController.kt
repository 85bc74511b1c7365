/*
 * Drives the offline map download panel: for the chosen level (overview, detailed or high
 * resolution) it finds the tile area around the last saved location, or the map centre if none is
 * saved, and shows its key, an info line and whether a stored file exists. A shared queue of
 * TileIds collects areas from long-clicks, from map and area markers and from typed map codes, and
 * a confirmed download sends either that queue or the single current area to
 * OfflineMapDownloadTask. Stored areas are .mbtiles files under one folder per map source, which
 * the clear button deletes or trims to the level's zoom range. show must run first, because it
 * installs the listeners that later radio changes and map codes rely on; most other methods look
 * the panel up again and do nothing if it is absent.
 */
package com.dorvodor.photographertools.common

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import app.location.MbtilesFile
import app.location.OfflineMapLevel
import app.location.TileId
import app.time.ClipboardHelper
import app.time.DialogHelper
import app.time.FileUtils
import app.time.NetworkUtils
import app.time.ToastHelper
import app.time.UserInfo
import com.paulrybitskyi.valuepicker.ValuePickerView
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import d4.f_2
import ephemeris.geo.GeoPoint
import ephemeris.geo.TileCoords
import java.io.File
import java.util.Vector
import geomath.GeoMath
import model.MapSourceItem
import settings.AppSettings
import text.StringFormatter

/**
 * The activity is used for view lookups, strings and dialogs, while the map and current marker are
 * read from MainActivity's static members, which must be non-null when the map is used.
 */
class OfflineMapController(private val activity: MainActivity) {
    /**
     * Pending download areas, publicly visible and also returned by getQueuedMaps; entries are
     * compared with contains and remove, so equal TileIds count as duplicates.
     */
    val queue: MutableList<TileId> = Vector()

    /**
     * Prefers AppSettings.lastLatLng and falls back to the map centre; both the map and its centre
     * are force-unwrapped, so the fallback requires a map with a centre.
     */
    private val tileSource: GeoPoint
        get() {
            var pos = AppSettings.lastLatLng
            if (pos == null) {
                pos = MainActivity.map!!.center!!
            }
            return pos
        }

    /**
     * True when no marker is selected or the selected one is neither a map marker nor an area
     * marker; only then may the panel move the camera itself.
     */
    private val isNoMarkerState: Boolean
        get() = MainActivity.currentMarker == null || (!MainActivity.currentMarker!!.isMapMarker() && !MainActivity.currentMarker!!.isAreaMarker())

    fun isVisible(): Boolean {
        val offlineMap = activity.findViewById<View>(R.id.offline_map_download)
        return offlineMap != null && offlineMap.visibility == View.VISIBLE
    }

    /**
     * Wires every control of the panel and then makes it visible; returns at once if the layout
     * has no panel. Listeners read the radio buttons again on each event rather than capturing the
     * initial level.
     */
    fun show() {
        val offlineMap = activity.findViewById<View>(R.id.offline_map_download) ?: return

        val offlineOverviewBtn = offlineMap.findViewById<RadioButton>(R.id.offline_overview_map)
        val offlineDetailedBtn = offlineMap.findViewById<RadioButton>(R.id.offline_detailed_map)
        val offlineHiresBtn = offlineMap.findViewById<RadioButton>(R.id.offline_hires_map)

        val downloadBtn = offlineMap.findViewById<Button>(R.id.download)
        val clearBtn = offlineMap.findViewById<Button>(R.id.clear)
        val text = offlineMap.findViewById<TextView>(R.id.fileName)
        val closeBtn = offlineMap.findViewById<ImageButton>(R.id.close)

        // One listener for all three buttons, so a change of level refreshes the message, the file
        // name and the map position.
        val checkChangeListener = CompoundButton.OnCheckedChangeListener { _, _ -> updateInfo(getSelectedType(offlineDetailedBtn, offlineHiresBtn)) }
        offlineOverviewBtn.setOnCheckedChangeListener(checkChangeListener)
        offlineDetailedBtn.setOnCheckedChangeListener(checkChangeListener)
        offlineHiresBtn.setOnCheckedChangeListener(checkChangeListener)
        val offlineMapType = getSelectedType(offlineDetailedBtn, offlineHiresBtn)
        updateInfo(offlineMapType)
        updateDownloadButton()

        // A short press downloads with the hires argument false.
        downloadBtn.setOnClickListener {
            confirmDownload(getSelectedType(offlineDetailedBtn, offlineHiresBtn), false)
        }
        // A long press toggles the current area in the queue. A map marker or an area marker
        // queues its own tiles instead, and the toast reports queued when something was added,
        // otherwise dequeued.
        downloadBtn.setOnLongClickListener {
            val mapType = getSelectedType(offlineDetailedBtn, offlineHiresBtn)
            val map = getOfflineMap(mapType)

            var updated = false
            val currentMarker = MainActivity.currentMarker
            if (currentMarker != null && currentMarker.isMapMarker()) {
                // For overview the map marker's own tiles are used; other levels take the region
                // tiles of the marker's map source.
                updated = if (mapType == OfflineMapLevel.Overview) {
                    queueMarkerMap(currentMarker, mapType)
                } else {
                    queueMarkerMaps(currentMarker, mapType, currentMarker)
                }
                ToastHelper.showNear(activity, downloadBtn, activity.getString(if (updated) R.string.message_offline_map_queued else R.string.message_offline_map_dequeued))
            } else if (currentMarker != null && currentMarker.isAreaMarker()) {
                updated = queueMarkerMap(currentMarker, mapType)
                ToastHelper.showNear(activity, downloadBtn, activity.getString(if (updated) R.string.message_offline_map_queued else R.string.message_offline_map_dequeued))
            } else if (!queue.contains(map)) {
                // The limit of 50 entries is applied on this path, and the number shown in the
                // toast is the same literal.
                if (queue.size >= 50) {
                    ToastHelper.showNear(activity, downloadBtn, StringFormatter.format(activity.getString(R.string.message_offline_map_queue_full), "50"))
                } else {
                    queue.add(map)
                    // The map receives the whole updated queue after each change.
                    MainActivity.map!!.removeAll(queue)
                    ToastHelper.showNear(activity, downloadBtn, activity.getString(R.string.message_offline_map_queued))
                    updateDownloadButton()
                }
            } else {
                queue.remove(map)
                MainActivity.map!!.removeAll(queue)

                ToastHelper.showNear(activity, downloadBtn, activity.getString(R.string.message_offline_map_dequeued))
                updateDownloadButton()
            }
            true
        }

        // Disabled first and then re-enabled further down only if the stored file for the current
        // area exists.
        clearBtn.isEnabled = false
        clearBtn.setOnClickListener {
            DialogHelper.showConfirmDialog(activity, R.string.title_delete, StringFormatter.format(activity.getString(R.string.message_delete_item), activity.getString(R.string.menu_offline_map)), 1) {
                if (deleteTiles(getSelectedType(offlineDetailedBtn, offlineHiresBtn))) {
                    ToastHelper.showNear(activity, clearBtn, activity.getString(R.string.message_clear_tiles))
                    clearBtn.isEnabled = false
                }
            }
        }
        // The long-press trim of out-of-range zooms is installed for any user name other than one
        // fixed name.
        if ("Morgan" != UserInfo.userName()) {
            clearBtn.setOnLongClickListener {
                if (deleteOutOfRangeTiles(getSelectedType(offlineDetailedBtn, offlineHiresBtn))) {
                    ToastHelper.showNear(activity, clearBtn, activity.getString(R.string.message_clear_out_of_range_tiles))
                }
                true
            }
        }

        // The zoom pickers are populated only in custom mode, where the high resolution level uses
        // the chosen range instead of the level's own zooms.
        if (customMap) {
            setupZoomPickers(offlineMap)
        }

        val mapName = getMapName(offlineMapType)
        text.text = mapName
        // Long-pressing the name copies it; with a non-empty queue a dialog offers either the name
        // or the comma-joined queue, the latter shown cut to 33 characters plus "..." but copied
        // in full.
        text.setOnLongClickListener {
            val mapName = getMapName(getSelectedType(offlineDetailedBtn, offlineHiresBtn))
            if (queue.size > 0) {
                val content = joinQueueNames()
                val detail = if (content.length > 33) content.substring(0, 33) + "..." else content
                DialogHelper.showItemsDialog(activity, arrayOf(mapName, detail), R.string.button_copy_text, { which ->
                    if (which == 1) {
                        ClipboardHelper.copyText(activity, content)
                    } else {
                        ClipboardHelper.copyText(activity, mapName)
                    }
                }, R.string.action_cancel)
            } else {
                ClipboardHelper.copyText(activity, mapName)
            }
            true
        }

        // Computed once for the initial level to set the clear button; the click handler below
        // recomputes the name for the level selected at click time.
        val mapSource = MapUtils.createHybridMapType()
        val storagePath = FileUtils.getStorageFolder(activity, MainActivity.storageOption)
        val mbtilesPath = getMbtilesPath(storagePath, mapSource, mapName)
        clearBtn.isEnabled = File(mbtilesPath).exists()

        // Tapping the name opens the input dialog with the current key and the folder where its
        // file lives.
        text.setOnClickListener {
            val mapName = getMapName(getSelectedType(offlineDetailedBtn, offlineHiresBtn))
            val mbtilesPath = getMbtilesPath(storagePath, mapSource, mapName)
            val location = FileUtils.getDisplayPath(activity, mbtilesPath)
            showRenameDialog(mapName, location)
        }

        // Closing the panel also empties the queue.
        closeBtn.setOnClickListener {
            clearQueue()
        }

        offlineMap.visibility = View.VISIBLE
    }

    /**
     * Hides the panel, empties the queue and calls the map's hideAll; works even if the panel is
     * missing.
     */
    fun clearQueue() {
        val offlineMap = activity.findViewById<View>(R.id.offline_map_download)
        offlineMap?.visibility = View.GONE

        val mainActivity = MainActivity
        mainActivity.map!!.uiSettings
        queue.clear()
        mainActivity.map!!.hideAll()
    }

    /**
     * Refreshes the panel after the location changes: recomputes the area for the selected level,
     * shows its key, recentres the map at the area's level and enables clear only if its file
     * exists.
     */
    fun updateSelectedMap() {
        val offlineMap = activity.findViewById<View>(R.id.offline_map_download)
        if (offlineMap != null) {
            val text = offlineMap.findViewById<TextView>(R.id.fileName)
            val offlineDetailedBtn =
                    offlineMap.findViewById<RadioButton>(R.id.offline_detailed_map)
            val offlineHiresBtn = offlineMap.findViewById<RadioButton>(R.id.offline_hires_map)

            val clearBtn = offlineMap.findViewById<Button>(R.id.clear)

            val position = tileSource
            val offlineMapType = getSelectedType(offlineDetailedBtn, offlineHiresBtn)
            val map = getOfflineMap(offlineMapType)
            val mapName = map.toKey()
            text.text = mapName

            val mainActivity = MainActivity
            val zoom = map.level
            mainActivity.map!!.setCenterAt(position, zoom)

            clearBtn.isEnabled = false
            val mapSource = MapUtils.createHybridMapType()
            val storagePath = FileUtils.getStorageFolder(activity, mainActivity.storageOption)
            val mbtilesPath = getMbtilesPath(storagePath, mapSource, mapName)

            clearBtn.isEnabled = File(mbtilesPath).exists()
        }
    }

    /**
     * Shows the queue length in the label, e.g. three queued areas give the download text followed
     * by "(3)".
     */
    fun updateDownloadButton() {
        val offlineMap = activity.findViewById<View>(R.id.offline_map_download)
        if (offlineMap != null) {
            val downloadBtn = offlineMap.findViewById<Button>(R.id.download)
            if (queue.size > 0) {
                val text = String.format("%s(%d)", activity.getString(R.string.action_download), queue.size)
                downloadBtn.text = text
            } else {
                downloadBtn.text = activity.getString(R.string.action_download)
            }
        }
    }

    /**
     * Returns the live queue itself, so callers see later changes and their changes affect the
     * panel.
     */
    fun getQueuedMaps(): List<TileId> = queue

    /**
     * Custom zoom mode; while it is false the pickers are never set up and the level's fixed zooms
     * are used.
     */
    private var customMap: Boolean = false
    /**
     * Default custom range, also the initial picker selections.
     */
    private var minZoom: Int = 7
    private var maxZoom: Int = 13

    /**
     * Keys joined by commas with no trailing comma, e.g. "a,b,c"; the rename dialog splits the
     * same format, so a copied list can be pasted back to rebuild the queue.
     */
    private fun joinQueueNames(): String = buildString{
        for (i in queue.indices) {
            append(queue[i].toKey())
            if (i != queue.size - 1) append(",")
        }
    }

    /**
     * Reads both pickers, stores the range and keeps the minimum strictly below the maximum by
     * moving the other picker, then recounts tiles, area and size for the area around tileSource.
     */
    private fun onZoomRangeChanged(rootView: View, minPicker: ValuePickerView, maxPicker: ValuePickerView, isMinZoom:Boolean) {
        val minZoomItem = minPicker.selectedItem
        val maxZoomItem = maxPicker.selectedItem
        if (minZoomItem != null && maxZoomItem != null) {
            minZoom = minZoomItem.id
            maxZoom = maxZoomItem.id
            if (isMinZoom) { // Min zoom changed
                // E.g. choosing minimum 13 while the maximum is 13 moves the maximum to 14; no
                // move happens when the maximum is already 22.
                if (minZoomItem.id >= maxZoomItem.id && maxZoomItem.id < 22) {
                    selectItemById(maxPicker, minZoomItem.id+1)
                    maxZoom = minZoom+1
                }
            } else { // Max zoom changed
                // E.g. choosing maximum 8 while the minimum is 10 moves the minimum to 7; no move
                // happens when the minimum is 1.
                if (maxZoomItem.id <= minZoomItem.id && minZoomItem.id > 1) {
                    selectItemById(minPicker, maxZoomItem.id-1)
                    minZoom = maxZoom-1
                }
            }
        }

        val areaText = rootView.findViewById<TextView>(R.id.map_area)
        val tilesText = rootView.findViewById<TextView>(R.id.map_tiles)
        val sizeText = rootView.findViewById<TextView>(R.id.map_size)
        val tileSource = tileSource
        // Takes the tile containing the location at the minimum zoom and asks for per-zoom counts
        // of tiles under it.
        val tiles = TileCoords.getTile(tileSource.latitude, tileSource.longitude, minZoom)
        val iter = TileCoords.countTiles(tiles[0], tiles[1], minZoom)
        var count: Long = 0
        for (i in minZoom..maxZoom) {
            // The counts are indexed by zoom minus one, so a range 7..13 sums entries 6 to 12.
            val c = iter[i - 1]
            count += c
        }
        tilesText.text = StringUtils.formatCount(count)

        // Width and height are measured through the middle of the minimum-zoom tile, in the
        // current distance units.
        val bounds = TileCoords.getBounds(tiles[0] , tiles[1], minZoom)
        val hDistance = GeoMath.distanceBetween(
            GeoPoint.create((bounds.top+bounds.bottom)/2, bounds.right),
            GeoPoint.create((bounds.top+bounds.bottom)/2, bounds.left))
        val vDistance = GeoMath.distanceBetween(
            GeoPoint.create(bounds.top, (bounds.left+bounds.right)/2),
            GeoPoint.create(bounds.bottom, (bounds.left+bounds.right)/2))
        areaText.text = String.format("%sx%s", StringUtils.formatDistance(MainActivity.unitNames, hDistance[0]),
            StringUtils.formatDistance(MainActivity.unitNames, vDistance[0]))
        // The size estimate is linear in the count, e.g. 100 tiles pass 2,000,000 to formatSize.
        sizeText.text = StringUtils.formatSize(20000 * count)

        val btnDetailed = rootView.findViewById<RadioButton>(R.id.offline_detailed_map)
        val btnHires = rootView.findViewById<RadioButton>(R.id.offline_hires_map)
        // Also refreshes the file name and map position, since the custom range changes the area
        // key.
        updateInfo(getSelectedType(btnDetailed, btnHires))
    }

    /**
     * Detaches the listener while selecting so a correction made inside onZoomRangeChanged does
     * not call it again; if no item has the id, the selection stays as it was.
     */
    private fun selectItemById(picker: ValuePickerView, id: Int) {
        val listener = picker.onItemSelectedListener
        picker.onItemSelectedListener = null
        for (item in picker.items) {
            if (item.id == id) {
                picker.setSelectedItem(item)
                break
            }
        }
        picker.onItemSelectedListener = listener
    }

    /**
     * Minimum choices run 1 to 16 and maximum choices 7 to 22, each item carrying its zoom as id
     * and text.
     */
    private fun setupZoomPickers(rootView: View) {
        val minZoomPicker = rootView.findViewById<ValuePickerView>(R.id.min_zoom)
        val maxZoomPicker = rootView.findViewById<ValuePickerView>(R.id.max_zoom)
        val zoomItems = ArrayList<f_2>()
        for (zoom in 1..16) {
            zoomItems.add(f_2(zoom, "$zoom"))
        }
        val maxZoomItems = ArrayList<f_2>()
        for (zoom in 7..22) {
            maxZoomItems.add(f_2(zoom, "$zoom"))
        }
        minZoomPicker.setItems(zoomItems)
        selectItemById(minZoomPicker, minZoom)
        minZoomPicker.setOnItemSelectedListener { _ ->
            onZoomRangeChanged(rootView, minZoomPicker, maxZoomPicker, true)
        }

        maxZoomPicker.setItems(maxZoomItems)
        selectItemById(maxZoomPicker, maxZoom)
        maxZoomPicker.setOnItemSelectedListener { _ ->
            onZoomRangeChanged(rootView, minZoomPicker, maxZoomPicker, false)
        }
    }

    /**
     * In custom high-resolution mode it shows the pickers and takes the zoom from the minimum
     * picker; otherwise it shows the level's size, quality, maximum zoom and description and uses
     * the level's minimum zoom. It then updates the name and recentres the map.
     */
    protected fun updateInfo(type: OfflineMapLevel) {
        val offlineMap = activity.findViewById<View>(R.id.offline_map_download)
        if (offlineMap != null) {
            val messageText = offlineMap.findViewById<TextView>(R.id.message)
            val customMap = offlineMap.findViewById<View>(R.id.custom_map)

            val zoom: Int
            if (this.customMap && type == OfflineMapLevel.Hires) {
                customMap.visibility = View.VISIBLE
                messageText.visibility = View.INVISIBLE
                val zoomPicker = offlineMap.findViewById<ValuePickerView>(R.id.min_zoom)
                val selected = zoomPicker.selectedItem
                // With no selection the map is centred with zoom -1.
                zoom = if (selected != null) selected.id else -1
            } else {
                customMap.visibility = View.INVISIBLE
                messageText.visibility = View.VISIBLE
                messageText.text = StringFormatter.format(activity.getString(R.string.text_offline_map_info_details), "" + type.size, "" + type.quality, "" + type.maxZoom) +
                        activity.getString(R.string.separator_space) + activity.getString(type.descriptionId)
                zoom = type.minZoom
            }

            offlineMap.findViewById<TextView>(R.id.fileName).text = getMapName(type)

            val position = tileSource
            val mainActivity = MainActivity
            mainActivity.map!!.setCenterAt(position, zoom)

            // Only without a map or area marker does the camera also ease to the location, with
            // zoom passed negated plus half, e.g. 7 becomes -7.5.
            if (isNoMarkerState) {
                mainActivity.map!!.easeTo(position.latitude, position.longitude, -1f, -(zoom + 0.5f), -1f)
            }
        }
    }

    /**
     * The name is the area key, so file names and queue entries share one format.
     */
    protected fun getMapName(type: OfflineMapLevel): String = getOfflineMap(type).toKey()

    /**
     * Builds a TileId from the tile containing the location at the start zoom, spanning start to
     * end zoom: the custom range in custom high-resolution mode, otherwise the level's own range.
     */
    protected fun getOfflineMap(type: OfflineMapLevel): TileId {
        val source = tileSource
        return if (customMap && type == OfflineMapLevel.Hires) {
            val tiles = TileCoords.getTile(source.latitude, source.longitude, minZoom)
            TileId(tiles[0], tiles[1],  minZoom, maxZoom)
        } else {
            val tiles = TileCoords.getTile(source.latitude, source.longitude, type.minZoom)
            TileId(tiles[0], tiles[1],  type.minZoom, type.maxZoom)
        }
    }

    /**
     * High resolution wins over detailed, and overview is returned whenever neither is checked,
     * even if the overview button is unchecked too.
     */
    protected fun getSelectedType(detailed: RadioButton, hires: RadioButton): OfflineMapLevel =
            if (hires.isChecked) OfflineMapLevel.Hires
            else if (detailed.isChecked) OfflineMapLevel.Detailed
            else OfflineMapLevel.Overview

    /**
     * Deletes the stored file of the selected area; returns false when it does not exist or
     * deletion fails, and only on success passes the folder to the map's setTitle.
     */
    private fun deleteTiles(offlineMapType: OfflineMapLevel): Boolean {
        val mapSource = MapUtils.createHybridMapType()
        val mapName = getMapName(offlineMapType)

        val mainActivity = MainActivity
        val storagePath = FileUtils.getStorageFolder(activity, mainActivity.storageOption)
        val mbtilesPath = getMbtilesPath(storagePath, mapSource, mapName)
        val mbtilesFile = File(mbtilesPath)
        val location = mbtilesFile.parent
        return if (mbtilesFile.exists()) {
            if (mbtilesFile.delete()) {
                mainActivity.map!!.setTitle(location)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Opens the stored file and deletes every zoom from 0 to 21 outside the level's range, then
     * closes it; returns true whenever the file existed.
     */
    private fun deleteOutOfRangeTiles(offlineMapType: OfflineMapLevel): Boolean {
        val mapSource = MapUtils.createHybridMapType()
        val mapName = getMapName(offlineMapType)

        val mainActivity = MainActivity
        val storagePath = FileUtils.getStorageFolder(activity, mainActivity.storageOption)
        val mbtilesPath = getMbtilesPath(storagePath, mapSource, mapName)
        val mbtilesFile = File(mbtilesPath)
        if (mbtilesFile.exists()) {
            val helper = MbtilesFile(null, mbtilesPath)
            // E.g. for a level spanning 7 to 13, zooms 0 to 6 and 14 to 21 are deleted.
            for (i in 0..21) {
                if (i < offlineMapType.minZoom || i > offlineMapType.maxZoom) {
                    helper.deleteZoom(i)
                }
            }
            helper.close()
            return true
        }
        return false
    }

    /**
     * E.g. name "k" gives storage/PFT/mbtiles/<title><offline text>.mbtiles/k.mbtiles, since the
     * folder part already ends with a separator.
     */
    protected fun getMbtilesPath(storageFolder: File, source: MapLayerItem, name: String): String =
        buildStoragePath(storageFolder, source) + name + ".mbtiles"

    private fun buildStoragePath(storagePath: File, mapSource: MapLayerItem): String =
        storagePath.absolutePath + File.separator + "PFT/mbtiles" + File.separator + mapSource.title + activity.getString(R.string.text_offline) + ".mbtiles" + File.separator

    /**
     * Offline, only a toast is shown; online, a hint dialog keyed "hintsOfflineMap" runs the
     * download on confirmation, with hires passed to the task as 1 or 0.
     */
    private fun confirmDownload(offlineMapType: OfflineMapLevel, hires: Boolean) {
        if (NetworkUtils.isOnline(activity)) {
            val message = activity.getString(R.string.message_offline_map_use)
            DialogHelper.showHintDialog(activity, activity.defaultPreferences, activity.getString(R.string.title_download_offline_map), message, "hintsOfflineMap", { _, _ ->
                val map = getOfflineMap(offlineMapType)
                val mapSource = MapUtils.createHybridMapType()

                // An empty queue downloads just the selected area; otherwise the queue list itself
                // is handed to the task and the current area is not added.
                if (queue.size == 0) {
                    val tiles = ArrayList<TileId>()
                    tiles.add(map)
                    OfflineMapDownloadTask(activity, mapSource, tiles, (if (hires) 1 else 0)).execute()
                } else {
                    OfflineMapDownloadTask(activity, mapSource, queue, if (hires) 1 else 0).execute()
                }
            })
        } else {
            ToastHelper.show(activity, activity.getString(R.string.toast_no_network))
        }
    }

    /**
     * A comma in the input replaces the queue with the listed codes; a single code only selects
     * the matching level and moves the map.
     */
    protected fun showRenameDialog(defaultName: String?, location: String?) {
        DialogHelper.showInputDialog(activity, activity.getString(R.string.menu_offline_map),
                StringFormatter.format(activity.getString(R.string.message_offline_map_location), location),
                R.layout.input_name,  DialogHelper.DialogInputConfig(R.id.input), R.string.action_set, R.id.clear, defaultName, { input, _ ->
            val ret = input.toString()
            if (ret.contains(",")) {
                val s = Regex(",").split(ret, 0)
                // Trailing empty entries are dropped, e.g. "a,b," gives a and b, and "," gives an
                // empty list, which changes nothing.
                val names = s.dropLastWhile { it.isEmpty() }
                setQueueFromCodes(names)
            } else {
                applyMapCode(ret)
            }
        }, null, null)
    }

    /**
     * Replaces the queue with the parsable codes, skipping the rest, refreshes the map and
     * download label, then applies the last code so the panel shows it.
     */
    private fun setQueueFromCodes(names: List<String>) {
        if (names.size >= 1) {
            queue.clear()

            for (name in names) {
                val coords = TileCoords.parseCode(name)
                if (coords != null) {
                    val zoom = coords[2]
                    // Each code spans seven zooms, e.g. a code at zoom 5 covers 5 to 11.
                    queue.add(TileId(coords[0], coords[1], zoom, zoom + 6))
                }
            }

            val mainActivity = MainActivity
            mainActivity.map!!.removeAll(queue)
            val offlineMap = activity.findViewById<View>(R.id.offline_map_download)
            val downloadBtn = offlineMap.findViewById<Button>(R.id.download)

            ToastHelper.showNear(activity, downloadBtn, activity.getString(R.string.message_offline_map_queued))
            updateDownloadButton()
            // The last code is applied even if it failed to parse, which then shows the
            // invalid-code message.
            applyMapCode(names[names.size-1])
        }
    }

    /**
     * The zoom in the code chooses the level by matching a level's minimum zoom; checking a radio
     * button fires the listener from show, which recentres the panel on tileSource, and
     * zoomToBounds then moves the map to the code's tile.
     */
    private fun applyMapCode(ret: String) {
        val coords = TileCoords.parseCode(ret)
        if (coords != null) {
            val offlineMap = activity.findViewById<View>(R.id.offline_map_download) ?: return
            val offlineOverviewBtn = offlineMap.findViewById<RadioButton>(R.id.offline_overview_map)
            val offlineDetailedBtn = offlineMap.findViewById<RadioButton>(R.id.offline_detailed_map)
            val offlineHiresBtn = offlineMap.findViewById<RadioButton>(R.id.offline_hires_map)
            if (coords[2] == OfflineMapLevel.Overview.minZoom) { // Check zoom levels
                offlineOverviewBtn.isChecked = true
                zoomToBounds(coords)
            } else if (coords[2] == OfflineMapLevel.Detailed.minZoom) { // Check zoom levels
                offlineDetailedBtn.isChecked = true
                zoomToBounds(coords)
            } else if (coords[2] == OfflineMapLevel.Hires.minZoom) {
                offlineHiresBtn.isChecked = true
                zoomToBounds(coords)
            } else {
                // A parsable code whose zoom matches no level's minimum zoom is rejected like an
                // unparsable one.
                ToastHelper.showMessage(activity, StringFormatter.format(activity.getString(R.string.message_invalid_map_code), activity.getString(R.string.menu_offline_map)))
            }
        } else {
            ToastHelper.showMessage(activity, StringFormatter.format(activity.getString(R.string.message_invalid_map_code), activity.getString(R.string.menu_offline_map)))
        }
    }

    // Moves the map onto the tile area of a map code unless a marker is being handled
    private fun zoomToBounds(coords: IntArray) {
        if (isNoMarkerState) {
            // Corners are top-left and bottom-right of the code's tile at its own zoom.
            val bounds = TileCoords.getBounds(coords[0], coords[1], coords[2])
            MainActivity.map!!.fitBounds(GeoPoint.create(bounds.top, bounds.left), GeoPoint.create(bounds.bottom, bounds.right), 200)
        }
    }

    /**
     * Adds every area not yet queued; if none were new, all given areas are removed instead, so
     * repeating the same request toggles it. Returns true only when something was added, and an
     * empty list changes nothing.
     */
    fun addToQueue(maps: List<TileId>): Boolean {
        var ret = false
        if (maps.size >= 1) {
            for (tileId in maps) {
                if (!queue.contains(tileId)) {
                    queue.add(tileId)
                    ret = true
                }
            }
            // E.g. queue [A, B] with maps [A, B] becomes empty and returns false; maps [A, C] adds
            // C and keeps A.
            if (!ret) queue.removeAll(maps)
            MainActivity.map!!.removeAll(queue)
            updateDownloadButton()
        }

        return ret
    }

    /**
     * Uses the first MapSourceItem in the marker's model, parses its settings into a source and
     * queues that source's region tiles for the level; false without a model or such item.
     */
    protected fun queueMarkerMaps(marker: Marker, offlineMapType: OfflineMapLevel, currentMarker: Marker?): Boolean {
        val markModel = marker.model
        if (markModel != null) {
            val item = markModel.items.firstOrNull { it is MapSourceItem } as? MapSourceItem
            if (item != null) {
                val settings = item.settings
                val mapSource = MapUtils.parseSource(settings)
                val maps = MapUtils.getRegionTiles(mapSource, offlineMapType, currentMarker)
                return addToQueue(maps)
            }
        }
        return false
    }

    /**
     * An empty tile list returns false without touching the queue, so the caller reports dequeued.
     */
    protected fun queueMarkerMap(marker: Marker?, offlineMapType: OfflineMapLevel): Boolean {
        val maps = MapUtils.getMarkerTiles(marker, offlineMapType)
        return if (maps.size > 0) addToQueue(maps) else false
    }
}
