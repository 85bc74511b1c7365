// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Circle {
    final mapstub.StubMapView.Ring r;

    public Circle(mapstub.StubMapView.Ring r) { this.r = r; r.owner = this; }

    public void remove() { r.remove(); }
}
