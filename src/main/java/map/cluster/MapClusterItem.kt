package map.cluster

import ephemeris.geo.GeoPoint

/** Something placed on the map that clustering groups by its position. */
interface MapClusterItem {
    val position: GeoPoint
}
