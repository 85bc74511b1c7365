// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final LatLng target;
    public final float zoom, rotate, overlook;
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float rotate, float overlook, LatLngBounds bound) {
        this.target = target; this.zoom = zoom; this.rotate = rotate; this.overlook = overlook; this.bound = bound;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN, rotate = Float.NaN, overlook = Float.NaN;

        public Builder target(LatLng v) { target = v; return this; }
        public Builder zoom(float v) { zoom = v; return this; }
        public Builder rotate(float v) { rotate = v; return this; }
        public Builder overlook(float v) { overlook = v; return this; }
        public MapStatus build() { return new MapStatus(target, zoom, rotate, overlook, null); }
    }
}
