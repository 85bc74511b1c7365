// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Polyline {
    final mapstub.StubMapView.Shape s;

    public Polyline(mapstub.StubMapView.Shape s) { this.s = s; s.owner = this; }

    public void setPoints(java.util.List<LatLng> points) { s.setPoints(PolylineOptions.pairs(points)); }
    public void setWidth(float width) { s.width = width; s.changed(); }
    public void remove() { s.remove(); }
}
