// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(mapstub.CameraMove.to(p.target == null ? Double.NaN : p.target.latitude,
                p.target == null ? Double.NaN : p.target.longitude, p.zoom, p.bearing, p.tilt));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(mapstub.CameraMove.fit(b.southwest.latitude, b.southwest.longitude,
                b.northeast.latitude, b.northeast.longitude, padding, padding, padding, padding));
    }
}
