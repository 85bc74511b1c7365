package map

/** What the main map shows: the map itself, or the grid of offline map tiles. */
enum class MapMode {
    Map,
    OfflineGrids;

    companion object {
        /** The map itself, which the map opens in (OfflineMode). */
        fun defaultMode(): MapMode = Map
    }
}
