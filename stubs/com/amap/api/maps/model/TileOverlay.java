// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class TileOverlay {
    final mapstub.StubMapView.Tiles item;

    public TileOverlay(mapstub.StubMapView.Tiles item) { this.item = item; item.owner = this; }

    public void remove() { item.remove(); }
    public void clearTileCache() { item.clearCache(); }
}
