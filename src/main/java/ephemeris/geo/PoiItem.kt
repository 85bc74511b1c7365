package ephemeris.geo

/**
 * A place of interest the user tapped on the map: the map's id for it, its name and position.
 */
class PoiItem(val id: String?, val name: String?, val position: GeoPoint)
