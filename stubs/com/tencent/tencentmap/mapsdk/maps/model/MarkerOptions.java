// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class MarkerOptions {
    final mapstub.StubMapView.Mark m = new mapstub.StubMapView.Mark();

    public MarkerOptions(LatLng position) { m.lat = position.latitude; m.lng = position.longitude; }

    public MarkerOptions title(String v) { m.title = v; return this; }
    public MarkerOptions snippet(String v) { m.snippet = v; return this; }
    public MarkerOptions draggable(boolean v) { m.draggable = v; return this; }
    public MarkerOptions icon(BitmapDescriptor v) { m.icon = v == null ? null : v.bitmap; return this; }
    public MarkerOptions zIndex(float v) { m.zIndex = v; return this; }
    public MarkerOptions anchor(float u, float v) { m.anchorU = u; m.anchorV = v; return this; }
    public mapstub.StubMapView.Mark toItem() { return m; }
}
