// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class TileOverlay {
    final mapstub.StubMapView.Tiles item;

    TileOverlay(mapstub.StubMapView.Tiles item) { this.item = item; item.owner = this; }

    public void removeTileOverlay() { item.remove(); }
}
