// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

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
    public PolylineOptions zIndex(int v) { s.zIndex = v; return this; }
    /**
     * Accepted and ignored in this stub, so every line draws solid; the SDK applies road,
     * abovePillar and dash pattern.
     */
    public PolylineOptions road(boolean v) { return this; }
    public PolylineOptions abovePillar(boolean v) { return this; }
    public PolylineOptions pattern(java.util.List<Integer> v) { return this; }
    public mapstub.StubMapView.Shape toItem() { s.setPoints(pairs(points)); return s; }
}
