package com.dorvodor.photographertools.common

import android.preference.PreferenceManager

/**
 * Map settings of the main screen (MainActivity.mapConfig): the map provider and which tile
 * sources are on. An edition sets its defaults before the activity starts; the stored preferences
 * then replace them. With China tiles on, GeoVisEarth tiles are on and Google tiles off unless a
 * preference says otherwise.
 */
class MapConfig {
    private var mapProvider: String? = null
    private var chinaMapsEnabled = false
    private var chinaTilesEnabled = false
    private var googleTiles: Boolean? = null
    private var geovisearthTiles: Boolean? = null

    fun setMapProvider(mapProvider: String?) {
        this.mapProvider = mapProvider
    }

    fun getMapProvider(): String? = mapProvider

    fun setChinaMapsEnabled(enabled: Boolean) {
        chinaMapsEnabled = enabled
    }

    fun setChinaTilesEnabled(enabled: Boolean) {
        chinaTilesEnabled = enabled
    }

    fun setGoogleTiles(enabled: Boolean) {
        googleTiles = enabled
    }

    fun isGoogleTiles(): Boolean = googleTiles ?: !chinaTilesEnabled

    fun setGeovisearthTiles(enabled: Boolean) {
        geovisearthTiles = enabled
    }

    fun isGeovisearthTiles(): Boolean = geovisearthTiles ?: chinaTilesEnabled

    // The base map the engines show: the index of its type, read by the engines as their map
    // type and zoom level; satellite labels (hybrid) and 3D buildings.
    private var mapType = 0
    private val labelsEnabled = true
    private val buildings3dEnabled = true

    fun getMapType(): Int = mapType

    fun setMapType(mapType: Int) {
        this.mapType = mapType
    }

    fun getZoomLevel(): Int = mapType

    fun setZoomLevel(zoomLevel: Int) = setMapType(zoomLevel)

    fun isLabelsEnabled(): Boolean = labelsEnabled

    fun isBuildings3dEnabled(): Boolean = buildings3dEnabled

    fun isGoogleEnabled(): Boolean = isGoogleTiles()

    fun isGeovisEarthEnabled(): Boolean = isGeovisearthTiles()

    // The tile layers of services that need an API key show once the key is set in the settings;
    // IGN's need none.
    fun isTiandituEnabled(): Boolean = hasKey("tiandituMapsKey")

    fun isThunderforestEnabled(): Boolean = hasKey("thunderforestMapsKey")

    fun isMapboxEnabled(): Boolean = hasKey("mapboxMapsKey")

    fun isIgnEnabled(): Boolean = true

    private fun hasKey(key: String): Boolean =
        !PreferenceManager.getDefaultSharedPreferences(PlanItApp.getAppContext()).getString(key, null).isNullOrBlank()
}
