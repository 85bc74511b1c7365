// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

public final class UiSettings {
    private final mapstub.StubMapView view;

    UiSettings(mapstub.StubMapView view) { this.view = view; }

    public void setZoomControlsEnabled(boolean v) { }
    public void setZoomGesturesEnabled(boolean v) { view.gestures = v; }
    public void setRotateGesturesEnabled(boolean v) { }
    public void setTiltGesturesEnabled(boolean v) { }
    public void setScaleControlsEnabled(boolean v) { }
    public void setMyLocationButtonEnabled(boolean v) { }
    public void setLogoPosition(int position) { }
}
