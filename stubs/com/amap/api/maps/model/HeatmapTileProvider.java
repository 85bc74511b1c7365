// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class HeatmapTileProvider implements TileProvider {
    private final double[] points;
    private final Gradient gradient;
    private final int radius;
    private final double transparency;

    private HeatmapTileProvider(Builder b) {
        points = new double[b.data.size() * 3];
        int i = 0;
        for (WeightedLatLng w : b.data) { points[i++] = w.latLng.latitude; points[i++] = w.latLng.longitude; points[i++] = w.intensity; }
        gradient = b.gradient; radius = b.radius; transparency = b.transparency;
    }

    @Override public Tile getTile(int x, int y, int zoom) {
        // Only the gradient's colors reach the renderer in this stub; AMap also uses its start
        // points to place each color.
        return new Tile(256, 256, mapstub.Heat.tile(points, gradient == null ? null : gradient.colors, radius, 1 - transparency, x, y, zoom));
    }

    @Override public int getTileWidth() { return 256; }
    @Override public int getTileHeight() { return 256; }

    public static final class Builder {
        java.util.Collection<WeightedLatLng> data = new java.util.ArrayList<>();
        Gradient gradient;
        int radius = 12;
        double transparency;

        public Builder weightedData(java.util.Collection<WeightedLatLng> v) { data = v; return this; }
        public Builder gradient(Gradient v) { gradient = v; return this; }
        public Builder radius(int v) { radius = v; return this; }
        public Builder transparency(double v) { transparency = v; return this; }
        public HeatmapTileProvider build() { return new HeatmapTileProvider(this); }
    }
}
