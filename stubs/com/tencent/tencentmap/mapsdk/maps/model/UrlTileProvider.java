// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public abstract class UrlTileProvider implements TileProvider {
    private final int width, height;

    public UrlTileProvider(int width, int height) { this.width = width; this.height = height; }

    public abstract java.net.URL getTileUrl(int x, int y, int zoom);

    @Override public Tile getTile(int x, int y, int zoom) {
        java.net.URL url = getTileUrl(x, y, zoom);
        byte[] data = url == null ? null : mapstub.Http.get(url.toString());
        return data == null ? NO_TILE : new Tile(width, height, data);
    }
}
