package app.location

/**
 * Steps through the markers of a route shown on the map (MainActivity.markerNavigator). The map
 * engines call it when a route marker is tapped; index 0 is the route's last marker.
 */
interface MarkerNavigator {
    fun showMarker(index: Int)
}
