// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class TileOverlay {
    final mapstub.StubMapView.Tiles item;

    public TileOverlay(mapstub.StubMapView.Tiles item) { this.item = item; item.owner = this; }

    public void remove() { item.remove(); }
}
