package app.ephemeris

import app.location.BaseMapOverlay
import app.location.MapController
import com.dorvodor.photographertools.common.ColorRes
import com.google.android.gms.maps.model.LatLng
import ephemeris.geo.GeoPoint

/** The line addFlightPath drew last, until removeFlightPath takes it off the map. */
private var flightLine: Any? = null

/** Draws a flight's path on the map as a line through its points (map engines that draw lines). */
fun MapController.addFlightPath(path: List<GeoPoint?>?) {
    val points = path?.filterNotNull() ?: return
    if (this !is BaseMapOverlay || points.size < 2) return
    flightLine = addPolyline(points.map { LatLng(it.latitude, it.longitude) }, activity.getColor(ColorRes.indicator_satellite), 4f, null, 10)
}

/** Takes the flight's line off the map. */
fun MapController.removeFlightPath() {
    if (this is BaseMapOverlay) flightLine?.let { removeOverlay(it) }
    flightLine = null
}
