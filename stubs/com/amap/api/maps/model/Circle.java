// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class Circle {
    final mapstub.StubMapView.Ring r;

    public Circle(mapstub.StubMapView.Ring r) { this.r = r; r.owner = this; }

    public void remove() { r.remove(); }
}
