package map

/** What the main map is used for: the map itself, or picking offline map grids. */
enum class MapMode {
    Map,
    OfflineGrids
}
