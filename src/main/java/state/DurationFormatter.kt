package state

import ephemeris.geo.GeoPoint
import settings.AppSettings

/** The plan's camera as the satellite transit page reads it: its focal length and its place. */
object DurationFormatter {
    /** The camera's focal length in mm (35 mm equivalent). */
    fun camera(): Double = AppSettings.focalLength

    /** The camera's place, the app's current location; null until there is one. */
    fun location(): GeoPoint? = AppSettings.currentLocation()
}
