// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;
    int zIndex, minLevel = 0, maxLevel = 22;
    String diskCacheDir;

    public TileOverlayOptions tileProvider(TileProvider v) { provider = v; return this; }
    public TileOverlayOptions zIndex(int v) { zIndex = v; return this; }
    public TileOverlayOptions visibleLevelRange(int min, int max) { minLevel = min; maxLevel = max; return this; }
    /**
     * Ignored in this stub, as is diskCacheDir, which toItem never passes on; the SDK uses both
     * when loading and caching tiles.
     */
    public TileOverlayOptions dataLevelRange(int min, int max) { return this; }
    public TileOverlayOptions diskCacheDir(String v) { diskCacheDir = v; return this; }

    public mapstub.StubMapView.Tiles toItem() {
        final TileProvider p = provider;
        mapstub.StubMapView.Tiles t = new mapstub.StubMapView.Tiles((x, y, z) -> {
            Tile tile = p.getTile(x, y, z);
            return tile == null || tile == TileProvider.NO_TILE ? null : tile.mData;
        });
        t.zIndex = zIndex; t.minLevel = minLevel; t.maxLevel = maxLevel;
        return t;
    }
}
