// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
    private final mapstub.StubMapView view;

    Projection(mapstub.StubMapView view) { this.view = view; }

    public LatLng fromScreenLocation(android.graphics.Point p) {
        double[] ll = view.fromScreen(p.x, p.y);
        return new LatLng(ll[0], ll[1]);
    }

    public android.graphics.Point toScreenLocation(LatLng l) { return view.toScreen(l.latitude, l.longitude); }

    public VisibleRegion getVisibleRegion() {
        int w = view.getWidth(), h = view.getHeight();
        return new VisibleRegion(fromScreenLocation(new android.graphics.Point(0, h)), fromScreenLocation(new android.graphics.Point(w, h)),
                fromScreenLocation(new android.graphics.Point(0, 0)), fromScreenLocation(new android.graphics.Point(w, 0)));
    }
}
