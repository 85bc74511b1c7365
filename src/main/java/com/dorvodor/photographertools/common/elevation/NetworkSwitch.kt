package com.dorvodor.photographertools.common.elevation

/**
 * The app's switch for network lookups: while paused the app works offline, and the elevation
 * lookups take what the caches and the offline tiles hold.
 */
class NetworkSwitch {
    @Volatile
    private var paused = false

    fun isOffline(): Boolean = paused

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }
}
