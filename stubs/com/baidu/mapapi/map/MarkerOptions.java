// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private final mapstub.StubMapView.Mark m = new mapstub.StubMapView.Mark();
    private TitleOptions titleOptions;
    private android.os.Bundle extraInfo;

    public MarkerOptions title(String v) { m.title = v; return this; }
    public MarkerOptions titleOptions(TitleOptions v) { titleOptions = v; if (v != null) m.title = v.getText(); return this; }
    /**
     * Unlike Baidu's MarkerOptions, which throws IllegalArgumentException on a null icon, this
     * stub accepts it and gives a marker with no bitmap.
     */
    public MarkerOptions icon(BitmapDescriptor v) { m.icon = v == null ? null : v.bitmap; return this; }
    public MarkerOptions anchor(float u, float v) { m.anchorU = u; m.anchorV = v; return this; }
    public MarkerOptions position(LatLng v) { m.lat = v.latitude; m.lng = v.longitude; return this; }
    public MarkerOptions draggable(boolean v) { m.draggable = v; return this; }
    public MarkerOptions zIndex(int v) { m.zIndex = v; return this; }
    public MarkerOptions extraInfo(android.os.Bundle v) { extraInfo = v; return this; }
    public android.os.Bundle getExtraInfo() { return extraInfo; }

    @Override Overlay create(mapstub.StubMapView view) {
        Marker marker = new Marker(view.add(m));
        marker.titleOptions = titleOptions;
        marker.extraInfo = extraInfo;
        return marker;
    }
}
