// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom, tilt, bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target; this.zoom = zoom; this.tilt = tilt; this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN, tilt = Float.NaN, bearing = Float.NaN;

        public Builder target(LatLng v) { target = v; return this; }
        public Builder zoom(float v) { zoom = v; return this; }
        public Builder tilt(float v) { tilt = v; return this; }
        public Builder bearing(float v) { bearing = v; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
