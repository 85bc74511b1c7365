// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    final mapstub.StubMapView.Mark m;
    TitleOptions titleOptions;
    android.os.Bundle extraInfo;

    Marker(mapstub.StubMapView.Mark m) { this.m = m; item = m; m.owner = this; }

    public String getId() { return m.id; }
    public LatLng getPosition() { return new LatLng(m.lat, m.lng); }
    public String getTitle() { return m.title; }
    /** The title options given, else the title as title options (the app reads them for markers made with title()). */
    public TitleOptions getTitleOptions() { return titleOptions != null ? titleOptions : new TitleOptions().text(m.title); }
    public android.os.Bundle getExtraInfo() { return extraInfo; }
    public void setTitle(String v) { m.title = v; }
    public void setIcon(BitmapDescriptor v) { m.icon = v == null ? null : v.bitmap; m.changed(); }
    public void setAnchor(float u, float v) { m.anchorU = u; m.anchorV = v; m.changed(); }
    public void setPosition(LatLng v) { if (v != null) { m.lat = v.latitude; m.lng = v.longitude; m.changed(); } }
    public void setRotate(float v) { m.rotation = -v; m.changed(); }
    public void setFlat(boolean v) { m.flat = v; }
}
