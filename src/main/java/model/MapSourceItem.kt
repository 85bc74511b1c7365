package model

/**
 * A map source in a marker's model: the line "map_source lng,lat lng,lat ..." whose points outline
 * the region the marker's offline maps come from (OfflineMapController queues the maps of the
 * markers inside it, MapUtils.parseSource reads the points). settings is the text after the command.
 */
class MapSourceItem(val settings: String)
