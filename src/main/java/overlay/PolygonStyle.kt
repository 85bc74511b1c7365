package overlay

/** How a set of polygons is drawn on the map (MapHelper.addPolygons); no caller reads it yet. */
class PolygonStyle
