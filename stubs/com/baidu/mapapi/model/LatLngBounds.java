// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.model;

public final class LatLngBounds {
    public final LatLng northeast, southwest;

    LatLngBounds(LatLng northeast, LatLng southwest) { this.northeast = northeast; this.southwest = southwest; }

    public static final class Builder {
        private double n = -90, s = 90, e = -180, w = 180;

        public Builder include(LatLng p) {
            if (p != null) { n = Math.max(n, p.latitude); s = Math.min(s, p.latitude); e = Math.max(e, p.longitude); w = Math.min(w, p.longitude); }
            return this;
        }

        public LatLngBounds build() { return new LatLngBounds(new LatLng(n, e), new LatLng(s, w)); }
    }
}
