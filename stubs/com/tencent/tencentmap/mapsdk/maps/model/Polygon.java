// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Polygon {
    final mapstub.StubMapView.Shape s;

    public Polygon(mapstub.StubMapView.Shape s) { this.s = s; s.owner = this; }

    public void remove() { s.remove(); }
}
