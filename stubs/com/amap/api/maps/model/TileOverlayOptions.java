// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;
    float zIndex, transparency;
    String diskCacheDir;

    public TileOverlayOptions tileProvider(TileProvider v) { provider = v; return this; }
    public TileOverlayOptions zIndex(float v) { zIndex = v; return this; }
    public TileOverlayOptions transparency(float v) { transparency = v; return this; }
    public TileOverlayOptions diskCacheDir(String v) { diskCacheDir = v; return this; }
    /**
     * The flag is ignored in this stub, unlike AMap, where it turns disk caching on or off.
     */
    public TileOverlayOptions diskCacheEnabled(boolean v) { return this; }

    public mapstub.StubMapView.Tiles toItem() {
        final TileProvider p = provider;
        mapstub.StubMapView.Tiles t = new mapstub.StubMapView.Tiles((x, y, z) -> {
            Tile tile = p.getTile(x, y, z);
            return tile == null || tile == TileProvider.NO_TILE ? null : tile.data;
        });
        t.zIndex = zIndex; t.transparency = transparency;
        return t;
    }
}
