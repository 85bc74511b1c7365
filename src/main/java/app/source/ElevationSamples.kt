package app.source

import android.location.LocationManager

/**
 * The passive location source (callers know it by this name): the fixes other apps ask for,
 * at no cost of its own.
 */
class ElevationSamples : LocationSource {
    override fun providers(): List<String> = listOf(LocationManager.PASSIVE_PROVIDER)
}
