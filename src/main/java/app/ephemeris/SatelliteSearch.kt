package app.ephemeris

import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import settings.AppSettings

/** Starts a transit search around the current location, ending any running one. */
fun SatelliteStore.startSearch(view: SatelliteTransitView) {
    currentTask()?.cancel(true)
    val here = AppSettings.currentLocation()
    val degrees = range() / 111.0
    val area = here?.let { LatLngBounds2(GeoPoint(it.latitude - degrees, it.longitude - degrees), GeoPoint(it.latitude + degrees, it.longitude + degrees)) }
    val search = TransitTask(view, area)
    setCurrentTask(search)
    search.execute()
}
