package app.ephemeris

import app.location.BaseMapOverlay
import app.location.MapController
import com.dorvodor.photographertools.common.ColorRes

/**
 * What the satellite transit page draws on the map (map engines that draw circles): around the
 * observer, the search range, and the distance to the line under the selected transit's centre
 * (where the satellite crosses the middle of the disc), on which the line touches the circle.
 */
private val satelliteCircles = ArrayList<Any>()

/** Draws a transit search's result: the range searched and the selected transit's centre line distance. */
fun MapController.setMapStyle(result: TransitSearchResult) {
    showAll()
    val center = result.location() ?: return
    if (this !is BaseMapOverlay) return
    val circles = listOf(
        SatelliteStore.range() to activity.getColor(ColorRes.distance),
        (result.selected()?.shift ?: 0.0) to activity.getColor(ColorRes.indicator_satellite)
    )
    for ((km, color) in circles) {
        if (km > 0.0) addCircle(toLatLng(center), km * 1000.0, color, 0, 3f, 20)?.let { satelliteCircles.add(it) }
    }
}

/** Takes the transit drawing off, so that the map shows what it shows without it. */
fun MapController.showAll() {
    if (this is BaseMapOverlay) satelliteCircles.forEach { removeOverlay(it) }
    satelliteCircles.clear()
}
