// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class MarkerOptions {
    final mapstub.StubMapView.Mark m = new mapstub.StubMapView.Mark();

    public MarkerOptions position(LatLng v) { m.lat = v.latitude; m.lng = v.longitude; return this; }
    public MarkerOptions title(String v) { m.title = v; return this; }
    public MarkerOptions snippet(String v) { m.snippet = v; return this; }
    public MarkerOptions draggable(boolean v) { m.draggable = v; return this; }
    public MarkerOptions icon(BitmapDescriptor v) { m.icon = v == null ? null : v.bitmap; return this; }
    public MarkerOptions zIndex(float v) { m.zIndex = v; return this; }
    public MarkerOptions anchor(float u, float v) { m.anchorU = u; m.anchorV = v; return this; }
    public mapstub.StubMapView.Mark toItem() { return m; }
}
