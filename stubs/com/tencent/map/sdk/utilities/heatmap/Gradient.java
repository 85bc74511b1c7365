// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.map.sdk.utilities.heatmap;

public final class Gradient {
    final int[] colors;
    final float[] startPoints;

    public Gradient(int[] colors, float[] startPoints) { this.colors = colors; this.startPoints = startPoints; }
}
