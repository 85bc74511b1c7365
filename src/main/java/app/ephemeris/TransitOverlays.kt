package app.ephemeris

import app.location.BaseMapOverlay
import app.location.MapController
import com.dorvodor.photographertools.common.ColorRes
import com.google.android.gms.maps.model.LatLng
import ephemeris.geo.GeoPoint

/**
 * What the rocket transit page draws on the map (map engines that draw lines): the trajectory's
 * ground track and, per transit, the ground path from which the sun (mode 0) or the moon (mode 1)
 * stands behind the rocket, with the edges of its disc.
 */
private val transitLines = ArrayList<Any>()

private fun MapController.line(points: List<GeoPoint>, colorRes: Int, width: Float, zIndex: Int) {
    if (this !is BaseMapOverlay || points.size < 2) return
    addPolyline(points.map { LatLng(it.latitude, it.longitude) }, activity.getColor(colorRes), width, null, zIndex)
        ?.let { transitLines.add(it) }
}

/** Takes the transit lines drawn before off the map. */
fun MapController.removeOverlays() {
    if (this is BaseMapOverlay) transitLines.forEach { removeOverlay(it) }
    transitLines.clear()
}

/** Redraws the map at its camera. */
fun MapController.updateCamera() = onRefresh()

/** Starts the map drawing again after onDetach. */
fun MapController.onAttach() = onRefresh()

/** Draws a transit's ground paths, over the ones of lower [zIndex]. */
fun MapController.setTileProvider(transit: Transit, zIndex: Int) {
    val color = if (transit.mode == 0) ColorRes.sun else ColorRes.moon
    line(transit.primary, color, 6f, 20 + zIndex)
    line(transit.secondary, color, 2f, 20 + zIndex)
    line(transit.tertiary, color, 2f, 20 + zIndex)
}

/** Draws a trajectory's ground track. */
fun MapController.addAll2(points: List<GeoPoint?>) = line(points.filterNotNull(), ColorRes.target, 3f, 10)
