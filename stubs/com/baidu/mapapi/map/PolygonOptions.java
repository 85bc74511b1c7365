// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class PolygonOptions extends OverlayOptions {
    private final mapstub.StubMapView.Shape s = new mapstub.StubMapView.Shape();

    public PolygonOptions() { s.closed = true; }

    public PolygonOptions points(java.util.List<LatLng> v) { s.setPoints(PolylineOptions.pairs(v)); return this; }
    public PolygonOptions stroke(Stroke v) { s.width = v.strokeWidth; s.color = v.color; return this; }
    public PolygonOptions fillColor(int v) { s.fillColor = v; return this; }
    public PolygonOptions zIndex(int v) { s.zIndex = v; return this; }

    @Override Overlay create(mapstub.StubMapView view) { return new Polygon(view.add(s)); }
}
