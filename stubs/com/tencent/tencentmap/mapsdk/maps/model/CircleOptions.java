// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class CircleOptions {
    final mapstub.StubMapView.Ring r = new mapstub.StubMapView.Ring();

    public CircleOptions center(LatLng v) { if (v != null) { r.lat = v.latitude; r.lng = v.longitude; } return this; }
    public CircleOptions radius(double v) { r.radiusMeters = v; return this; }
    public CircleOptions fillColor(int v) { r.fillColor = v; return this; }
    public CircleOptions strokeColor(int v) { r.color = v; return this; }
    public CircleOptions strokeWidth(float v) { r.width = v; return this; }
    public CircleOptions zIndex(int v) { r.zIndex = v; return this; }
    public mapstub.StubMapView.Ring toItem() { return r; }
}
