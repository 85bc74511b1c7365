// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

/** getTileUrl gives a template with {x}, {y} and {z}, which the map fills in per tile. */
public abstract class UrlTileProvider implements TileProvider {
    public abstract int getMaxDisLevel();
    public abstract int getMinDisLevel();
    public abstract String getTileUrl();
}
