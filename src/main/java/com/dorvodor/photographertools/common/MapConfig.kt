package com.dorvodor.photographertools.common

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
}
