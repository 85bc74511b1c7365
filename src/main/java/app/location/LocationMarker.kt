/*
 * Holds a map position with optional title and snippet text for map clustering.
 */
package app.location

import ephemeris.geo.GeoPoint
import map.cluster.MapClusterItem

open class LocationMarker(
    private val snippetTitle: String?,
    open val snippet: String?,
    override val position: GeoPoint
) : MapClusterItem
