// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class PolygonOptions {
    final mapstub.StubMapView.Shape s = new mapstub.StubMapView.Shape();
    private final java.util.List<LatLng> points = new java.util.ArrayList<>();

    public PolygonOptions() { s.closed = true; }

    public PolygonOptions addAll(Iterable<LatLng> v) { for (LatLng l : v) points.add(l); return this; }
    public PolygonOptions strokeWidth(float v) { s.width = v; return this; }
    public PolygonOptions strokeColor(int v) { s.color = v; return this; }
    public PolygonOptions fillColor(int v) { s.fillColor = v; return this; }
    public PolygonOptions zIndex(int v) { s.zIndex = v; return this; }
    public mapstub.StubMapView.Shape toItem() { s.setPoints(PolylineOptions.pairs(points)); return s; }
}
