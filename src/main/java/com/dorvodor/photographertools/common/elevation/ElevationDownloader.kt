/*
 * Checks whether offline elevation tiles around a chosen point are already cached and, if some are
 * missing, asks the user to confirm downloading them. Each public entry point takes a location
 * from AppSettings and a resolution, then calls downloadElevation. downloadElevation builds bounds
 * around that point, checks the cache through isFullyCached, then checks the network, and finally
 * calls confirmDownload. confirmDownload lists the missing tiles and sums their sizes; accepting
 * its dialog hands the list to ElevationAvailability.showElevationDownload. The Boolean result is
 * false when nothing is missing and true on the other paths, including a missing location.
 */
package com.dorvodor.photographertools.common.elevation

import android.app.Activity
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.Strings
import app.ephemeris.AppPreferences
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import geomath.GeoMath
import settings.AppSettings
import model.DownloadItem
import text.StringFormatter
import tiles.TileKey
import app.time.DialogHelper
import app.time.NetworkUtils
import java.util.Locale

object ElevationDownloader {

    /**
     * Uses the observer location and the last entry of GeoMath.getResolutions(), so that list must
     * not be empty. With no observer location it shows the map-not-ready alert and returns true.
     */
    @JvmStatic
    fun downloadCameraElevation(activity: Activity, auto: Boolean): Boolean {
        return AppSettings.getObserverLocation()?.let {
            downloadElevation(activity, it, Strings.text_hgt_download_camera, GeoMath.getResolutions()[GeoMath.getResolutions().size - 1], auto)
        } ?: run {
            DialogHelper.showAlert(activity, Strings.menu_offline_elevation, Strings.error_map_not_ready, Strings.button_ok)
            true
        }

    }

    /**
     * Follows the same flow as downloadCameraElevation but is centred on the current location. Its
     * resolution comes from AppPreferences.getResolution(false), and it shows the camera message
     * text.
     */
    @JvmStatic
    fun downloadCurrentElevation(activity: Activity, auto: Boolean): Boolean {
        return AppSettings.getCurrentLocation()?.let {
            downloadElevation(activity, it, Strings.text_hgt_download_camera, AppPreferences.getResolution(false), auto)
        } ?: run {
            DialogHelper.showAlert(activity, Strings.menu_offline_elevation, Strings.error_map_not_ready, Strings.button_ok)
            true
        }

    }

    /**
     * The scene variant uses the scene location, the last resolution entry and the scene message
     * text.
     */
    @JvmStatic
    fun downloadSceneElevation(activity: Activity, auto: Boolean): Boolean {
        return AppSettings.getSceneLocation()?.let {
            downloadElevation(activity, it, Strings.text_hgt_download_scene, GeoMath.getResolutions()[GeoMath.getResolutions().size - 1], auto)
        } ?: run {
            DialogHelper.showAlert(activity, Strings.menu_offline_elevation, Strings.error_map_not_ready, Strings.button_ok)
            true
        }

    }

    /**
     * The map-centre variant reads index 4 of GeoMath.getResolutions(), so that list needs at
     * least five entries or this throws IndexOutOfBoundsException.
     */
    @JvmStatic
    fun downloadMapElevation(activity: Activity, auto: Boolean): Boolean {
        return AppSettings.getMapCenter()?.let {
            downloadElevation(activity, it, Strings.text_hgt_download_map, GeoMath.getResolutions()[4], auto)
        } ?: run {
            DialogHelper.showAlert(activity, Strings.menu_offline_elevation, Strings.error_map_not_ready, Strings.button_ok)
            true
        }

    }

    /**
     * Offers the offline elevation around the camera where part of it is missing; false when
     * none is missing.
     */
    @JvmStatic
    fun checkDownload(activity: Activity, auto: Boolean): Boolean = downloadCameraElevation(activity, auto)

    /**
     * This is the accept action of the confirm dialog: it hands the collected missing tiles to
     * ElevationAvailability, which shows the download.
     */
    private fun startDownload(act: Activity, list: List<DownloadItem>) {
        ElevationAvailability.showElevationDownload(act, list)
    }


    /**
     * This is the cancel callback for confirmDownload's dialog and does no work of its own.
     */
    private fun dismissDialog() {

    }

    /**
     * Passes isCached to MapUtils.forEachTile as the check for each tile of bounds;
     * downloadElevation goes on only when this reports false.
     */
    fun isFullyCached(bounds: LatLngBounds2) = MapUtils.forEachTile(bounds, ::isCached)

    /**
     * Tile indices are widened to Double because hasElevationData takes doubles; confirmDownload
     * makes the same check for each tile.
     */
    @JvmStatic
    private fun isCached(x: Int, y: Int): Boolean {
        return ElevationAvailability.hasElevationData(x.toDouble(), y.toDouble())
    }

    /**
     * Offers to download the missing elevation tiles; returns false when nothing is missing.
     */
    fun confirmDownload(activity: Activity, bounds: LatLngBounds2, title: Int): Boolean {
        val items = mutableListOf<DownloadItem>()
        var totalSize = 0L
        // Only tiles without elevation data are collected. Each DownloadItem carries its TileKey,
        // an empty string, the indices and the key ElevationManager computes for them, and its
        // size is added to the total.
        MapUtils.getTileIndices(bounds, false).forEach {
            val x = it.x
            val y = it.y
            if (!ElevationAvailability.hasElevationData(x.toDouble(), y.toDouble())) {
                val item = DownloadItem(
                    TileKey.of(x, y),
                    "",
                    x,
                    y,
                    ElevationManager.getInstance().computeKey(x.toDouble(), y.toDouble())
                )
                items.add(item)
                totalSize += item.size
            }
        }
        // Returns false when the summed size is zero, which also covers missing tiles whose items
        // all report size 0.
        if (totalSize == 0L) {
            return false
        } else {
            // Uses decimal units with strict greater-than, so 2,500,000 bytes gives "(2.50MB)",
            // exactly 1,000,000 gives "(1000.00KB)", 1500 gives "(1.50KB)" and 1000 gives
            // "(1000B)". Locale.ENGLISH keeps the dot as the decimal separator, and the string
            // becomes the accept button label.
            var sizeStr = if (totalSize > 1000000) {
                String.format(Locale.ENGLISH, "%s (%.2fMB)", activity.getString(Strings.action_download), totalSize / 1000000f)
            } else if (totalSize > 1000) {
                String.format(Locale.ENGLISH, "%s (%.2fKB)", activity.getString(Strings.action_download), totalSize / 1000f)
            } else {
                String.format(Locale.ENGLISH, "%s (%dB)", activity.getString(Strings.action_download), totalSize)
            }

            // computeDistance fills this two-slot array for the southwest and northeast corners at
            // height 0. Only slot 0 is read below; it is multiplied by 1000 and halved, so 4.0 is
            // passed to formatDistance as 2000.
            val latLngDist = DoubleArray(2)
            GeoMath.computeDistance(bounds.southwest, 0.0,
                    bounds.northeast, 0.0, latLngDist)

            val usage = activity.getString(Strings.message_hgt_usage) + activity.getString(Strings.separator_space) +
                    StringFormatter.format(activity.getString(Strings.message_hgt_download), activity.getString(title),
                            StringUtils.formatDistance(MainActivity.unitNames, (latLngDist[0] * 1000 / 2)))

            // Accept runs startDownload with the list built above under the sizeStr label, and
            // cancel runs dismissDialog. The method returns true once the dialog is requested, not
            // after the user answers.
            DialogHelper.showConfirm(activity,
                    Strings.menu_offline_elevation,
                    usage,
                    {
                        startDownload(
                                activity,
                                items
                        )
                    },
                    sizeStr,
                    ::dismissDialog,
                    Strings.action_cancel
            )
        }
        return true
    }

    /**
     * When every tile is cached this returns false without any dialog. Without network it returns
     * true but shows the no-network message only when auto is true.
     */
    fun downloadElevation(activity: Activity, loc: GeoPoint?, msg: Int, res: Double, auto: Boolean): Boolean {
        val bounds = MapUtils.getBoundsFromCenter(loc, res)
        if (!isFullyCached(bounds)) {
            return if (!NetworkUtils.isNetworkAvailable(activity)) {
                if (auto) {
                    DialogHelper.showMessage(activity,
                            Strings.toast_no_network,
                            activity.getString(Strings.message_hgt_usage), Strings.button_ok)
                }
                true
            } else {
                confirmDownload(activity, bounds, msg)
            }
        }
        return false
    }
}
