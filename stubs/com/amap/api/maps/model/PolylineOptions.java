// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class PolylineOptions {
    final mapstub.StubMapView.Shape s = new mapstub.StubMapView.Shape();
    private final java.util.List<LatLng> points = new java.util.ArrayList<>();

    static java.util.List<double[]> pairs(java.util.List<LatLng> list) {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        for (LatLng l : list) out.add(new double[]{l.latitude, l.longitude});
        return out;
    }

    public PolylineOptions addAll(Iterable<LatLng> v) { for (LatLng l : v) points.add(l); return this; }
    public PolylineOptions width(float v) { s.width = v; return this; }
    public PolylineOptions color(int v) { s.color = v; return this; }
    public PolylineOptions zIndex(float v) { s.zIndex = v; return this; }
    /**
     * Both flags are ignored in this stub, unlike AMap, which draws geodesic or dashed lines.
     */
    public PolylineOptions geodesic(boolean v) { return this; }
    public PolylineOptions setDottedLine(boolean v) { return this; }
    public mapstub.StubMapView.Shape toItem() { s.setPoints(pairs(points)); return s; }
}
