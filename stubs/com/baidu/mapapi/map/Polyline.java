// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Polyline extends Overlay {
    Polyline(mapstub.StubMapView.Shape s) { item = s; s.owner = this; }

    public void setPoints(java.util.List<LatLng> points) { ((mapstub.StubMapView.Shape) item).setPoints(PolylineOptions.pairs(points)); }
    public void setWidth(int width) { ((mapstub.StubMapView.Shape) item).width = width; item.changed(); }
}
