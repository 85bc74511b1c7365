// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() { }

    public static MapStatusUpdate newLatLngZoom(LatLng p, float zoom) {
        return new MapStatusUpdate(mapstub.CameraMove.to(p == null ? Double.NaN : p.latitude, p == null ? Double.NaN : p.longitude, zoom, Float.NaN, Float.NaN));
    }

    public static MapStatusUpdate newMapStatus(MapStatus s) {
        return new MapStatusUpdate(mapstub.CameraMove.to(s.target == null ? Double.NaN : s.target.latitude,
                s.target == null ? Double.NaN : s.target.longitude, s.zoom, s.rotate, -s.overlook));
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b) { return newLatLngBounds(b, 0, 0, 0, 0); }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b, int left, int top, int right, int bottom) {
        return new MapStatusUpdate(mapstub.CameraMove.fit(b.southwest.latitude, b.southwest.longitude,
                b.northeast.latitude, b.northeast.longitude, left, top, right, bottom));
    }
}
