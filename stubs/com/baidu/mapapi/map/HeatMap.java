// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class HeatMap {
    final double[] points;
    /**
     * Only this gradient's colors are drawn in this stub; Baidu also uses its start points to
     * place each color.
     */
    final Gradient gradient;
    final int radius;
    final double opacity;
    mapstub.StubMapView.Tiles item;

    private HeatMap(Builder b) {
        points = new double[b.data.size() * 3];
        int i = 0;
        for (WeightedLatLng w : b.data) { points[i++] = w.latLng.latitude; points[i++] = w.latLng.longitude; points[i++] = w.intensity; }
        gradient = b.gradient; radius = b.radius; opacity = b.opacity;
    }

    public void removeHeatMap() { if (item != null) item.remove(); }

    public static final class Builder {
        java.util.Collection<WeightedLatLng> data = new java.util.ArrayList<>();
        Gradient gradient;
        int radius = 12;
        double opacity = 0.6;

        public Builder weightedData(java.util.Collection<WeightedLatLng> v) { data = v; return this; }
        public Builder gradient(Gradient v) { gradient = v; return this; }
        public Builder radius(int v) { radius = v; return this; }
        public Builder opacity(double v) { opacity = v; return this; }
        public HeatMap build() { return new HeatMap(this); }
    }
}
