// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class PolylineOptions extends OverlayOptions {
    private final mapstub.StubMapView.Shape s = new mapstub.StubMapView.Shape();

    static java.util.List<double[]> pairs(java.util.List<LatLng> list) {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        for (LatLng l : list) out.add(new double[]{l.latitude, l.longitude});
        return out;
    }

    public PolylineOptions points(java.util.List<LatLng> v) { s.setPoints(pairs(v)); return this; }
    public PolylineOptions width(int v) { s.width = v; return this; }
    public PolylineOptions color(int v) { s.color = v; return this; }
    public PolylineOptions zIndex(int v) { s.zIndex = v; return this; }
    /**
     * Ignores its argument, so lines always draw solid, whereas the Baidu SDK draws them dotted
     * when it is true.
     */
    public PolylineOptions dottedLine(boolean v) { return this; }

    @Override Overlay create(mapstub.StubMapView view) { return new Polyline(view.add(s)); }
}
