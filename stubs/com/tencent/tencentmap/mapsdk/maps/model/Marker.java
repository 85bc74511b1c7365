// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Marker {
    final mapstub.StubMapView.Mark m;

    public Marker(mapstub.StubMapView.Mark m) { this.m = m; m.owner = this; }

    public String getId() { return m.id; }
    public LatLng getPosition() { return new LatLng(m.lat, m.lng); }
    public String getTitle() { return m.title; }
    public String getSnippet() { return m.snippet; }
    public float getAnchorU() { return m.anchorU; }
    public float getAnchorV() { return m.anchorV; }
    public void setTitle(String v) { m.title = v; }
    public void setIcon(BitmapDescriptor v) { m.icon = v == null ? null : v.bitmap; m.changed(); }
    public void setAnchor(float u, float v) { m.anchorU = u; m.anchorV = v; m.changed(); }
    public void setPosition(LatLng v) { m.lat = v.latitude; m.lng = v.longitude; m.changed(); }
    public void setRotation(float v) { m.rotation = v; m.changed(); }
    public void remove() { m.remove(); }
}
