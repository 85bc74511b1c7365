// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

/** What a tile layer takes; the stand-in serves UrlTileProvider. */
public interface TileProvider { }
