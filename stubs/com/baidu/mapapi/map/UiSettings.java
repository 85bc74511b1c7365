// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class UiSettings {
    private final mapstub.StubMapView view;
    private boolean rotate = true, overlooking = true;

    UiSettings(mapstub.StubMapView view) { this.view = view; }

    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean v) { rotate = v; }
    public boolean isOverlookingGesturesEnabled() { return overlooking; }
    public void setOverlookingGesturesEnabled(boolean v) { overlooking = v; }
    public boolean isZoomGesturesEnabled() { return view.gestures; }
    public void setZoomGesturesEnabled(boolean v) { view.gestures = v; }
}
