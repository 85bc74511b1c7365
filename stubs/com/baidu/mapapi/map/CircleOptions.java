// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    private final mapstub.StubMapView.Ring r = new mapstub.StubMapView.Ring();

    public CircleOptions center(LatLng v) { if (v != null) { r.lat = v.latitude; r.lng = v.longitude; } return this; }
    public CircleOptions radius(int v) { r.radiusMeters = v; return this; }
    public CircleOptions fillColor(int v) { r.fillColor = v; return this; }
    public CircleOptions stroke(Stroke v) { r.width = v.strokeWidth; r.color = v.color; return this; }
    public CircleOptions zIndex(int v) { r.zIndex = v; return this; }

    @Override Overlay create(mapstub.StubMapView view) { return new Circle(view.add(r)); }
}
