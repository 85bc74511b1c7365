// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final mapstub.StubMapView view;

    Projection(mapstub.StubMapView view) { this.view = view; }

    public LatLng fromScreenLocation(android.graphics.Point p) {
        double[] ll = view.fromScreen(p.x, p.y);
        return new LatLng(ll[0], ll[1]);
    }

    public android.graphics.Point toScreenLocation(LatLng l) { return view.toScreen(l.latitude, l.longitude); }
}
