// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps;

public final class UiSettings {
    private final mapstub.StubMapView view;

    UiSettings(mapstub.StubMapView view) { this.view = view; }

    public void setZoomControlsEnabled(boolean v) { }
    public void setZoomGesturesEnabled(boolean v) { view.gestures = v; }
    public void setRotateGesturesEnabled(boolean v) { }
    public void setTiltGesturesEnabled(boolean v) { }
    public void setScaleViewEnabled(boolean v) { }
    public void setLogoPosition(int position) { }
}
