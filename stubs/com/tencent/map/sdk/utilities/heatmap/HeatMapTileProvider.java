// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.map.sdk.utilities.heatmap;

import com.tencent.map.sdk.utilities.visualization.datamodels.WeightedLatLng;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Tile;
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider;

import java.util.List;

public final class HeatMapTileProvider implements TileProvider {
    private final double[] points;
    private final Gradient gradient;
    private final int radius;
    private final double opacity;

    private HeatMapTileProvider(Builder b) {
        points = new double[b.data.size() * 3];
        int i = 0;
        for (WeightedLatLng w : b.data) {
            if (w == null) continue;
            points[i++] = w.point.latitude; points[i++] = w.point.longitude; points[i++] = w.intensity;
        }
        gradient = b.gradient; radius = b.radius; opacity = b.opacity;
    }

    @Override public Tile getTile(int x, int y, int zoom) {
        return new Tile(256, 256, mapstub.Heat.tile(points, gradient == null ? null : gradient.colors, radius, opacity, x, y, zoom));
    }

    public static final class Builder {
        List<WeightedLatLng> data = new java.util.ArrayList<>();
        Gradient gradient;
        int radius = 20;
        double opacity = 0.7;

        public Builder weightedData(List<WeightedLatLng> v) { data = v; return this; }
        public Builder gradient(Gradient v) { gradient = v; return this; }
        public Builder radius(int v) { radius = v; return this; }
        public Builder opacity(double v) { opacity = v; return this; }
        public HeatMapTileProvider build(TencentMap map) { return new HeatMapTileProvider(this); }
    }
}
