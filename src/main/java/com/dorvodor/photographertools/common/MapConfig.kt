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

    // Which tile sources the map type lists offer: Google and GeoVisEarth as above; the key-bound
    // ones once their API key is set in the services settings.
    private fun preferences() = PreferenceManager.getDefaultSharedPreferences(PlanItApp.getAppContext())

    private fun hasKey(key: String): Boolean = !preferences().getString(key, null).isNullOrBlank()

    fun isGoogleEnabled(): Boolean = isGoogleTiles()

    fun isGeovisEarthEnabled(): Boolean = isGeovisearthTiles() && hasKey("geovisearthMapsKey")

    fun isTiandituEnabled(): Boolean = hasKey("tiandituMapsKey")

    fun isThunderforestEnabled(): Boolean = hasKey("thunderforestMapsKey")

    fun isMapboxEnabled(): Boolean = hasKey("mapboxMapsKey")

    /** IGN's services (setting "ignElevation") give its satellite tiles too. */
    fun isIgnEnabled(): Boolean = preferences().getBoolean("ignElevation", false)

    /** Satellite tiles with the labels layer over them (hybrid); the setting "mapLabels", on by default. */
    fun isLabelsEnabled(): Boolean = preferences().getBoolean("mapLabels", true)
}
